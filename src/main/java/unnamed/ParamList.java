package unnamed;

public class ParamList 
{
    private static int DEFAULT_CAPACITY = 3;
    private static int GROW_STEP = 5;
    
    private String name;
    private String value;
    private String[] values;
    private String[] keys;
    private int count = 0;
    private Object userData;

    public ParamList(String name) 
    {
        this(name, DEFAULT_CAPACITY);
    }

    public ParamList(String name, int size) 
    {
        this.name = name;
        this.keys = new String[size];
        this.values = new String[size];
    }

    public String getName() 
    {
        return name;
    }

    public void setValue(String value) 
    {
        this.value = value;
    }

    public String getValue() 
    {
        return value;
    }

    public int size() 
    {
        return count;
    }

    public void add(String key, String value) 
    {
        int p = values.length;
        if (count >= p) 
        {
            String[] newValues = new String[p + GROW_STEP];
            System.arraycopy(values, 0, newValues, 0, p);
            values = newValues;

            String[] newKeys = new String[p + GROW_STEP];
            System.arraycopy(keys, 0, newKeys, 0, p);
            keys = newKeys;
        }
        keys[count] = key;
        values[count] = value;
        count++;
    }

    public String valueAt(int index) 
    {
        if (index >= 0 && index < count)
            return values[index];
        else
            return null;
    }

    public String keyAt(int index) 
    {
        if (index >= 0 && index < count)
            return keys[index];
        else
            return null;	   
    }

    public String valueFor(String key) 
    {
        if (null == key)
            return null;

        //linear search
        for (int i = 0; i < count; i++) 
        {
            if (key.equals(keys[i]))
                return values[i];
        }    
        //not found
        return null;
    }

    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append(name).append(" ");
        for (int i = 0; i < count; i++) 
        {
            sb.append(keys[i]).append("=").append(values[i]).append(" ");
        }
        if (value != null)
            sb.append("value:").append(value);

        sb.append("\n");
        return sb.toString();
    }

	public void setUserData(Object obj) 
	{
		this.userData = obj;
	}
	
	public Object getUserData() 
	{
		return this.userData; 
	}

}
