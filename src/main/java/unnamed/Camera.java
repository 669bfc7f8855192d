/*
 * Drives one camera preview and still capture through static state shared by all callers. show
 * builds and starts a player on a screen, trying the image capture locator first and then the
 * video one; while a player already exists, show only resumes it. stopPreview, resumePreview and
 * closePlayer pause, restart and release that player. captureSnapshot turns a frame from the
 * player's video control into a grayscale copy, shrunk toward 160 pixels, for a CameraFrame.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class Camera {

    public static boolean previewing = false;
    private static VideoControl videoControl = null;
    private static  String imageLocator = "capture://image";
    private static String videoLocator = "capture://video";
    public static Player player = null;
    private static int displayWidth = 0;
    private static int displayHeight = 0;
    private static int displayY = 0;
    private static Displayable displayable;

    
    public static void setControls(VideoControl _videoControl,Player _player) {
        videoControl = _videoControl;
        player = _player;
    }

    // resize video control
    public static void setDisplayBounds(int _y,int _width,int _height)
    {
        // Any failure is swallowed, including the one from a null video control before a
        // successful show, so callers get no sign that the bounds were not applied.
        try
        {
           videoControl.setDisplaySize(_width,_height);
           videoControl.setDisplayLocation(0,_y);
        }
        catch(Exception _exc)
        {

        }
    }

    /**
     * Reports failure by returning the caught exception instead of throwing it, and null means the
     * target received pixels. Being static synchronized, two captures never overlap.
     */
    public static synchronized Exception captureSnapshot(CameraFrame _target) {

        Exception err = null;
        try
        {
            String encoding = AppConfig.getInstance().getSetting("conf_encoding");
            
            byte[] imgBytes = videoControl.getSnapshot(encoding);
            Image tmpImage = Image.createImage(imgBytes,0,imgBytes.length);
            int image_width = tmpImage.getWidth();
            int image_height = tmpImage.getHeight();
            // Larger images are scaled by their longer side, so a 640x480 snapshot gets factor
            // 160/640 = 0.25, bringing that side to 160.
            if (image_width > 160 || image_height > 160) {
                float scale_factor;
                if (image_width>=image_height)
                    scale_factor = 160f/image_width;
                else
                    scale_factor = 160f/image_height;
                tmpImage = ImageScaler.scaleByFactor(tmpImage,scale_factor);
            }
            int width = tmpImage.getWidth();
            int height = tmpImage.getHeight();

            // convert RGB to gray scale
            short[] gray = new short[width*height];
            int rgb[];

            // A fresh row buffer is filled each pass, and gray values are stored row-major, so
            // pixel (x, row) lands at width*row + x.
            for(int row = 0; row < height; row++) {
                rgb = new int[width];
                tmpImage.getRGB(rgb, 0, width, 0, row, width, 1);
                for(int i = 0; i < rgb.length; i++) {
                    // Gray is the integer mean of the red, green and blue bytes, with alpha
                    // ignored. For 0xFF8040 it is (255 + 128 + 64) / 3 = 149.
                    gray[(width * row) + i] = (short)((((((rgb[i]) & (0x00FF0000)) >> 16)+(((rgb[i]) & (0x0000FF00)) >> 8)+((rgb[i]) & (0x000000FF)))/3) & (0x000000FF));
                }
            }
            _target.setPixels(gray,height,width);
        }
        catch(Exception _exc)
        {
            err = _exc;
        }
        return err;
    }

    public static void stopPreview()
    {
            try
            {
                if (player != null)
                {
                    player.stop();
                    videoControl.setVisible(false);
                }
                // Skipped if stop throws, in which case previewing keeps its old value.
                previewing = false;
            }
            catch(MediaException me)
            {
            }
    }
    /**
     * With no player it does nothing and previewing stays as it is. A MediaException from start
     * reaches the caller.
     */
    public static void resumePreview() throws MediaException
    {
        {            
            if (player != null)
            {
            
                player.start();
                
                videoControl.setVisible(true);
                previewing = true;
            }
        }


    }
    /**
     * The player is stopped, then closed. The finally block clears both static references even if
     * close fails, so the next show builds a fresh player.
     */
    public static void closePlayer()
    {
        
        if (player != null) {
            stopPreview();
        }
        {
            try
            {
                if (player != null)
                {
                    player.stop();
                    player.close();
                }
                previewing = false;                
            }
            catch(Exception ignore)
            {
                // ignoring
            }
            finally{
                player = null;
                videoControl = null;
            }
        }
    }
    public static void handleState(StatusMessage _event,boolean _alert)
    {

    }
    /**
     * Bounds and screen take effect only when a player is built, on the first call or after
     * closePlayer; later calls just resume.
     */
    public static void show(Displayable _displayable,int _y,int _width,int _height) throws Exception
    {
        if (player != null)
        {
          resumePreview();
          return;
        }
        if (player != null)
        {
            closePlayer();
            
        }
        displayable = _displayable;
        displayWidth = _width;
        displayHeight = _height;
        displayY = _y;
        // A failure here is swallowed so that the video locator below is tried instead.
        try
        {
            player = Manager.createPlayer(imageLocator);
        }
        catch (Exception me)
        {
           
        }


        try
        {
            // fall back to the video locator
            if (player == null) {
                player = Manager.createPlayer(videoLocator);
            }

            // The player must be realized before getControl can return its VideoControl.
            // initDisplayMode must run before the location and size calls.
            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");

            videoControl.initDisplayMode(videoControl.USE_DIRECT_VIDEO,_displayable);

            videoControl.setDisplayLocation(0,_y);

            player.start();
            videoControl.setVisible(true);
            videoControl.setDisplaySize(_width,_height);
            setControls(videoControl,player);

            previewing = true;
        }

        catch (Exception me)
        {
            // Any failure closes the partly built player and clears both references, leaving the
            // class as it was before show, then rethrows.
            if (player != null)
                player.close();
            player = null;
            videoControl = null;
            throw me;
        }
    }
}
