package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// XML reading and writing of string tables, pages and the resolver's answers
public class HashtableCodec implements DataFormat {
	private static String encoding = "UTF-8";

	// String table
	private static String resourcesTag = "resources";
	private static String stringTag = "string";
	private static String nameAttr = "name";

	// Page
	private static String viewTag = "view";
	private static String menuTag = "menu";
	private static String menuItemTag = "menuitem";
	private static String bgResIdAttr = "bg_res_id";
	private static String titleResIdAttr = "title_res_id";
	private static String targetUrlAttr = "target_url";
	private static String percentAttr = "percent";
	private static String resIdAttr = "res_id";
	private static String typeAttr = "type";
	private static String actionAttr = "action";
	private static String targetAttr = "target";

	// Answer of the resolver
	private static String codesTag = "codes";
	private static String codeTag = "code";
	private static String sideAttr = "side";
	private static String rightSide = "right";
	private static String titleAttr = "title";
	private static String typeIdAttr = "typeid";

	// Reads a page, the root element being the view tag
	public ViewDef readScreen(InputStream is) {
		if (is == null)
			return null;
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(is, encoding);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && viewTag.equals(parser.getName()))
					return readView(parser);
				eventType = parser.next();
			}
		} catch (Exception e) {
		}
		return null;
	}

	// Reads an answer: code sets of the left and right side, and pages
	public ScreenPanel readModel(InputStream is) {
		if (is == null)
			return null;
		ScreenPanel panel = new ScreenPanel();
		CodeSet codes = null;
		String side = null;
		CodeBlock code = null;
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(is, encoding);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (viewTag.equals(tag)) {
						panel.addView(readView(parser));
					} else if (codesTag.equals(tag)) {
						codes = new CodeSet();
						codes.setTitle(parser.getAttributeValue(null, titleAttr));
						side = parser.getAttributeValue(null, sideAttr);
					} else if (codeTag.equals(tag)) {
						code = new CodeBlock();
						code.setType(parser.getAttributeValue(null, typeAttr));
						code.setTitle(parser.getAttributeValue(null, titleAttr));
						String typeId = parser.getAttributeValue(null, typeIdAttr);
						if (typeId != null) {
							try {
								code.setTypeId(Integer.parseInt(typeId.trim()));
							} catch (NumberFormatException e) {
							}
						}
					} else if (code != null) {
						// A value: its tag is its kind (tx, no, dt, tm)
						DateValue value = new DateValue(parser.getAttributeValue(null, nameAttr), tag);
						value.setValue(parser.nextText());
						code.add(value);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if (codeTag.equals(tag)) {
						if (codes != null)
							codes.addItem(code);
						code = null;
					} else if (codesTag.equals(tag)) {
						if (rightSide.equals(side))
							panel.setRight(codes);
						else
							panel.setLeft(codes);
						codes = null;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			return null;
		}
		return panel;
	}

	// Writes a page in the form readScreen reads
	public byte[] writeScreen(ViewDef scr) {
		if (scr == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(out, encoding);
			serializer.startTag(null, viewTag);
			writeAttribute(serializer, nameAttr, scr.getName());
			writeAttribute(serializer, bgResIdAttr, scr.getBgResId());
			writeAttribute(serializer, titleResIdAttr, scr.getTitleResId());
			writeAttribute(serializer, targetUrlAttr, scr.getTargetUrl());
			writeAttribute(serializer, percentAttr, String.valueOf(scr.getPercent()));
			int count = scr.getSectionCount();
			for (int i = 0; i < count; i++) {
				ParamList section = scr.getSection(i);
				serializer.startTag(null, section.getName());
				for (int k = 0; k < section.size(); k++)
					writeAttribute(serializer, section.keyAt(k), section.valueAt(k));
				if (section.getValue() != null)
					serializer.text(section.getValue());
				serializer.endTag(null, section.getName());
			}
			Menu menu = scr.getMenu();
			if (menu != null) {
				serializer.startTag(null, menuTag);
				for (int i = 0; i < menu.getCount(); i++) {
					MenuItem item = menu.getItem(i);
					serializer.startTag(null, menuItemTag);
					writeAttribute(serializer, typeAttr, item.getType());
					writeAttribute(serializer, resIdAttr, item.getResId());
					writeAttribute(serializer, actionAttr, item.getAction());
					writeAttribute(serializer, targetAttr, item.getTarget());
					serializer.endTag(null, menuItemTag);
				}
				serializer.endTag(null, menuTag);
			}
			serializer.endTag(null, viewTag);
			serializer.flush();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// Reads the string elements of a table into dest
	public boolean readStrings(InputStream is, Hashtable dest) {
		if (is == null || dest == null)
			return false;
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(is, encoding);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && stringTag.equals(parser.getName())) {
					String key = parser.getAttributeValue(null, nameAttr);
					String value = parser.nextText();
					if (key != null)
						dest.put(key, value);
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// Reads a string table kept in the record store
	public Hashtable parseStrings(byte[] data) {
		Hashtable table = new Hashtable();
		if (data != null)
			readStrings(new ByteArrayInputStream(data), table);
		return table;
	}

	// Writes a string table for the record store
	public byte[] serializeStrings(Hashtable table) {
		if (table == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(out, encoding);
			serializer.startTag(null, resourcesTag);
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				serializer.startTag(null, stringTag);
				serializer.attribute(null, nameAttr, key);
				serializer.text(table.get(key).toString());
				serializer.endTag(null, stringTag);
			}
			serializer.endTag(null, resourcesTag);
			serializer.flush();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// Reads a view element and its children, the parser being on its start tag
	private ViewDef readView(KXmlParser parser) throws XmlPullParserException, IOException {
		ViewDef view = new ViewDef(parser.getAttributeValue(null, nameAttr));
		view.setBgResId(parser.getAttributeValue(null, bgResIdAttr));
		view.setTitleResId(parser.getAttributeValue(null, titleResIdAttr));
		view.setTargetUrl(parser.getAttributeValue(null, targetUrlAttr));
		String percent = parser.getAttributeValue(null, percentAttr);
		if (percent != null) {
			try {
				view.setPercent(Integer.parseInt(percent.trim()));
			} catch (NumberFormatException e) {
			}
		}
		int depth = parser.getDepth();
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() != depth)) {
			if (eventType == XmlPullParser.START_TAG) {
				if (menuTag.equals(parser.getName()))
					view.setMenu(readMenu(parser));
				else
					view.addSection(readSection(parser));
			}
			eventType = parser.next();
		}
		return view;
	}

	// Reads one section: name = tag, its attributes, value = its text
	private ParamList readSection(KXmlParser parser) throws XmlPullParserException, IOException {
		int count = parser.getAttributeCount();
		ParamList section = new ParamList(parser.getName(), count);
		for (int i = 0; i < count; i++)
			section.add(parser.getAttributeName(i), parser.getAttributeValue(i));
		StringBuffer text = null;
		int depth = parser.getDepth();
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() != depth)) {
			if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
				if (text == null)
					text = new StringBuffer();
				text.append(parser.getText());
			}
			eventType = parser.next();
		}
		if (text != null)
			section.setValue(text.toString());
		return section;
	}

	// Reads the menu items of a menu element
	private Menu readMenu(KXmlParser parser) throws XmlPullParserException, IOException {
		Menu menu = new Menu(null);
		int depth = parser.getDepth();
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() != depth)) {
			if (eventType == XmlPullParser.START_TAG && menuItemTag.equals(parser.getName())) {
				MenuItem item = new MenuItem();
				item.setResId(parser.getAttributeValue(null, resIdAttr));
				item.setType(parser.getAttributeValue(null, typeAttr));
				item.setAction(parser.getAttributeValue(null, actionAttr));
				item.setTarget(parser.getAttributeValue(null, targetAttr));
				menu.addItem(item);
			}
			eventType = parser.next();
		}
		return menu;
	}

	private void writeAttribute(KXmlSerializer serializer, String name, String value) throws IOException {
		if (name != null && value != null)
			serializer.attribute(null, name, value);
	}
}
