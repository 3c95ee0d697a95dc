package com.nordevex.ztrustee;

import java.io.InputStream;

/**
 * Reads inputs into the trustee server
 */
public interface ZtrusteeConfReader {
    /**
     * Each getter supplies one of three separate inputs: the configuration, the secret key ring
     * and the public key ring.
     */
    InputStream getConfInputStream();
    InputStream getSecretKeyRingInputStream();
    InputStream getPublicKeyRingInputStream();
}
