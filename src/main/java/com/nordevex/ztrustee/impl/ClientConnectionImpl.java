/*
 * Client side of a protocol for storing deposits on a server and getting them released. The
 * constructor re-checks a server key already known locally. register publishes and exchanges keys
 * over HKP, then runs a two-step challenge/response handshake. The deposit, request, search and
 * approval methods each build a parameter map and send it as one named action through a
 * PayloadConnection. Most server operations call requireRegistered first, and that check only asks
 * whether clientInfo holds server info for this hostname, so register must have succeeded at some
 * point before them. Each action reply goes through requireStatus, which turns an unexpected
 * status into a ZtrusteeException carrying the server's reason. The clientInfo, serverInfo and
 * optional tokenStore fields are shared by all calls, and register replaces serverInfo with a copy
 * that carries the fetched fingerprint.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ActivationRequest;
import com.nordevex.ztrustee.ClientConnection;
import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.Connector;
import com.nordevex.ztrustee.DateFormats;
import com.nordevex.ztrustee.Deposit;
import com.nordevex.ztrustee.DepositInfo;
import com.nordevex.ztrustee.DepositRelease;
import com.nordevex.ztrustee.DepositReleaseDenied;
import com.nordevex.ztrustee.DepositSearch;
import com.nordevex.ztrustee.EntropyFormat;
import com.nordevex.ztrustee.Request;
import com.nordevex.ztrustee.RequestInfo;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;
import com.nordevex.ztrustee.URLConnector;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.crypto.HkpKeyServer;
import com.nordevex.ztrustee.crypto.KeyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnectionImpl implements ClientConnection {

    /**
     * Keys read from the data object or the params of server replies; requireStatus looks for
     * reason in both.
     */
    private static final String RESP_MATCHES = "matches";
    private static final String RESP_CONTENT_SIG_FINGERPRINT = "content_sig_fingerprint";
    private static final String RESP_STATUS = "status";
    private static final String RESP_REASON = "reason";
    private static final String RESP_CHALLENGE = "challenge";
    private static final String RESP_REQUESTS = "requests";
    private static final String RESP_SHA512 = "sha512";
    private static final String RESP_RECOVERABLE = "recoverable";
    private static final String RESP_DEPOSIT_UUID = "deposit_uuid";
    private static final String RESP_ARCHIVE = "archive";
    private static final String RESP_CONTENT = "content";
    private static final String RESP_RECOVERABLE_SIGNATURE = "recoverable_signature";
    private static final String RESP_REQUEST_UUID = "request_uuid";
    private static final String RESP_URL = "url";
    private static final String RESP_ENTROPY = "entropy";

    /**
     * Action names handed to fetchData; enable, disable and purge are passed to updateDeposit as
     * literal strings instead.
     */
    private static final String ACTION_DENY = "deny";
    private static final String ACTION_AUTHORIZE = "authorize";
    private static final String ACTION_PENDING = "pending";
    private static final String ACTION_SEARCH = "search";
    private static final String ACTION_REQUEST = "request";
    private static final String ACTION_GET = "get";
    private static final String ACTION_PUT = "put";
    private static final String ACTION_REQUEST_ACTIVATION = "request_activation";
    private static final String ACTION_VERIFY = "verify";
    private static final String ACTION_REGISTER = "register";
    private static final String ACTION_ENTROPY = "entropy";

    /**
     * Request parameter names; the request-to-trustee id used by authorize and deny goes under the
     * one-letter name r.
     */
    private static final String PARAM_BEFORE = "before";
    private static final String PARAM_AFTER = "after";
    private static final String PARAM_REQUEST_TO_TRUSTEE_UUID = "r";
    private static final String PARAM_DEPOSIT_UUIDS = "deposit_uuids";
    private static final String PARAM_STRING = "string";

    private static final String PARAM_TIMEOUT = "timeout";
    private static final String PARAM_CLIENT = "client";
    private static final String PARAM_DEPOSIT_UUID = "deposit_uuid";
    private static final String PARAM_DISABLE = "disable";
    private static final String PARAM_REQUEST_UUID = "request_uuid";
    private static final String PARAM_RECOVERABLE_SIGNATURE = "recoverable_signature";
    private static final String PARAM_CONTENT = "content";
    private static final String PARAM_SHA512 = "sha512";
    private static final String PARAM_ARCHIVE = "archive";
    private static final String PARAM_VOTES = "votes";
    private static final String PARAM_TTB = "ttb";
    private static final String PARAM_TTL = "ttl";
    private static final String PARAM_RETRIEVALS = "retrievals";
    private static final String PARAM_URL = "url";
    private static final String PARAM_RECOVERABLE = "recoverable";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_HANDLE = "handle";
    private static final String PARAM_CLIENTS = "clients";
    private static final String PARAM_TRUSTEES = "trustees";
    private static final String PARAM_NOTIFY = "notify";
    private static final String PARAM_JUSTIFICATION = "justification";
    private static final String PARAM_CONTACT = "contact";
    private static final String PARAM_RESPONSE = "response";
    private static final String PARAM_FINGERPRINT = "fingerprint";

    /**
     * Parameters for registration (protocol, token_sync, org), group selection, entropy size and
     * activation auth.
     */
    private static final String PARAM_PROTOCOL = "protocol";
    private static final String PARAM_DEPOSIT_GROUP = "deposit_group";
    private static final String PARAM_GROUP_NAME = "group_name";
    private static final String PARAM_GROUP = "group";
    private static final String PARAM_TOKEN_SYNC = "token_sync";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_ORG = "org";
    private static final String PARAM_AUTH = "auth";

    /**
     * Statuses compared in requireStatus and in the poll loop of pollDepositRelease, where 201
     * means keep waiting and 403 means the release was denied.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_CREATED = 201;
    private static final int HTTP_ACCEPTED = 202;
    private static final int HTTP_FORBIDDEN = 403;

    private static final int MSECS_PER_SEC = 1000;
    private static final int SECS_PER_MIN = 60;
    /**
     * Default request timeout in seconds: 12 * 60 * 60 = 43200, that is twelve hours. It is both
     * sent to the server by registerRequest and used as the local poll limit.
     */
    private static final int DEFAULT_TIMEOUT = 12 * 60 * SECS_PER_MIN;

    /**
     * Logs under the ClientConnection interface name rather than under this class.
     */
    private Logger log = LoggerFactory
            .getLogger(ClientConnection.class);

    private ClientInfo clientInfo;
    private ServerInfo serverInfo;
    /**
     * Stays null when the two-argument constructor is used; getTokenStore hands it to every
     * PayloadConnection created here.
     */
    private TokenStore tokenStore;

    /**
     * Construction succeeds without any check when serverInfo has no fingerprint or the client
     * keyrings hold no ring for it, so a connection can be built before register. Once a ring is
     * found, the check below must pass.
     */
    public ClientConnectionImpl(ClientInfo clientInfo, ServerInfo serverInfo)
            throws ZtrusteeException {
        this.clientInfo = clientInfo;
        this.serverInfo = serverInfo;

        Fingerprint serverFingerprint = serverInfo.getFingerprint();
        if (serverFingerprint == null) {
            return;
        }

        PGPPublicKeyRing serverKeyRing = clientInfo.getKeyRings()
                .getPublicKeyRing(serverFingerprint);
        if (serverKeyRing == null) {
            return;
        }

        PGPPublicKey serverKey = serverKeyRing.getPublicKey();
        PGPPublicKey clientKey = clientInfo.getKeyRings().getPublicKeyRing()
                .getPublicKey();
        try {
            // The server key must pass KeyManager.isValid and Crypto.verifyKeySignature with the
            // client and server keys. register is what certifies the server key with the client's
            // primary key pair.
            if (!KeyManager.isValid(serverKeyRing.getPublicKey())
                    || !Crypto.getInstance().verifyKeySignature(clientKey,
                            serverKey)) {
                throw new ZtrusteeException("Invalid server key");
            }
        } catch (Exception e) {
            // The catch also catches the Invalid server key exception thrown just above, so
            // callers see that message as the cause of a new ZtrusteeException.
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Runs the same key checks first, so a failed check means no instance is made; the store is
     * then used by registration and every later payload call.
     */
    public ClientConnectionImpl(ClientInfo clientInfo, ServerInfo serverInfo,
            TokenStore store) throws ZtrusteeException {
        this(clientInfo, serverInfo);
        this.tokenStore = store;
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#getClientInfo()
     */
    @Override
    public ClientInfo getClientInfo() {
        return this.clientInfo;
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#getServerInfo()
     */
    @Override
    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    /**
     * Register the client's public key with the server, fetch and sign the
     * server's public key, merge it into the local keyrings and complete the
     * challenge/response handshake.
     *
     * @throws ZtrusteeException
     */
    @Override
    public void register() throws ZtrusteeException {
        // Registers without an organization, so requestRegistration sends no org parameter.
        register(null);
    }

    /**
     * Steps run in order: publish the client key over HKP, read the server fingerprint over HTTPS,
     * fetch and certify the server key, merge it locally, then run the encrypted challenge and the
     * verify call. The new ServerInfo is stored in clientInfo and this.serverInfo only after both
     * handshake steps pass. A failure leaves the stored server entry as it was, though a merged
     * key ring stays, and every error arrives wrapped as Registration failed.
     */
    protected void register(String org) throws ZtrusteeException {
        try {

            // Keys go over plain http on the HKP port, while readRemoteFingerprint uses https;
            // that fingerprint is what ties the fetched ring to this server.
            HkpKeyServer hkp = new HkpKeyServer("http", serverInfo
                    .getHostname(), ZtrusteeConstants.HKP_PORT);
            hkp.put(clientInfo.getKeyRings().getPublicKeyRing());

            if (log.isInfoEnabled()) {
                log.info("Public key [" + clientInfo.getFingerprint()
                        + "] successfully sent to server ["
                        + serverInfo.getHostname() + "]");
            }

            // Read only after the key upload has returned without error.
            Fingerprint fingerprint = readRemoteFingerprint(serverInfo);

            // Now, let's get the public key...
            String pubKeyRingsArmor = hkp.get(fingerprint);
            // The HKP reply may hold several rings; the loop keeps the first whose fingerprint
            // equals the one reported over HTTPS.
            PGPPublicKeyRingCollection pubKeyRings = KeyManager
                    .readPublicKeyRingCollection(pubKeyRingsArmor);

            PGPPublicKeyRing serverKeyRing = null;
            Iterator<PGPPublicKeyRing> i = pubKeyRings.getKeyRings();
            while (i.hasNext()) {
                PGPPublicKeyRing kr = i.next();
                if (Fingerprint.of(kr).equals(fingerprint)) {
                    serverKeyRing = kr;
                    break;
                }
            }

            // Also reached when the reply holds no ring at all.
            if (serverKeyRing == null) {
                throw new ZtrusteeException(
                        "Server failed to provide a valid public key");
            }

            // Certifies the server's primary key with the client's primary key pair, unlocked with
            // the default passphrase; this is the certification the constructor later checks.
            PGPPublicKey signedServerPubKey = Crypto.getInstance()
                    .signPublicKey(
                            serverKeyRing.getPublicKey(),
                            clientInfo.getKeyRings().getPrimaryKeyPair(
                                    ZtrusteeConstants.defaultPassphrase()),
                            PGPSignature.DEFAULT_CERTIFICATION);
            // insertPublicKey returns a new ring, so the reassignment is needed for the
            // certification to be merged.
            serverKeyRing = PGPPublicKeyRing.insertPublicKey(serverKeyRing,
                    signedServerPubKey);
            getClientInfo().getKeyRings().mergeKeyRing(serverKeyRing);

            // A copy of the current server info with the fetched fingerprint; the local variable
            // shadows the field, which keeps its old value until the handshake succeeds.
            ServerInfo serverInfo = new ServerInfo.Builder().serverInfo(
                    this.serverInfo).fingerprint(fingerprint).build();
            String cleartext = requestRegistration(serverInfo, org);
            verifyRegistration(serverInfo, cleartext);

            // This stored entry is what isRegistered checks from now on.
            clientInfo.putServerInfo(serverInfo);
            this.serverInfo = serverInfo;

        } catch (Exception e) {
            throw new ZtrusteeException("Registration failed", e);
        }
    }

    /**
     * A blank org (null, empty or whitespace) is rejected before any network call. Otherwise
     * register runs with the org, then requestActivation with the same request; an activation
     * failure leaves the registration in place.
     */
    @Override
    public void registerAndActivate(ActivationRequest req)
            throws ZtrusteeException {
        // An organization is required to activate
        if (!StringUtils.isBlank(req.getOrg())) {
            register(req.getOrg());
            requestActivation(req);
        } else {
            throw new ZtrusteeException(
                    "To activate, an organization and authorization are required");
        }
    }

    /**
     * First handshake step over the encrypted connection. It sends the client fingerprint and
     * protocol, plus token_sync=1 and org only when set. The server answers with an encrypted
     * challenge and its SHA-512 hex; the challenge is decrypted, hashed and compared
     * case-insensitively with that hash, and the cleartext is returned for verifyRegistration to
     * echo back.
     */
    private String requestRegistration(ServerInfo serverInfo, String org)
            throws Exception {
        EncryptedPayloadConnection conn = new EncryptedPayloadConnection(
                clientInfo, serverInfo, tokenStore);
        Map<String, String> props = new HashMap<String, String>();
        props.put(PARAM_FINGERPRINT, clientInfo.getFingerprint().toString());
        props.put(PARAM_PROTOCOL, serverInfo.getProtocol());
        if (serverInfo.isTokenSync()) {
            props.put(PARAM_TOKEN_SYNC, "1");
        }
        if (org != null) {
            props.put(PARAM_ORG, org);
        }
        PayloadConnection.PayloadResponse resp = conn.fetchData(
                ACTION_REGISTER, props);

        // Only 200 is accepted; any other status throws with the server's reason before the
        // challenge is read.
        requireStatus(resp, HTTP_OK);

        // Challenge and hash are read from the response params, not from the data object.
        String challenge = resp.getParams().getString(RESP_CHALLENGE);

        String cleartext = conn.decryptRequest(challenge);
        String sha512 = hashSha512(cleartext);

        if (!StringUtils.equalsIgnoreCase(sha512,
                resp.getParams().getString(RESP_SHA512))) {
            throw new ZtrusteeException(
                    "Invalid registration challenge from server");
        } else {
            log.info("Client decrypted server challenge verification");
        }

        return cleartext;
    }

    /**
     * Hashes the UTF-8 bytes of the text, so the hex matches a server hashing the same text as
     * UTF-8.
     */
    private static String hashSha512(String contents) throws Exception {
        return hashSha512(contents.getBytes("UTF-8"));
    }

    /**
     * SHA-512 gives 64 bytes, so the result is 128 lowercase hex characters; a new Bouncy Castle
     * provider instance is passed on each call.
     */
    private static String hashSha512(byte[] contents) throws Exception {
        MessageDigest mda = MessageDigest.getInstance("SHA-512",
                new BouncyCastleProvider());
        byte[] digest = mda.digest(contents);
        return bytesToHex(digest);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For example, byte -1 is
     * masked to 255 = 0xFF, so v >>> 4 = 15 and v & 0x0F = 15, giving ff. Without the mask, the
     * sign-extended int would shift to an index far outside the table.
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Second handshake step over a plain payload connection: the decrypted cleartext goes back as
     * response. The handshake counts as done only if the reply data has verified and its string
     * value equals true; any other value throws.
     */
    private void verifyRegistration(ServerInfo serverInfo, String cleartext)
            throws Exception {
        PayloadConnection conn = PayloadConnection.create(clientInfo,
                serverInfo, getTokenStore());
        Map<String, String> props = new HashMap<String, String>();
        props.put(PARAM_RESPONSE, cleartext);
        PayloadConnection.PayloadResponse resp = conn.fetchData(
                ACTION_VERIFY, props);

        requireStatus(resp, HTTP_OK);

        JSONObject result = resp.getData();
        if (result.has("verified")
                && result.getString("verified").equals("true")) {
            log.info("Client/Server cryptographic handshake successful!");
        } else {
            throw new ZtrusteeException(
                    "Server could not verify the client signed encryption");
        }
    }

    /**
     * Query the remote ZTrustee server for the fingerprint of its public key.
     *
     * @param s
     * @throws ZtrusteeException
     */
    @Override
    public Fingerprint readRemoteFingerprint(ServerInfo s)
            throws ZtrusteeException {
        try {
            // Uses https, honouring the server's sslInsecure flag, and sends the query
            // a=fingerprint. The trimmed body is parsed as the fingerprint.
            URLConnector c = new URLConnector("https", s.getHostname(), s
                    .isSslInsecure());
            Connector.Response resp = c.execQuery("a=fingerprint");
            String content = resp.getContent();
            // The body itself serves as the error message, so a non-200 reply shows what the
            // server returned.
            requireStatus(resp, content, HTTP_OK);
            Fingerprint fp = new Fingerprint(content.trim());
            log.info("Successfully imported server public key, fingerprint ["
                    + fp + "]");
            return fp;
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Picks the error message in this order: reason in the data object, then reason in the params,
     * then the raw HTTP body, then the status text. A JSONException while reading a reason skips
     * straight to the body fallback. The message is only used when the status is not among the
     * allowed ones.
     */
    private static void requireStatus(PayloadConnection.PayloadResponse resp, int... status)
            throws ZtrusteeException {
        String message = null;
        try {
            if (resp.getData() != null && resp.getData().has(RESP_REASON)) {
                message = resp.getData().getString(RESP_REASON);
            } else if (resp.getParams() != null && resp.getParams().has(
                    RESP_REASON)) {
                message = resp.getParams().getString(RESP_REASON);
            }
        } catch (JSONException e) {
            // ignore
        }
        if (message == null) {
            message = resp.getHttpResponse().getContent();
            if (message == null || message.isEmpty()) {
                message = resp.getHttpResponse().getStatusText();
            }
        }
        requireStatus(resp.getHttpResponse(), message, status);
    }

    /**
     * Returns at the first allowed code that matches; with no codes given, nothing matches and it
     * always throws. A null or empty message falls back to the status text.
     */
    private static void requireStatus(Connector.Response resp, String message,
            int... status) throws ZtrusteeException {
        for (int i = 0; i < status.length; i++) {
            if (resp.getStatusCode() == status[i]) {
                return;
            }
        }
        if (StringUtils.defaultString(message).isEmpty()) {
            throw new ZtrusteeException(resp.getStatusText());
        }
        throw new ZtrusteeException(message);
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#isRegistered()
     */
    @Override
    public boolean isRegistered() throws ZtrusteeException {
        // Judged only by whether clientInfo has server info for this hostname; no server call is
        // made.
        return clientInfo.hasServerInfo(serverInfo.getHostname());
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#requestActivation(com.nordevex.ztrustee.ActivationRequest)
     */
    @Override
    public void requestActivation(ActivationRequest request) throws ZtrusteeException {
        // Fails without any network call when not registered.
        requireRegistered();
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Map<String, String> props = new HashMap<String, String>();
            // Contact and group are sent only when set, while justification and the comma-joined
            // notify list are always sent.
            if (request.getContact() != null && !request.getContact().isEmpty()) {
                props.put(PARAM_CONTACT, request.getContact());
            }
            props.put(PARAM_JUSTIFICATION, request.getJustification());
            props.put(PARAM_NOTIFY, StringUtils.join(request.getNotified(), ","));
            // With an org, auth is always sent, as an empty string when missing; without an org,
            // auth is left out even if set.
            if (request.getOrg() != null && !request.getOrg().isEmpty()) {
                props.put(PARAM_ORG, request.getOrg());
                if (request.getAuth() != null && !request.getAuth().isEmpty()) {
                    props.put(PARAM_AUTH, request.getAuth());
                } else {
                    props.put(PARAM_AUTH, "");
                }
            }
            if (request.getGroup() != null) {
                props.put(PARAM_GROUP, request.getGroup());
            }
            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_REQUEST_ACTIVATION, props);

            requireStatus(resp, HTTP_OK);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Shared guard for the server operations; it throws before any connection is opened.
     */
    private void requireRegistered() throws ZtrusteeException {
        if (!isRegistered()) {
            throw new ZtrusteeException("Client registration required");
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#put(com.nordevex.ztrustee.Deposit)
     */
    @Override
    public DepositInfo put(Deposit d) throws ZtrusteeException {
        requireRegistered();
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            // Values are Objects here, so booleans and numbers reach fetchData as they are.
            // Retrievals, ttl, ttb and votes are left out when null, and archive is sent as 1 or
            // 0.
            Map<String, Object> props = new HashMap<String, Object>();

            props.put(PARAM_TRUSTEES, StringUtils.join(d.getTrustees(), ","));
            props.put(PARAM_CLIENTS, StringUtils.join(d.getClients(), ","));
            props.put(PARAM_HANDLE, d.getHandle());
            props.put(PARAM_DESCRIPTION, d.getDescription());
            props.put(PARAM_RECOVERABLE, d.isRecoverable());
            props.put(PARAM_URL, d.isUrl());
            if (d.getRetrievals() != null) {
                props.put(PARAM_RETRIEVALS, d.getRetrievals());
            }
            if (d.getTtl() != null) {
                props.put(PARAM_TTL, d.getTtl());
            }
            if (d.getTtb() != null) {
                props.put(PARAM_TTB, d.getTtb());
            }
            if (d.getVotes() != null) {
                props.put(PARAM_VOTES, d.getVotes());
            }
            props.put(PARAM_ARCHIVE, d.isArchive() ? "1" : "0");

            // Recipients for encryption. With no clients named, only this client's own fingerprint
            // is used; otherwise each named fingerprint is parsed, its key is requested through
            // conn.recvPublicKey, and the own fingerprint is not added. Both paths run even for
            // recoverable deposits, so a malformed client fingerprint fails either way.
            List<Fingerprint> clients = new ArrayList<Fingerprint>();
            if (d.getClients().isEmpty()) {
                clients.add(clientInfo.getFingerprint());
            } else {
                for (String clientFpStr : d.getClients()) {
                    Fingerprint clientFp = new Fingerprint(clientFpStr);
                    clients.add(clientFp);
                    conn.recvPublicKey(clientFp);
                }
            }

            // Recoverable deposits are sent as base64 with a detached signature instead of being
            // encrypted. The SHA-512 covers the base64 bytes, not the raw content, and the deposit
            // group is sent only on this path.
            if (d.isRecoverable()) {

                // Recoverable Just base64 it
                ByteArrayOutputStream base64Bytes = new ByteArrayOutputStream();
                Base64OutputStream base64Converter = new Base64OutputStream(
                        base64Bytes);
                IOUtils.copy(d.getContent(), base64Converter);
                // Closing the Base64OutputStream writes the last partial block and its padding, so
                // the buffer is read only after close.
                base64Converter.flush();
                base64Converter.close();
                base64Bytes.flush();

                byte[] contentBytes = base64Bytes.toByteArray();
                props.put(PARAM_SHA512, hashSha512(contentBytes));
                props.put(PARAM_CONTENT,
                        new String(contentBytes, "UTF-8"));

                // Detached signature over the base64 content
                String detachedSig = IOUtils.toString(
                        Crypto.getInstance()
                                .createSignature(
                                        new ByteArrayInputStream(contentBytes),
                                        clientInfo.getKeyRings()
                                                .getSecretKeyRing(),
                                        ZtrusteeConstants.defaultPassphrase()));
                props.put(PARAM_RECOVERABLE_SIGNATURE, detachedSig);

                if (d.getGroup() != null) {
                    props.put(PARAM_DEPOSIT_GROUP, d.getGroup());
                }

            } else {

                // Cryptolocate using just the clients set!
                byte[] contentBytes = IOUtils.toByteArray(Crypto
                        .getInstance()
                        .encryptInputStream(
                                d.getContent(),
                                clientInfo.getPublicKeyRings(),
                                clientInfo.getKeyRings().getSecretKeyRing(),
                                ZtrusteeConstants.defaultPassphrase(),
                                clients.toArray(new Fingerprint[0])));

                props.put(PARAM_SHA512, hashSha512(contentBytes));
                props.put(PARAM_CONTENT,
                        new String(contentBytes, "UTF-8"));
            }

            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_PUT, props);

            requireStatus(resp, HTTP_OK);

            // A 200 reply without a non-empty deposit_uuid still counts as failure, and the raw
            // body goes into the message.
            if (!resp.getData().has(RESP_DEPOSIT_UUID)) {
                throw new ZtrusteeException("Deposit UUID missing from response: " + resp.getHttpResponse().getContent());
            }
            String depositUuid = resp.getData().getString(RESP_DEPOSIT_UUID);
            if (depositUuid.isEmpty()) {
                throw new ZtrusteeException("Deposit UUID missing from response: " + resp.getHttpResponse().getContent());
            }

            // URL: https://<server>/?d=<ID>
            String depositUrlId = resp.getData().has(RESP_URL) ? resp.getData()
                    .getString(RESP_URL) : null;
            String depositUrl = depositUrlId == null ? null : "https://"
                    + serverInfo.getHostname() + "/?d=" + depositUrlId;

            // Only the UUID and link are known after a put, so the other fields stay null.
            return new DepositInfoImpl(depositUuid, depositUrl, null, null, null, null);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#get(com.nordevex.ztrustee.Request)
     */
    @Override
    public DepositRelease get(Request request) throws DepositReleaseDenied,
            ZtrusteeException, TimeoutException {
        // A UUID or a handle is required, with null counting as empty. The method registers a
        // request to get a request UUID, then polls until release, denial, error or timeout.
        requireRegistered();
        if (StringUtils.defaultString(request.getUuid()).isEmpty()
                && StringUtils.defaultString(request.getHandle()).isEmpty()) {
            throw new ZtrusteeException("Deposit UUID or handle is required");
        }

        String requestUuid = registerRequest(request);
        return pollDepositRelease(request, requestUuid);
    }

    private DepositRelease pollDepositRelease(Request request, String requestUuid)
            throws ZtrusteeException, TimeoutException{
        // The poll interval starts at one second, but the first wait is already two seconds
        // because the increment comes before the sleep.
        int sleepTime = 1 * MSECS_PER_SEC; // ms
        long startTime = System.currentTimeMillis();
        // Seconds become milliseconds in an int: the default 43200 s gives 43,200,000 ms. A
        // request timeout above about 2,147,483 s overflows to a negative limit, so the loop never
        // runs and TimeoutException is thrown at once.
        int timeoutMillis = (request.getTimeout() != null ? request.getTimeout() : DEFAULT_TIMEOUT)  * MSECS_PER_SEC;
        // Elapsed time is checked only at the top of each pass, so a sleep can carry the wait past
        // the limit by up to one interval.
        while (System.currentTimeMillis() - startTime < timeoutMillis) {
            try {
                //
                //              * 200 -> processing completed
                //              * 201 -> authorized pending keys to be delivered
                //              * 202 -> processing completed with one or more trustee failing in the
                //                       recovery. Some keys may be present in content
                PayloadConnection conn = PayloadConnection.create(clientInfo,
                        serverInfo, getTokenStore());
                // A fresh connection and parameter map for each poll, carrying the request UUID
                // and the disable flag.
                Map<String, Object> props = new HashMap<String, Object>();
                props.put(PARAM_REQUEST_UUID, requestUuid);
                props.put(PARAM_DISABLE, request.isDisable());
                PayloadConnection.PayloadResponse resp = conn.fetchData(
                        ACTION_GET, props);

                // A status field in the data overrides the HTTP code and a reason field overrides
                // the status text, so a 200 reply can still signal 201 or 403.
                int respCode = resp.getHttpResponse().getStatusCode(); // default to HTTP status
                if (resp.getData().has(RESP_STATUS)) {
                    respCode = resp.getData().getInt(RESP_STATUS);
                }
                String reason = resp.getHttpResponse().getStatusText();
                if (resp.getData().has(RESP_REASON)) {
                    reason = resp.getData().getString(RESP_REASON);
                }
                switch (respCode) {
                // 200 and 202 both deliver content and are handled the same way here.
                case HTTP_OK:
                case HTTP_ACCEPTED:
                    // The signing key ring is fetched only when the reply names a fingerprint;
                    // otherwise sigKeyRing stays null and is passed to verifySignature as null.
                    PGPPublicKeyRing sigKeyRing = null;
                    if (resp.getData()
                            .has(RESP_CONTENT_SIG_FINGERPRINT)) {
                        sigKeyRing = conn
                                .recvPublicKey(new Fingerprint(resp.getData()
                                        .getString(RESP_CONTENT_SIG_FINGERPRINT)));
                        if (sigKeyRing == null) {
                            throw new ZtrusteeException(
                                    "Content signature key not found: "
                                            + resp.getData().getString(
                                                    RESP_CONTENT_SIG_FINGERPRINT));
                        }
                    }

                    // recoverable must be a JSON boolean true and archive the integer 1; a missing
                    // field means false.
                    boolean recoverable = resp.getData().has(
                            RESP_RECOVERABLE)
                            && resp.getData().getBoolean(
                                    RESP_RECOVERABLE);
                    boolean isArchive = resp.getData().has(RESP_ARCHIVE)
                            && resp.getData().getInt(RESP_ARCHIVE) == 1;
                    if (recoverable) {
                        String content = resp.getData().getString(
                                RESP_CONTENT);
                        String detachedSig = resp.getData().getString(
                                RESP_RECOVERABLE_SIGNATURE);
                        // Checks the signature over the base64 text as received, matching put,
                        // which signed the base64 bytes; only a valid signature leads to decoding.
                        boolean isValid = Crypto.getInstance()
                                .verifySignature(content, detachedSig,
                                        sigKeyRing);
                        if (!isValid) {
                            throw new ZtrusteeException(
                                    "Invalid signature on recoverable deposit");
                        } else {
                            return new DepositReleaseImpl(
                                    Base64.decode(content.getBytes("UTF-8")), isArchive);
                        }
                    } else {
                        // Decrypts with this client's own rings and the default passphrase, so
                        // only content encrypted to this client's key can be opened here.
                        String encryptedContent = resp.getData().getString(RESP_CONTENT);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Crypto.getInstance().decryptString(
                                encryptedContent,
                                clientInfo.getKeyRings().getPublicKeyRing(),
                                clientInfo.getKeyRings().getSecretKeyRing(),
                                ZtrusteeConstants.defaultPassphrase(), out);
                        return new DepositReleaseImpl(out.toByteArray(), isArchive);
                    }
                // For example, waits go 2 s, 3 s, 4 s and so on until 60 s, then stay at 60 s.
                case HTTP_CREATED:
                    // Poll until timeout, backing off by one second per
                    // attempt up to one minute.
                    sleepTime = sleepTime < SECS_PER_MIN * MSECS_PER_SEC ? sleepTime
                            + 1 * MSECS_PER_SEC : sleepTime;
                    Thread.sleep(sleepTime);
                    continue;
                case HTTP_FORBIDDEN:
                    throw new DepositReleaseDenied(reason);
                // Any other code ends polling, with the chosen reason as the message.
                default:
                    throw new ZtrusteeException(reason);
                }
            } catch (ZtrusteeException e) {
                throw e;
            } catch (Exception e) {
                throw new ZtrusteeException(e);
            }
        }
        // Reports the limit in whole seconds, for example 43200 for the default.
        throw new TimeoutException("Deposit request timed out (" + (timeoutMillis / MSECS_PER_SEC) + " seconds)");
    }

    /**
     * Sends the UUID and handle (either may be null), the optional client and group name, the
     * timeout in seconds and the justification. The returned request_uuid is what
     * pollDepositRelease asks about; a reply without it throws.
     */
    private String registerRequest(Request request) throws ZtrusteeException {

        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());

            Map<String, Object> props = new HashMap<String, Object>();
            props.put(PARAM_DEPOSIT_UUID, request.getUuid());
            props.put(PARAM_HANDLE, request.getHandle());
            if (request.getClient() != null) {
                props.put(PARAM_CLIENT, request.getClient());
            }
            if (request.getGroup() != null) {
                props.put(PARAM_GROUP_NAME, request.getGroup());
            }
            // The default of 43200 s is sent explicitly, so server and local poll use the same
            // limit.
            props.put(PARAM_TIMEOUT, request.getTimeout() == null ? DEFAULT_TIMEOUT
                    : request.getTimeout());
            props.put(PARAM_JUSTIFICATION, request.getJustification());
            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_REQUEST, props);

            requireStatus(resp, HTTP_OK);

            return resp.getData().getString(RESP_REQUEST_UUID);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#getDeposits(com.nordevex.ztrustee.DepositSearch)
     */
    @Override
    public Collection<DepositInfo> getDeposits(DepositSearch search) throws ZtrusteeException {
        // One bad entry fails the whole call rather than being skipped.
        JSONArray matches = getDepositsJSON(search);
        List<DepositInfo> result = new ArrayList<DepositInfo>();
        for (int i = 0; i < matches.length(); i++) {
            try {
                result.add(new DepositInfoImpl(matches.getJSONObject(i)));
            } catch (Exception e) {
                throw new ZtrusteeException(e);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#getDepositsJSON(com.nordevex.ztrustee.DepositSearch)
     */
    @Override
    public JSONArray getDepositsJSON(DepositSearch search) throws ZtrusteeException {
        // The keyword is always sent, even when null; after and before go through
        // DateFormats.formatDateTime, and group is sent only when set.
        requireRegistered();
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(PARAM_STRING, search.getKeyword());
            if (search.getAfter() != null) {
                props.put(PARAM_AFTER, DateFormats.formatDateTime(search.getAfter()));
            }
            if (search.getBefore() != null) {
                props.put(PARAM_BEFORE, DateFormats.formatDateTime(search.getBefore()));
            }
            if (search.getGroup() != null) {
                props.put(PARAM_GROUP, search.getGroup());
            }

            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_SEARCH, props);

            requireStatus(resp, HTTP_OK);

            return resp.getData().getJSONArray(RESP_MATCHES);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Shared by enable, disable and purge: the action name picks the operation, and all UUIDs go
     * in one JSON array, which is empty when none are given.
     */
    private void updateDeposit(String action, String... depositUuids)
            throws ZtrusteeException {
        requireRegistered();
        try {
            ArrayList<String> l = new ArrayList<String>();
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Map<String, Object> props = new HashMap<String, Object>();
            Collections.addAll(l, depositUuids);
            props.put(PARAM_DEPOSIT_UUIDS, new JSONArray(l));
            PayloadConnection.PayloadResponse resp = conn.fetchData(action, props);
            requireStatus(resp, HTTP_OK);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#enable(java.lang.String[])
     */
    @Override
    public void enable(String ...depositUuids) throws ZtrusteeException {
        updateDeposit("enable", depositUuids);
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#entropy(int)
     */
    @Override
    public byte[] entropy(int count) throws ZtrusteeException {
        // The server bytes are also written into /dev/urandom when that file exists and is
        // writable, which on Linux mixes them into the kernel pool. The same bytes are returned
        // either way, and a write failure fails the whole call.
        byte[] raw = fetchEntropy(count);
        File urandom = new File("/dev/urandom");
        if (urandom.exists() && urandom.canWrite()) {
            try {
                FileOutputStream uw = new FileOutputStream(urandom);
                try {
                    uw.write(raw);
                } finally {
                    if (uw != null) {
                        uw.close();
                    }
                }
           } catch (IOException e) {
               throw new ZtrusteeException(e);
           }
        }
        return raw;
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#entropyString(int, com.nordevex.ztrustee.EntropyFormat)
     */
    @Override
    public String entropyString(int count, EntropyFormat format)
            throws ZtrusteeException {

        // A 4096-byte seed from SecureRandom, mixed in below for the digest formats.
        SecureRandom sr = new SecureRandom();

        byte[] seed = sr.generateSeed(4096);

        // RAW returns the server bytes as hex, so n bytes give 2n characters; entropy also feeds
        // them to /dev/urandom.
        if (format == EntropyFormat.RAW) {
            return bytesToHex(entropy(count));
        }

        try {
            MessageDigest mda = null;
            // Formats other than RAW, MD5 and SHA512, including null, throw
            // UnsupportedOperationException, which the catch wraps.
            if (format == EntropyFormat.MD5) {
                mda = MessageDigest.getInstance("MD5", new BouncyCastleProvider());
            } else if (format == EntropyFormat.SHA512) {
                mda = MessageDigest.getInstance("SHA512", new BouncyCastleProvider());
            } else {
                throw new UnsupportedOperationException(
                        "Unsupported format type " + format);
            }

            // Seed the digest before taking the next digest of entropy
            mda.update(seed);
            // The digest covers the local seed followed by the server bytes, so the output is 32
            // hex characters for MD5 or 128 for SHA-512, whatever the count.
            byte[] digest = mda.digest(entropy(count));
            return bytesToHex(digest);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Asks the server for count bytes and base64-decodes the entropy field. The decoded length is
     * whatever the server sent and is not checked against count.
     */
    private byte[] fetchEntropy(int count) throws ZtrusteeException {
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(PARAM_COUNT, count);
            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_ENTROPY, props);

            requireStatus(resp, HTTP_OK);

            final String encoded = resp.getData().getString(
                    RESP_ENTROPY);

            final Base64InputStream base64Input = new Base64InputStream(
                    new ByteArrayInputStream(encoded.getBytes("UTF-8")));
            return IOUtils.toByteArray(base64Input);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#disable(java.lang.String[])
     */
    @Override
    public void disable(String ...depositUuids) throws ZtrusteeException {
        updateDeposit("disable", depositUuids);
    }

    /**
     * Remove the deposits from the server
     * @param depositUuids deposit UUIDs
     * @throws ZtrusteeException
     */
    @Override
    public void purge(String ...depositUuids) throws ZtrusteeException {
        updateDeposit("purge", depositUuids);
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#getPending()
     */
    @Override
    public Collection<RequestInfo> getPending() throws ZtrusteeException {
        // One bad entry fails the whole call rather than being skipped.
        JSONArray requests = getPendingJSON();

        List<RequestInfo> result = new ArrayList<RequestInfo>();
        for (int i = 0; i < requests.length(); i++) {
            try {
                result.add(new RequestInfoImpl(requests.getJSONObject(i)));
            } catch (Exception e) {
                throw new ZtrusteeException(e);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#getPendingJSON()
     */
    @Override
    public JSONArray getPendingJSON() throws ZtrusteeException {
        requireRegistered();
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            // No parameters are sent; the list comes from the requests field.
            PayloadConnection.PayloadResponse resp = conn.fetchData(ACTION_PENDING);
            requireStatus(resp, HTTP_OK);
            return resp.getData().getJSONArray(RESP_REQUESTS);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#authorize(java.lang.String)
     */
    @Override
    public void authorize(String uuid) throws ZtrusteeException {
        // The uuid is a request-to-trustee id sent under parameter r; deny below differs only in
        // its action name.
        requireRegistered();
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(PARAM_REQUEST_TO_TRUSTEE_UUID, uuid);
            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_AUTHORIZE, props);
            requireStatus(resp, HTTP_OK);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.nordevex.ztrustee.ClientConnection#deny(java.lang.String)
     */
    @Override
    public void deny(String uuid) throws ZtrusteeException {
        requireRegistered();
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(PARAM_REQUEST_TO_TRUSTEE_UUID, uuid);
            PayloadConnection.PayloadResponse resp = conn.fetchData(
                    ACTION_DENY, props);
            requireStatus(resp, HTTP_OK);
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Refresh every locally known public key ring from the remote ZTrustee
     * server.
     *
     * @throws ZtrusteeException
     */
    @Override
    public void refreshKeys() throws ZtrusteeException {
        // Needs no registration check and asks the server once for each local public ring, by
        // fingerprint. The first failure stops the loop and is wrapped.
        try {
            PayloadConnection conn = PayloadConnection.create(clientInfo,
                    serverInfo, getTokenStore());
            Iterator<PGPPublicKeyRing> ringI = clientInfo.getPublicKeyRings()
                    .getKeyRings();
            while (ringI.hasNext()) {
                PGPPublicKeyRing ring = ringI.next();
                conn.recvPublicKey(Fingerprint.of(ring));
            }
        } catch (Exception e) {
            throw new ZtrusteeException(e);
        }
    }

    /**
     * Null when the two-argument constructor was used.
     */
    @Override
    public TokenStore getTokenStore() {
        return this.tokenStore;
    }
}
