/*
 * Implements the json-sign exchange. Each request fetches the server and client keys, then
 * encrypts the arguments for verify or signs them as a plaintext JSON payload for any other
 * action. The reply is form-decoded, and its payload signature is checked against the server key
 * ring. The payload becomes the response data, and a next_token in it is stored when token sync is
 * on.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.Connector;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedPayloadConnection extends PayloadConnection {
	
	private Logger log = LoggerFactory.getLogger(SignedPayloadConnection.class);
	
	public SignedPayloadConnection(ClientInfo client, ServerInfo server, TokenStore tokenStore) throws ZtrusteeException {
		super(client, server, tokenStore);
	}
	
	/**
	 * Mutates postArgs, then builds three form fields. payload is the JSON text of the arguments,
	 * and payload_sig is a detached signature over exactly that text using the client secret key
	 * ring and a null passphrase. client_fingerprint names the signer.
	 */
	protected Map<String, ?> signRequest(
			Map<String, Object> postArgs) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		
		postArgs.put("version", ZtrusteeConstants.getVersionedName());
		postArgs.put("sig_fingerprint", client.getFingerprint());

		if (server.isTokenSync() && tokenStore != null) {
			postArgs.put("auth_token", tokenStore.getLastToken());
		}
		
		JSONObject payloadObj = new JSONObject(postArgs);
		String payload = payloadObj.toString();
		
		result.put("payload", payload);
		result.put(
				"payload_sig",
				Crypto.getInstance().detachSign(payload, client.getKeyRings().getSecretKeyRing(), null));
		result.put("client_fingerprint", client.getFingerprint().toString());

		return result;
	}
	
	/**
	 * Hands the payload text and its signature to Crypto.verifySignature as UTF-8 streams, checked
	 * against the server's key ring.
	 */
	private boolean verifyRequest(String payload, String payloadSig, PGPPublicKeyRing serverKeyRing) throws Exception {
		InputStream payloadIn = IOUtils.toInputStream(payload, "UTF-8");
		InputStream sigIn = IOUtils.toInputStream(payloadSig, "UTF-8");
		return Crypto.getInstance().verifySignature(payloadIn, sigIn, serverKeyRing);
	}
	
	protected PayloadResponse fetchData(String action, Map<String,?> postArgs) throws Exception {
		Connector.Response result = null;
		String getArgs = "a=" + action;
		PayloadResponse resp = null;
		String contents = null;
		
		try {
			PGPPublicKeyRing serverKeyRing = recvPublicKey(server.getFingerprint());
			recvPublicKey(client.getFingerprint());
			
			@SuppressWarnings("unchecked")
			Map<String,Object> tempArgs = (Map<String,Object>)postArgs;
			
			
			// verify is the one action whose arguments are encrypted rather than signed.
			if (action.equals("verify")) {
				postArgs = encryptRequest(tempArgs);
			}
			else {
				postArgs = signRequest(tempArgs);
			}
			
			result = urlConn.execQuery(getArgs, postArgs);
			contents = result.getContent();
			JSONObject respArgs = decodeContents(contents);
			resp = new PayloadResponse(result, respArgs);
			
			// This is JUST the signature test, not the decrypted payload.
			if (!verifyRequest(respArgs.getString("payload"), respArgs.getString("payload_sig"), serverKeyRing)) {
				throw new ZtrusteeException("Bad payload signature from server");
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
			// A bad signature and any wrapped recvPublicKey failure are ZtrusteeExceptions, so
			// they always propagate. Other errors after a reply arrived, such as a missing
			// payload_sig, become a reason of "<status text>: <body>".
			if (result != null && !(e instanceof ZtrusteeException)) {
				errData.put("reason", result.getStatusText() + ": " + contents);
				return new PayloadResponse(result,  errData);
			}
			throw e;
		}
	}
}
