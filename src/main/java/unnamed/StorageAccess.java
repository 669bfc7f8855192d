/*
 * Wraps RecordStoreUtil, and getInstance returns a new object on each call. A save succeeds when
 * the write returns 0, and hasEntry reads the whole record just to test it for null.
 */
package unnamed;

public class StorageAccess
{
    private StorageAccess()
    {
    }

    public static StorageAccess getInstance() {
        return new StorageAccess();
    }

    public byte[] loadBytes(String key) {
        return RecordStoreUtil.readRecordStore(key);
    }

    public boolean saveBytes(byte[] data, String key) {
        return RecordStoreUtil.writeRecordStore(key, data) == 0;
    }

    public boolean hasEntry(String key) {
        return RecordStoreUtil.readRecordStore(key) != null;
    }

    public String getStorePrefix() {
        return "";
    }
}
