/*
 * Stand-in for a phone camera (JSR-135 "capture://image" / "capture://video" player with its
 * VideoControl), which MicroEmulator 2.0.4 does not have. Made by Manager.createPlayer.
 *
 * System property:
 *   scanlife.camera.image=/path/picture.png   the picture the camera "sees" (PNG or JPEG).
 * Each getSnapshot(..) reads that file afresh and returns its bytes as they are (the encoding
 * asked for is not converted), so a try can swap the picture between two scans. No property,
 * or no such file, makes the snapshot fail with a MediaException, as a camera error would.
 * The preview draws nothing: MicroEmulator has no video layer over the Canvas.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

class CapturePlayer implements Player {

    static final String IMAGE_PROPERTY = "scanlife.camera.image";

    private final String locator;
    private int state = UNREALIZED;
    private final Camera camera = new Camera();

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        checkOpen();
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("a camera has no media time");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] { camera };
    }

    public Control getControl(String type) {
        checkRealized();
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return camera;
        }
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException(locator + " is closed");
        }
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException(locator + " is not realized");
        }
    }

    private class Camera implements VideoControl {
        private boolean displayed;

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO) {
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO is supported");
            }
            displayed = true;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            checkDisplayed();
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            checkDisplayed();
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("display size " + width + "x" + height);
            }
        }

        public void setVisible(boolean visible) {
            checkDisplayed();
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            checkOpen();
            String path = System.getProperty(IMAGE_PROPERTY);
            if (path == null || path.length() == 0) {
                throw new MediaException("no camera picture: set -D" + IMAGE_PROPERTY + "=<image file>");
            }
            try {
                InputStream in = new FileInputStream(path);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MediaException("camera picture " + path + ": " + e.getMessage());
            }
        }

        private void checkDisplayed() {
            checkOpen();
            if (!displayed) {
                throw new IllegalStateException("initDisplayMode not called");
            }
        }
    }
}
