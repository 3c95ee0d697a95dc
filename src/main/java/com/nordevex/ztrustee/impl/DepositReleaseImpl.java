/*
 * Released deposit content plus an archive flag. The content is held either as a byte array
 * wrapped in a stream or as a stream passed in directly.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.DepositRelease;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

public final class DepositReleaseImpl implements DepositRelease {

	private final byte[] data;
	private final InputStream content;
	private final boolean archive;
	
	protected DepositReleaseImpl(byte[] data, boolean archive) {
		this.data = data;
		// The stream reads this same array, so dispose clears whatever has not yet been read.
		this.content = new ByteArrayInputStream(data);
		this.archive = archive;
	}
	
	protected DepositReleaseImpl(InputStream content, boolean archive) {
		this.data = null;
		this.content = content;
		this.archive = archive;
	}
	
	@Override
	public InputStream getContents() {
		return content;
	}

	@Override
	public boolean isArchive() {
		return archive;
	}

	/**
	 * Zeroes the array in place; only the byte-array form supports this, and the stream form
	 * throws UnsupportedOperationException.
	 */
	@Override
	public void dispose() {
		if(data != null)
			Arrays.fill(data, (byte)0);
		else
			throw new UnsupportedOperationException();
	}

}
