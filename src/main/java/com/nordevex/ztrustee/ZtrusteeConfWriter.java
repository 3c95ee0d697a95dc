package com.nordevex.ztrustee;

import java.io.OutputStream;

/**
 * Generic interface to specify the outputs for writing a ZTRUSTEE
 * configuration and its key rings.
 */
public interface ZtrusteeConfWriter {
    /**
     * These outputs mirror the reader's three inputs: configuration, secret key ring and public
     * key ring.
     */
    OutputStream getConfigOutputStream();
    OutputStream getSecretKeyRingOutputStream();
    OutputStream getPublicKeyRingOutputStream();
}
