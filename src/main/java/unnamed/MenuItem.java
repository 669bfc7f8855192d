package unnamed;

/**
 * Holds the attributes of one menu entry, plus the Action that handles it.
 */
public class MenuItem {
	
    private Action actionHandler;
	
    private String resId;
	
    private String type;
	
    private String action;
	
    private String target;
	
    private String value;
    
    public Action getActionHandler() { return actionHandler; }
    
    public void setActionHandler(Action h) { actionHandler = h; }
    
    public String getResId() { return resId; }
    
    public void setResId(String resId) { this.resId = resId; }
    
    public String getType() { return type; }
    
    public void setType(String type) { this.type = type; }
    
    public String getAction() { return action; }
    
    public void setAction(String action) { this.action = action; }
    
    public String getTarget() { return target; }
    
    public void setTarget(String target) { this.target = target; }
    
    public String getValue() { return value; }
	
    /**
     * Only non-null fields are written, each as key=value after "menuitem". No newline is added,
     * so Menu.toString places entries back to back.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("menuitem");
		
        if (resId != null)
            sb.append(" res_id=").append(resId);
			
        if (type != null)
            sb.append(" type=").append(type);
			
        if (action != null)
            sb.append(" action=").append(action);
			
        if (target != null)
            sb.append(" target=").append(target);
			
        if (value != null)
            sb.append(" value=").append(value);
			
        // Prints the handler's getTarget() result, not this item's target field.
        if (actionHandler != null)
            sb.append(" action class=").append(actionHandler.getTarget());
			
        return sb.toString();
    }
}
