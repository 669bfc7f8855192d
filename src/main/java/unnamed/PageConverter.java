package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Builds widget screens from ViewDef pages and their section nodes.
 */
public class PageConverter {
	private static String titleTag = "title";
	private static String textareaTag = "textarea";
	private static String linkTag = "link";
	private static String imageTag = "image";
	private static String brTag = "br";
	private static String hrTag = "hr";
	private static String historyItemTag = "historyitem";
	private static String menuItemTag = "menuitem";
	private static String langItemTag = "langitem";
	private static String codeItemTag = "codeitem";
	
	private static String resIdAttr = "res_id";
	private static String fileAttr = "file";
	private static String typeAttr = "type";
	private static String targetAttr = "target";
	private static String targetUrlAttr = "target_url";
	private static String actionAttr = "action";
	private static String colorAttr = "color";
	private static String fontStyleAttr = "font_style";
	private static String fontSizeAttr = "font_size";
	private static String halignAttr = "halign";
	private static String valignAttr = "valign";
	private static String widthAttr = "width";
	
	// HistoryItem attributes
	private static String line1TextAttr = "line1_text";
	private static String line2TextAttr = "line2_text";
	private static String imgResIdAttr = "img_res_id";
	
	// Main method used to convert, using markup or simple strings, the page
	// object to a widget list of screen components
	public static Screen convertPage (ViewDef page) {
		if (page == null)
			return null;
		
		// Create container screen
		ModalScreen screen = new ModalScreen(true);
		screen.setCaption(page.getName());
		
		// Load background image, and add it to the list
		String bgResId = page.getBgResId();
		// Items are added in screen order: background image, then title, then sections. The page's
		// target URL rides in the image tag.
		if (hasText(bgResId)) {
			ImageItem image = new ImageItem(null);
			image.setImagePath(bgResId);
			// Store the target URL in the Tag field of the image
			image.setTag(page.getTargetUrl());
			
			// Mark as used
			image.markBackground();
			// Add image to the screen item list
			screen.addItem(image);
		}
		
		// Load title, and add it to the list
		String titleResId = page.getTitleResId();
		if (hasText(titleResId)) {
			TextLabel itemTitle = new TextLabel();
			itemTitle.setTextKey(titleResId);
			// Add title to the list
			screen.addItem(itemTitle);
		}
		
		// Load the content sections, converting these nested node structures
		// to widgets
		int count = page.getSectionCount();
		for (int i = 0; i < count; i++) {
			ParamList node = page.getSection (i);
			// Sections whose tag converts to null, such as hr or unknown tags, are left out.
			Widget item = convertItem(node);
			if (item != null) {
				// Add item to the screen item itemList
				screen.addItem(item);
			}
		}

		// Header percent, menu and first selection are set only after every item has been added.
		screen.getItems().setHeaderPercent(page.getPercent());

		// Load menu items from page
		screen.setMenuBar(convertMenu(page.getMenu()));
				
		// Select first item
		screen.selectFirstItem();
		
		return screen;
	}

	// Internal method used to convert an individual item
	private static Widget convertItem (ParamList node) {
		if (node == null)
			return null;
		// Tags are compared case-sensitively; a null tag matches nothing and yields null.
		String tag = node.getName ();
		
		// Load title, and add it to the list
		if (titleTag.equals(tag)) {
			// Initialize text item label
			TextLabel item = new TextLabel();
			
			// Inline text wins over the res_id key.
			String text = node.getValue();
			if (hasText(text))
				item.setText (text);
			else
				item.setTextKey (node.valueFor(resIdAttr));
			// Add item to the screen item itemList
			return item;
		}

		// Load text area description, and add it to the list
		if (textareaTag.equals(tag)) {
			// Initialize text item label
			TextItem item = new TextItem("");
			// Load text
			String text = node.getValue();
			// Text source precedence is the inline value, then the res_id key, then the contents
			// of the named file.
			if (hasText(text))
				item.setText (text);
			else {
				// Load the resource key, to keep a reference to it
				String resId = node.valueFor(resIdAttr);
				if (hasText(resId))
					item.setResourceKey (resId);
				else {
					// Read the file contents directly
					String fileName = node.valueFor(fileAttr);
					// readResourceText gives null for a missing file. Lines are wrapped only if a
					// newline appears after the first character.
					text = PageConverter.readResourceText (fileName);
					item.setText (text);
					// If there are line breaks in the provided text, wrap lines
					// during component initialization
					if (text != null && text.indexOf("\n") > 0)
						item.wrapLines();
				}
			}
			
			// Load text color
			String colorHex = node.valueFor (PageConverter.colorAttr);
			item.setColor (colorHex);
			
			// Load optional font style properties
			String styleVal = node.valueFor(PageConverter.fontStyleAttr);
			String sizeVal = node.valueFor(PageConverter.fontSizeAttr);
			// -1 marks a value as unset. Every MIDP style and size constant is 0 or more, so the
			// check below tells a given value from a missing one. "bold italic" gives STYLE_BOLD |
			// STYLE_ITALIC = 3.
			int fontStyle = -1;
			int fontSize = -1;
			
			if (hasText(styleVal)) {
				fontStyle = Font.STYLE_PLAIN;
				if (styleVal.indexOf("bold") >= 0)
					fontStyle = fontStyle | Font.STYLE_BOLD;
				if (styleVal.indexOf("italic") >= 0)
					fontStyle = fontStyle | Font.STYLE_ITALIC;
				if (styleVal.indexOf("underlined") >= 0)
					fontStyle = fontStyle | Font.STYLE_UNDERLINED;
			}
			
			if (hasText(sizeVal)) {
				// Checks run in order and the last hit wins, so "small large" gives SIZE_LARGE.
				if (sizeVal.indexOf("small") >= 0)
					fontSize = Font.SIZE_SMALL;
				if (sizeVal.indexOf("medium") >= 0)
					fontSize = Font.SIZE_MEDIUM;
				if (sizeVal.indexOf("large") >= 0)
					fontSize = Font.SIZE_LARGE;
			}
			
			// A font is built only if style or size was given; the missing one defaults to plain
			// or medium.
			if ((fontStyle >= 0) || (fontSize >= 0)) {
				if (fontStyle < 0)
					fontStyle = Font.STYLE_PLAIN;
				if (fontSize < 0)
					fontSize = Font.SIZE_MEDIUM;
				Font font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
				item.setFont (font);
			}
			
			// Load optional horizontal alignment (3 left, 4 center, 5 right)
			String halign = node.valueFor(PageConverter.halignAttr);
			// Matching is case-insensitive, and any other value leaves the default alignment.
			if (halign != null) {
				if (halign.equalsIgnoreCase("left"))
					item.setHorizontalAlign(3);
				if (halign.equalsIgnoreCase("center"))
					item.setHorizontalAlign(4);
				if (halign.equalsIgnoreCase("right"))
					item.setHorizontalAlign(5);
			}
			
			// Load optional vertical alignment (0 top, 1 center, 2 bottom)
			String valign = node.valueFor(PageConverter.valignAttr);
			if (valign != null) {
				if (valign.equalsIgnoreCase("top"))
					item.setVerticalAlign(0);
				if (valign.equalsIgnoreCase("center"))
					item.setVerticalAlign(1);
				if (valign.equalsIgnoreCase("bottom"))
					item.setVerticalAlign(2);
			}
			
			// Add item to the screen item itemList, used as a container
			return item;
		}
		
		// Load a navigation link for textual items
		if (linkTag.equals(tag)) {
			// Initialize text item label
			LinkItem label = new LinkItem(null);
			
			// Load the key and get the corresponding text string
			String textId = node.valueFor(PageConverter.resIdAttr);
			label.setKey(textId);
			
			// Load action, and create action object
			String targetUrl = node.valueFor(PageConverter.targetAttr);
			String actionCode = node.valueFor(PageConverter.actionAttr);
			// An absent or unknown action string gives type 0.
			Action action = new Action (actionCode, targetUrl);
			label.setAction(action);
			
			// Add label to the screen item itemList
			return label;
		}

		// Load an image item, and add it to the list
		if (imageTag.equals(tag)) {
			// Initialize image item
			ImageItem image = new ImageItem(null);
			
			// Load the path, and get the corresponding item
			String imageId = node.valueFor(PageConverter.resIdAttr);
			image.setImagePath(imageId);
			
			// Get the optional action, and map it to the tag
			String targetUrl = node.valueFor(PageConverter.targetUrlAttr);
			image.setTag(targetUrl);
			
			// Load optional horizontal alignment
			String halign = node.valueFor(PageConverter.halignAttr);
			
			// Load optional width, with percent scale
			String widthScale = node.valueFor(PageConverter.widthAttr);
			// The width string is passed as read and may be null.
			image.setPercent(widthScale);
			
			if (halign != null) {
				if (halign.equalsIgnoreCase("left"))
					image.setHorizontalAlign(3);
				if (halign.equalsIgnoreCase("center"))
					image.setHorizontalAlign(4);
				if (halign.equalsIgnoreCase("right"))
					image.setHorizontalAlign(5);
			}
			
			// Add item to the screen item itemList
			return image;
		}

		// Convert a line break item
		if (brTag.equals(tag))
			return new Spacer();

		// Horizontal rules are ignored
		if (!hrTag.equals(tag)) {
			if (historyItemTag.equals(tag)) {
				// Load list item information into the corresponding structure
				ListItem item = new ListItem();
				String line1 = node.valueFor(line1TextAttr);
				item.setTitle(line1);
				String line2 = node.valueFor(line2TextAttr);
				item.setSubtitle (line2);
				String iconId = node.valueFor(imgResIdAttr);
				item.setIconPath(iconId);
				
				String targetUrl = node.valueFor(PageConverter.targetAttr);
				String actionCode = node.valueFor(PageConverter.actionAttr);
				Action action = new Action (actionCode, targetUrl);
				item.setLink(action);
				
				return item;
			}
			
			if (langItemTag.equals(tag)) {
				// Load highlight row information into component structure
				HighlightRow item = new HighlightRow();
				String label = node.getValue();
				item.setLabel(label);
				String selected = node.valueFor("select");
				// Only the exact value "true" marks the row active.
				if ((selected != null) && (selected.equals("true")))
					item.setActive(true);
				
				// Load target URLs using language local
				String local = node.valueFor("local");
				// Type 13 carries the locale string as its target.
				Action action = new Action (13, local);
				item.setAction(action);
				return item;
			}
			
			if (codeItemTag.equals(tag)) {
				// Load list item information into the corresponding structure
				CodeItem item = new CodeItem();
				String label = node.getValue();
				item.setText(label);
				String iconId = node.valueFor("icon");
				Resources res = Resources.getInstance ();
				// The icon image is looked up once, while converting.
				item.setIcon (res.getImage(iconId));
				
				// Type 9 carries the node's user data and has no target.
				Action action = new Action (9, node.getUserData());
				item.setAction(action);
				
				return item;
			}
		}
		
		return null;		
	}
	
	// Internal method used to convert the menu tag to a command bar
	private static CommandBar convertMenu (Menu menu) {
		if (menu == null)
			return null;
		// Get the menu commands
		CommandBar commands = new CommandBar();
		int count = menu.getCount();
		
		// Append all commands from menu
		for (int i = 0; i < count; i++) {
			MenuItem cmd = menu.getItem(i);
			// Load text from CDATA section
			HighlightLabel label = new HighlightLabel();
			String text = cmd.getValue ();
			// Inline text wins, and the command style is applied only when the text comes from the
			// res id.
			if ((text != null) && (text.length() > 0))
				label.setText(text);
			else {
				label.loadText (cmd.getResId ());
				// Load command style
				label.setStyle (cmd.getType());
			}
			
			// Create Action object with the command parameters
			Action action = cmd.getActionHandler();
			// An explicit action handler wins. Otherwise one is built only if both target and
			// action are non-empty, and commands without an action are still added.
			if (action == null) {
				String target = cmd.getTarget();
				String actionCode = cmd.getAction();
				if (hasText(target) && hasText (actionCode)) {
					action = new Action (actionCode, target);
				}
			}
			if (action != null)
				label.setAction(action);
			
			// Add menu item to the command bar
			commands.addCommand (label);
		}
		
		return commands;
	}
	
	// Checks whether a variable is a non-zero length string
	private static boolean hasText (String text) {
		return (text != null) && (text.length() > 0);
	}
	
	// Reads the text contents of a resource
	private static String readResourceText (String fileName) {
		byte[] buffer = null;
	    String text = null;
	    
		String path = "/" + fileName;
    		
		Class cl = Runtime.getRuntime().getClass();
		InputStream input = cl.getResourceAsStream(path);
		if (input == null)
			return null;
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			buffer = new byte[512];
			// Reads until read returns -1 at end of stream.
			for (int size; (size = input.read(buffer)) > 0; )
				out.write(buffer, 0, size);
			text = new String(out.toByteArray(), "utf-8");
			// Carriage returns become spaces, so "a\r\nb" becomes "a \nb" and line breaks still
			// split on \n.
			text = text.replace('\r', ' ');
		} catch (Exception e) { }
		// On a read or decode error text stays null, and the stream is closed either way.
		try {
			input.close();
		} catch (Exception e) { }
		
		return text;
	}
}
