/*
 * Holds a typed filter whose rule object depends on the type: "regex" uses RegexCriteria, "range"
 * uses RangeRule, and any other type leaves rule null. copyFrom rebuilds the rule through the
 * matching subclass.
 */
package unnamed;

public class FilterRule {

    public String type = "";

    public String value = "";

    public ReservedSlot rule;
    
    public int flags = 0;
    
    public int precision = 4;
    
    public FilterRule() {   
        this.rule = null;
    }
    
    public void copyFrom(FilterRule s) {
        this.flags = s.flags;
        this.precision = s.precision;
        this.type = s.type;
        this.value = s.value;
        this.rule = null;
        // The type is compared case-insensitively. For "range", s.rule must be a RangeRule,
        // because RangeRule.copyFrom casts it.
        if (type.equalsIgnoreCase("regex")) {
            this.rule = new RegexCriteria();
            ((RegexCriteria) this.rule).copyFrom(s.rule);
        } else if (type.equalsIgnoreCase("range")) {
            this.rule = new RangeRule();
            ((RangeRule)this.rule).copyFrom(s.rule);
        }
    }
    
    public String describe() {
        // Fields are joined without separators: type "range", value "x", flags 0, precision 4 and
        // rule value "5" give "rangex045".
        String s = "" + this.type ;
        s += this.value;
        s += String.valueOf(this.flags);
        s += String.valueOf(this.precision);
        if (this.rule != null)  {
            if (this.type.equalsIgnoreCase("regex")) {
                s += ((RegexCriteria) this.rule).getPattern();
            } else if (this.type.equalsIgnoreCase("range")) {
                s += ((RangeRule) this.rule).getValue();
            }
        }
        return s;
    }
}
