package unnamed;

/**
 * The listener stays null until setListener is called, so users of getListener must check for
 * null.
 */
public class FrameReader {
    private Transformer connection;
    private ByteFilter listener;


    public FrameReader(Transformer connection) {
        this.connection = connection;
        this.listener = null;
    }


    public Transformer getConnection() {
        return this.connection;
    }


    public ByteFilter getListener() {
        return this.listener;
    }


    public void setListener(ByteFilter listener) {
        this.listener = listener;
    }
}
