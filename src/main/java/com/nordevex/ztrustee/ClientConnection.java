package com.nordevex.ztrustee;

import com.nordevex.ztrustee.crypto.Fingerprint;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

/**
 * Represents a remote connection with a Ztrustee Trustee server. The Ztrustee Client will then perform querys in the
 * remote Trustee on the context of this connection.
 */
public interface ClientConnection {

    public ClientInfo getClientInfo();


    public ServerInfo getServerInfo();


    public TokenStore getTokenStore();


    public void register() throws ZtrusteeException;


    public boolean isRegistered() throws ZtrusteeException;


    public void requestActivation(ActivationRequest req)
        throws ZtrusteeException;


    public void registerAndActivate(ActivationRequest req)
        throws ZtrusteeException;


    public DepositInfo put(Deposit deposit)
        throws ZtrusteeException;


    /**
     * Besides ZtrusteeException, retrieval can end in TimeoutException, which callers must handle
     * separately.
     */
    public DepositRelease get(Request request)
        throws ZtrusteeException, TimeoutException;


    public Collection<DepositInfo> getDeposits(DepositSearch search)
        throws ZtrusteeException;


    /**
     * Takes the same search as getDeposits, but returns the raw JSON array instead of DepositInfo
     * objects.
     */
    public JSONArray getDepositsJSON(DepositSearch search)
        throws ZtrusteeException;


    /**
     * Varargs, so one call can name several deposits. A call with no arguments passes an empty
     * array.
     */
    public void enable(String... depositUuids)
        throws ZtrusteeException;


    public byte[] entropy(int len)
        throws ZtrusteeException;

    public String entropyString(int len, EntropyFormat fmt)
        throws ZtrusteeException;


    public void disable(String... depositUuids)
        throws ZtrusteeException;


    public void purge(String... recordUuids)
        throws ZtrusteeException;


    public Collection<RequestInfo> getPending()
        throws ZtrusteeException;


    /**
     * JSON counterpart of getPending.
     */
    public JSONArray getPendingJSON()
        throws ZtrusteeException;


    public void authorize(String requestUuid)
        throws ZtrusteeException;


    public void deny(String uuid)
        throws ZtrusteeException;


    /**
     * Downloads a new set of trustee keys and stores them into this client connection, checks that the new keys are
     * valid and overwrites the client's keys.
     *
     * @throws ZtrusteeException
     *             on any error during the update process: failure to retrieve the new keys or one not valid (signed and
     *             owned by current account)
     */
    public void refreshKeys()
        throws ZtrusteeException;


    /**
     * The server is passed in rather than taken from getServerInfo().
     */
    public Fingerprint readRemoteFingerprint(ServerInfo info)
        throws ZtrusteeException;
}
