/*
 * Declares how client identities are created, opened and connected. The createNewClient variants
 * take an optional key length, directory, name, comment or config writer and return a ClientInfo.
 * The openClient variants load one from a directory or a config reader, and connect binds a
 * ClientInfo to a ServerInfo, optionally with a given TokenStore, to produce a ClientConnection.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;

import java.io.File;

import org.json.JSONObject;

/**
 * Factory which assists in the creation and initialization of Clients.
 */
public interface ClientFactory {

    /**
     * Default key size, 2048 bits through KeyLength.L_2048.
     */
    public static final KeyLength DEFAULT_KEY_LENGTH = KeyLength.L_2048;
    /**
     * Name of the configuration directory; the leading dot hides it on Unix-like systems.
     */
    public static final String DEFAULT_CONFDIR_NAME = ".ztrustee";

    public static final String ZTRUSTEE_CONF = "ztrustee.conf";
    /**
     * secring.gpg and pubring.gpg follow the GnuPG names for the secret and public key ring files.
     */
    public static final String SECRING_GPG = "secring.gpg";
    public static final String PUBRING_GPG = "pubring.gpg";


    public boolean clientExists();


    public boolean clientExists(File directory);


    public ClientInfo createNewClient()
        throws ZtrusteeException;


    public ClientInfo createNewClient(final KeyLength keyLength)
        throws ZtrusteeException;


    public ClientInfo createNewClient(final KeyLength keyLength, final File directory)
        throws ZtrusteeException;


    public ClientInfo createNewClient(final KeyLength keyLength, final String realName, final String comment,
            final ZtrusteeConfWriter confWriter)
        throws ZtrusteeException;


    public ClientInfo openClient()
        throws ZtrusteeException;


    public ClientInfo openClient(File directory)
        throws ZtrusteeException;


    public ClientInfo openClient(final ZtrusteeConfReader confReader)
        throws ZtrusteeException;


    /**
     * Builds a ClientInfo from key rings and configuration already in memory, and unlike the
     * create and open variants it declares no checked exception.
     */
    public ClientInfo createClient(final PGPKeyRingHolder keyRings, JSONObject ztrusteeConf);


    public ClientConnection connect(ClientInfo clientInfo, ServerInfo serverInfo)
            throws ZtrusteeException;

    // TODO should we have a tokenStoreFactory?
    public ClientConnection connect(ClientInfo clientInfo, ServerInfo serverInfo, TokenStore tokenStore)
            throws ZtrusteeException;

}
