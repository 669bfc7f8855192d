/*
 * Walks XML bytes with the kXML pull parser and reports to LicenseHandler: onSection for each
 * start tag, onElement for each attribute, and onAttribute with the element's text, minus newlines
 * and tabs. It returns 1 on reaching any event other than a start or end tag, such as the end of
 * the document, and -1 on parser or read errors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlLoader
{
    private LicenseHandler handler;

    public XmlLoader(LicenseHandler handler)
    {
        this.handler = handler;
    }

    public int parse(byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            KXmlParser parser = new KXmlParser();
            parser.setInput(stream, "utf-8");
            int event = parser.next();
            int textFailed = 0;
            String name = "";
            while (true) {
                // 2 and 3 are XmlPullParser's START_TAG and END_TAG. Any other event, including
                // END_DOCUMENT, makes parse return 1.
                if (event == 2) {
                    if (textFailed == 0) {
                        name = parser.getName();
                    }

                    this.handler.onSection(name);

                    int k = 0;
                    for (k = 0; k < parser.getAttributeCount(); k++) {
                        String attributeName = parser.getAttributeName(k);
                        String attributeValue = parser.getAttributeValue(k);
                        this.handler.onElement(name, attributeName, attributeValue);
                    }

                    String text = "";
                    try {
                        // nextText throws when the element holds child tags, after the parser has
                        // moved past the opening tag. The name is then read again from where the
                        // parser stands, and the next pass reports that tag.
                        text = parser.nextText();
                        text = stripWhitespace(text);
                        textFailed = 0;
                    } catch (Exception e) {
                        textFailed = 1;
                    }
                    if (textFailed != 0) {
                        name = parser.getName();
                    }
                    // retry the same element without advancing the parser
                    if (textFailed != 0) {
                        continue;
                    }
                    this.handler.onAttribute(name, text);
                    event = parser.next();
                    continue;
                }
                if (event != 3) {
                    return 1;
                }
                event = parser.next();
                textFailed = 0;
            }
        } catch (XmlPullParserException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Only newlines and tabs are removed; spaces and carriage returns stay, so "a\n\tb c" becomes
     * "ab c". Null gives null.
     */
    public String stripWhitespace(String value) {
        String result = null;
        if (value != null) {
            result = "";
            for (int i = 0; i < value.length(); i++)
                if ((value.charAt(i) != '\n') && (value.charAt(i) != '\t'))
                    result = new StringBuffer().append(result).append(value.charAt(i)).toString();
        }
        return result;
    }
}
