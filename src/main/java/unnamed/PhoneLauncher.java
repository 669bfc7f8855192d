package unnamed;

class PhoneLauncher implements Runnable {
    private final String number;
    private final AppActions midlet;

    PhoneLauncher(AppActions midlet, String number) {
        this.midlet = midlet;
        this.number = number;
    }

    @Override // java.lang.Runnable
    public void run() {
        String url = new StringBuffer().append("tel:").append(this.number).toString();
        try {
            AppActions.getMidlet(this.midlet).platformRequest(url);
            Thread.sleep(500L);
            this.midlet.exit();
        } catch (Exception e) {
        }
    }
}
