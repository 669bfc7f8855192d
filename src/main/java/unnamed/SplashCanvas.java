/*
 * A full-screen splash that paints a background image and right-aligned version text. The
 * constructor enters full-screen mode before reading the size, so the image requested in onCreate
 * matches the whole screen. onShow repaints, onPause removes the splash from ScreenStack, and
 * onDestroy drops the image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * splash screen with a background image and a footer text
 * 
 *
 */
public class SplashCanvas extends Canvas implements Screen {

	private int state;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private int backgroundColor = 0;

	private int textColor = 0xe9e9ff;

	private Image backgroundImage;

	private int screenWidth;

	private int screenHeight;

	private String footerText;

	public SplashCanvas() {
		setFullScreenMode(true);
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
	}

	public void onHide() {
	}

	protected void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		// backgroundImage should be set already.
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		int reserveSpace = 5;
		// The footer's top edge sits at 70% of the height. Example: a 240x320 screen with
		// 60-pixel-wide text gives x = 240 - 65 = 175 and y = 224.
		int y = this.screenHeight * 70 / 100;

		g.setFont(font);
		g.setColor(textColor);
		if (footerText != null) {
			int x = this.screenWidth - (font.stringWidth(footerText) + reserveSpace);
			g.setFont(font);
			g.setColor(0xe9e9ff);
			g.drawString(footerText, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void onDestroy() {
		backgroundImage = null;
	}

	public void onPause() {
		// remove the current splash from the front
		ScreenStack.remove(this);
	}

	public void onResume() {
	}

	public void onCreate() {
		Resources res = Resources.getInstance();
		this.footerText = res.getVersion();
		this.backgroundImage = res.getSplashImage(screenWidth, screenHeight);
	}

	public void onShow() {
		repaint();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
