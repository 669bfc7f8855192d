package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Widget {

    /**
     * Shared by all instances and loaded once, on the first init.
     */
    private static Image placeholderImage = null;

    private Image image = null;
    
    private String tag = null;
    
    /**
     * -1 means no percentage was set; setWidthPercent stores only 1 to 100.
     */
    private int widthPercent = -1;
    
    private int width = 0;
    
    private int height = 0;
    
    private String imagePath = null;
    
    private boolean background = false;
    
    private int margin = 2;

    public ImageItem(String imagePath) {
        this.imagePath = imagePath;             
        
        init();
    }
    
    /**
     * Load failures are swallowed. In that case image stays null, and the size and drawing fall
     * back to the placeholder.
     */
    public void init() {
        if (placeholderImage == null)
            loadPlaceholder();
        
        image = null;
        try {
            if (imagePath != null)
                image = Resources.getInstance().getImage(imagePath);
        } catch (Exception e) {  }
        
        if (image == null) {
            width = placeholderImage.getWidth();
            height = placeholderImage.getHeight();
        } else {
            width = image.getWidth();
            height = image.getHeight();
        }
    }
    
    public boolean isBackground() { return background; }
    
    public void markBackground() { background = true; }
    
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        init();
    }
    
    public String getTag() { return tag; }
    
    public void setTag(String tag) { this.tag = tag; }
    
    /**
     * Passing null falls back to the placeholder's size, as in init.
     */
    public void setImage(Image image) {
        this.image = image;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = placeholderImage.getWidth();
            height = placeholderImage.getHeight();
        }
    }

    /**
     * Only strings like "50%" are accepted. Anything else, or a number outside 1 to 100, leaves
     * widthPercent unchanged.
     */
    public void setPercent(String percentStr) {
        if (percentStr == null)
            return;
        
        if (!percentStr.endsWith("%"))
            return;
        
        int percent = -1;        
        String s = percentStr.substring(0, percentStr.length() - 1);

        try {
            percent = Integer.parseInt(s);
        } catch (Exception e) { return; }

        setWidthPercent(percent);
    }
    
    public void paint(Graphics g, int x, int y, int width) {
        Image image = this.image == null ? placeholderImage : this.image;
        
        // Anchor 0 draws from the top-left, shifted right by margin. The width argument is not
        // used.
        g.drawImage(image, x + margin, y, 0);
    }
    
    /**
     * Adds the margin on both sides: a 40-pixel image with margin 2 reports 44.
     */
    public int getWidth() {
        return width + margin * 2;
    }
    
    public void setWidthPercent(int percent) {
        if (percent <= 0 || percent > 100)
            return;
        this.widthPercent = percent;
    }
    
    public int getWidthPercent() { return widthPercent; }
    
    public Image getImage() { return image; }
    
    public boolean hasImage() { return image != null; }
    
    public int getHeight() { return height; }
    
    private static void loadPlaceholder() {
        try {
            placeholderImage = Resources.getInstance().getImage("img_temp");
        } catch (Exception e) { }        
    }
}
