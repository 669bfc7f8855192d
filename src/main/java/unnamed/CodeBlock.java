package unnamed;

public class CodeBlock {

    private String type;

    private String title;

    // 1 tel, 2 contact, 3 sms, 4 email, 5 mms, 7 web, 8 calendar, 9 note, 101.. own items
    private int typeId = 0;

    private DateValue[] values = new DateValue[5];

    private int count = 0;

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getTypeId() { return typeId; }

    public void setTypeId(int typeId) { this.typeId = typeId; }

    public int size() { return count; }

    public void add(DateValue value) {
        if (value == null)
            return;

        int length = values.length;

        if (count >= length) {
            DateValue[] temp = new DateValue[length + 5];
            System.arraycopy(values, 0, temp, 0, length);
            values = temp;
        }

        values[count++] = value;
    }

    public DateValue get(int index) {
        if (index < 0 || index >= count)
            return null;
        return values[index];
    }

    public DateValue findByKey(String key) {
        if (key == null)
            return null;
        for (int i = 0; i < count; i++) {
            if (key.equals(values[i].getName()))
                return values[i];
        }
        return null;
    }

    public String getValue(String key) {
        DateValue value = findByKey(key);
        if (value == null)
            return null;
        return value.getValue();
    }
}
