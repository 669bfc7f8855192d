package unnamed;

import java.util.Vector;

public class WidgetList extends Vector  {

    public int position = 0;
    
    public int headerPercent = 0;

    public int limit = 0;

    public int offset = 0;
    
    public void setHeaderPercent(int percent) {
        if (percent <= 0 || percent > 100) {
            return;
        }
        this.headerPercent = percent;
    }
}
