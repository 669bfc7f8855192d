package unnamed;

/**
 * Maps bytes to new bytes under a string key. Each implementation defines the mapping.
 */
public abstract interface Transformer
{
    public abstract byte[] transform(byte[] data, String key);
}
