/*
 * Abstract canvas-based screen that tracks its own lifecycle: a sequential instance id, a resumed
 * flag flipped by onResume and onPause, a one-way terminated flag and a free integer state.
 * Subclasses must supply onShow and onHide, while onCreate and onDestroy do nothing unless
 * overridden.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class Named extends Canvas implements Screen{

    private static int instanceCount = 0;

    private int state;

    private int instanceId = -1;
    private String title = "";
    private boolean resumed = false;
    private boolean ready = false;
    private String tag = null;
    private boolean terminated = false;

    public static boolean debugMode = false;

    public static boolean consumed = false;

    public Named() {
        // Ids count up from 0 across all instances.
        instanceId = instanceCount++;
    }

    public void setCaption(String caption) {
        title = caption;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void terminate() {
        terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void onCreate() {
    }

    public abstract void onShow();

    public abstract void onHide();

    public void onDestroy() {

    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        state = value;
    }
}
