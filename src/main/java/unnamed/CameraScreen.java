package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Camera viewfinder screen. The command bar's height is reserved below the preview and the header
 * height above it.
 */
public class CameraScreen extends ItemListCanvas {
    private int topOffset;
    private int bottomOffset;
    private int lastWidth;
    private ScaledImageItem titleImage;
    private CommandBar menu;
    private HighlightLabel scanItem;
    private int pauseCount; // decremented by showNotify(), incremented by onShown()


    public CameraScreen() {
        super(true);

        topOffset = 0;
        bottomOffset = 0;
        titleImage = null;
        lastWidth = 0;
        scanItem = null; // "scan" button
        pauseCount = 0;

        // background image
        ImageItem item = new ImageItem("img_bckg");
        item.markBackground();
        addItem(item);

        // The title image is added only when conf_no_scanner_title is false.
        if (!AppConfig.getInstance().getBooleanSetting("conf_no_scanner_title")) {
            this.titleImage = new ScaledImageItem(Resources.getInstance().getImage("img_title"));
            this.addItem(this.titleImage);
        }

        this.menu = new CommandBar();

        HighlightLabel soft = null;

        soft = new HighlightLabel();
        soft.loadText("cmd_menu");
        soft.setStyle(1);
        this.menu.addCommand(soft);

        soft = new HighlightLabel();
        soft.loadText("cmd_scan");
        soft.setStyle(2);
        soft.setAction(new Action("command", "scan"));
        this.menu.addCommand(soft);

        // Kept so a tap on this label starts a scan directly instead of going through the menu.
        scanItem = soft; // save the scan button

        soft = null;

        soft = new HighlightLabel();
        soft.loadText("cmd_history");
        soft.setAction(new Action("view", "scanlife://history"));
        this.menu.addCommand(soft);

        // Optional entries depend on config flags; the order of addCommand calls is the menu
        // order.
        if (AppConfig.getInstance().getBooleanSetting("conf_share_app")) {
            soft = new HighlightLabel();
            soft.loadText("cmd_share_scanlife");
            soft.setAction(new Action("command", "share"));
            this.menu.addCommand(soft);
        }

        if (AppConfig.getInstance().getBooleanSetting("conf_update_app")) {
            soft = new HighlightLabel();
            soft.loadText("cmd_update_scanlife");
            soft.setAction(new Action("command", "update"));
            this.menu.addCommand(soft);
        }

        soft = new HighlightLabel();
        soft.loadText("cmd_help");
        soft.setAction(new Action("view", "scanlife://help1"));
        this.menu.addCommand(soft);

        soft = new HighlightLabel();
        soft.loadText("cmd_about");
        soft.setAction(new Action("view", "scanlife://about"));
        this.menu.addCommand(soft);

        if (AppConfig.getInstance().getBooleanSetting("conf_setting")) {
            soft = new HighlightLabel();
            soft.loadText("cmd_settings");
            soft.setAction(new Action("command", "setting"));
            this.menu.addCommand(soft);
        }

        soft = new HighlightLabel();
        soft.loadText("cmd_exit");
        soft.setAction(new Action("command", "exit"));
        this.menu.addCommand(soft);

        this.addItem(this.menu);

        // The preview height is the screen height minus this and topOffset. For example, 320 - 30
        // - 40 = 250.
        this.bottomOffset = this.menu.getBarHeight();
    }


    public void showNotify() {
        // Returns while onShown calls keep the count at zero or above. Once it goes negative, a
        // DelayedCloseTask starts unless flag 32 is set.
        --pauseCount;

        if (pauseCount >= 0) {
            return;
        }

        if (false == FlagSet.hasFlags(32)) {
            new Thread(new DelayedCloseTask(this)).start();
        }
    }


    public void onShow() {
        super.onShow();

        // the program resumed after a pause closed the camera
        if (Camera.player == null) {
            this.updateCameraPreview();
        }
    }


    public void onHide() {
        super.onHide();
    }


    public void onResume() {
        super.onResume();
    }


    public void onShown() {
        super.onShown();

        ++pauseCount;

        this.showCameraPreview();
    }


    public void onHidden() {
        super.onHidden();

        // Hiding always releases the player; onShow reopens it when Camera.player is null.
        Camera.closePlayer();
    }


    public void lockInput() {
        super.lockInput();

        // updateCameraPreview does not reopen the player while input is locked.
        Camera.closePlayer();
    }


    public void setDialog(StatusMessage dialog) {
        super.setDialog(dialog);

        if (dialog != null) {
            Camera.handleState(dialog, this.isMenuClosed());
        }
    }


    protected void paint(Graphics graphics) {
        // The first paint only records the width, so just a later change of width rebuilds the
        // player.
        if (0 == this.lastWidth) {
            lastWidth = this.getWidth();
        }

        super.paint(graphics);

        // The width changed, so the player is closed and shown again at the new size. A camera
        // failure shows an exit alert.
        if (this.lastWidth != this.getWidth()) {
            Camera.closePlayer();

            try {
                Camera.show(this, this.topOffset, this.getWidth(), this.getHeight() - this.bottomOffset - this.topOffset);
            } catch (Exception e) {
                AlertScreen.showExitAlert(Resources.getInstance().getString("msg_camera_info_use2"), Resources.getInstance().getString("text_alert_error"));
            }

            this.lastWidth = this.getWidth();
        } else if (this.topOffset != this.getHeaderHeight()) {
            this.moveCameraPreview(this.getHeaderHeight());
        }
    }


    private void moveCameraPreview(int offset) {
        this.topOffset = offset;

        if (false == Camera.previewing) {
            this.showCameraPreview();
        }

        Camera.setDisplayBounds(offset, this.getWidth(), this.getHeight() - this.bottomOffset - this.topOffset);
        this.repaint();
    }


    protected void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);

        if (gameAction == 0) {
            gameAction = keyToAction(keyCode);
        }

        // Action 1122 starts a scan unless the menu is open; FIRE does so only when handleKey does
        // not take the key.
        if (gameAction == 1122 && !this.menuBar.isMenuOpen()) {
            this.startScan();

            return;
        }

        // handleKey may open or close the menu, so the player is closed or reopened to match.
        if (this.handleKey(keyCode)) {
            this.updateCameraPreview();

            return;
        }

        if (gameAction == Canvas.FIRE) {
            this.startScan();
        }
    }

    protected void pointerPressed(int x, int y) {

    }

    protected void pointerReleased(int x, int y) {
        // debugMode stays false for a scan tap or a miss. It is set true again only after a
        // command is handled.
        Named.debugMode = false;

        int pointerTouched = findHandler(x, y);

        if (pointerTouched != -1) {
            // drop down command menu
            HighlightLabel labelAny = this.findSoftKeyById(pointerTouched);

            if (labelAny != null) {
                // use scan button to startScan
                if (labelAny == scanItem && !this.menuBar.isMenuOpen()) {
                    this.startScan();

                    return;
                }

                this.menuBar.handleCommand(labelAny);

                Named.debugMode = true;
                this.updateCameraPreview();
                this.repaint();
            } else {
                // click any command
                HighlightLabel labelGetById = this.findMenuEntryById(pointerTouched);

                if (labelGetById != null) {
                    CommandRouter.dispatch(labelGetById.getActionHandler());

                    this.menuBar.setMenuOpen(false);

                    Named.debugMode = true;
                }


            }
        } else if (this.menuBar.isMenuOpen() && pointerTouched == -1) {

            this.menuBar.setMenuOpen(false);
            this.updateCameraPreview();
            this.repaint();
        }
    }


    private void updateCameraPreview() {
        // The menu and a live preview never coexist; the player is closed while the menu is open.
        if (this.isMenuOpen()) {
            Camera.closePlayer();

            return;
        }

        if (!this.inputLocked && this.isResumed()) {
            this.showCameraPreview();
        }
    }


    private void showCameraPreview() {
        // Flag 16 is cleared before the menu check, so a new scan may start even when the preview
        // stays hidden.
        FlagSet.removeFlags(16);

        if (!this.isMenuClosed()) {
            return;
        }

        try {
            Camera.show(this, this.topOffset, this.getWidth(), this.getHeight() - this.bottomOffset - this.topOffset);
        } catch (Exception e) {
            AlertScreen.showExitAlert(Resources.getInstance().getString("msg_camera_info_use2"), Resources.getInstance().getString("text_alert_error"));
        }
    }


    public void startScan() {
        // a scan is already running
        if (FlagSet.hasFlags(16)) {
            return;
        }
        // Set before the thread starts so a second press returns early; showCameraPreview clears
        // it.
        FlagSet.addFlags(16);

        Thread captureThread = new Thread(new CaptureTask(this));
        // Max priority, then yield, offers the capture thread the processor at once.
        captureThread.setPriority(Thread.MAX_PRIORITY);
        captureThread.start();
        Thread.yield();
    }


    public void postResult(CameraFrame frame) {
        Dispatcher.dispatch(InputEvent.withZY(3, 12, frame), null);
    }


    public void onExit() {
        this.showCameraPreview();
        super.onExit();
    }


    private boolean isMenuClosed() {
        return !this.menu.isMenuOpen();
    }

    /**
     * Lets other code in the package reopen the preview of a given screen.
     */
    static void restartCamera(CameraScreen screen) {
        screen.showCameraPreview();
    }
}
