package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Resource class used to wrap resource loading and XML parsing methods
public class AppResources implements ResourceStore {
	private static String configPath = "/config.xml";
	private static String resDirPrefix = "/res";
	private static String xmlSuffix = ".xml";
	private static String resImageIndexPath = "/res_image.xml";
	private static String imageDirPath = "/image/";
	private static String viewDirPath = "/view/";
	private static String encoding = "UTF-8";
	
	// Main node attributes
	private static String nameAttr = "name";
	// String node tags
	private static String stringTag = "string";

	// Internal reference to the single instance of this class
	private static AppResources instance = new AppResources();
	
	// Private constructor, cannot instantiate from other classes
	private AppResources() {
	}
	
	public static AppResources getInstance() {
		return instance;
	}
	

	// Loads the main configuration file into the provided storage engine
	public boolean loadConfig(Hashtable table)
	{
		// With a null table the strings are read into a local table that is then dropped, so the
		// caller only gets the returned flag.
		if(table == null)
			table = new Hashtable();
		InputStream input ;
		boolean check = false;
		// Any class works as the anchor here, because the leading '/' makes the path absolute from
		// the resource root.
		Class cl = Runtime.getRuntime().getClass();	
		input = cl.getResourceAsStream(AppResources.configPath);
		check = AppContext.createDataFormat().readStrings(input, table);
		try
		{
			if(input!=null)input.close();
		}
		catch (Exception e)
		{
		}
		return check;
	}

	// Version adapted to return a scaled down array; returns whether
	// cached images were loaded
	public boolean loadImages (Hashtable table, float scale) {
		// Scale is capped at 1, so images are only shrunk or kept; values of 1 or below pass
		// unchanged.
		if (scale > 1f)
			scale = 1f;
		
		boolean loadProcedural = true;

		// If not pre-allocated, create destination keys table
		if (table == null)
			table = new Hashtable ();
		
		// Further filter for saving memory space
		Hashtable filterTable = new Hashtable ();
		// Ignore loading images for splash screens
		filterTable.put("img_splash", "");
		// Below 2,000,000 bytes of free heap, the four menu images are filtered out as well.
		long freeSpace = Runtime.getRuntime().freeMemory();
		// Don't include the menu screen images if low memory level
		if (freeSpace < 2000000) {
			filterTable.put("img_ez", "");
			filterTable.put("img_dm", "");
			filterTable.put("img_qr", "");
			filterTable.put("img_focused", "");				
		}
		
		// Try to preload the tables for any existing cache data
		boolean cached = loadProcedural && RecordStoreCache.getInstance().loadImages(table, filterTable);

		// Procedurally load images into the map (by loading names in first pass)
		InputStream input = null;
		// The cache pass above runs first, and ids it already put in the table are skipped below,
		// so cached images win over bundled ones.
		Class cl = Runtime.getRuntime().getClass();
		input = cl.getResourceAsStream(AppResources.resImageIndexPath);
		KXmlParser parser = new KXmlParser();
		
		// resId keeps the name of the last string tag, so text met under any later element is
		// stored under that name.
		String resId = "";
		try {
			parser.setInput(input, encoding);
			int eventType = parser.getEventType();
			
			// Event types: 1 end of document, 2 start tag, 4 text
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// Check it is an image tag
					if (parser.getName().equals(AppResources.stringTag)) {
						// Get name attribute
						resId = parser.getAttributeValue(null, AppResources.nameAttr);
					}
				} else
				if(eventType == XmlPullParser.TEXT) {
					String text = parser.getText();
					// Whitespace-only text between tags is skipped.
					if (parser.isWhitespace() == false) {
						// Ignore resource if already loaded from the Hashtable of cache
						// stored images, or avoid loading this image
						if (!table.containsKey(resId) && !filterTable.containsKey(resId)) {
							// A failure on one image is swallowed so the rest of the index still
							// loads.
							try {
								Image image = Image.createImage(AppResources.imageDirPath + text);
								image = ImageScaler.scaleByFactor(image, scale);
								table.put(resId, image);
							} catch (Exception e) {}
						}
					}
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse or read error returns false, but images already put into the table stay
			// there.
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if(input != null)input.close();
			} catch (Exception e) {
			}
		}
		
		// Returns only whether the cache load succeeded, not whether any image came from the
		// bundled index.
		return cached;
	}

	// Gets the version text string, using the resource file id and the 
	// version number loaded from the configuration list, and returns it
	public String getVersion () {
		// Try to load the version number from the cached array
		 RecordStoreCache cache = RecordStoreCache.getInstance ();
		 // A cached version string wins over rebuilding it. For example, text "Ver" and code "2.1"
		 // give "Ver 2.1".
		 String version = cache.loadVersion ();
		 if (version != null)
			 return version;

		// Check if the version parameter is already loaded
		String versionCode = AppConfig.getInstance().getSetting("conf_version");
		Resources resources = Resources.getInstance();
		String versionText = resources.getString ("text_splash_version");
		// If either part is missing, nothing is cached and null is returned.
		if ((versionText != null) && (versionCode != null)) {
			StringBuffer buffer = new StringBuffer ();
			buffer.append(versionText);
			buffer.append(" ");
			buffer.append(versionCode);
			version = buffer.toString();
			
			// Save the loaded version code to the memory cache
			cache.saveVersion (version);
		}
		
		return version;
		
	}

	// Loads a language string file into the provided storage engine
	public boolean loadStrings(Hashtable table,String key)
	{
		if(key == null){
			return false;
			}

		InputStream input = null;
		
		// A language resource in the record store wins over the bundled file; key "EN" falls back
		// to "/res_en.xml".
		input = RecordStoreCache.getInstance().openLangResource(key);
		if (input == null) {
			String fileName = AppResources.resDirPrefix + '_' + key.toLowerCase() + AppResources.xmlSuffix;
			Class cl = Runtime.getRuntime().getClass();
			input = cl.getResourceAsStream(fileName);
			if (input == null)
				return false;
		}
		
		// If not pre-allocated, create destination keys table
		if(table == null)
			table = new Hashtable();

		boolean check = AppContext.createDataFormat().readStrings(input, table);
		try
		{
			if(input!=null)input.close();
		}
		catch (Exception e)
		{
		}
		return check;
	}
	
	// Writes the image bytes to the record store
	public boolean saveImage(String name, byte[] buffer) {
		return RecordStoreCache.getInstance().putImage (name, buffer);
	}

	// Loads an image, from the record store cache or from the image index
	public Image loadImage(String id) {
		if (id == null)
			return null;
		
		Image image = RecordStoreCache.getInstance().loadImage(id);
		if (image != null)
			return image;
		
		// Load image resource pointed to by the id parameter
		InputStream input = null;
		Class cl = Runtime.getRuntime().getClass();
		input = cl.getResourceAsStream(resImageIndexPath);
		KXmlParser parser = new KXmlParser();
		
		String resourceID = "";
		try
		{
		parser.setInput(input, encoding);
		int eventType = parser.getEventType();
		
		// Event types: 1 end of document, 2 start tag, 4 text
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				// Check it is an image tag
				if (parser.getName().equals(stringTag)) {
					// Get name attribute
					resourceID = parser.getAttributeValue(null, nameAttr);
				}
			}
			else if(eventType == XmlPullParser.TEXT) {
				// Check image entry name
				String text = parser.getText();
				if (parser.isWhitespace() == false) {
					if (id.equals(resourceID)) {
						try {
							// The first index entry matching id ends the scan. If the image can't
							// be created, null is returned, since the cache lookup already gave
							// null.
							image = Image.createImage (AppResources.imageDirPath + text);
							return image;
						}	
						catch (Exception e) {
							return image;
						}
					}
				}
			}
			eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
		finally
		{
			try
			{
				if(input != null)input.close();
			}
			catch (Exception e) {}
		}
		// Reached only when no index entry matches id, so the result is null.
		return image;
	}

	// Writes the language resource bytes with the specified key
	public boolean saveStrings (String langKey, byte[] buffer) {
		// Write the file by pushing it to the record store
		return RecordStoreCache.getInstance().putLangResource (langKey, buffer);
	}

	// Loads a view specification file into the provided memory object
	public ViewDef loadView(String key)
	{
		if (key == null)
			return null;
		
		ViewDef view = null;
		InputStream input = null;
		// Try to load the file using the resource manager
		RecordStoreCache cache = RecordStoreCache.getInstance ();
		byte[] buffer = cache.loadView(key);
		// Cached view bytes are tried first; if they don't parse into a view, the bundled file
		// under /view/ is read instead.
		if (buffer != null) {
			input = new ByteArrayInputStream (buffer);
			// Load view from byte-array input stream, and return it
			view = AppContext.createDataFormat().readScreen(input);
			if (view != null)
				return view;
		}
		
		String fileName = viewDirPath + key + xmlSuffix;
		Class cl = Runtime.getRuntime().getClass();
		try
		{
		// Any exception while reading the bundled view leaves view null.
		input = cl.getResourceAsStream(fileName);
		view = AppContext.createDataFormat().readScreen(input);
		}
		catch (Exception e) {}
		try
		{
			if(input!=null)input.close();
		}
		catch (Exception e)
		{
		}
		return view;
	}

	// Saves the ViewDef object to a local memory file
	public boolean saveView (ViewDef view) {
		if (view == null) return false;
		
		// Get the file name and the bytes to the record store sync
		String key = view.getName();
		byte[] buffer = null;
		
		buffer = AppContext.createDataFormat().writeScreen (view);
		if (buffer == null) 
			return false;
		
		// Save bytes to the record store
		return RecordStoreCache.getInstance().putView(key, buffer);
		
	}
}
