package owt.p2p;

/**
 * Stand-in for OWT's P2P error codes (the OWT client is not rebuilt): the codes the signalling
 * channel reports a failed connect with.
 */
public enum OwtP2PError {
    P2P_CONN_SERVER_UNKNOWN(2100),
    P2P_CLIENT_ILLEGAL_ARGUMENT(2402);

    public final int value;

    OwtP2PError(int value) {
        this.value = value;
    }

    /** The error with that code; a code not listed is an unknown server error. */
    public static OwtP2PError get(int value) {
        for (OwtP2PError error : values()) {
            if (error.value == value) {
                return error;
            }
        }
        return P2P_CONN_SERVER_UNKNOWN;
    }
}
