package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Access to string and image resources.
 */
public class Resources {

	/**
	 * Singleton reference.
	 */
	private static Resources instance = new Resources();

	/**
	 * Hashed string and image resources.
	 */
	private Hashtable strings;
	private Hashtable images;

	/**
	 * Default text and image resources, to be returned
	 * when a resource is missing.
	 */
	private static String missingText = "???";
	/**
	 * It stays null until loadResources runs, so getImage returns null for missing images before
	 * then.
	 */
	private static Image tempImage = null;

	/**
	 * Scaling factor of the images, -1 until the splash image is scaled.
	 */
	private float scale = -1;

	/**
	 * Hidden constructor to prevent outside instantiation of this class.
	 */
	private Resources() {
	}

	/**
	 * Public static singleton access method.
	 */
	public static Resources getInstance() {
		return instance;
	}
	
	public String getVersion() {
		return AppContext.getResourceStore().getVersion();
	}

	/**
	 * Get the splash image, scaled to the given size if it differs too much.
	 */
	public Image getSplashImage(int w, int h) {
		Image img = AppContext.getResourceStore().loadImage("img_splash");
		if (img == null) {
			return null;
		}

		boolean isBigger = false;
		int actualW, actualH;
		actualW = img.getWidth();
		actualH = img.getHeight();

		// Rescale when the target is over 1 px wider or 20 px narrower, or over 2 px taller or 50
		// px shorter. The scale takes the larger ratio: 240x320 over 176x208 gives 1.54. Images
		// loaded before this call use a scale of -1.
		if (((w - actualW) > 1) || ((w - actualW) < -20)
				|| ((h - actualH) > 2) || ((h - actualH) < -50)) {
			// The size differs too much: remember the larger ratio
			isBigger = true;
			float ratioX = ((float) w) / actualW;
			float ratioY = ((float) h) / actualH;
			if (ratioX > ratioY) {
				scale = ratioX;
			} else {
				scale = ratioY;
			}
		}
		if (isBigger) {
			img = ImageScaler.scale(img, w, h);
		}

		return img;
	}

	/**
	 * Load the strings and images that are not loaded yet.
	 */
	public boolean loadResources() {

		boolean ok = true;

		if (strings == null) {
			ok = ok && loadStrings();
		}
		if (images == null) {
			// Because of &&, a failed string load skips loading images, leaving images null.
			ok = ok && loadImages();
		}

		// Image returned for missing images
		tempImage = getImage("img_temp");

		return ok;
	}

	/**
	 * Retrieve the screen definition of the given name.
	 */
	public ViewDef getScreen(String scrName) {
		return AppContext.getResourceStore().loadView(scrName);
	}

	/**
	 * Return a string resource from its key.
	 * Settings take precedence over the loaded strings.
	 *
	 * @param key String key
	 */
	public String getString(String key) {

		String str = null;

		if ((key == null) || (key.length() == 0)) {
			return null;
		}

		// Settings win over the string table for any key.
		str = AppConfig.getInstance().getSetting(key);
		if (str != null) {
			return str;
		}
		if (strings == null) {
			this.loadStrings();
		}
		// loadStrings always assigns a new table, even when loading fails, so strings is not null
		// here.
		if (strings.get(key) != null) {
			try {
				str = (String) strings.get(key);
			} catch (Exception ex) {
			}
		}
		// A non-empty key never yields null, and each miss is reported again.
		if (str == null) {
			// Report the missing string
			CommandRouter.dispatch(new Action(10, key));

			str = missingText;
		}

		return str;
	}

	/**
	 * Return an image resource from its key.
	 *
	 * @param key Image name or key
	 */
	public Image getImage(String key) {
		Image img = null;

		if ((key == null) || (key.length() == 0)) {
			return null;
		}

		if (images == null) {
			loadImages();
		}

		if (images.containsKey(key)) {
			return (Image) images.get(key);
		}

		// Images from the store are not cached, so each call loads them again.
		img = AppContext.getResourceStore().loadImage(key);
		if (img != null) {
			return img;
		}

		// Report the missing image
		CommandRouter.dispatch(new Action(11, key));

		return tempImage;
	}

	/**
	 * Save binary data.
	 *
	 * @param key  Resource key
	 * @param data Binary
	 */
	public boolean saveData(String key, byte[] data) {
		if (key == null) {
			return false;
		}
		if (data == null) {
			return false;
		}
		return (AppContext.getResourceStore().saveImage(key, data));
	}

	/**
	 * Load the strings of the selected language.
	 */
	private boolean loadStrings() {
		strings = new Hashtable();
		String lang;
		if ((lang = AppConfig.getInstance().getSetting("conf_lang_select")) != null) {
			return AppContext.getResourceStore().loadStrings(strings, lang);
		} else {
			return AppContext.getResourceStore().loadStrings(strings, null);
		}
	}

	/**
	 * Load the image resources.
	 */
	private boolean loadImages() {
		images = new Hashtable();
		return AppContext.getResourceStore().loadImages(images, scale);
	}

	/**
	 * Replace the table of strings.
	 *
	 * @param s Table of strings
	 */
	public void setStrings(Hashtable s) {
		strings = s;
	}

	/**
	 * Use the strings of the given language key from now on.
	 * <p>
	 * The strings are replaced only if the chosen language
	 * could be loaded.
	 * </p>
	 *
	 * @param key Language key
	 * @return Flag indicating whether the strings have been properly assigned
	 */
	public boolean selectLanguage(String key) {
		if (key == null) {
			return false;
		}
		Hashtable store;
		if (key.equals(AppConfig.getInstance().getSetting("conf_lang_select"))) {
			// Already the selected language
			return true;
		}
		store = new Hashtable();
		boolean ok = AppContext.getResourceStore().loadStrings(store, key);
		if (ok) {
			// On failure the old strings stay, and the language setting is not changed here
			// either.
			strings = store;
		}
		return ok;
	}

	/**
	 * Save raw binary data under the given key.
	 *
	 * @param key  Resource key for binary content
	 * @param data Binary content
	 */
	public boolean saveRawData(String key, byte[] data) {
		return AppContext.getResourceStore().saveStrings(key, data);
	}
}
