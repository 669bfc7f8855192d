/*
 * Loads a license record, checks it through a Verifier against storage, and answers questions
 * about activation, decode flags, URLs and the user id. create builds the instance and calls
 * activate, which stores the Verifier, forwarder and storage, loads state and settles the user id.
 * The user id comes from the license, or else from a temporary id kept in storage. Every public
 * query except getUrlForType and release first calls ensureLoaded, which reloads the license
 * whenever the Verifier reports flag 1 set.
 */
package unnamed;

public final class ActivationManager {
    private String activationUrl;
    private String userId;
    private StorageAccess store;
    private ResultForwarder listener;
    private License state;
    private Verifier cache;

    /**
     * Reuses the id saved under "tempuid" when there is one; otherwise it generates an id and
     * saves it, so later runs get the same id.
     */
    private String getOrCreateUid() {
        Object b = null;
        Object b1 = null;
        String uid;
        if (this.store.hasEntry("tempuid")) {
            uid = new String(this.store.loadBytes("tempuid"));
        } else {
            uid = generateUid();
            this.store.saveBytes(uid.getBytes(), "tempuid");
        }
        return uid;
    }

    private ActivationManager() {
    }

    /**
     * Returns 0 on success, 7 when loading the license throws, and 8 when the license has no user
     * id and the temporary id is used instead; create ignores this code.
     */
    private int activate(Verifier decoder, ResultForwarder act, StorageAccess s) {
        int result = 0;
        this.store = s;
        this.cache = decoder;
        this.listener = act;
        this.state = new License();
        if (this.state != null) {
            this.activationUrl = "http://activation.vendor.example/activation/activation";
            try {
                loadState();
            } catch (Exception e) {
                return 7;
            }
            // Called only for the ensureLoaded it performs; the returned flags are discarded.
            getFlags();
            if ((this.state.userId == null) || (this.state.userId.length() == 0)) {
                this.userId = getOrCreateUid();
                result = 8;
            } else {
                this.userId = this.state.userId;
            }
        }
        return result;
    }

    /**
     * Builds six decimal digits followed by the current time in milliseconds as a decimal string,
     * so the id is six characters longer than the timestamp.
     */
    private String generateUid() {
        String uid = "";
        for (int i = 0; i < 6; i++) {
            // The modulo and sign flip keep each digit in 0..9 whatever randomDigit returns; for
            // example -13 % 10 is -3, which becomes 3.
            int c = RandomUtil.randomDigit() % 10;
            if (c < 0) {
                c *= -1;
            }
            uid = new StringBuffer().append(uid).append(String.valueOf(c)).toString();
        }
        uid = new StringBuffer().append(uid).append(DateUtil.getTimestamp()).toString();

        return uid;
    }

    /**
     * With no Verifier this does nothing; otherwise the state is reloaded only when
     * testAndClearFlag(1) reports the flag was set.
     */
    private void ensureLoaded() {
        if (this.cache == null) {
            return;
        }
        if (this.cache.testAndClearFlag(1)) {
            loadState();
        }
    }

    public static ActivationManager create(Verifier decoder, ResultForwarder act, StorageAccess s) {
        ActivationManager obj = new ActivationManager();
        if (obj != null) {
            obj.activate(decoder, act, s);
        } else {
            act.forward(2);
        }
        return obj;
    }

    /**
     * Starts from 12 and ORs in 0x2 for decodeDm and 0x1 for decodeQr; with both set the result is
     * 15, with neither it stays 12.
     */
    public int getFlags() {
        ensureLoaded();
        int flags = 12;
        if (this.state.decodeDm) {
            flags |= 0x2;
        }
        if (this.state.decodeQr) {
            flags |= 0x1;
        }
        return flags;
    }

    public boolean isActivated() {
        ensureLoaded();
        // Needs both the local record to report activation and the Verifier's checkRemote to
        // accept it.
        return (this.state.isActivated()) && (this.cache.checkRemote(this.state));
    }

    public boolean isValid() {
        ensureLoaded();
        return this.state.decodeDirect;
    }

    public boolean isTrial() {
        ensureLoaded();
        return this.state.localDirectWeb;
    }

    /**
     * The result already begins with '?', followed by sdkid, userid and licenseid parameters
     * joined by '&'.
     */
    public String buildQueryString() {
        ensureLoaded();

        Object b = null;
        String queryStr = new StringBuffer().append("?sdkid=").append(this.state.sdkId).append("&").append("userid=")
                .append(this.userId).append("&licenseid=")
                .append(this.state.licenseId)
                .toString();
        return queryStr;
    }

    /**
     * A stored record is used only if it can be filled from storage and its signature verifies;
     * otherwise Verifier defaults are copied in. Copying into the existing state object leaves its
     * identity unchanged.
     */
    private void loadState() {
        if (this.state == null) {
            this.state = new License();
        }
        License rd = new License();
        License wr = new License();
        if ((this.cache.fillFromStore(wr, this.store))
                && (this.cache.verifySignature(wr))) {
            this.state.copyFrom(wr);
        } else {
            this.cache.loadDefault(rd);
            this.state.copyFrom(rd);
        }
        // Clearing flag 1 after the load keeps the next ensureLoaded from reloading straight away.
        this.cache.testAndClearFlag(1);
    }

    public String getUrl(boolean external) {
        ensureLoaded();
        if (external) {
            return this.state.sbResolutionUrl;
        }
        return this.state.extResolutionUrl;
    }

    /**
     * Type 0 gives sbResolutionUrl, then "?", then the query string; type 1 gives
     * extResolutionUrl; any other type returns null.
     */
    public String getUrlForType(int tp) {
        String ret = null;
        switch (tp) {
            case 0:
                ret = new StringBuffer().append(this.state.sbResolutionUrl).append("?")
                        .append(buildQueryString()).toString();
                break;
            case 1:
                ret = this.state.extResolutionUrl;
        }
        return ret;
    }

    public void release() {
    }
}
