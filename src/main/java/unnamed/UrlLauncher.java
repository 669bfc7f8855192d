package unnamed;

class UrlLauncher implements Runnable {
    private final String url;
    private final AppActions midlet;

    UrlLauncher(AppActions midlet, String url) {
        this.midlet = midlet;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            AppActions.getMidlet(this.midlet).platformRequest(this.url);
            Thread.sleep(500L);
            this.midlet.exit();
        } catch (Exception e) {
        }
    }
}
