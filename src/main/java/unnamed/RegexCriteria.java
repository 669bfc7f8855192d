package unnamed;

public class RegexCriteria extends ReservedSlot {

    public String prefix = "";

    public String suffix = "";

    public void copyFrom(ReservedSlot obj) {
        this.prefix = ((RegexCriteria)obj).prefix;
        this.suffix = ((RegexCriteria)obj).suffix;
    }
    
    public String getPattern() {
        return this.prefix + "*" + this.suffix;
    }
    
}
