/*
 * Holds the settings for one server: hostname, key fingerprint, certificate path, the sslInsecure
 * flag, the wire protocol name and whether auth tokens are synced.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.crypto.Fingerprint;

import java.io.File;

public final class ServerInfoImpl implements ServerInfo {

    private final String hostname;
    private final Fingerprint fingerprint;
    private final File certPath;
    private final boolean sslInsecure;
    /**
     * protocol and tokenSync are not final, but with no setters they are also fixed after
     * construction.
     */
    private String protocol;
    private boolean tokenSync;

    public ServerInfoImpl(String hostname, Fingerprint fingerprint,
            File certPath, boolean sslInsecure, String protocol, boolean tokenSync) {
        this.hostname = hostname;
        this.fingerprint = fingerprint;
        this.certPath = certPath;
        this.sslInsecure = sslInsecure;
		this.protocol = protocol;
		this.tokenSync = tokenSync;
    }

    public String getHostname() {
        return hostname;
    }
    public Fingerprint getFingerprint() {
        return fingerprint;
    }
    public File getCertPath() {
        return certPath;
    }
    public boolean isSslInsecure() {
        return sslInsecure;
    }
	public String getProtocol() {
		return protocol;
	}
	public boolean isTokenSync() {
		return tokenSync;
	}
}
