/*
 * Holds a client's key rings together with a JSON configuration object and saves both. The
 * configuration keeps LOCAL_FINGERPRINT, which finds the client's own key on load, and a REMOTES
 * object that maps server names to entries with a REMOTE_FINGERPRINT and an optional DEFAULT flag.
 * A server lookup builds a ServerInfo from its entry only when that server's public key ring is
 * held. Key validation uses the server list to decide whether a key must also carry the client's
 * signature. Changes stay in memory until writeConfigFile or saveConfig writes them out.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.crypto.KeyManager;
import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientInfoImpl implements ClientInfo {

	/**
	 * Logs under the ClientInfo interface name.
	 */
	private Logger log = LoggerFactory.getLogger(ClientInfo.class);
	private PGPKeyRingHolder keyRings;
	/**
	 * Mutable configuration; getRemotes creates REMOTES on demand and the server methods edit it
	 * in place.
	 */
	private JSONObject data;

	protected ClientInfoImpl(PGPKeyRingHolder keyRings, JSONObject confData) {
		this.keyRings = keyRings;
		this.data = confData;
	}
	
	/**
	 * Reads the whole configuration stream as JSON, then builds the key rings from the two ring
	 * streams using the stored LOCAL_FINGERPRINT. A read or parse failure of the config is
	 * reported with a fixed message, without the cause attached.
	 */
	protected ClientInfoImpl(InputStream confIn, InputStream pubringIn, InputStream secringIn) throws ZtrusteeException {
		try{
			String jsonText = IOUtils.toString(confIn);
			data = new JSONObject(jsonText);
			confIn.close();
		} catch (Exception e) {
			throw new ZtrusteeException("Failed to read configuration");
		} finally{
			IOUtils.closeQuietly(confIn);
		}
		
		 try {
			// A config without LOCAL_FINGERPRINT fails here with a JSONException and a malformed
			// value with a ParseException; both are wrapped.
			Fingerprint localFp = new Fingerprint(data.getString("LOCAL_FINGERPRINT"));
			keyRings = new PGPKeyRingHolder(secringIn, pubringIn, localFp);
		}
		catch(ParseException e){
			throw new ZtrusteeException(e);
		}
		catch(JSONException e) {
			throw new ZtrusteeException(e);
		}
		if(keyRings == null)
			throw new ZtrusteeException("Client public key identity not found");

	}
	
	/**
	 * Limits the file to its owner before opening it for reading, so every open of a client
	 * directory also resets these permissions.
	 */
	private static InputStream fileToFileInputStream(File confDir, String path) throws ZtrusteeException {
		File f = new File(confDir, path);
		ClientFactoryImpl.setOwnerPermissions(f);
		try {
			return new FileInputStream(f);
		} catch (FileNotFoundException e) {
			throw new ZtrusteeException(e);
		}
	}
	
	/**
	 * Needs ztrustee.conf, pubring.gpg and secring.gpg; if one is missing, a ZtrusteeException
	 * wrapping FileNotFoundException is thrown.
	 */
	protected ClientInfoImpl(File confDir) throws ZtrusteeException {
		this(	fileToFileInputStream(confDir, "ztrustee.conf"), 
					fileToFileInputStream(confDir, "pubring.gpg"),
					fileToFileInputStream(confDir, "secring.gpg"));
	}
	
	/**
	 * Computed from the holder's primary public key ring on each call, not read from
	 * LOCAL_FINGERPRINT.
	 */
	public Fingerprint getFingerprint() {
		return Fingerprint.of(keyRings.getPublicKeyRing().getPublicKey());
	}
	
	public PGPKeyRingHolder getKeyRings() {
		return keyRings;
	}
	
	/**
	 * Local values are top-level entries in the same object as LOCAL_FINGERPRINT and REMOTES, so
	 * putLocal with either of those keys overwrites them.
	 */
	public boolean hasLocal(String key) {
		return data.has(key);
	}
	public Object getLocal(String key) throws ZtrusteeException {
		try {
			return data.get(key);
		} catch (JSONException e) {
			throw new ZtrusteeException(e);
		}
	}
	public void putLocal(String key, Object value) throws ZtrusteeException {
		try
		{
			data.put(key, value);
		}
		catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}
	
	@Override
	public void writeConfigFile(OutputStream conf) throws ZtrusteeException {
		try {
			OutputStreamWriter confOut = new OutputStreamWriter(conf, "UTF-8");
			// Pretty-prints with an indent of 4 in UTF-8 and flushes the writer, but leaves the
			// stream open for the caller to close.
			confOut.write(data.toString(4));
			confOut.flush();
		}
		catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}
		
	@Override
	public void saveConfig(File confDir) throws ZtrusteeException {
		File configFile = new File(confDir, "ztrustee.conf");
		File pubRing = new File(confDir, "pubring.gpg");
		File secRing = new File(confDir, "secring.gpg");
		
		FileOutputStream confOut = null, secOut = null, pubOut = null;
		
		try {
			// Each file is truncated when opened, before anything is written to it.
			confOut = new FileOutputStream( configFile );
			pubOut = new FileOutputStream(pubRing);		
			secOut = new FileOutputStream( secRing );
			
			writeConfigFile(confOut);
			confOut.flush();
			
			// Secret ring first, then public, the same order ClientFactoryImpl uses.
			keyRings.writeKeyRings(secOut, pubOut);
		}
		catch(Exception e) {
			throw new ZtrusteeException(e);
		}
		finally {
			IOUtils.closeQuietly(confOut);
			IOUtils.closeQuietly(pubOut);
			IOUtils.closeQuietly(secOut);
		}
	}

	@Override
	public Iterator<ServerInfo> serversIterator() throws ZtrusteeException {
		try {
			final JSONObject remotes = getRemotes();
			final Iterator<String> i = remotes.keys();
			// Backed by the live REMOTES object. next returns null for an entry with no
			// REMOTE_FINGERPRINT, for one whose key ring is absent, and when getServerInfo throws,
			// so callers must check for null.
			return new Iterator<ServerInfo>() {

				@Override
				public boolean hasNext() {
					return i.hasNext();
				}

				@Override
				public ServerInfo next() {
					try {
						return getServerInfo(i.next());
					}
					catch(Exception e)  {
						return null;
					}
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
		catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}
	
	/**
	 * Returns the first entry flagged DEFAULT in the order remotes.keys() yields; otherwise the
	 * first non-null ServerInfo, or null if there is none. Example: with a (no flag) and b
	 * (DEFAULT true), b is returned.
	 */
	@Override
	public ServerInfo getServerInfo() throws ZtrusteeException {
		try {
			JSONObject remotes = getRemotes();
			ServerInfo first = null;
			Iterator<String> i = remotes.keys();
			while(i.hasNext()) {
				String key = i.next();
				ServerInfo server = getServerInfo(key);
				JSONObject remote = remotes.getJSONObject(key);
				if(isDefault(remote))
					return server;
				if(first == null)
					first = server;
			}
			return first;
		} catch (Exception e) {
			throw new ZtrusteeException(e);
		}
	}
	
	/**
	 * A missing DEFAULT counts as false; a non-boolean value makes getBoolean throw, and callers
	 * wrap that.
	 */
	private boolean isDefault(JSONObject remote) throws JSONException {
		return remote.has("DEFAULT") && remote.getBoolean("DEFAULT");
	}

	/**
	 * Returns null when the name is unknown, the entry has no REMOTE_FINGERPRINT, or no public key
	 * ring is held for that fingerprint. The fingerprint is used only for that presence check; the
	 * ServerInfo itself is built from the entry.
	 */
	@Override
	public ServerInfo getServerInfo(String serverName) throws ZtrusteeException {
		try {
			JSONObject remotes = getRemotes();
			if(!remotes.has(serverName))
				return null;
			JSONObject remote = remotes.getJSONObject(serverName);
			Fingerprint qfp = null;
			if(!remote.has("REMOTE_FINGERPRINT"))
				return null;
			
			qfp = new Fingerprint(remote.getString("REMOTE_FINGERPRINT"));

			ServerInfo.Builder builder = new ServerInfo.Builder();

			PGPPublicKeyRing serverKeyRing = keyRings.getPublicKeyRing(qfp);
			if(serverKeyRing == null)
				return null;
			
			return builder.fromJSONObject(remote).build();
		}catch (Exception e) {
			throw new ZtrusteeException(e);
		}
	}
	
	@Override
	public PGPPublicKeyRing lookupValidPublicKey(Fingerprint qfp) {
		PGPPublicKeyRing pk = keyRings.getPublicKeyRing(qfp);
		
		if(pk != null && KeyManager.isValid(pk.getPublicKey())) {
			if(hasValidSignatures(pk.getPublicKey())) {
				if(Fingerprint.of(pk.getPublicKey()).equals(qfp)) {
					return pk;
				}
			}
		}
		return null;
	}

	/**
	 * Checks the self signature of the key and, if the key belongs to a known
	 * server, also its signature by the client's own key.
	 * @param  publicKey the key to be verified
	 * @return true if all checked signatures verify; false on any failure
	 */
	private boolean hasValidSignatures(PGPPublicKey publicKey) {
		// The client's own primary key is the signer expected on server keys.
		Fingerprint fp = Fingerprint.of(publicKey);
		PGPPublicKey signingKey = this.getKeyRings().getPublicKeyRing().getPublicKey();
		try {
			boolean result = Crypto.getInstance().verifySelfSignature(publicKey);
			
			//Verify key signature on the public key from the client of known servers
			Iterator<ServerInfo> si = serversIterator();
			while(result && si.hasNext()) {
				ServerInfo s = si.next();
				if(s != null && fp.equals(s.getFingerprint())) {
					result = Crypto.getInstance().verifyKeySignature(signingKey, publicKey);
				}
			}
			return result;
		} catch(Exception e) {
			log.error("Error verifying key signature on " + Fingerprint.of(publicKey) + " by " + Fingerprint.of(signingKey), e);
			return false;
		}
	}

	@Override
	public void importPublicKeyRings(PGPPublicKeyRingCollection importPubrings) throws ZtrusteeException {
		// An existing ring with the same primary key ID is removed and replaced by the merge of
		// old and new; otherwise the imported ring is added. The first failure ends the import and
		// is rethrown, and rings imported before it stay in place.
		Iterator<PGPPublicKeyRing> i = importPubrings.getKeyRings();
		while(i.hasNext()) {
			PGPPublicKeyRing importRing = i.next();
			try {
				long importKeyID = importRing.getPublicKey().getKeyID();
				if(keyRings.getPublicKeyRingCollection().contains(importKeyID)) {
					PGPPublicKeyRing matchRing = keyRings.getPublicKeyRingCollection().getPublicKeyRing(importKeyID);
					keyRings.removeKeyRing(matchRing);
					keyRings.addKeyRing(KeyManager.mergeRings(matchRing,importRing)); 
				}
				else {
					keyRings.addKeyRing(importRing);
				}
			}
			catch(Exception e) {
				log.error("Failed to update public key ring", e);
				throw new ZtrusteeException(e);
			}
		}
	}

	@Override
	public boolean hasServerInfo(String serverName) throws ZtrusteeException {
		try {
			JSONObject remotes = getRemotes();
			return remotes.has(serverName);
		} catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}

	@Override
	public void putServerInfo(ServerInfo serverInfo) throws ZtrusteeException {
		try {
			JSONObject remotes = getRemotes();
			JSONObject remote = ServerInfo.Builder.toJSONObject(serverInfo);
			// Entries are keyed by hostname, so a server with a hostname already present replaces
			// the whole stored entry.
			remotes.put(serverInfo.getHostname(), remote);
		} catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}

	/**
	 * Creates an empty REMOTES on first use, so even a read adds that key to the configuration,
	 * and it is written on the next save.
	 */
	private JSONObject getRemotes() throws JSONException {
		if(!data.has("REMOTES")) {
			data.put("REMOTES", new JSONObject());
		}
		return data.getJSONObject("REMOTES");
	}

	@Override
	public void removeServerInfo(String serverName) throws ZtrusteeException {
		try {
			JSONObject remotes = getRemotes();
			remotes.remove(serverName);
		} catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}

	@Override
	public void setDefaultServerInfo(String hostname) throws ZtrusteeException {
		try {
			JSONObject remotes = getRemotes();
			Iterator<String> i = remotes.keys();
			while(i.hasNext()) {
				String serverName = i.next();
				JSONObject serverData = remotes.getJSONObject(serverName);
				// Sets DEFAULT on every entry, true only for the exact name given; an unknown
				// hostname clears the flag on all entries.
				serverData.put("DEFAULT", serverName.equals(hostname));
			}
		} catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}

	@Override
	public PGPPublicKeyRingCollection getPublicKeyRings() {
		return keyRings.getPublicKeyRingCollection();
	}
}
