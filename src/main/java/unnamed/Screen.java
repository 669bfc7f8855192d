package unnamed;

public interface Screen {

    void onCreate();

    void onPause();

    void onResume();

    void onDestroy();

    void onShow();

    void onHide();

    int getState();

    void setState(int i);
    
}
