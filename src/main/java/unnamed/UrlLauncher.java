/*
 * Runnable that passes a URL to the MIDlet's platformRequest, waits 500 ms and exits the
 * application; any exception is swallowed, which skips the exit.
 */
package unnamed;

class UrlLauncher implements Runnable {
    private final String url;
    private final AppActions actions;

    UrlLauncher(AppActions actions, String url) {
        this.actions = actions;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            AppActions.getMidlet(this.actions).platformRequest(this.url);
            Thread.sleep(500L);
            this.actions.exit();
        } catch (Exception e) {
        }
    }
}
