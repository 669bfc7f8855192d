/*
 * Runnable that asks the MIDlet platform to dial a number through a tel: URL, waits half a second
 * and then exits the application. Any exception is swallowed; if the request throws, the exit is
 * skipped.
 */
package unnamed;

class PhoneLauncher implements Runnable {
    private final String number;
    private final AppActions actions;

    PhoneLauncher(AppActions actions, String number) {
        this.actions = actions;
        this.number = number;
    }

    @Override // java.lang.Runnable
    public void run() {
        String url = new StringBuffer().append("tel:").append(this.number).toString();
        try {
            AppActions.getMidlet(this.actions).platformRequest(url);
            Thread.sleep(500L);
            this.actions.exit();
        } catch (Exception e) {
        }
    }
}
