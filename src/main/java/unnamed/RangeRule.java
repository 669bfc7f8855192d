/*
 * ReservedSlot holding one string value; copyFrom casts its argument to RangeRule.
 */
package unnamed;

public class RangeRule extends ReservedSlot {

    public String value = "";

    public void copyFrom(ReservedSlot obj) {
        this.value = ((RangeRule)obj).value;
    }
    
    public String getValue() {
        return this.value;
    }
    
}
