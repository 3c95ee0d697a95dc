/*
 * Wraps Bouncy Castle OpenPGP to generate key rings, encrypt and sign payloads, decrypt and check
 * them, and make or verify detached and key certification signatures. A single lazily created
 * instance registers the Bouncy Castle provider in its constructor, and nearly every builder then
 * asks for that provider by the name "BC", so getInstance must run before most of these methods
 * can work. Key generation passes through createSecretKey twice, once for a master key and once
 * for a subkey bound to it, and then through buildSecretKeyReal, which assembles the final secret
 * and public rings. Encryption streams plain data through literal, compression, encryption and
 * armor layers into memory, and decryption peels the same layers in reverse order.
 * getOnePassSignature and updateSignature are shared by decryption and signature verification. A
 * null passphrase is replaced by the project default throughout.
 */
package com.nordevex.ztrustee.crypto;

import com.nordevex.ztrustee.ZtrusteeConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.PGPV3SignatureGenerator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.json.JSONObject;

public class Crypto {

    /**
     * The shared instance, created on the first getInstance call and never replaced afterwards
     * except by readObject when it is still null.
     */
    private static Crypto m_instance = null;
    /**
     * Provider name handed to the JCA and Bouncy Castle builders; it only resolves once the
     * constructor has added BouncyCastleProvider.
     */
    public static final String DEFAULT_PROVIDER = "BC";

    // Register BC as the (global) security provider
    private Crypto() {
    	// Security.addProvider does nothing when a provider with the same name is already
    	// installed, so building a second instance does not register a duplicate.
    	Security.addProvider(new BouncyCastleProvider());
    }

    public String getDefaultProvider() {
        return DEFAULT_PROVIDER;
    }

    /**
     * Static synchronized locks Crypto.class, so concurrent first calls create one instance and
     * register the provider once.
     */
    public synchronized static Crypto getInstance() {
        if (m_instance == null) {
            m_instance = new Crypto();
        }
        return m_instance;
    }

    private Object readResolve() throws ObjectStreamException {
        assert m_instance != null;
        return m_instance;
    }

    /**
     * After the default field read, this object becomes the singleton only if none exists yet,
     * under the same class lock that getInstance holds.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Resolve objects that reconnect to Crypto.
        synchronized (Crypto.class) {
            if (m_instance == null)
                m_instance = this;
        }
    }

    /**
     * Helper for password operations.
     * 
     * @param passphrase
     * @return the builder for decoding the passphrase.
     * @throws PGPException
     */
    protected static PBESecretKeyDecryptor decryptorBuilderFor(char[] passphrase) throws PGPException
    {
        // The decryptor derives the key-protection key from the passphrase; a wrong passphrase is
        // only detected later, when extractPrivateKey is called with it.
        return new JcePBESecretKeyDecryptorBuilder().setProvider(DEFAULT_PROVIDER).build(passphrase);
    }
    
    /**
     * Generates one key pair and wraps it as a passphrase-protected secret key. With a null
     * masterKey the result is a standalone primary key with an empty user id. With a masterKey,
     * the master is unlocked with this same passphrase, the new pair is added to a temporary ring
     * as its subkey, and only that subkey is returned.
     */
    private PGPSecretKey createSecretKey(int algorithm, int keySize, char[] passphrase, PGPSecretKey masterKey) throws Exception
    {
    	// Applies the same 512-bit floor to all three algorithms, before any generator is created.
    	if (keySize < 512)
    		throw new Exception("Keysize must be at least 512 bits long");
    	
    	// Only null is replaced here; an empty array is used as given.
    	if (passphrase == null)
    		passphrase = ZtrusteeConstants.defaultPassphrase();
    	
		KeyPairGenerator kpGen = null;
		SecureRandom random = new SecureRandom();

		// Generate key based on the requested algorithm
		switch (algorithm) {
		case PGPPublicKey.DSA:
			kpGen = KeyPairGenerator.getInstance("DSA", "BC");
			kpGen.initialize(keySize, random);
			break;
		case PGPPublicKey.ELGAMAL_ENCRYPT:
			kpGen = KeyPairGenerator.getInstance("ElGamal", "BC");
			kpGen.initialize(keySize, random);
			break;
		case PGPPublicKey.RSA_GENERAL :
			kpGen = KeyPairGenerator.getInstance("RSA", "BC");
			kpGen.initialize(keySize, random);
			break;
		default:
			throw new Exception("Unknown algorithm");
		}

		// The creation time is now; buildSecretKeyReal later reads it back through
		// KeyManager.getCreationDate to turn an expiration date into seconds.
		PGPKeyPair keyPair = new JcaPGPKeyPair(algorithm, kpGen.generateKeyPair(), new Date());
		
		PGPSecretKey secretKey = null;
		// Standalone key: a primary-key binding with no subpackets, a SHA-1 signer, and CAST5
		// protection whose S2K uses the SHA-1 calculator.
		if (masterKey == null) {
			PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
			secretKey = new PGPSecretKey(PGPSignature.PRIMARYKEY_BINDING,
										 keyPair,
										 "", 
										 sha1Calc, 
										 null, 
										 null, 
										 new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), 
												 						HashAlgorithmTags.SHA1), 
										 new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1Calc).setProvider("BC").build(passphrase));
		}
		else
		{
			// The master public key is converted to JCA form and back, so the ring generator
			// starts from bare key material and the original creation time, without the master's
			// user IDs or signatures.
			PGPPublicKey tmpPGPKey = masterKey.getPublicKey();
			PublicKey tmpKey = new JcaPGPKeyConverter().setProvider( "BC" ).getPublicKey(tmpPGPKey);
			PGPPublicKey masterPublicKey = new JcaPGPKeyConverter().getPGPPublicKey(tmpPGPKey.getAlgorithm(), tmpKey, tmpPGPKey.getCreationTime());
	
			// The subkey's passphrase also unlocks the master, so both keys must share it; a
			// master protected by another passphrase fails here.
			PGPPrivateKey masterPrivateKey = masterKey.extractPrivateKey(decryptorBuilderFor(passphrase));
			PGPKeyPair masterKeyPair = new PGPKeyPair(masterPublicKey, masterPrivateKey);
			PGPDigestCalculator digestCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
			PGPSignatureSubpacketGenerator hashedPacketsGen = new PGPSignatureSubpacketGenerator();
			PGPSignatureSubpacketGenerator unhashedPacketsGen = new PGPSignatureSubpacketGenerator();

	        // Build the key ring
	        PGPKeyRingGenerator ringGen = new PGPKeyRingGenerator(PGPSignature.SUBKEY_BINDING, 
	                masterKeyPair,
	                "", 
	                digestCalculator,
	                hashedPacketsGen.generate(), 
	                unhashedPacketsGen.generate(),
	                new JcaPGPContentSignerBuilder(masterKeyPair.getPublicKey().getAlgorithm(), 
	                							   HashAlgorithmTags.SHA256),
	                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, digestCalculator).setProvider( "BC" ).build( passphrase ));
	        
	        // add the encryption key
	        ringGen.addSubKey(keyPair);
	        
            // generate secring and pubring for master key and sub key
            PGPSecretKeyRing secKeyRing = ringGen.generateSecretKeyRing();

            // Ring keys come master first and then subkeys, so the second element is the pair just
            // added. The temporary ring is discarded once this subkey has been taken from it.
            Iterator<?> it = secKeyRing.getSecretKeys();
            it.next(); // skip master key
            secretKey = (PGPSecretKey)it.next();
		}

		return secretKey;
    }
    
    /**
     * Builds a master of the requested algorithm plus an RSA subkey of the same size, both under
     * one passphrase. For example, DSA and 2048 give a DSA-2048 master with an RSA-2048 subkey. A
     * subkey is always present, so canEncrypt must be true or buildSecretKeyReal throws.
     */
    public PGPKeyRingHolder buildSecretKey(List<String> userIds, int algorithm, int keySize, char[] passphrase, boolean canSign, boolean canEncrypt, Calendar expirationDate) throws Exception
    {
    	PGPSecretKey master = createSecretKey(algorithm, keySize, passphrase, null);
    	PGPSecretKey subKey = createSecretKey(PGPPublicKey.RSA_GENERAL , keySize, passphrase, master);
    	Vector<PGPSecretKey> v = new Vector<PGPSecretKey>();
    	v.add(master);
    	v.add(subKey);
    	return buildSecretKeyReal(userIds, canSign, canEncrypt, v, passphrase, expirationDate);
    }
    
    /**
     * Builds the secret and public key rings from a master key and its sub keys.
     * 
     * @param userIds
     *            the first one is used as the main user id
     * @param canSign
     * @param canEncrypt
     *            sub keys require encryption support
     * @param keys
     *            the master key first, followed by the sub keys
     * @param passphrase
     * @param expirationDate
     * @return the generated key rings
     * @throws Exception
     */
    private PGPKeyRingHolder buildSecretKeyReal(List<String> userIds, boolean canSign, boolean canEncrypt, Vector<PGPSecretKey> keys, char[] passphrase, Calendar expirationDate) throws Exception
    {
    	// Both null and empty passphrases fall back to the default here.
    	if (passphrase == null || passphrase.length == 0)
    		passphrase = ZtrusteeConstants.defaultPassphrase();
    	
    	// Only the first id reaches the ring generator below; later entries in userIds are not
    	// added to either ring.
    	if (userIds.size() == 0) {
    		throw new Exception("Key need user id");
    	}
    	
    	String mainUserId = userIds.get(0);
    	
        PGPSecretKey masterKey = keys.get(0);
        PGPPublicKey tmpPGPKey = masterKey.getPublicKey();
        // Same conversion round trip as in createSecretKey, giving a public key object built from
        // key material and creation time.
        PublicKey tmpKey = new JcaPGPKeyConverter().setProvider( "BC" ).getPublicKey(tmpPGPKey);
        PGPPublicKey masterPublicKey = new JcaPGPKeyConverter().getPGPPublicKey(tmpPGPKey.getAlgorithm(), tmpKey, tmpPGPKey.getCreationTime());

        PGPPrivateKey masterPrivateKey = masterKey.extractPrivateKey(decryptorBuilderFor(passphrase));
        // Any user IDs already on masterPublicKey are self-certified with the master pair before
        // the pair is rebuilt from the returned key.
        masterPublicKey = signPublicKey(masterPublicKey, new PGPKeyPair(masterPublicKey, masterPrivateKey), PGPSignature.POSITIVE_CERTIFICATION);
        PGPKeyPair masterKeyPair = new PGPKeyPair(masterPublicKey, masterPrivateKey);
        PGPSignatureSubpacketGenerator hashedPacketsGen = new PGPSignatureSubpacketGenerator();
        PGPSignatureSubpacketGenerator unhashedPacketsGen = new PGPSignatureSubpacketGenerator();

        // flags
        int keyFlags = KeyFlags.CERTIFY_OTHER | KeyFlags.AUTHENTICATION;
        if (canSign)
        	keyFlags |= KeyFlags.SIGN_DATA;
        if (canEncrypt)
        	keyFlags |= (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
        hashedPacketsGen.setKeyFlags(true, keyFlags);
        
        // algorithms
        int[] symmetricAlgorithms = {
                SymmetricKeyAlgorithmTags.AES_256,
                SymmetricKeyAlgorithmTags.AES_192,
                SymmetricKeyAlgorithmTags.AES_128,
                SymmetricKeyAlgorithmTags.CAST5
        };
	    hashedPacketsGen.setPreferredSymmetricAlgorithms(true, symmetricAlgorithms);
        
        // Hash preferences, SHA-512 first, stored in the hashed subpackets of the user id
        // certification.
        int[] hashAlgorithms = {HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA384, HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA224};
        hashedPacketsGen.setPreferredHashAlgorithms(true, hashAlgorithms);
        
        // ZIP is preferred over ZLIB; encryptInputStream still compresses with ZLIB, which is also
        // on this list.
        int[] compressionAlgorithms = {CompressionAlgorithmTags.ZIP, CompressionAlgorithmTags.ZLIB};
        hashedPacketsGen.setPreferredCompressionAlgorithms(true, compressionAlgorithms);
        
        // expiration
        if (expirationDate != null)
        {
        	// Expiry is stored as seconds since the master's creation time. For example, a key
        	// created at T and expiring at T plus 30 days gives 2592000; integer division drops
        	// any leftover milliseconds.
        	GregorianCalendar creationDate = new GregorianCalendar();
        	creationDate.setTime(KeyManager.getCreationDate(masterKey));
        	long numSecs = (expirationDate.getTimeInMillis() - creationDate.getTimeInMillis()) / 1000;
    		// A date at or before creation, or less than one second after it, gives zero or less
    		// and is rejected.
    		if (numSecs <= 0)
    			throw new Exception("Expiration date must come after creation date");
    		hashedPacketsGen.setKeyExpirationTime(true, numSecs);        		
        }

        // SHA-1 calculator used for the secret key checksum and for the CAST5 key-protection S2K.
        PGPDigestCalculator digestCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);

        // Build the key ring
        PGPKeyRingGenerator keyGen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, 
                masterKeyPair,
                mainUserId, 
                digestCalculator,
                hashedPacketsGen.generate(), 
                unhashedPacketsGen.generate(),
                new JcaPGPContentSignerBuilder(masterKeyPair.getPublicKey().getAlgorithm(), 
                							   HashAlgorithmTags.SHA512),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, digestCalculator).setProvider( "BC" ).build( passphrase ));

        // Index 0 is the master, so subkeys start at 1. Each subkey gets fresh subpacket
        // generators so the master's flags and preferences do not carry into its binding
        // signature.
        for (int i = 1; i < keys.size(); i++) {
        	
        	PGPSecretKey subKey = keys.get(i);

        	PGPPublicKey subPublicKey = subKey.getPublicKey();
            // Every subkey is unlocked with the same passphrase as the master.
            PGPPrivateKey subPrivateKey = subKey.extractPrivateKey(decryptorBuilderFor(passphrase));
            PGPKeyPair subKeyPair = new PGPKeyPair(subPublicKey, subPrivateKey);
            
            hashedPacketsGen = new PGPSignatureSubpacketGenerator();
            unhashedPacketsGen = new PGPSignatureSubpacketGenerator();

            // Subkeys only ever get encryption flags; with canEncrypt false the first subkey
            // throws, and no rings are returned.
            keyFlags = 0;
            if (canEncrypt)
            	keyFlags |= (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            else
            	throw new Exception("Sub key must support encryption");
            
            hashedPacketsGen.setKeyFlags(true, keyFlags);
            
            if (expirationDate != null)
            {
            	GregorianCalendar creationDate = new GregorianCalendar();
            	// Subkey expiry is measured from the master's creation date, not the subkey's,
            	// using the same arithmetic as above.
            	creationDate.setTime(KeyManager.getCreationDate(masterKey));
        		long numSecs = (expirationDate.getTimeInMillis() - creationDate.getTimeInMillis()) / 1000;
        		if (numSecs <= 0)
        			throw new Exception("Expiration date must come after creation");
        		hashedPacketsGen.setKeyExpirationTime(true, numSecs);        		
            }
            
            // The master pair signs each subkey binding, carrying that subkey's own flags and
            // expiry.
            keyGen.addSubKey(subKeyPair, hashedPacketsGen.generate(), unhashedPacketsGen.generate());
        }
            
        // Both rings come from the same generator, so they hold the same keys, user id and
        // signatures.
        PGPSecretKeyRing secretKeyRing = keyGen.generateSecretKeyRing();
        PGPPublicKeyRing publicKeyRing = keyGen.generatePublicKeyRing();

        // Encoding and re-parsing yields collections that each hold exactly this one ring.
        return new PGPKeyRingHolder(new PGPSecretKeyRingCollection(secretKeyRing.getEncoded()),
        		new PGPPublicKeyRingCollection(publicKeyRing.getEncoded()));
    }

    /**
     * Certify every user ID of a public key with a key pair.
     * 
     * @param pubkey
     *            the user IDs of this key will be certified
     * @param signingKeyPair
     *            used to sign
     * @param certType
     * 		the certification type, e.g. PGPSignature.POSITIVE_CERTIFICATION
     * @return the signed public key
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public PGPPublicKey signPublicKey(PGPPublicKey pubkey, PGPKeyPair signingKeyPair, int certType) throws SignatureException, PGPException {
        // Certifications use SHA-512 with the signing pair's own public key algorithm.
        PGPSignatureGenerator sGen = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(signingKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA512).setProvider("BC"));

        // Initialised once and reused for every user id, since each generateCertification call
        // produces a complete signature.
        sGen.init(certType, signingKeyPair.getPrivateKey());

        // bind every user ID to the key
        Iterator<String> uidI = pubkey.getUserIDs();
        while (uidI.hasNext()) {
            String uid = uidI.next();
            PGPSignature certification = sGen.generateCertification(uid, pubkey);
            // addCertification returns a new key object, so pubkey is reassigned to keep every
            // certification. The iterator still walks the user IDs of the key that was passed in.
            pubkey = PGPPublicKey.addCertification(pubkey, uid, certification);
        }

        return pubkey;
    }

    /**
     * Decrypt an string armored payload.
     * 
     * @param cipherText
     * 			a text to decrypt
     * @param publicKeyRing
     * 		public keys of trusted companies
     * @param secretKeyRing
     *            our own keyring
     * @param passphrase
     *            the passphrase to access our own keyring
     * @param out
     *            decrypted data can be written into this stream
     */
    public void decryptString(String cipherText,
    	PGPPublicKeyRing publicKeyRing,
        PGPSecretKeyRing secretKeyRing,
        char[] passphrase,
        OutputStream out) throws IOException, PGPException, SignatureException
    {
    	// String.getBytes uses the platform default charset; armored input is ASCII text.
    	decryptInputStream(new ByteArrayInputStream(cipherText.getBytes()), publicKeyRing, secretKeyRing, passphrase, out);
    }
    
    // Holds the signature found in a one pass signature list, its index and its key.
    private static class OnePassSignatureInfo {
        /**
         * Position in the one-pass list; the trailing signature list is indexed in parallel, so
         * this picks the matching final signature.
         */
        int signatureIndex;

        PGPOnePassSignature onePassSignature;

        PGPPublicKey signatureKey;

        public OnePassSignatureInfo(int signatureIndex, PGPPublicKey signatureKey, PGPOnePassSignature onePassSignature) {
            this.signatureKey = signatureKey;
            this.signatureIndex = signatureIndex;
            this.onePassSignature = onePassSignature;
        }
    }

    /**
     * Gets the signature packet, if any. The first signature whose key is found in the public key ring is used.
     * 
     * @param signatureList
     *            the list of signatures in the encrypted data.
     * @param publicKeyRing
     *            the trusted keyring used to validate signature
     * @return OnePassSignatureInfo that holds signature information.
     */
    private OnePassSignatureInfo getOnePassSignature(PGPOnePassSignatureList signatureList, PGPPublicKeyRing publicKeyRing)
    {
        PGPOnePassSignature signature = null;
        PGPPublicKey signatureKey = null;
        int signatureIndex = -1;

        for (int i = 0; i < signatureList.size(); i++)
        {
            signature = signatureList.get(i);
            if (publicKeyRing != null)
            {
                signatureKey = publicKeyRing.getPublicKey(signature.getKeyID());
                if (signatureKey != null) {
                    signatureIndex = i;
                    break;
                } else {
                    // Cleared on each miss so a loop that ends without a match does not return the
                    // last entry examined.
                    signature = null;
                }
            }
            else
            {
                signature = null;
            }
        }
        return new OnePassSignatureInfo(signatureIndex, signatureKey, signature);
    }
    
    /**
     * Copies the literal data to the output stream and feeds it to the signature.
     * 
     * @param literalData
     * @param onePassSignature
     * @param out
     * @return the signature, or null if there is none
     * @throws IOException
     * @throws SignatureException if the signature could not be updated
     */
    private PGPOnePassSignature updateSignature(PGPLiteralData literalData, PGPOnePassSignature onePassSignature, OutputStream out) throws IOException, SignatureException
    {
        // Copies in 64 KiB chunks until read returns -1.
        byte[] buffer = new byte[64 * 1024];
    	InputStream dataIn = literalData.getInputStream();

        int n = 0;
        while ((n = dataIn.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
            if (onePassSignature != null) {
                // The same bytes are written and hashed, so the signature covers exactly what the
                // caller receives.
                onePassSignature.update(buffer, 0, n);
            }
        }
        
        // The argument comes back unchanged; callers test it for null to decide whether a
        // signature must be verified.
        return onePassSignature;
    }    

    /**
     * @param in
     * @param publicKeyRing
     *            the trusted public keyring
     * @param secretKeyRing
     *            our own secret key ring... used to decode the data.
     * @param passphrase
     *            the passphrase for the secret key ring to extract the password from.
     * @param out
     *            the (decrypted) output stream to write to.
     * @throws IOException
     * @throws PGPException
     * @throws SignatureException
     */
    public void decryptInputStream(InputStream in,
                              PGPPublicKeyRing publicKeyRing,
                              PGPSecretKeyRing secretKeyRing,
                              char[] passphrase, 
                              OutputStream out)
                throws IOException, PGPException, SignatureException {
        // Ends up as the same object as publicKeyEncryptedData and is used only for the final
        // integrity check.
        PGPPublicKeyEncryptedData data;

        // Only null is replaced; an empty array is passed to the decryptor as given.
        if (passphrase == null)
            passphrase = ZtrusteeConstants.defaultPassphrase();

        in = PGPUtil.getDecoderStream(in);

        PGPObjectFactory pgpF = new PGPObjectFactory(in);
        Object o = pgpF.nextObject();
        PGPEncryptedDataList encryptedDataList;

        // the first object might be a marker packet
        if (o instanceof PGPEncryptedDataList)
            encryptedDataList = (PGPEncryptedDataList) o;
        else
            encryptedDataList = (PGPEncryptedDataList) pgpF.nextObject();

        // nextObject returns null at the end of the stream, so input with no second object lands
        // here.
        if (encryptedDataList == null)
            throw new PGPException("Encrypted content not found");

        InputStream clear = null;

        PGPEncryptedData encryptedData = null;
        PGPPublicKeyEncryptedData publicKeyEncryptedData = null;
        PGPSecretKey secretKey = null;

        // Recipients are scanned in order, and the first public-key packet whose key id matches a
        // valid key in our ring wins. Password-based packets are skipped. If several ring keys
        // share that id, the last one found is kept.
        Iterator<?> it = encryptedDataList.getEncryptedDataObjects(); 
        while (it.hasNext())
        {
            Object obj = it.next();
            if (!(obj instanceof PGPPublicKeyEncryptedData))
                continue;
            PGPPublicKeyEncryptedData encData = (PGPPublicKeyEncryptedData) obj;
            Iterator<?> secretKeyIt = secretKeyRing.getSecretKeys();
            while (secretKeyIt.hasNext())
            {
                PGPSecretKey key = (PGPSecretKey)secretKeyIt.next();
                // Keys that KeyManager.isValid rejects are never chosen, even when their id
                // matches.
                if (KeyManager.isValid(key) && key.getKeyID() == encData.getKeyID())
                {
                    secretKey = key;
                }
            }
            
            if (secretKey != null)
            {
                publicKeyEncryptedData = encData;
                break;
            }
        }

        if (secretKey == null)
            throw new PGPException("Secret key not found");

        // A wrong passphrase makes extractPrivateKey throw a PGPException; the null test turns a
        // missing private key into an explicit error.
        PGPPrivateKey privateKey = secretKey.extractPrivateKey(decryptorBuilderFor(passphrase));

        if (privateKey == null)
            throw new PGPException("Failed to extract private key");

        // The private key recovers the session key, and clear then streams the decrypted packets.
        clear = publicKeyEncryptedData.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(privateKey));

        data = publicKeyEncryptedData;
        
        PGPObjectFactory objectFactory = new PGPObjectFactory(clear);

        Object dataChunk = objectFactory.nextObject();
        PGPOnePassSignature onePassSignature = null;
        PGPPublicKey signatureKey = null;
        int signatureIndex = -1;

        // Compressed? If so unroll to get the actual data message
        if (dataChunk instanceof PGPCompressedData) {
            PGPObjectFactory newFactory = new PGPObjectFactory(((PGPCompressedData) dataChunk).getDataStream());
            dataChunk = newFactory.nextObject();
            objectFactory = newFactory;
        }

        // Signed?
        if (dataChunk instanceof PGPOnePassSignatureList) {
            PGPOnePassSignatureList sigList = (PGPOnePassSignatureList) dataChunk;
            OnePassSignatureInfo info = getOnePassSignature(sigList, publicKeyRing);
            onePassSignature = info.onePassSignature;
            signatureIndex = info.signatureIndex;
            signatureKey = info.signatureKey;
            // Validity is checked only when a matching key was found; an unknown signer leaves
            // onePassSignature null and the data is written unchecked.
            if ((signatureKey != null) && (!KeyManager.isValid(signatureKey)))
                throw new PGPException("Signature key is not valid.");

            if (onePassSignature != null) {
                onePassSignature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), signatureKey);
            }
            dataChunk = objectFactory.nextObject();
        }

        // If Literal Data
        if (dataChunk instanceof PGPLiteralData) {
            PGPLiteralData literalData = (PGPLiteralData) dataChunk;
            onePassSignature = updateSignature(literalData, onePassSignature, out);
            if (onePassSignature != null) {
                // The signature list follows the literal data; signatureIndex selects the entry
                // parallel to the matched one-pass header. For example, a match at index 1 uses
                // the second signature.
                PGPSignatureList signatureList = (PGPSignatureList) objectFactory.nextObject();
                PGPSignature messageSignature = signatureList.get(signatureIndex);
                if (!onePassSignature.verify(messageSignature))
                    throw new PGPException("Invalid signature");
            }
        }

        // The integrity check can only run after the whole stream has been read, and by then out
        // already holds the plaintext, so a caller that gets this exception must discard what out
        // received.
        if (data.isIntegrityProtected()) {
            if (!data.verify()) {
                throw new PGPException("Integrity protection failure.");
            }
        }
        
        // The caller's stream is closed here, so nothing more can be written to it afterwards.
        out.close();
    }
    
    /**
     * 
     * @param plainText
     *            input data to encrypt
     * @param publicKeyRings
     *            the public keyrings holding the recipients' keys
     * @param secretKeyRing
     *            to get the signing key
     * @param signaturePassphrase
     *            to get the private key from the keyring
     * @param fingerprints
     *            whom this message is intended for
     * @return the armored, encrypted data
     * @throws Exception
     */
    public InputStream encryptString(String plainText,
									 PGPPublicKeyRingCollection publicKeyRings,
									 PGPSecretKeyRing secretKeyRing,
									 char[] signaturePassphrase,
									 Fingerprint... fingerprints) throws Exception {
    	// String.getBytes uses the platform default charset, so the encrypted bytes depend on it
    	// for non-ASCII text.
    	return encryptInputStream(new ByteArrayInputStream(plainText.getBytes()), publicKeyRings, secretKeyRing, signaturePassphrase, fingerprints);
    }
    
	/**
	 * Serializes the map to JSON, encrypts and signs it using the default passphrase for the
	 * signing key, and returns a one-entry map. For example, {"a":1} becomes {"payload": armored
	 * text}.
	 */
	public Map<String, Object> encryptPayload(Map<String, Object> keyValues, 
											PGPPublicKeyRingCollection publicKeyRings,
											PGPSecretKeyRing secretKeyRing,
											Fingerprint... fingerprints) throws Exception 
	{
		JSONObject jsonKeyValues = new JSONObject(keyValues);

		// Encrypt and Sign the Payload
		InputStream payloadStream = encryptString(jsonKeyValues.toString(), publicKeyRings, secretKeyRing, 
				ZtrusteeConstants.defaultPassphrase(), fingerprints);
		// Get the Payload as a String
		StringWriter writer = new StringWriter();
		// Armored output is ASCII, so decoding it as UTF-8 reproduces the text exactly.
		IOUtils.copy(payloadStream, writer, "UTF-8");
		String payload = writer.toString();
		
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("payload", payload);
		return ret;
	}
    
    public InputStream encryptInputStream(
            InputStream plainIn,
            PGPPublicKeyRingCollection publicKeyRings,
            PGPSecretKeyRing secretKeyRing,
            char[] signaturePassphrase,
            Fingerprint... fingerprints)
    throws Exception
    {
    	// Fixed output settings: ASCII armor, a version 4 signature, AES-256 data encryption,
    	// SHA-512 hashing and ZLIB compression.
    	boolean armored = true;
    	boolean forceV3Signature = false;
    	int symmetricAlgorithm = PGPEncryptedData.AES_256;
    	int hashAlgorithm = HashAlgorithmTags.SHA512;
    	int compressionAlgorithm = CompressionAlgorithmTags.ZLIB;
    	
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ArmoredOutputStream armorOut = null;
        OutputStream out = null;
        OutputStream encryptOut = null;

        // Armor is the outermost layer; everything else is written through it into byteOut.
        if (armored) {
            armorOut = new ArmoredOutputStream(byteOut);
            armorOut.setHeader("Version", ZtrusteeConstants.getVersionedName());
            out = armorOut;
        } else {
            out = byteOut;
        }

        // get the signing key from the keyring
        if (signaturePassphrase == null)
            signaturePassphrase = ZtrusteeConstants.defaultPassphrase();

        // KeyManager.getSigningKey picks which key in our ring signs, and signaturePassphrase
        // unlocks that key only.
        PGPSecretKey signingKey = KeyManager.getSigningKey(secretKeyRing);
        PGPPrivateKey signaturePrivateKey = signingKey.extractPrivateKey(decryptorBuilderFor(signaturePassphrase));

        // configs the way we encrypt
        PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator( new JcePGPDataEncryptorBuilder(symmetricAlgorithm).
        		setSecureRandom(new SecureRandom()).setProvider( "BC" ).setWithIntegrityPacket(false));

        // add the encryption key
        for (Fingerprint f : fingerprints)
        {
            PGPPublicKey key = KeyManager.getKey(publicKeyRings, f);
            if (key != null)
                cPk.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider( "BC" ));
        }

        // A buffer makes the generator write partial-length packets, so the message size need not
        // be known in advance.
        encryptOut = cPk.open(out, new byte[64 * 1024]);

        PGPSignatureGenerator signatureGenerator = null;
        PGPV3SignatureGenerator signatureV3Generator = null;
        
        if (forceV3Signature) {
            signatureV3Generator = new PGPV3SignatureGenerator(new JcaPGPContentSignerBuilder(signingKey.getPublicKey().getAlgorithm(), hashAlgorithm));
            signatureV3Generator.init(PGPSignature.BINARY_DOCUMENT, signaturePrivateKey);
        } else {
            // A version 4 binary-document signature whose hashed subpackets name the master key's
            // main user id as the signer.
            signatureGenerator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(signingKey.getPublicKey().getAlgorithm(), hashAlgorithm));
            signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, signaturePrivateKey);

            String userId = KeyManager.getMainUserId(KeyManager.getMasterKey(secretKeyRing));
            PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
            spGen.setSignerUserID(false, userId);
            signatureGenerator.setHashedSubpackets(spGen.generate());
        }

        PGPCompressedDataGenerator compressGen = null;
        BCPGOutputStream bcpgOut = null;
        
        // Packet nesting: the compressed stream holds the one-pass header, the literal data and
        // the final signature, all inside the encrypted stream. decryptInputStream unwraps them in
        // this same order.
        compressGen = new PGPCompressedDataGenerator(compressionAlgorithm);
        bcpgOut = new BCPGOutputStream(compressGen.open(encryptOut));

        // The one-pass header must come before the literal data so a reader can hash the data as
        // it reads; false marks it as not nested in another one-pass signature.
        if (forceV3Signature)
            signatureV3Generator.generateOnePassVersion(false).encode(bcpgOut);
        else
            signatureGenerator.generateOnePassVersion(false).encode(bcpgOut);

        PGPLiteralDataGenerator literalGen = new PGPLiteralDataGenerator();
        // Binary literal packet with an empty file name and the current time.
        OutputStream pOut = literalGen.open(bcpgOut, PGPLiteralData.BINARY, "", new Date(), new byte[64*1024]);

        int n = 0;
        byte[] buffer = new byte[64 * 1024];
        
        InputStream in = plainIn;
        // Each chunk is both written to the literal packet and fed to the signature, so the
        // signature covers exactly the plain bytes.
        while ((n = in.read(buffer)) > 0) {
            pOut.write(buffer, 0, n);
            if (forceV3Signature)
                signatureV3Generator.update(buffer, 0, n);
            else
                signatureGenerator.update(buffer, 0, n);
        }

        // Closing the generator ends the literal packet, which the trailing signature must follow.
        literalGen.close();

        if (forceV3Signature)
            signatureV3Generator.generate().encode(pOut);
        else
            signatureGenerator.generate().encode(pOut);

        // Layers are closed from the inside out: compression, then encryption, then armor. Each
        // close writes that layer's trailing data, so another order would cut the message short.
        if (compressGen != null)
            compressGen.close();

        encryptOut.close();

        if (armored)
            armorOut.close();

        // The whole message is buffered in memory before it is returned as a stream.
        return new ByteArrayInputStream(byteOut.toByteArray());
    }
    
    /**
     * Create a detach signature of the given data.
     * 
     * @param in
     *            the input
     * @param secretKeyRing
     *            the key ring holding the key
     * @param passphrase
     *            the passphrase to access the key
     * @return the armored signature
     * @throws Exception
     */
    public InputStream createSignature(InputStream in, PGPSecretKeyRing secretKeyRing, char[] passphrase) throws Exception
    {
    	// Produces a detached SHA-512 binary-document signature in armored form.
    	int hash = HashAlgorithmTags.SHA512;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ArmoredOutputStream armoredOut = new ArmoredOutputStream(byteOut);
        armoredOut.setHeader("Version", ZtrusteeConstants.getVersionedName());
        if (passphrase == null)
            passphrase = ZtrusteeConstants.defaultPassphrase();

        // get the signing key from the secret key ring
        PGPSecretKey secretKey = KeyManager.getMasterKey(secretKeyRing);

        PGPPrivateKey privateKey = secretKey.extractPrivateKey(decryptorBuilderFor(passphrase));

        // Create the signature and set its properties
        PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), hash).setProvider("BC"));
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, privateKey);

        // Generate the detached signature from input text
        int ch;
        // Reads the input to its end one byte at a time, feeding each byte to the signature.
        while ((ch = in.read()) >= 0) { // Reading text to sign
            signatureGenerator.update((byte) ch);
        }

        signatureGenerator.generate().encode(new BCPGOutputStream(armoredOut));

        // Both the caller's input and the armor stream are closed; closing the armor stream writes
        // its footer, and byteOut is complete only after that.
        in.close();
        armoredOut.close();

        return new ByteArrayInputStream(byteOut.toByteArray());
    }
    
    /**
     * @param plain
     * @param signature
     * @param publicKeyRing
     * @return whether the signature is valid
     * @throws Exception
     */
    public boolean verifySignature(
    		String plain,
    		String signature,
            PGPPublicKeyRing publicKeyRing) throws Exception
    {
    	// Both strings go through String.getBytes with the platform default charset, so the plain
    	// bytes match only if the signer used the same encoding.
    	return verifySignature(new ByteArrayInputStream(plain.getBytes()), 
    			new ByteArrayInputStream(signature.getBytes()),
    			publicKeyRing);
    }
    
    /**
     * @param plainIn
     * @param signatureIn
     * @param publicKeyRing
     * @return whether the signature is valid
     * @throws Exception
     */
    public boolean verifySignature(
                   InputStream plainIn,
                   InputStream signatureIn, 
                   PGPPublicKeyRing publicKeyRing) throws Exception {
        boolean ret = false;

        // Accepts armored or binary signature input.
        signatureIn = PGPUtil.getDecoderStream(signatureIn);

        PGPObjectFactory objectFactory = new PGPObjectFactory(signatureIn);
        PGPSignatureList signatureList = null;
        PGPSignature signature = null;

        // Try to search the signature for the signature list
        PGPOnePassSignature onePassSignature = null;
        PGPPublicKey signatureKey = null;
        int signatureIndex = -1;
 
        // Compressed data?
        Object o = objectFactory.nextObject();
        // Compressed input is unwrapped, and later objects are read from inside it.
        if (o instanceof PGPCompressedData)
        {
             PGPObjectFactory newFactory = new PGPObjectFactory(((PGPCompressedData)o).getDataStream());
             o = newFactory.nextObject();
             objectFactory = newFactory;
        }

        //if One pass signature we need the trusted ring to verify (otherwise not needed).
        if (o instanceof PGPOnePassSignatureList)
        {
            PGPOnePassSignatureList sigList = (PGPOnePassSignatureList) o;
            OnePassSignatureInfo info = getOnePassSignature(sigList, publicKeyRing);
            onePassSignature = info.onePassSignature;
            signatureIndex = info.signatureIndex;
            signatureKey = info.signatureKey;
            if (onePassSignature != null) // Init only if not null
                onePassSignature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), signatureKey);
 
            o = objectFactory.nextObject();
        }
 
        // If literal data
        if (o instanceof PGPLiteralData)
        {
        	PGPLiteralData literalData = (PGPLiteralData)o;
            OutputStream out = new ByteArrayOutputStream(); 
            onePassSignature = updateSignature(literalData, onePassSignature, out);
            if (onePassSignature != null)
            {
                o = (PGPSignatureList) objectFactory.nextObject();
            }
        }

        // A detached signature starts here directly, as a signature list is the first object in
        // its input.
        if (o instanceof PGPSignatureList)
        {
        	signatureList = (PGPSignatureList) o;
 
            if (signatureIndex != -1)
            {
                // The one-pass signature took the literal data; plainIn is checked once, below.
                signature = signatureList.get(signatureIndex);
            }
            else
            {
                // Detached input uses the first signature in the list.
                signature = signatureList.get(0);
            }
            
            // Plain old signature.
            InputStream in = new BufferedInputStream(plainIn);
            // The key is looked up by the signature's key id in the given ring, and
            // KeyManager.isValid must accept it.
            PGPPublicKey key = publicKeyRing.getPublicKey(signature.getKeyID());
            if (!KeyManager.isValid(key))
                throw new PGPException("Signature key is not valid.");
            signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);
            int ch;
            // plainIn is hashed byte by byte, closed, and then checked against the signature.
            while ((ch = in.read()) >= 0) {
                signature.update((byte) ch);
            }
            in.close();
            
            ret = signature.verify();
        }

        // Stays false when no signature list was reached, for example when the first packet is of
        // some other kind.
        return ret;
    }
    
    /**
     * Checks every POSITIVE_CERTIFICATION on the key against the key itself and its first user id.
     * It returns true only if at least one is found and all of them verify; for example, two
     * certifications with one bad returns false, and none at all returns false.
     */
    public boolean verifySelfSignature(PGPPublicKey signedKey) throws PGPException, SignatureException
    {
        boolean found = false;
        boolean valid = true;
        
        // Verify that the key is signed by itself
        Iterator<PGPSignature> sigI = signedKey.getSignatures();
        while (sigI.hasNext())
        {
        	PGPSignature sig = sigI.next();
        	switch (sig.getSignatureType())
        	{
        	case PGPSignature.POSITIVE_CERTIFICATION:
                // Iterator.next throws NoSuchElementException when the key has no user id.
                String userID = (String)signedKey.getUserIDs().next();
                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(getDefaultProvider()), signedKey);
                valid = valid && sig.verifyCertification(userID, signedKey);
                found = true;
                break;
        	}
        }
        
        return valid && found;
    }
    
    /**
     * Checks every DEFAULT_CERTIFICATION against signedKey's first user id, and every
     * CERTIFICATION_REVOCATION in key-to-key form, all with signingKey. It returns true only if at
     * least one such signature exists and all of them verify.
     */
    public boolean verifyKeySignature(PGPPublicKey signingKey, PGPPublicKey signedKey) throws PGPException, SignatureException
    {
        boolean found = false;
        boolean valid = true;
        
        // Verify that the key is signed by the signing key
        Iterator<PGPSignature> sigI = signedKey.getSignatures();
        while (sigI.hasNext())
        {
        	PGPSignature sig = sigI.next();
        	switch (sig.getSignatureType())
        	{
        	case PGPSignature.DEFAULT_CERTIFICATION:
                String userID = (String)signedKey.getUserIDs().next();
                sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(getDefaultProvider()), signingKey);
                valid = valid && sig.verifyCertification(userID, signedKey);
                found = true;
                break;
        	case PGPSignature.CERTIFICATION_REVOCATION:
        	    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(getDefaultProvider()), signingKey);
                // The revocation is verified in the two-key form, with signingKey as the signer
                // over signedKey, rather than against a user id.
                valid = valid && sig.verifyCertification(signingKey, signedKey);
                found = true;
                break;
        	}
        }
        
        return valid && found;
    }

    /**
     * PGPSecretKeyRing.getSecretKey returns the ring's master key, so the master signs the payload
     * and also sets the signature's algorithm.
     */
    public String detachSign(String payload, PGPSecretKeyRing secring, char[] passphrase) throws PGPException, SignatureException, IOException
    {
    	int hash = HashAlgorithmTags.SHA512;
    	
        PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(secring.getSecretKey().getPublicKey().getAlgorithm(), hash).setProvider("BC"));

        if (passphrase == null)
            passphrase = ZtrusteeConstants.defaultPassphrase();

        // IOUtils.toInputStream(String) encodes with the platform default charset, so verifiers
        // must hash the same bytes.
        InputStream in = IOUtils.toInputStream(payload);
        PGPPrivateKey privateKey = secring.getSecretKey().extractPrivateKey(decryptorBuilderFor(passphrase));
        signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, privateKey);
        
        int ch;
        while ((ch = in.read()) >= 0)
        {
            signatureGenerator.update((byte) ch);
        }
        
        ByteArrayOutputStream sigOut = new ByteArrayOutputStream();
        ArmoredOutputStream armorOut = new ArmoredOutputStream(sigOut);
        armorOut.setHeader("Version", ZtrusteeConstants.getVersionedName());
        signatureGenerator.generate().encode(new BCPGOutputStream(armorOut));
        in.close();
        // Closing the armor stream writes its footer; the result is ASCII, so decoding it as UTF-8
        // returns the armored text unchanged.
        armorOut.flush();
        armorOut.close();

        return new String(sigOut.toByteArray(), "UTF-8");

    }
}
