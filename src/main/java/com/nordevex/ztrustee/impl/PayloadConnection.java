/*
 * Base for the two wire protocols spoken to the server, picked by create from the server's
 * protocol string. It holds the client and server info, an HTTPS connector for the server host and
 * an optional token store. It also supplies shared helpers: recvPublicKey pulls keys from the
 * server's HKP keyserver, decodeContents turns a form-encoded reply into JSON, and encryptRequest
 * stamps and encrypts outgoing arguments. Subclasses implement fetchData and wrap each reply in a
 * PayloadResponse.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.Connector;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;
import com.nordevex.ztrustee.URLConnector;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.crypto.HkpKeyServer;
import com.nordevex.ztrustee.crypto.KeyManager;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.json.JSONObject;

/**
 * A logical connection to the Ztrustee server.
 */
public abstract class PayloadConnection {
	
	/**
	 * Pairs the raw HTTP response with the decoded top-level fields (params) and with the JSON
	 * parsed from the payload field (data).
	 */
	public static class PayloadResponse {
		private final Connector.Response httpResponse;
		private final JSONObject params;
		private final JSONObject data;
		
		PayloadResponse(Connector.Response httpResponse, JSONObject respArgs) throws Exception {
			this.httpResponse = httpResponse;
			this.params = respArgs;
			// Without a payload, data is an empty object, so callers can call has on it without a
			// null check. A payload that is not valid JSON makes the constructor throw.
			if (respArgs.has("payload")) {
				String payload = respArgs.getString("payload");
				this.data = new JSONObject(payload);
			}
			else {
				this.data = new JSONObject();
			}
		}

		public Connector.Response getHttpResponse() {
			return httpResponse;
		}

		public JSONObject getParams() {
			return params;
		}

		public JSONObject getData() {
			return data;
		}
	}
	
	protected ClientInfo client;
	protected ServerInfo server;
	protected URLConnector urlConn;
	protected TokenStore tokenStore;
	
	public PayloadConnection(ClientInfo client, ServerInfo server, TokenStore tokenStore) throws ZtrusteeException {
		this.client = client;
		this.server = server;
		this.tokenStore = tokenStore;
		
		try {
			// The scheme is always https, and a hostname that cannot form a URI surfaces as a
			// ZtrusteeException.
			this.urlConn = new URLConnector("https", server.getHostname(), server.isSslInsecure());
		} catch (URISyntaxException e) {
			throw new ZtrusteeException(e);
		}
	}
	
	/**
	 * Merges by default, so the keyserver is queried even when a valid key is already known
	 * locally.
	 */
	protected PGPPublicKeyRing recvPublicKey(Fingerprint fp) throws ZtrusteeException {
		return recvPublicKey(fp, true);
	}
	
    /**
     * With merge false, a locally known valid key ring is returned without any network access.
     * Otherwise the key is fetched from the server host's HKP port and imported into the client's
     * rings. The result is whatever lookupValidPublicKey then finds.
     */
    protected PGPPublicKeyRing recvPublicKey(Fingerprint fp, boolean merge) throws ZtrusteeException {
    	try {
    		PGPPublicKeyRing keyRing =  client.lookupValidPublicKey(fp);
			if (keyRing != null && !merge) {
				return keyRing;
			}

            HkpKeyServer hkp = new HkpKeyServer(server.getHostname(), ZtrusteeConstants.HKP_PORT);
            String pubKeyRingsArmor = hkp.get(fp);
            if (pubKeyRingsArmor == null) {
            	throw new ZtrusteeException("Failed to retrieve key [" +fp+"]: empty response from keyserver [" + server.getHostname());
            }
            PGPPublicKeyRingCollection pubKeyRings = KeyManager.readPublicKeyRingCollection(pubKeyRingsArmor);
            client.importPublicKeyRings(pubKeyRings);
            return client.lookupValidPublicKey(fp);
		} catch (Exception e) {
			throw new ZtrusteeException(e);
		}
    }
	

    /**
     * Sends an action with no POST arguments, using a fresh mutable map so implementations can add
     * fields to it.
     */
    protected PayloadResponse fetchData(String getArgs) throws Exception {
    	return fetchData(getArgs, new HashMap<String,Object>());
    }
	
	/** 
	 * Sends the given action with its POST arguments to the server.
	 * @return decoded response
	 */
	protected abstract PayloadResponse fetchData(String getArgs, Map<String,?> postArgs) 
			throws Exception;


	/**
	 * Splits on & and then on the first =, URL-decodes only the value, and drops any piece without
	 * =. For example, a=1&payload=%7B%7D&x gives {a:"1", payload:"{}"}. A repeated key keeps its
	 * last value.
	 */
	protected static JSONObject decodeContents(String contents)
			throws Exception {
		Map<String,String> result = new HashMap<String,String>();
		String[] keyValues = contents.split("&");
		for (String kv: keyValues) {
			String[] fields = kv.split("=", 2);
			if (fields.length < 2) continue;
			result.put(fields[0], urldecode(fields[1]));
		}
		return new JSONObject(result);
	}
	
	protected static String urldecode(String content) throws UnsupportedEncodingException {
		return URLDecoder.decode(content, "UTF-8");
	}

	public static PayloadConnection create(ClientInfo clientInfo, ServerInfo serverInfo, TokenStore tokenStore) throws ZtrusteeException {
		// Any protocol other than json-encrypt or json-sign is rejected.
		if (serverInfo.getProtocol().equals("json-encrypt")) {
			return new EncryptedPayloadConnection(clientInfo, serverInfo, tokenStore);
		}
		else if (serverInfo.getProtocol().equals("json-sign")) {
			return new SignedPayloadConnection(clientInfo, serverInfo, tokenStore);
		}
		else {
			throw new ZtrusteeException("Unsupported protocol: " + serverInfo.getProtocol());
		}
	}

	/**
	 * Adds version and sig_fingerprint, plus auth_token when token sync is on and a store exists.
	 * It then returns the map produced by encryptPayload for the server fingerprint. The
	 * fingerprint comes from the first signing key in the client's public key ring.
	 */
	protected Map<String, Object> encryptRequest(
			Map<String, Object> postArgs) throws Exception {
		PGPPublicKey clientKey = KeyManager.getFirstSigningKey(client.getKeyRings().getPublicKeyRing());
		Fingerprint fingerprint = Fingerprint.of(clientKey);
		
		if (postArgs == null) {
			postArgs = new HashMap<String, Object>();
		}
		postArgs.put("version", ZtrusteeConstants.getVersionedName());
		postArgs.put("sig_fingerprint", fingerprint);
		
		if (server.isTokenSync() && tokenStore != null) {
			postArgs.put("auth_token", tokenStore.getLastToken());
		}
		
		postArgs = Crypto.getInstance().encryptPayload(
				postArgs,
				client.getPublicKeyRings(),
				client.getKeyRings().getSecretKeyRing(),
				server.getFingerprint());
		return postArgs;
	}
}
