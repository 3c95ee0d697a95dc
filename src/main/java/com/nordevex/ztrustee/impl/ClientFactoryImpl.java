/*
 * Creates, finds and opens client identities kept as three files in a configuration directory: a
 * public key ring, a secret key ring and a JSON configuration. Creation passes down through the
 * overloads. The File form opens the output streams, the stream form builds an e-mail from the
 * system user name and local hostname, and the innermost form generates an RSA key ring, records
 * its fingerprint under LOCAL_FINGERPRINT and writes the config and both rings. Opening and
 * connecting construct ClientInfoImpl or ClientConnectionImpl. setOwnerPermissions is shared with
 * ClientInfoImpl to limit access to the owner.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ClientConnection;
import com.nordevex.ztrustee.ClientFactory;
import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.KeyLength;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;
import com.nordevex.ztrustee.ZtrusteeConfReader;
import com.nordevex.ztrustee.ZtrusteeConfWriter;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.Fingerprint;
import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.json.JSONObject;

/**
 * This implementation of {@link ClientFactory} uses the standard JDK to
 * read and write from a local filesystem path.
 * 
 */
public class ClientFactoryImpl implements ClientFactory {
	
	/**
	 * The default directory is ".ztrustee" under the process working directory (user.dir), not the
	 * home directory; for example, working directory /srv/app gives /srv/app/.ztrustee.
	 */
	public File getDefaultConfDir() {
		return new File(System.getProperty("user.dir"), ".ztrustee");
	}

	@Override
	public boolean clientExists() {
		return clientExists(getDefaultConfDir());
	}

	@Override
	public boolean clientExists(File confDir) {
		// A client counts as existing only when all three files are present; any one missing
		// yields false, and file contents are not checked.
		for(String name : new String[] { "pubring.gpg", "secring.gpg", "ztrustee.conf" }) {
			if(!new File(confDir, name).exists())
				return false;
		}
		return true;
	}
	
	@Override
	public ClientInfo createNewClient() throws ZtrusteeException {
		return createNewClient(DEFAULT_KEY_LENGTH);
	}

	@Override
	public ClientInfo createNewClient(KeyLength keyLength) throws ZtrusteeException {
		return createNewClient(keyLength, getDefaultConfDir());
	}

	public ClientInfo createNewClient(KeyLength keyLength, OutputStream confOut, OutputStream pubOut, OutputStream secOut) throws ZtrusteeException {
		String localHostname;
		try {
			localHostname = InetAddress.getLocalHost().getHostName();
		} catch(UnknownHostException e) {
			throw new ZtrusteeException(e);
		}
		// Example: user "alice" on host "node1" gives "alice@node1"; an unresolvable local host
		// aborts before any key is generated.
		String email = System.getProperty("user.name") + '@' + localHostname;
		return createNewClient(keyLength, "ztrustee (client)", email, confOut, pubOut, secOut);
	}

	@Override
	public ClientInfo createNewClient(KeyLength keyLength, String userName, String email, ZtrusteeConfWriter ztConf) throws ZtrusteeException {
		return createNewClient(keyLength, userName, email, ztConf.getConfigOutputStream(), ztConf.getPublicKeyRingOutputStream(), ztConf.getSecretKeyRingOutputStream());
	}

	public ClientInfo createNewClient(KeyLength keyLength, String userName, String email, OutputStream confOut, OutputStream pubOut, OutputStream secOut) throws ZtrusteeException {
		try {
			List<String> uids = new ArrayList<String>();
			// The single user id has the form "name <email>", e.g. "ztrustee (client)
			// <alice@node1>".
			uids.add(userName + " <" + email + ">");
			
			// The key length comes from keyLength and the passphrase is the library default; the
			// other arguments go to Crypto as they are.
			PGPKeyRingHolder keyRings = Crypto.getInstance().buildSecretKey(uids, PGPPublicKey.RSA_GENERAL, keyLength.getLen(), ZtrusteeConstants.defaultPassphrase(), true, true, null);
			
			JSONObject data = new JSONObject();
			// ClientInfoImpl later reads this fingerprint back to find its own key in the rings,
			// so the config and the rings must come from the same keyRings.
			data.put("LOCAL_FINGERPRINT", Fingerprint.of(keyRings.getPublicKeyRing().getPublicKey()));
			
			ClientInfo clientInfo = new ClientInfoImpl(keyRings, data);
			
			clientInfo.writeConfigFile(confOut);
			// The secret ring stream goes first, matching writeKeyRings' parameter order. Streams
			// are not closed here because the caller owns them, and any failure in this block is
			// rethrown wrapped in ZtrusteeException.
			clientInfo.getKeyRings().writeKeyRings(secOut, pubOut);
			return clientInfo;
		}
		catch(Exception e) {
			throw new ZtrusteeException(e);
		}
	}

	@Override
	public ClientInfo createNewClient(KeyLength keyLength, File confDir) throws ZtrusteeException {
		try {
			// The result of mkdirs is ignored; if the directory can't be created, the
			// FileOutputStream constructors below fail and the IOException is wrapped.
			confDir.mkdirs();
			setOwnerPermissions(confDir);
			
			File pubringFile = new File(confDir, "pubring.gpg");
			File secringFile = new File(confDir, "secring.gpg");
			File confFile = new File(confDir, "ztrustee.conf");

			// On a first run these files don't exist yet, so these calls change nothing; they take
			// effect only on files already present, as when a client is overwritten.
			setOwnerPermissions(pubringFile);
			setOwnerPermissions(secringFile);
			setOwnerPermissions(confFile);
			
			// The streams are declared outside the try so the finally can close whichever were
			// opened; closeQuietly skips the nulls left by a failed open.
			FileOutputStream confOut = null, pubOut = null, secOut = null;
			try {
				confOut = new FileOutputStream(confFile);
				pubOut = new FileOutputStream(pubringFile);
				secOut = new FileOutputStream(secringFile);
				return createNewClient(keyLength, confOut, pubOut, secOut);
			}
			finally {
				IOUtils.closeQuietly(confOut);
				IOUtils.closeQuietly(pubOut);
				IOUtils.closeQuietly(secOut);
			}
		}
		catch(IOException e) {
			throw new ZtrusteeException(e);
		}
	}

	/**
	 * Clears read and write for everyone, then grants them back to the owner only, so a file at
	 * rw-r--r-- ends as rw-------. Execute is handled only for directories or files already
	 * executable, so a plain data file never gains it and a directory stays traversable by its
	 * owner.
	 */
	protected static void setOwnerPermissions(File f) {
		f.setReadable(false, false);
		f.setWritable(false, false);
		if(f.isDirectory() || f.canExecute())
			f.setExecutable(false, false);
		f.setReadable(true, true);
		f.setWritable(true, true);
		if(f.isDirectory() || f.canExecute())
			f.setExecutable(true, true);
	}
	@Override
	public ClientInfo openClient() throws ZtrusteeException{
		return openClient(getDefaultConfDir());
	}
	
	@Override
	public ClientInfo openClient(File confDir) throws ZtrusteeException{
		return new ClientInfoImpl(confDir);
	}

	@Override
	public ClientInfo createClient(PGPKeyRingHolder keyRings, JSONObject config) {
		return new ClientInfoImpl(keyRings, config);
	}
	
	@Override
	public ClientInfo openClient(ZtrusteeConfReader confReader) throws ZtrusteeException {
		// The streams are handed to ClientInfoImpl, which closes the configuration stream itself.
		return new ClientInfoImpl(confReader.getConfInputStream(), confReader.getPublicKeyRingInputStream(), confReader.getSecretKeyRingInputStream());
	}

	@Override
	public ClientConnection connect(ClientInfo clientInfo, ServerInfo serverInfo) throws ZtrusteeException {
		return new ClientConnectionImpl(clientInfo, serverInfo);
	}
	
	@Override
	public ClientConnection connect(ClientInfo clientInfo, ServerInfo serverInfo, TokenStore store) throws ZtrusteeException {
		return new ClientConnectionImpl(clientInfo, serverInfo, store);
	}
}
