/*
 * Supplies the destinations for the configuration, public key ring and secret key ring as the
 * three output streams given to the constructor. Writing, flushing and closing are left to whoever
 * uses them.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ZtrusteeConfWriter;

import java.io.OutputStream;

public class ZtrusteeConfWriterImpl implements ZtrusteeConfWriter {

	private final OutputStream confOut;
	private final OutputStream pubOut;
	private final OutputStream secOut;

	public ZtrusteeConfWriterImpl(OutputStream confOut,
			OutputStream pubOut,
			OutputStream secOut) {
		this.confOut = confOut;
		this.pubOut = pubOut;
		this.secOut = secOut;
	}

	@Override
	public OutputStream getConfigOutputStream() {
		return confOut;
	}

	@Override
	public OutputStream getPublicKeyRingOutputStream() {
		return pubOut;
	}

	@Override
	public OutputStream getSecretKeyRingOutputStream() {
		return secOut;
	}

}
