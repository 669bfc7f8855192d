package unnamed;

/**
 * Checks a license payload and records activation. process returns 0 on success, 10 while a check
 * runs, 1 for null data, 11 when the signature or key check fails, and 7 when storing fails.
 */
public final class ActivationRequest implements ByteFilter {
    private Transformer connection;
    private Verifier validator;
    private boolean busy;
    private boolean activated;
    private String activationUrl;
    private StorageAccess store;


    public ActivationRequest(Transformer connection, Verifier validator, StorageAccess store) {
        this.connection = connection;
        this.validator = validator;

        this.busy = false;
        this.activated = false;
        this.activationUrl = "http://activation.vendor.example/activation/activation";
        this.store = store;
    }


    public int process(byte[] data) {
        // busy is a plain field and the method is not synchronized, so this guard only stops
        // reentry on the same thread.
        if (this.busy) return 10;

        if (data == null) return 1;

        this.busy = true;

        int result = this.validateLicense(data);

        if (result == 0) {
            this.activated = true;
        }

        this.busy = false;

        return result;
    }


    public synchronized int requestActivation(String pass) {
        if (this.connection == null) return 12;

        String url = null;
        StringBuffer buffer = new StringBuffer(this.activationUrl);

        // pass goes straight after the base URL with no separator, so the caller must include any
        // separator and escaping.
        buffer.append(pass);
        buffer.append("&action=activate");

        url = buffer.toString();

        // The transform result is ignored; 0 is returned whenever a connection exists.
        this.connection.transform(null, url);

        return 0;
    }


    private int validateLicense(byte[] data) {
        License license = new License();

        if (license == null) {
            return 2;
        }

        license.loadFromBytes(data);

        if (!this.validator.verifySignature(license)) return 11;
        if (!this.validator.matchesKey(license)) return 11;

        // reset runs only after the bytes are stored; any earlier failure returns before it.
        if (!this.validator.storeBytes(data, this.store)) return 7;

        this.validator.reset();

        return 0;
    }
}
