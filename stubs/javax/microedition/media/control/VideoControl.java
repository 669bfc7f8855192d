/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl of a phone camera, which MicroEmulator 2.0.4
 * does not have. Only the members the program calls (Camera); the camera itself is
 * javax.microedition.media.CapturePlayer, see Manager.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
