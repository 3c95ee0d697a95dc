/*
 * Supplies the configuration, public key ring and secret key ring as the three input streams given
 * to the constructor. They are returned as given, without being opened, read or closed here.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ZtrusteeConfReader;

import java.io.InputStream;

public class ZtrusteeConfReaderImpl implements ZtrusteeConfReader {

	private final InputStream conf;
	private final InputStream pub;
	private final InputStream sec;

	public ZtrusteeConfReaderImpl(InputStream conf, InputStream pub, InputStream sec) {
		this.conf = conf;
		this.pub = pub;
		this.sec = sec;
	}

	@Override
	public InputStream getConfInputStream() {
		return conf;
	}

	@Override
	public InputStream getPublicKeyRingInputStream() {
		return pub;
	}

	@Override
	public InputStream getSecretKeyRingInputStream() {
		return sec;
	}
	
}
