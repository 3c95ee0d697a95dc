package com.nordevex.ztrustee.crypto;

import com.nordevex.ztrustee.ZtrusteeException;

import org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * Public keys are published to key servers; they can also be retrieved from key
 * servers, usually by their GPG fingerprints.
 */
public abstract class KeyServer {

    /** Retrieves the ASCII-armored public key for the fingerprint. */
    public abstract String get(Fingerprint fingerprint) throws QueryException;

    /** Publishes the public key ring to the key server. */
    public abstract void put(PGPPublicKeyRing key) throws QueryException;

    /**
     * Carries only a message, with no cause; the HKP client reports every lower-level failure this
     * way.
     */
    public static class QueryException extends ZtrusteeException {
		private static final long serialVersionUID = 2703768928624654512L;

		public QueryException(String message) { super(message); }
    };
}
