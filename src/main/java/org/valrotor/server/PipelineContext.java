package org.valrotor.server;

public class PipelineContext {

    /**
     * Final fixes the reference only; the array contents remain writable.
     */
    private static final byte[] wildcardGnLocal;

    static {
        // PKCS#12 keystore
        wildcardGnLocal = new byte[]{/* KEYSTORE_PLACEHOLDER */};
    }

    private static final byte[] wildcardGnSelf;

    static {
        // PKCS#12 keystore
        wildcardGnSelf = new byte[]{/* KEYSTORE_PLACEHOLDER */};
    }

}
