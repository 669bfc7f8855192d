package unnamed;

public class ViewDef {

    private String name;
    private String bgResId;
    private String titleResId;
    private String targetUrl;
    private int percent = 0;
    private ParamList[] sections = new ParamList[5];
    private int count = 0;
    private Menu menu;

    public ViewDef(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public String getBgResId() { return bgResId; }

    public void setBgResId(String bgResId) { this.bgResId = bgResId; }

    public String getTitleResId() { return titleResId; }

    public void setTitleResId(String titleResId) { this.titleResId = titleResId; }

    public String getTargetUrl() { return targetUrl; }

    public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }

    public int getPercent() { return percent; }

    public void setPercent(int percent) { this.percent = percent; }

    public void addSection(ParamList section) {
        if (section == null)
            return;

        int length = sections.length;

        if (count >= length) {
            ParamList[] temp = new ParamList[length + 5];
            System.arraycopy(sections, 0, temp, 0, length);
            sections = temp;
        }

        sections[count++] = section;
    }

    public int getSectionCount() { return count; }

    public ParamList getSection(int index) {
        if (index < 0 || index >= count)
            return null;
        return sections[index];
    }

    public Menu getMenu() { return menu; }

    public void setMenu(Menu menu) { this.menu = menu; }
}
