package unnamed;

public final class PageSession {
    private Verifier verifier;
    private StorageAccess store;
    private ActivationManager activationManager;
    private BarcodeDecoder decoder;
    private ActivationRequest activationRequest;

    private PageSession() {
    }

    public static PageSession create(FrameReader reader, ResultForwarder forwarder) {
        PageSession session = new PageSession();
        session.verifier = Verifier.create(forwarder);
        session.store = StorageAccess.getInstance();
        session.activationManager = ActivationManager.create(session.verifier, forwarder, session.store);
        session.decoder = BarcodeDecoder.create(session.activationManager, reader.getConnection(), forwarder.getDelegate());
        session.activationRequest = new ActivationRequest(reader.getConnection(), session.verifier, session.store);
        reader.setListener(session.activationRequest);
        return session;
    }

    public int dispatch(DecodeRequest request) {
        return this.decoder.decode(request);
    }

    public DataRecord getContent() {
        return this.decoder.getResult();
    }

    public String getTextAt(int i) {
        return this.activationManager.getUrlForType(i);
    }

    public int refresh() {
        return this.activationRequest.requestActivation(this.activationManager.buildQueryString());
    }
}
