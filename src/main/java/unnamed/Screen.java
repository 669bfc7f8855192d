/*
 * Lifecycle callbacks plus an int state that ScreenStack reads and sets.
 */
package unnamed;

public interface Screen {

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onShow();

    void onHide();

    int getState();

    void setState(int state);
    
}
