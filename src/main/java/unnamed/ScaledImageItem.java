/*
 * Label that shows one image centered. The image is shrunk to the widget width the first time a
 * height is asked for once that width is known, and the scaled image replaces the original while
 * the height is cached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScaledImageItem extends TextLabel {

    private Image image = null;
    private int cachedHeight = 0;

    public ScaledImageItem(Image img) {
        super();
        image = img;
    }

    public void paint(Graphics g, int offset_x,int offset_y,int line_separator_height) {
        super.paint(g,offset_x,offset_y,line_separator_height);
        
        // center the image
        if (image != null) {
            int offset_left = getWidth()-image.getWidth();
            int offset_top = (getHeight()-image.getHeight())>>1;
            g.drawImage(image, offset_left>>1, offset_top, 0);
        }
    }

    private Image scaleImage(Image _image,int _percent,int _width) {
        if (_image == null)
                return null;
        int imgWidth = _image.getWidth();
        // The limit is _width*_percent/100 in integer math, so width 120 at 100 percent with a
        // 240-pixel image gives factor 0.5.
        if ((imgWidth <= (_width*_percent/100))) {
            return _image;
        }
        return ImageScaler.scaleByFactor(_image,(float)(_width*_percent/100)/(float)imgWidth);
    }

    public int getHeight() {
        // just calculate the height for the first time
        if (cachedHeight == 0 && getWidth() > 0) {
            // just calculate once ! so resize any image can be an expensive operation
           image = scaleImage(image,100,getWidth());
           // With no image the cache stays 0, so the check repeats on each call.
           if (image != null)
               cachedHeight = image.getHeight()+2;
        }
        return cachedHeight;
    }
}
