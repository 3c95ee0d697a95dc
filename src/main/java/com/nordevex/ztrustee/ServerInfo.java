/*
 * Describes a trustee server: its hostname, the fingerprint it is expected to have, whether TLS
 * checks are relaxed, the message protocol and whether token sync is on. The nested Builder fills
 * these from its setters, from another ServerInfo or from a JSON object. toJSONObject writes a
 * ServerInfo out using the same JSON keys that fromJSONObject reads. Only the two protocol
 * constants can be set.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.impl.ServerInfoImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface ServerInfo {

    public static final String PROTOCOL_JSON_ENCRYPT = "json-encrypt";
    public static final String PROTOCOL_JSON_SIGN = "json-sign";


    public String getHostname();


    public Fingerprint getFingerprint();


    public boolean isSslInsecure();


    public String getProtocol();


    public boolean isTokenSync();


    public static class Builder {
        /**
         * Unmodifiable, so the accepted protocols cannot change at run time; protocol(...) checks
         * every value against this set.
         */
        public static final Set<String> SUPPORTED_PROTOCOLS;
        static {
            Set<String> supportedProtocols = new HashSet<String>();
            supportedProtocols.add(PROTOCOL_JSON_ENCRYPT);
            supportedProtocols.add(PROTOCOL_JSON_SIGN);
            SUPPORTED_PROTOCOLS = Collections.unmodifiableSet(supportedProtocols);
        }
        public static final String DEFAULT_PROTOCOL = ServerInfo.PROTOCOL_JSON_ENCRYPT;

        /**
         * These are the JSON keys that fromJSONObject reads and toJSONObject writes.
         */
        private static final String SSL_INSECURE = "SSL_INSECURE";
        private static final String REMOTE_FINGERPRINT = "REMOTE_FINGERPRINT";
        private static final String REMOTE_SERVER = "REMOTE_SERVER";
        private static final String PROTOCOL = "PROTOCOL";
        private static final String TOKEN_SYNC = "TOKEN_SYNC";

        private String hostname;
        private Fingerprint fingerprint;
        /**
         * Passed to build() but not part of the JSON layout, so fromJSONObject and toJSONObject
         * leave it out; it has to be set explicitly.
         */
        private File certPath;
        private boolean sslInsecure;
        /**
         * Starts at DEFAULT_PROTOCOL, so build() without a protocol(...) call gives json-encrypt.
         */
        private String protocol = DEFAULT_PROTOCOL;
        private boolean tokenSync;


        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder fingerprint(String fingerprint)
            throws ParseException {
            // Parsing happens here, so a malformed string raises ParseException from the
            // Fingerprint constructor at once.
            this.fingerprint = new Fingerprint(fingerprint);
            return this;
        }

        public Builder fingerprint(Fingerprint fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        public Builder certPath(File certPath) {
            this.certPath = certPath;
            return this;
        }

        public Builder sslInsecure(boolean sslInsecure) {
            this.sslInsecure = sslInsecure;
            return this;
        }

        public Builder protocol(String protocol) {
            // Throws an unchecked RuntimeException for anything outside SUPPORTED_PROTOCOLS. That
            // includes null and any difference in case, such as JSON-ENCRYPT.
            if (!SUPPORTED_PROTOCOLS.contains(protocol)) {
                throw new RuntimeException("Unsupported protocol: " + protocol);
            }
            this.protocol = protocol;
            return this;
        }

        public Builder tokenSync(boolean tokenSync) {
            this.tokenSync = tokenSync;
            return this;
        }


        public ServerInfo build() {
            return new ServerInfoImpl(hostname, fingerprint, certPath, sslInsecure, protocol, tokenSync);
        }


        public Builder fromJSONObject(JSONObject remote)
            throws JSONException, MalformedURLException, ParseException {

            // REMOTE_SERVER holds a full URL and only its host is kept, so any scheme, port or
            // path is dropped. A malformed URL throws MalformedURLException before any field is
            // set.
            String urlStr = remote.getString(REMOTE_SERVER);
            URL url = new URL(urlStr);

            // REMOTE_SERVER and REMOTE_FINGERPRINT must be present, or getString throws
            // JSONException. When SSL_INSECURE, TOKEN_SYNC or PROTOCOL is missing, it defaults to
            // false, false or json-encrypt. An unsupported PROTOCOL throws partway through the
            // chain, after hostname, fingerprint and sslInsecure are already set on this builder.
            hostname(url.getHost())
                .fingerprint(remote.getString(REMOTE_FINGERPRINT))
                .sslInsecure(remote.has(SSL_INSECURE) ? remote.getBoolean(SSL_INSECURE) : false)
                .protocol(remote.has(PROTOCOL) ? remote.getString(PROTOCOL) : PROTOCOL_JSON_ENCRYPT)
                .tokenSync(remote.has(TOKEN_SYNC) ? remote.getBoolean(TOKEN_SYNC) : false);

            return this;
        }


        public Builder serverInfo(ServerInfo serverInfo) {
            // Copies every field that ServerInfo exposes, so certPath is not copied; protocol(...)
            // checks the copied protocol again.
            return hostname(serverInfo.getHostname())
                    .fingerprint(serverInfo.getFingerprint())
                    .sslInsecure(serverInfo.isSslInsecure())
                    .protocol(serverInfo.getProtocol())
                    .tokenSync(serverInfo.isTokenSync());
        }

        /**
         * Static because it writes out any ServerInfo given to it, not this builder's fields.
         */
        public static JSONObject toJSONObject(ServerInfo serverInfo)
            throws JSONException {
            JSONObject remote = new JSONObject();
            remote.put(REMOTE_SERVER, "https://" + serverInfo.getHostname());
            // The Fingerprint object itself is put into the JSON, not a string made from it.
            remote.put(REMOTE_FINGERPRINT, serverInfo.getFingerprint());
            remote.put(SSL_INSECURE, serverInfo.isSslInsecure());
            remote.put(PROTOCOL, serverInfo.getProtocol());
            remote.put(TOKEN_SYNC, serverInfo.isTokenSync());
            return remote;
        }
    }
}
