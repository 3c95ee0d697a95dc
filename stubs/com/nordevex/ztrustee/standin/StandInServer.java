/*
 * STAND-IN for the zTrustee server and its HKP key server, for tests and local tries only; not part of the
 * library. The real server cannot be had here, so this one is written from what the client library sends and
 * reads. It listens on localhost:443 (HTTPS, self-signed certificate) and localhost:80 (HKP), the ports that
 * the client fixes, does its PGP work with the library's own Crypto, and keeps all state in memory.
 */
package com.nordevex.ztrustee.standin;

import com.nordevex.ztrustee.DateFormats;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.crypto.KeyManager;
import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in zTrustee server and HKP key server. {@link #start(String)} starts both; {@link #main(String[])} runs
 * them until the process is stopped.
 */
public final class StandInServer {

    /** Port of the zTrustee server: URLConnector("https", host) always uses 443. */
    public static final int HTTPS_PORT = 443;

    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

    /** A refused action: HTTP status and reason. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static final class Client {
        String fingerprint;
        String protocol;
        boolean tokenSync;
        String org;
        String challenge;
        boolean verified;
        String token;
        JSONObject activation;
    }

    private static final class Deposit {
        String uuid;
        String urlId;
        String depositor;
        List<String> trustees;
        List<String> clients;
        String handle;
        String description;
        boolean recoverable;
        Integer retrievals;
        int released;
        int votes;
        boolean archive;
        String content;
        String signature;
        String group;
        Date creation = new Date();
        boolean enabled = true;

        boolean visibleTo(String fingerprint) {
            return depositor.equals(fingerprint) || clients.contains(fingerprint);
        }
    }

    private static final class Request {
        String uuid = UUID.randomUUID().toString();
        Deposit deposit;
        String requester;
        String justification;
        Date creation = new Date();
        Date expiration;
        List<Vote> votes = new ArrayList<Vote>();
    }

    private static final class Vote {
        String uuid = UUID.randomUUID().toString();
        Request request;
        String trustee;
        Boolean authorized;
    }

    private final String host;
    private final PGPKeyRingHolder identity;
    private final Fingerprint fingerprint;
    private final SecureRandom random = new SecureRandom();
    /** The key server's rings, by unqualified fingerprint. */
    private final Map<String, PGPPublicKeyRing> keys = new HashMap<String, PGPPublicKeyRing>();
    private final Map<String, Client> clients = new HashMap<String, Client>();
    private final Map<String, Deposit> deposits = new LinkedHashMap<String, Deposit>();
    private final Map<String, Request> requests = new HashMap<String, Request>();
    private final Map<String, Vote> votes = new LinkedHashMap<String, Vote>();

    private StandInServer(String host) throws Exception {
        this.host = host;
        identity = Crypto.getInstance().buildSecretKey(
                Collections.singletonList("zTrustee stand-in server <ztrustee@" + host + ">"), 1, 2048,
                ZtrusteeConstants.defaultPassphrase(), true, true, null);
        fingerprint = Fingerprint.of(identity.getPublicKeyRing());
        addKey(identity.getPublicKeyRing());
    }

    /** Starts the key server on port 80 and the zTrustee server on port 443 of the given host name. */
    public static StandInServer start(String host) throws Exception {
        final StandInServer server = new StandInServer(host);
        HttpServer keyServer = HttpServer.create(new InetSocketAddress(host, ZtrusteeConstants.HKP_PORT), 0);
        keyServer.createContext("/pks/", server::serveKeys);
        HttpsServer ztrusteeServer = HttpsServer.create(new InetSocketAddress(host, HTTPS_PORT), 0);
        ztrusteeServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(host)));
        ztrusteeServer.createContext("/", server::serveActions);
        keyServer.start();
        ztrusteeServer.start();
        return server;
    }

    public Fingerprint getFingerprint() {
        return fingerprint;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? args[0] : "localhost");
        System.out.println("zTrustee stand-in server on https://" + server.host + ":" + HTTPS_PORT
                + " (key server on port " + ZtrusteeConstants.HKP_PORT + "), fingerprint " + server.fingerprint);
        Thread.currentThread().join();
    }

    /** A TLS context with a self-signed certificate for the host, made by the JDK's keytool. */
    private static SSLContext selfSignedContext(String host) throws Exception {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=" + host, "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(KEYSTORE_PASSWORD), "-keypass", new String(KEYSTORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = IOUtils.toString(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(store);
            try {
                keyStore.load(in, KEYSTORE_PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } finally {
            store.delete();
        }
    }

    // ---- key server ----

    private synchronized void serveKeys(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/pks/add".equals(path) && "POST".equals(ex.getRequestMethod())) {
                String keytext = readForm(ex).get("keytext");
                if (keytext == null) {
                    send(ex, 400, "keytext missing");
                    return;
                }
                Iterator<PGPPublicKeyRing> rings = KeyManager.readPublicKeyRingCollection(keytext).getKeyRings();
                while (rings.hasNext()) {
                    addKey(rings.next());
                }
                send(ex, 200, "Key added");
            } else if ("/pks/lookup".equals(path)) {
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                String search = StringUtils.defaultString(query.get("search"));
                // Only op=get with "0x" and the full fingerprint finds a ring here. HKP key
                // servers also answer op=index and accept short or long key IDs; here those give
                // 404.
                PGPPublicKeyRing ring = "get".equals(query.get("op")) && search.startsWith("0x")
                        ? keys.get(search.substring(2).toUpperCase()) : null;
                if (ring == null) {
                    send(ex, 404, "No results found");
                } else {
                    send(ex, 200, KeyManager.toAsciiArmoredString(ring));
                }
            } else {
                send(ex, 404, "Not found");
            }
        } catch (Exception e) {
            send(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    private void addKey(PGPPublicKeyRing ring) throws Exception {
        String id = Fingerprint.of(ring).getUnqualified();
        PGPPublicKeyRing known = keys.get(id);
        keys.put(id, known == null ? ring : KeyManager.mergeRings(known, ring));
    }

    private PGPPublicKeyRing knownKey(String qualifiedFingerprint) throws Refusal {
        try {
            PGPPublicKeyRing ring = keys.get(new Fingerprint(qualifiedFingerprint).getUnqualified());
            if (ring != null) {
                return ring;
            }
        } catch (Exception e) {
            // refused below
        }
        throw new Refusal(403, "Unknown client key: " + qualifiedFingerprint);
    }

    // ---- zTrustee server ----

    private synchronized void serveActions(HttpExchange ex) throws IOException {
        try {
            String action = StringUtils.defaultString(parseForm(ex.getRequestURI().getRawQuery()).get("a"));
            if ("fingerprint".equals(action)) {
                send(ex, 200, fingerprint.toString());
            } else if ("register".equals(action)) {
                register(ex, readForm(ex));
            } else {
                serveAction(ex, action, readForm(ex));
            }
        } catch (Exception e) {
            send(ex, 500, "reason=" + encode(String.valueOf(e.getMessage())));
        }
    }

    /** Registration: a challenge encrypted to the client's key from the key server; its sha512 in clear. */
    private void register(HttpExchange ex, Map<String, String> form) throws Exception {
        JSONObject answer = new JSONObject();
        Client client = new Client();
        client.fingerprint = StringUtils.defaultString(form.get("fingerprint"));
        client.protocol = form.get("protocol");
        if (!ServerInfo.Builder.SUPPORTED_PROTOCOLS.contains(client.protocol)) {
            send(ex, 400, answer.put("reason", "Unsupported protocol: " + client.protocol).toString());
            return;
        }
        try {
            knownKey(client.fingerprint);
        } catch (Refusal r) {
            send(ex, r.status, answer.put("reason", r.getMessage()).toString());
            return;
        }
        client.tokenSync = "1".equals(form.get("token_sync"));
        client.org = form.get("org");
        client.challenge = newToken();
        answer.put("challenge", encryptTo(client, client.challenge));
        answer.put("sha512", DigestUtils.sha512Hex(client.challenge.getBytes("UTF-8")));
        if (client.tokenSync) {
            client.token = newToken();
            answer.put("next_token", client.token);
        }
        clients.put(client.fingerprint, client);
        send(ex, 200, answer.toString());
    }

    /**
     * Any other action: checks the client's signature (json-sign) or decrypts and checks the signed payload
     * (json-encrypt), its registration and token, runs the action and answers in the client's protocol.
     */
    private void serveAction(HttpExchange ex, String action, Map<String, String> form) throws Exception {
        Client client = null;
        try {
            String payload = form.get("payload");
            if (payload == null) {
                throw new Refusal(400, "payload missing");
            }
            String caller;
            JSONObject in;
            if (form.containsKey("payload_sig")) {
                caller = StringUtils.defaultString(form.get("client_fingerprint"));
                if (!verify(payload, form.get("payload_sig"), knownKey(caller))) {
                    throw new Refusal(403, "Bad payload signature");
                }
                in = new JSONObject(payload);
            } else {
                caller = new JSONObject(decrypt(payload, null)).getString("sig_fingerprint");
                in = new JSONObject(decrypt(payload, knownKey(caller)));
            }
            Client known = clients.get(caller);
            if (known == null || !known.verified && !"verify".equals(action)) {
                throw new Refusal(403, "Client registration required");
            }
            client = known;
            if (client.tokenSync && !client.token.equals(in.optString("auth_token"))) {
                throw new Refusal(403, "Invalid auth token");
            }
            JSONObject out = new JSONObject();
            int status;
            try {
                status = act(action, client, in, out);
            } catch (Refusal r) {
                status = r.status;
                out.put("reason", r.getMessage());
            }
            if (client.tokenSync) {
                client.token = newToken();
                out.put("next_token", client.token);
            }
            answer(ex, client, status, out);
        } catch (Refusal r) {
            if (client == null) {
                send(ex, r.status, "reason=" + encode(r.getMessage()));
            } else {
                answer(ex, client, r.status, new JSONObject().put("reason", r.getMessage()));
            }
        }
    }

    private boolean verify(String payload, String signature, PGPPublicKeyRing key) {
        try {
            return Crypto.getInstance().verifySignature(payload, StringUtils.defaultString(signature), key);
        } catch (Exception e) {
            return false;
        }
    }

    /** Decrypts a payload for this server; with the sender's key, a bad signature is refused. */
    private String decrypt(String armored, PGPPublicKeyRing sender) throws Refusal {
        try {
            ByteArrayOutputStream clear = new ByteArrayOutputStream();
            Crypto.getInstance().decryptString(armored, sender, identity.getSecretKeyRing(), null, clear);
            return clear.toString("UTF-8");
        } catch (Exception e) {
            throw new Refusal(403, "Bad payload: " + e.getMessage());
        }
    }

    private String encryptTo(Client client, String text) throws Exception {
        PGPPublicKeyRingCollection to = new PGPPublicKeyRingCollection(
                Collections.singletonList(knownKey(client.fingerprint)));
        return IOUtils.toString(Crypto.getInstance().encryptString(text, to, identity.getSecretKeyRing(), null,
                new Fingerprint(client.fingerprint)));
    }

    private void answer(HttpExchange ex, Client client, int status, JSONObject out) throws Exception {
        String json = out.toString();
        if (ServerInfo.PROTOCOL_JSON_SIGN.equals(client.protocol)) {
            String signature = Crypto.getInstance().detachSign(json, identity.getSecretKeyRing(), null);
            send(ex, status, "payload=" + encode(json) + "&payload_sig=" + encode(signature));
        } else {
            send(ex, status, "payload=" + encode(encryptTo(client, json)));
        }
    }

    /** Runs one action for a checked client; fills the answer and gives its HTTP status. */
    private int act(String action, Client client, JSONObject in, JSONObject out) throws Exception {
        String caller = client.fingerprint;
        if ("verify".equals(action)) {
            client.verified = client.challenge.equals(in.optString("response"));
            out.put("verified", String.valueOf(client.verified));
        } else if ("request_activation".equals(action)) {
            client.activation = in;
        } else if ("entropy".equals(action)) {
            int count = in.optInt("count");
            if (count < 1 || count > 1024 * 1024) {
                throw new Refusal(400, "Invalid entropy count: " + in.opt("count"));
            }
            byte[] bytes = new byte[count];
            random.nextBytes(bytes);
            out.put("entropy", Base64.encodeBase64String(bytes));
        } else if ("put".equals(action)) {
            put(caller, in, out);
        } else if ("request".equals(action)) {
            request(caller, in, out);
        } else if ("get".equals(action)) {
            return get(caller, in, out);
        } else if ("search".equals(action)) {
            search(caller, in, out);
        } else if ("enable".equals(action) || "disable".equals(action) || "purge".equals(action)) {
            JSONArray uuids = in.getJSONArray("deposit_uuids");
            for (int i = 0; i < uuids.length(); i++) {
                Deposit d = deposits.get(uuids.getString(i));
                if (d == null || !d.depositor.equals(caller)) {
                    throw new Refusal(404, "Unknown deposit: " + uuids.getString(i));
                }
                if ("purge".equals(action)) {
                    deposits.remove(d.uuid);
                } else {
                    d.enabled = "enable".equals(action);
                }
            }
        } else if ("pending".equals(action)) {
            JSONArray pending = new JSONArray();
            for (Vote v : votes.values()) {
                if (v.trustee.equals(caller) && v.authorized == null && deposits.containsKey(v.request.deposit.uuid)) {
                    pending.put(new JSONObject().put("uuid", v.uuid).put("request_uuid", v.request.uuid)
                            .put("role", "trustee").put("creation", DateFormats.formatDateTime(v.request.creation))
                            .put("expiration", DateFormats.formatDateTime(v.request.expiration))
                            .put("justification", v.request.justification)
                            .put("client_fingerprint", v.request.requester));
                }
            }
            out.put("requests", pending);
        } else if ("authorize".equals(action) || "deny".equals(action)) {
            Vote v = votes.get(text(in, "r"));
            if (v == null || !v.trustee.equals(caller)) {
                throw new Refusal(404, "Unknown request: " + text(in, "r"));
            }
            v.authorized = "authorize".equals(action);
        } else {
            throw new Refusal(400, "Unknown action: " + action);
        }
        return 200;
    }

    private void put(String caller, JSONObject in, JSONObject out) throws Exception {
        Deposit d = new Deposit();
        d.content = StringUtils.defaultString(text(in, "content"));
        if (!DigestUtils.sha512Hex(d.content.getBytes("UTF-8")).equalsIgnoreCase(text(in, "sha512"))) {
            throw new Refusal(400, "Content does not match its sha512");
        }
        d.uuid = UUID.randomUUID().toString();
        d.urlId = newToken().substring(0, 16);
        d.depositor = caller;
        d.trustees = list(text(in, "trustees"));
        d.clients = list(text(in, "clients"));
        d.handle = text(in, "handle");
        d.description = text(in, "description");
        d.recoverable = in.optBoolean("recoverable");
        d.retrievals = in.isNull("retrievals") ? null : in.getInt("retrievals");
        d.votes = in.isNull("votes") ? d.trustees.size() : in.getInt("votes");
        d.archive = "1".equals(in.optString("archive"));
        d.signature = text(in, "recoverable_signature");
        d.group = text(in, "deposit_group");
        deposits.put(d.uuid, d);
        out.put("deposit_uuid", d.uuid).put("url", d.urlId);
    }

    private void request(String caller, JSONObject in, JSONObject out) throws Exception {
        Deposit deposit = deposits.get(StringUtils.defaultString(text(in, "deposit_uuid")));
        if (deposit == null && text(in, "handle") != null) {
            for (Deposit d : deposits.values()) {
                if (d.visibleTo(caller) && text(in, "handle").equals(d.handle)) {
                    deposit = d;
                }
            }
        }
        if (deposit == null) {
            throw new Refusal(404, "Deposit not found");
        }
        if (!deposit.visibleTo(caller)) {
            throw new Refusal(403, "Not a client of this deposit");
        }
        Request r = new Request();
        r.deposit = deposit;
        r.requester = caller;
        r.justification = text(in, "justification");
        r.expiration = new Date(r.creation.getTime() + 1000L * in.optInt("timeout"));
        for (String trustee : deposit.trustees) {
            Vote v = new Vote();
            v.request = r;
            v.trustee = trustee;
            r.votes.add(v);
            votes.put(v.uuid, v);
        }
        requests.put(r.uuid, r);
        out.put("request_uuid", r.uuid);
    }

    private int get(String caller, JSONObject in, JSONObject out) throws Exception {
        Request r = requests.get(StringUtils.defaultString(text(in, "request_uuid")));
        if (r == null || !r.requester.equals(caller)) {
            throw new Refusal(404, "Unknown request");
        }
        Deposit d = r.deposit;
        if (!deposits.containsKey(d.uuid)) {
            throw new Refusal(404, "Deposit was purged");
        }
        if (!d.enabled) {
            throw new Refusal(403, "Deposit is disabled");
        }
        int authorized = 0;
        for (Vote v : r.votes) {
            if (Boolean.FALSE.equals(v.authorized)) {
                throw new Refusal(403, "Release denied by a trustee");
            }
            authorized += Boolean.TRUE.equals(v.authorized) ? 1 : 0;
        }
        if (authorized < d.votes) {
            return 201;
        }
        if (d.retrievals != null && d.released >= d.retrievals) {
            throw new Refusal(403, "No retrievals left");
        }
        d.released++;
        out.put("content", d.content).put("archive", d.archive ? 1 : 0).put("recoverable", d.recoverable);
        if (d.recoverable) {
            out.put("recoverable_signature", d.signature).put("content_sig_fingerprint", d.depositor);
        }
        if (in.optBoolean("disable")) {
            d.enabled = false;
        }
        return 200;
    }

    private void search(String caller, JSONObject in, JSONObject out) throws Exception {
        String keyword = text(in, "string");
        Date after = in.isNull("after") ? null : DateFormats.parseDateTime(in.getString("after"));
        Date before = in.isNull("before") ? null : DateFormats.parseDateTime(in.getString("before"));
        String group = text(in, "group");
        JSONArray matches = new JSONArray();
        for (Deposit d : deposits.values()) {
            if (d.visibleTo(caller)
                    && (keyword == null || StringUtils.containsIgnoreCase(d.handle, keyword)
                            || StringUtils.containsIgnoreCase(d.description, keyword))
                    && (after == null || !d.creation.before(after))
                    && (before == null || !d.creation.after(before))
                    && (group == null || group.equals(d.group))) {
                matches.put(new JSONObject().put("uuid", d.uuid).put("url", "https://" + host + "/?d=" + d.urlId)
                        .put("state", d.enabled ? "enabled" : "disabled")
                        .put("creation", DateFormats.formatDateTime(d.creation))
                        .put("description", d.description).put("handle", d.handle));
            }
        }
        out.put("matches", matches);
    }

    // ---- helpers ----

    /** A text field; absent and JSON null are both null. */
    private static String text(JSONObject in, String key) throws JSONException {
        return in.isNull(key) ? null : in.getString(key);
    }

    private static List<String> list(String commaJoined) {
        return StringUtils.isEmpty(commaJoined) ? Collections.<String>emptyList()
                : Arrays.asList(commaJoined.split(","));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Hex.encodeHexString(bytes);
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        return parseForm(IOUtils.toString(ex.getRequestBody(), "UTF-8"));
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        for (String pair : StringUtils.defaultString(form).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                result.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return result;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
