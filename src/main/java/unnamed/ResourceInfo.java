package unnamed;

// Helper class keeping the properties and content of a resource
public class ResourceInfo {
	// Response code
    private int code;
	
	// Response message, or the address that was not found
    private String message;
    
    // Status of the request: 0 loaded, 1 cancelled, 200 and above an error
    private int status;

    // Raw bytes of the resource content
    private byte[] bytes;
    // Bytes converted to a presentation component object
    private Object payload;
    // Text of the error
    private String error;
    // Resource index
    private int index = -1;
    // Cached value
    private Object cache;
    
	public void setCode(int code) {
        this.code = code;
    }
    
    public void setMessage(String message) {
        this.message = message;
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

    /**
     * The array is kept as given, not copied, so later changes by the caller show through
     * getBytes.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
    
    public Object getPayload() {
        return payload;
    }
    
    /**
     * Payload and bytes are set separately; changing one does not update the other.
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setError(String error) {
		this.error = error;
	}
    
    public Object getCache() {
        return cache;
    }
    
    public void setCache(Object cache) {
        this.cache = cache;
    }
}
