/*
 * Builds a full-screen alert out of a title label, an alert image, the message text and a
 * background image, and gives it one soft command that closes it. The static helpers push a new
 * alert onto ScreenStack and refresh the top screen. showAlertReplacing can first pop the current
 * top screen. showExitAlert puts an exit action on the right soft key instead of a back action on
 * the left. Pressing FIRE dispatches the same action as that soft key.
 */
package unnamed;

public class AlertScreen
    extends ItemListCanvas
{
    /**
     * The constructor always sets this field, so keyPressed can dispatch the close action on FIRE.
     */
    private Action closeCommand = null;

    public AlertScreen(String title, String message) {
        this(title, message, false);
    }

    public AlertScreen(String title, String message, boolean exitOnClose) {
        TextLabel titleLabel = new TextLabel();
        titleLabel.setText(title);
        addItem(titleLabel);

        addItem(new Spacer());

        Widget alertImage = new ImageItem("alert");
        alertImage.horizontalAlign = 4;
        alertImage.verticalAlign = 1;
        addItem(alertImage);

        addItem(new Spacer());
        addItem(new Spacer());

        addItem(new TextItem(message));

        setFullScreenMode(true);

        ImageItem background = new ImageItem("img_bckg");
        background.markBackground();
        addItem(background);

        CommandBar commandBar = new CommandBar();
        HighlightLabel label = new HighlightLabel();
        // CommandBar takes style 1 as its left command and style 2 as its right one, so the exit
        // label sits on the right and the OK label on the left.
        if (exitOnClose) {
            label.setStyle(2);
            label.loadText("cmd_exit");
            this.closeCommand = new Action(1, "exit");
            label.setAction(this.closeCommand);
        } else {
            label.setStyle(1);
            label.loadText("cmd_ok");
            this.closeCommand = new Action(1, "back");
            label.setAction(this.closeCommand);
        }

        commandBar.addCommand(label);

        addItem(commandBar);
    }

    public void onShown()
    {
        super.onShown();
    }

    protected void keyPressed(int keyCode) {
        // The inherited handler gets each key first, and only keys it does not consume are checked
        // for FIRE.
        if (super.handleKey(keyCode)) {
            return;
        }
        int action = super.getGameAction(keyCode);
        if ((action == FIRE) &&
            (this.closeCommand != null)) {
            CommandRouter.dispatch(this.closeCommand);
        }
    }

    public static void showAlert(String message, String title) {
        ScreenStack.push(new AlertScreen(title, message));
        ScreenStack.refreshTop();
    }

    /**
     * The parameters run message then title, the reverse of the constructor; with replaceTop the
     * alert takes the place of the current top screen.
     */
    public static void showAlertReplacing(String message, String title, boolean replaceTop) {
        if (replaceTop) {
            ScreenStack.pop();
            ScreenStack.push(new AlertScreen(title, message));
            ScreenStack.refreshTop();
        } else {
            ScreenStack.push(new AlertScreen(title, message));
            ScreenStack.refreshTop();
        }
    }

    public static void showExitAlert(String message, String title) {
        ScreenStack.push(new AlertScreen(title, message, true));
        ScreenStack.refreshTop();
    }
}
