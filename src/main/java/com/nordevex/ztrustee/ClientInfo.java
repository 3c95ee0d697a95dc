/*
 * Declares the client-side state that connections use: its own key rings and fingerprint, a local
 * key-value store, and known servers keyed by hostname with one default. It also holds imported
 * public key rings that can be looked up by fingerprint. The configuration can be saved to a file
 * or written to a stream.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * The cryptographic and configuration data managed by the client. This object provides the client fingerprint via
 * {@link #getFingerprint()} and access to the PGP keys using {@link #getKeyRings()}.
 */
public interface ClientInfo {

    public Fingerprint getFingerprint();


    public PGPKeyRingHolder getKeyRings();


    /**
     * Lets callers test for a key before calling getLocal, which declares ZtrusteeException.
     */
    public boolean hasLocal(String key);


    public Object getLocal(String key)
        throws ZtrusteeException;


    public void putLocal(String key, Object value)
        throws ZtrusteeException;


    public void saveConfig(File f)
        throws ZtrusteeException;


    public void writeConfigFile(OutputStream stream)
        throws ZtrusteeException;


    public abstract Iterator<ServerInfo> serversIterator()
        throws ZtrusteeException;


    public abstract ServerInfo getServerInfo()
        throws ZtrusteeException;


    /**
     * The hostname is the key shared by getServerInfo, hasServerInfo, removeServerInfo and
     * setDefaultServerInfo.
     */
    public abstract ServerInfo getServerInfo(String hostname)
        throws ZtrusteeException;


    public abstract boolean hasServerInfo(String hostname)
        throws ZtrusteeException;


    public abstract void putServerInfo(ServerInfo server)
        throws ZtrusteeException;


    public abstract void removeServerInfo(String hostname)
        throws ZtrusteeException;


    public abstract void setDefaultServerInfo(String hostname)
        throws ZtrusteeException;


    public abstract void importPublicKeyRings(PGPPublicKeyRingCollection newRings)
        throws ZtrusteeException;

    public abstract PGPPublicKeyRingCollection getPublicKeyRings();

    /**
     * Unlike the other lookups here, it declares no checked exception.
     */
    public PGPPublicKeyRing lookupValidPublicKey(Fingerprint fp);

}
