/*
 * Holds a named value typed as text, number, date or time, chosen by a two-letter tag or a type
 * code. setValue keeps the raw string and, for dates and times, also parses it into epoch
 * milliseconds in the default time zone. getTimestamp reports that number only for those two
 * types. Separately set date or time parts form a space-joined display name.
 */
package unnamed;

import java.util.Calendar;

/**
 * Value class to store date/time/text/numeric values
 */
public class DateValue {

    private static String TAG_TEXT = "tx";
    private static String TAG_NUMBER = "no";
    private static String TAG_DATE = "dt";
    private static String TAG_TIME = "tm";

    // type: -1 unknown, 0 text, 1 number, 2 date, 3 time
    private int type = -1;
    private String name;
    private String value;
    private long timestamp = -1;
    private String part1;
    private String part2;
    private String part3;
    private String part4;
    private String part5;


    public DateValue(String _name,String _tag) {
        name = _name;
        // An unrecognized or null tag leaves the type at -1.
        if (TAG_TEXT.equals(_tag)) type=0;
        else if (TAG_NUMBER.equals(_tag)) type=1;
        else if (TAG_DATE.equals(_tag)) type=2;
        else if (TAG_TIME.equals(_tag)) type=3;
    }

    public DateValue(String _name,int _type) {
        name = _name;
        type = _type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The raw value is stored even when parsing fails.
     */
    public void setValue(String _value) {
        value = _value;
        try {
            // Expects digits laid out as four of year, two of month and two of day, and for times
            // also two of hour (0-23) and two of minute. The month is made zero-based for
            // Calendar.
            if (type==3) {
                // The calendar starts at the current moment, so fields not set here, such as
                // seconds and milliseconds, carry over from the time of the call.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR,Integer.parseInt(_value.substring(0,4)));
                cal.set(Calendar.MONTH,Integer.parseInt(_value.substring(4,6)) - 1);
                cal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(_value.substring(6,8)));

                cal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(_value.substring(8,10)));
                cal.set(Calendar.MINUTE,Integer.parseInt(_value.substring(10,12)));
                timestamp = cal.getTime().getTime();
            } else if (type==2) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR,Integer.parseInt(_value.substring(0,4)));
                cal.set(Calendar.MONTH,Integer.parseInt(_value.substring(4,6)) - 1);
                cal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(_value.substring(6,8)));
                timestamp = cal.getTime().getTime();
            }
        } catch (Exception e) {
            // A short string, non-digits or null all land here and mark the timestamp as unknown.
            timestamp = -1;
        }
    }

    public String getName() {
        return name;
    }

    public String getCompositeName() {
        if (type != 2 && type != 3)
            return null;
        // At least three parts are required; the fourth and fifth are appended only when present.
        if (part1 == null || part2==null || part3==null)
            return null;
        StringBuffer str = new StringBuffer();
        str.append(part1).append(" ");
        str.append(part2).append(" ");
        str.append(part3);
        if (part4 != null) str.append(" ").append(part4);
        if (part5 != null) str.append(" ").append(part5);
        return str.toString();
    }

    public long getTimestamp() {
        // return timestamp only for date/time fields
        if (type!=2 && type!=3)
            return -1;
        else
            return timestamp;
    }

    public void setDateParts(String _val1,String _val2,String _val3) {
        // Forces the type to date without touching value or timestamp.
        type = 2;
        part1 = _val1;
        part2 = _val2;
        part3 = _val3;
    }

    public void setTimeParts(String _h1,String _h2,String _s1,String _s2,String _pm) {
        type = 3;
        part1 = _h1;
        part2 = _h2;
        part3 = _s1;
        part4 = _s2;
        part5 = _pm;
    }

    public String toString() {
        StringBuffer str= new StringBuffer();
        switch (type) {
            case -1:
                str.append("unknown");
                break;
            case 0:
                str.append(TAG_TEXT);
                break;
            case 1:
                str.append(TAG_NUMBER);
                break;
            case 2:
                str.append(TAG_DATE);
                break;
            case 3:
                str.append(TAG_TIME);
                break;
        }
        str.append(": ")
                .append(name)
                .append(" : ")
                .append(value);
        return str.toString();
    }
}
