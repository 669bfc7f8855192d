package unnamed;

// Defines a location and type of a link endpoint
public class Action {
	private static String webScheme = "web";
	private static String resolveScheme = "resolve";
	private static String viewScheme = "view";
	private static String viewReplaceScheme = "view_replace";
	private static String commandScheme = "command";
	
	private int type;
	private String target;
	private boolean replace = false;
	private Object data;
	
	// Action type 3 is stored as a replacing navigation (type 2)
	public Action (int action, String target) {
		this.target = target;
		// Type 3 is folded into type 2 with replace set, so getType never reports 3 from the int
		// constructors.
		if (action == 3) {
			type = 2;
			replace = true;
		} else
			type = action;
	}
	
	// Constructor used to create the action using a scheme and a target
	public Action (String scheme, String target) {
		this.target = target;
		parseScheme(scheme);
	}

	// Constructor used to build action objects carrying a data object
	public Action (int action, Object data) {
		// Target stays null unless setTarget is called, so targetStartsWith and targetSuffix
		// report no match.
		if (action == 3) {
			type = 2;
			replace = true;
		} else
			type = action;
		
		this.data = data;
	}

	private void parseScheme (String scheme) {
		// If scheme not existing, use invalid type
		type = 0;
		// Null or unrecognised schemes keep type 0. The scheme names are distinct, so at most one
		// of the checks below matches.
		if (scheme == null)
			return;
		
		if (Action.webScheme.equals(scheme)) {
			type = 4;
		}
		if (Action.resolveScheme.equals(scheme)) {
			type = 8;
		}
		if (Action.viewScheme.equals(scheme)) {
			type = 2;
		}
		if (Action.viewReplaceScheme.equals(scheme)) {
			type = 2;
			replace = true;
		}
		if (Action.commandScheme.equals(scheme)) {
			type = 1;
		}
	}

	// Accessor methods
	// target
	public void setTarget(String target) {
		this.target = target;
	}
	
	// Gets the action type
	public int getType() {
		return type;
	}
	
	public String getTarget() {
		return target;
	}
	
	// Helper method used to detect prefixes
	public boolean targetStartsWith (String prefix) {
		return (prefix != null) && (target != null) && (target.startsWith(prefix));
	}
	
	public String targetSuffix (String prefix) {
		// Returns null when either side is null or the prefix doesn't match; target "view:home"
		// with prefix "view:" gives "home".
		if (targetStartsWith (prefix))
			return target.substring (prefix.length(), target.length());
		else
			return null;
	}

	public boolean isReplace() {
		return replace;
	}
	
	public Object getData() {
		return this.data;
	}
	
	public void setData (Object data) {
		this.data = data;
	}
}
