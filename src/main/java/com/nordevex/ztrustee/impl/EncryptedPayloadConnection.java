/*
 * Implements the encrypted exchange with the server. Actions in the unencrypted set go out as
 * plain POST arguments, and their reply is parsed directly as JSON. Every other action first
 * refreshes the server and client public keys, then encrypts the arguments through encryptRequest.
 * Its reply is form-decoded, and its payload field is decrypted with decryptRequest. On both
 * paths, when token sync is on and a store exists, a next_token in the reply is saved for the next
 * request.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.Connector;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.openpgp.PGPException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedPayloadConnection extends PayloadConnection {
	
	private Logger log = LoggerFactory.getLogger(EncryptedPayloadConnection.class);
	
	// These actions will not be encrypted
	private static final Set<String> unencryptedActions = 
		Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"register",
			"fingerprint")));
	
	public EncryptedPayloadConnection(ClientInfo client, ServerInfo server, TokenStore tokenStore) throws ZtrusteeException {
		super(client, server, tokenStore);
	}
	
	/**
	 * Decrypts the payload with the client's secret key ring under the default passphrase. It also
	 * passes the server's public key ring, found by the key id of the server fingerprint. The
	 * resulting bytes are read as UTF-8.
	 */
	protected String decryptRequest(String data)
			throws SignatureException, IOException, PGPException,
			NoSuchProviderException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Crypto.getInstance().decryptString(
				data.trim(),
				client.getKeyRings().getPublicKeyRingCollection().getPublicKeyRing(server.getFingerprint().getKeyId()),
				client.getKeyRings().getSecretKeyRing(),
				ZtrusteeConstants.defaultPassphrase(),
				out);
		
		return new String(out.toByteArray(), "UTF-8") ;
	}
	
	/**
	 * result and contents are declared outside the try so the catch can report the status and body
	 * of a reply that arrived but could not be processed.
	 */
	protected PayloadResponse fetchData(String action, Map<String,?> postArgs) throws Exception {
		Connector.Response result = null;
		String getArgs = "a=" + action;
		PayloadResponse resp = null;
		String contents = null;
		try {
			// For these actions the next token is looked up in the top-level params, because no
			// payload is decoded on this path.
			if (unencryptedActions.contains(action)) {
				result = urlConn.execQuery(getArgs, postArgs);
				JSONObject respArgs = new JSONObject(result.getContent());
				resp = new PayloadResponse(result, respArgs);
				
				if (server.isTokenSync() && tokenStore != null && resp.getParams().has("next_token")) {
					tokenStore.setNextToken(resp.getParams().getString("next_token"));
				}
				return resp;
			}
			
			// recvPublicKey merges by default, so both keys are fetched from the keyserver again
			// before every encrypted request.
			recvPublicKey(server.getFingerprint());
			recvPublicKey(client.getFingerprint());
			
			// postArgs must be mutable or null, because encryptRequest adds version, fingerprint
			// and token entries to it.
			@SuppressWarnings("unchecked")
			Map<String,Object> tempArgs = (Map<String,Object>)postArgs;
			tempArgs = encryptRequest(tempArgs);
			
			result = urlConn.execQuery(getArgs, tempArgs);
			
			// If anything below fails, the raw content is reported as the error reason,
			// unless the payload fails to decrypt or its signature fails to verify
			contents = result.getContent();
			JSONObject respArgs = decodeContents(contents);
			
			// Swaps the encrypted payload for its plaintext so PayloadResponse parses the
			// plaintext as the data object.
			if (respArgs.has("payload")) {
				String payload = decryptRequest(respArgs.getString("payload"));
				respArgs.put("payload", payload);
			}
			
			resp = new PayloadResponse(result, respArgs);
			
			if (resp != null && resp.getData() != null && resp.getData().has("reason")) {
				log.info(resp.getData().getString("reason"));
			}

			if (server.isTokenSync() && tokenStore != null && resp.getData().has("next_token")) {
				tokenStore.setNextToken(resp.getData().getString("next_token"));
			}
			
			return resp;
		} catch (Exception e) {
			JSONObject errData = new JSONObject();
			// Failures before any reply arrived, and decryption or signature failures, are
			// rethrown. Any other failure becomes an error response whose reason reads "<status
			// text>: <body>".
			if (result != null && !(e instanceof PGPException || e instanceof SignatureException)) {
				errData.put("reason", result.getStatusText() + ": " + contents);
				return new PayloadResponse(result,  errData);
			}
			throw e;
		}
	}
}
