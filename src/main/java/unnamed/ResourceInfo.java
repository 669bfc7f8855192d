package unnamed;

// Helper class keeping the properties and content of a resource
public class ResourceInfo {
	// Response code
    private int code;
	
	// MIME type
    private String mimeType;
    
    // Status of the request: 0 loaded, 1 cancelled, 200 and above an error
    private int status;

    // Raw bytes of the resource content
    private byte[] bytes;
    // Bytes converted to a presentation component object
    private Object payload;
    // Resource key
    private String name;
    // Resource index
    private int index = -1;
    // Cached value
    private Object cache;
    
	public void setCode(int code) {
        this.code = code;
    }
    
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
    
    public Object getPayload() {
        return payload;
    }
    
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setName(String name) {
		this.name = name;
	}
    
    public Object getCache() {
        return cache;
    }
    
    public void setCache(Object cache) {
        this.cache = cache;
    }
}
