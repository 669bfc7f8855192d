/*
 * Stand-in for a phone's contact list (JSR-75 ContactList), which MicroEmulator 2.0.4 does not
 * have. Supports the fields AppActions.fillContact fills. A committed contact is printed on
 * stdout ("[contact] ...") and appended as one line to the file named by the system property
 * scanlife.contacts.file (default target/contacts.txt). The line holds vCard-like properties
 * separated by TAB, in the order they were added:
 *   N:<family>;<given>;<other>;<prefix>;<suffix>   FN:..   ORG:..   TEL;MOBILE:.. TEL;HOME:..
 *   TEL;WORK:..   EMAIL:..   ADR;HOME:<pobox>;<extra>;<street>;<city>;<region>;<zip>;<country>
 *   LABEL:..   BDAY:yyyy-mm-dd
 */
package javax.microedition.pim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

class ContactStore implements ContactList {

    static final String FILE_PROPERTY = "scanlife.contacts.file";

    private final boolean writable;
    private boolean closed;

    ContactStore(boolean writable) {
        this.writable = writable;
    }

    public Contact createContact() {
        checkOpen();
        return new Entry();
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("list already closed");
        }
        closed = true;
    }

    public boolean isSupportedField(int field) {
        return name(field) != null;
    }

    public int stringArraySize(int field) {
        if (field == Contact.ADDR) {
            return Contact.ADDR_COUNTRY + 1;
        }
        if (field == Contact.NAME) {
            return Contact.NAME_SUFFIX + 1;
        }
        throw new IllegalArgumentException("not a string array field: " + field);
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return element >= 0 && element < stringArraySize(field);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("list closed");
        }
    }

    private static String name(int field) {
        switch (field) {
            case Contact.ADDR: return "ADR";
            case Contact.BIRTHDAY: return "BDAY";
            case Contact.EMAIL: return "EMAIL";
            case Contact.FORMATTED_ADDR: return "LABEL";
            case Contact.FORMATTED_NAME: return "FN";
            case Contact.NAME: return "N";
            case Contact.ORG: return "ORG";
            case Contact.TEL: return "TEL";
            default: return null;
        }
    }

    private class Entry implements Contact {
        private final StringBuffer line = new StringBuffer();

        public void addString(int field, int attributes, String value) {
            if (field == Contact.ADDR || field == Contact.NAME || field == Contact.BIRTHDAY || name(field) == null) {
                throw new IllegalArgumentException("not a string field: " + field);
            }
            add(field, attributes, value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            if (value.length != stringArraySize(field)) {
                throw new IllegalArgumentException("array of " + value.length + " for field " + field);
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < value.length; i++) {
                if (i > 0) {
                    sb.append(';');
                }
                if (value[i] != null) {
                    sb.append(value[i]);
                }
            }
            add(field, attributes, sb.toString());
        }

        public void addDate(int field, int attributes, long value) {
            if (field != Contact.BIRTHDAY) {
                throw new IllegalArgumentException("not a date field: " + field);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(value));
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            add(field, attributes, cal.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month
                    + (day < 10 ? "-0" : "-") + day);
        }

        private void add(int field, int attributes, String value) {
            checkOpen();
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(name(field));
            if ((attributes & Contact.ATTR_MOBILE) != 0) {
                line.append(";MOBILE");
            }
            if ((attributes & Contact.ATTR_HOME) != 0) {
                line.append(";HOME");
            }
            if ((attributes & Contact.ATTR_WORK) != 0) {
                line.append(";WORK");
            }
            line.append(':').append(value.replace('\t', ' ').replace('\n', ' '));
        }

        public void commit() {
            checkOpen();
            if (!writable) {
                throw new SecurityException("contact list opened read-only");
            }
            System.out.println("[contact] " + line);
            File file = new File(System.getProperty(FILE_PROPERTY, "target/contacts.txt")).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try {
                OutputStream out = new FileOutputStream(file, true);
                try {
                    out.write((line + "\n").getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("contact not stored in " + file + ": " + e.getMessage());
            }
        }
    }
}
