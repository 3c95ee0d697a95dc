package com.nordevex.ztrustee.crypto;

import com.nordevex.ztrustee.ZtrusteeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Implements some static methods to manage PGP keys easily.
 */
public final class KeyManager {
	
	/**
	 * Prevent initialization of this class.
	 */
	private KeyManager() {
		// Do Nothing.
	}

	/**
	 * This method takes the provided String <tt>publicKeys</tt> param and 
	 * returns the PGPPublicKeyRingCollection equivalent.
	 * @param publicKeys
	 * @return The result of the transform.
	 * @throws IOException
	 * @throws PGPException
	 */
	public static PGPPublicKeyRingCollection readPublicKeyRingCollection(final String publicKeys) throws IOException, PGPException {
		// Uses the platform default charset, which is harmless for armored key text because it is
		// ASCII.
		return readPublicKeyRingCollection(new ByteArrayInputStream(
			publicKeys.getBytes()));
	}
	
	/**
	 * This method takes the provided InputStream <tt>publicKeyIn</tt> and converts it
	 * to a PGPPublicKeyRingCollection. 
	 * @param publicKeyIn
	 * @return The PGPPublicKeyRingCollection object.
	 * @throws IOException
	 * @throws PGPException
	 */
	public static PGPPublicKeyRingCollection readPublicKeyRingCollection(final InputStream publicKeyIn) throws IOException, PGPException {
		// The decoder stream accepts both ASCII-armored and binary key data.
		return new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(publicKeyIn));
	}
	
	/**
	 * Produces the ASCII Armored form of a public key.
	 * @param keyRing The keys to return.
	 * @return The ASCII Armored public key.
	 * @throws IOException
	 */
	public static String toAsciiArmoredString(final PGPPublicKeyRing keyRing) throws IOException {
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		final ArmoredOutputStream armoredOut = new ArmoredOutputStream(byteOut);
		
		keyRing.encode(armoredOut);
	    armoredOut.flush();
		byteOut.flush();
				
		// Closing the armored stream writes the closing armor lines, so toByteArray must be called
		// after close.
		armoredOut.close();
		byteOut.close();
		
		return new String(byteOut.toByteArray());
	}
	
	/**
	 * Find a key in the public key ring that is valid (not expired or
	 * revoked) and suitable for signing.
	 * 
	 * @return A key that can be used for signing, or null if no such key exists.
	 */
	public static PGPPublicKey getFirstSigningKey(final PGPPublicKeyRing keyRing) {
		final Iterator<PGPPublicKey> it = keyRing.getPublicKeys();
		while (it.hasNext()) {
			final PGPPublicKey key = it.next();
			// Returns the first valid signing key in ring order.
			if (isValid(key) && isSigningKey(key)) {
				return key;
			}
		}
		return null;
		
	}

    /**
     * Determine if the key is the signing key?
     * 
     * @param key The key to test.
     * @return true if <tt>key</tt> is a signing key; false otherwise.
     */
	public static boolean isSigningKey(final PGPPublicKey key) {
        if (!isValid(key))
            return false;
        // Keys of version 3 or earlier are accepted as signing keys without looking at any
        // signatures.
        if (key.getVersion() <= 3) return true;

        // Assume that any RSA sign-only keys can be used for signing
        if (key.getAlgorithm() == PublicKeyAlgorithmTags.RSA_SIGN) return true;

        // Otherwise we need to check the signature
        Iterator<PGPSignature> signatures = key.getSignatures();
        while (signatures.hasNext()) {
            PGPSignature sig = signatures.next();

            // Consider only signatures that are from the master key
            if (key.isMasterKey() && sig.getKeyID() != key.getKeyID()) continue;

            // Does it explicitly express the right to sign?
            PGPSignatureSubpacketVector hashed = sig.getHashedSubPackets();
            // A SIGN_DATA flag in either the hashed or the unhashed subpackets is enough.
            if (hashed != null && (hashed.getKeyFlags() & KeyFlags.SIGN_DATA) != 0) return true;
            
            PGPSignatureSubpacketVector unhashed = sig.getUnhashedSubPackets();
            if (unhashed != null && (unhashed.getKeyFlags() & KeyFlags.SIGN_DATA) != 0) return true;
        }

        return false;
	}

    /**
     * Get the signing key in the collection.
     * @param keyRing The key ring to get the signing key from.
     * @return The signing key.
     */
    public static PGPSecretKey getSigningKey(final PGPSecretKeyRing keyRing) {
        if (keyRing == null) {
            return null;
        }
        
        final Iterator<PGPSecretKey> i = keyRing.getSecretKeys();
        while (i.hasNext()) {
            final PGPSecretKey k = i.next();
            // This uses the library's own signing check, not the key-flag check in isSigningKey
            // above.
            if (isValid(k) && k.isSigningKey()) {
                return k;
            }
        }
        return null;
    }

    /**
     * Get the main UserId for a secret key.
     * 
     * @return The main UserId for <tt>key</tt>; or null if it has none.
     */
	public static String getMainUserId(PGPSecretKey key) {
		final Iterator<String> it = key.getUserIDs();
		// Only the first user ID in ring order is returned.
		if (it.hasNext()) {
			return it.next();
		} else {
			return null;
		}
	}

    /**
     * Get the valid "master key" of the key ring.
     * @return The master key.
     */
	public static PGPSecretKey getMasterKey(final PGPSecretKeyRing keyRing) {
		if (keyRing == null) {
			return null;
		}
		
		final Iterator<PGPSecretKey> it = keyRing.getSecretKeys();
		while (it.hasNext()) {
			final PGPSecretKey key = it.next();
			// An expired or revoked master key gives null, even though the ring does contain one.
			if (isValid(key) && key.isMasterKey()) {
				return key;
			}			
		}
		return null;
		
	}
	
	/**
	 * Determines whether this PGPPublicKey is expired or not.
	 * @param key The key to check
	 * @return true iff the key is expired
	 */
	public static boolean isExpired(PGPPublicKey key){
		final Date creationDate = getCreationDate(key);
		final Date expiryDate = getExpiryDate(key);
		Date now = new Date();
		// A key that is not yet created or is past its expiry counts as expired; the exact expiry
		// instant still counts as valid.
		if(now.compareTo(creationDate) >= 0 && (expiryDate == null || now.compareTo(expiryDate) <= 0)){
			return false;
		}
		else {
			return true;
		}
	}

    /**
     * Same as {@link #isValid(PGPPublicKey)} for the secret key's public part.
     * 
     * @return <tt>isValid(key.getPublicKey())</tt>
     */
    public static boolean isValid(PGPSecretKey key) {
        return isValid(key.getPublicKey());
    }

    /**
     * Is the key usable?  This is the opposite of 
     * {@link #isExpired(PGPPublicKey)} conjoined with {@link PGPPublicKey#isRevoked}.
     *
     * @return <tt>( !isExpired(key) && !key.isRevoked() )</tt>
     */
    public static boolean isValid(PGPPublicKey key) {
        return !isExpired(key) && !key.isRevoked();
    }

	/**
	 * Determines the creation date of the provided PGPPublicKey
	 * @param key The key to check
	 * @return The Creation Date of the Key
	 */
	public static Date getCreationDate(final PGPPublicKey key) {
		return key.getCreationTime();
	}

	/**
	 * Determines the expiry date of the provided PGPPublicKey
	 * @param key The key to check
	 * @return The Expiration Date of the Key, or <tt>null</tt> if the key never expires
	 */
	public static Date getExpiryDate(final PGPPublicKey key) {
		final Date creationDate = getCreationDate(key);
				
		// Zero valid days means the key never expires.
		if (key.getValidDays() == 0) {
			return null;
		} else {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(creationDate);
			// Whole calendar days are added, e.g. a key created on the 1st with 30 valid days
			// expires on the 31st at the same time of day.
			calendar.add(Calendar.DAY_OF_MONTH,key.getValidDays());
			return calendar.getTime();
		}
		
		
	}

	/**
	 * Get the Date of the key Creation.
	 * 
	 * @param masterKey The secret key to check
	 * @return The date that the key was created.
	 */
	public static Date getCreationDate(PGPSecretKey masterKey) {
		return getCreationDate(masterKey.getPublicKey());
	}
	
    /**
     * Get a key from a particular key ring, by its Fingerprint.
     * @return The PGPPublicKey belonging to the <tt>fingerprint</tt> param, or
     * null if that fingerprint was not found in the keyring.
     */
    public static PGPPublicKey getKey(
            final PGPPublicKeyRingCollection publicKeyRings,
            final Fingerprint fingerprint) {
        for(final Iterator<PGPPublicKeyRing> ringI =
            publicKeyRings.getKeyRings(); ringI.hasNext();) {
            final PGPPublicKeyRing ring = ringI.next();
            for(final Iterator<PGPPublicKey> keyI =
                ring.getPublicKeys(); keyI.hasNext();) {
                final PGPPublicKey key = keyI.next();
                // Expired or revoked keys are skipped even when the fingerprint matches; subkeys
                // are searched as well as master keys.
                if (isValid(key) && Fingerprint.of(key).equals(fingerprint)) {
                    return key;
                }
            }
        }

        return null;
    }
	
	/**
	 * Merge two key rings (public parts only)with the same primary key.
	 * The usual case when merging key rings is the case where we fetch a key
	 * from a key server, and we want to merge it with a matching local key.
	 * Of course the local key may be newer than the remote key.
	 * 
	 * Since the master fingerprints of both key rings match,
	 * the data we add will be used only from the sub keys of the remote key.
	 * 
	 * Even if the local keyRing is newer than the remote keyRing,
	 * we do not discard any key added locally. Instead we merge all the sub keys
	 * of the remote key with the PGPPublicKeys in the local key.
	 * 
	 * However, the information in the local key is not overwritten in any way.
	 * Hence if the remote key ring has an older primary key revocation signature,
	 * and an already added revocation signature exists locally, the key will remain
	 * revoked. The caller of this method should take care in deciding whether local
	 * or remote data are up to date.
	 * 
	 * @param dstRing The local key ring.
	 * @param srcRing The remote key ring.
	 * @return A merged key ring.
	 * @throws ZtrusteeException
	 */
	public static PGPPublicKeyRing mergeRings(PGPPublicKeyRing dstRing, final PGPPublicKeyRing srcRing) throws ZtrusteeException {
		
		// Fail if the primary key fingerprints do not match.
		if (!Fingerprint.of(dstRing.getPublicKey()).equals(Fingerprint.of(srcRing.getPublicKey()))) {
			throw new ZtrusteeException("Cannot merge keyrings, primary key fingerprints do not match");
		}
		
        // For each subkey in the source ring.
        final Iterator<PGPPublicKey> srcKeyI = srcRing.getPublicKeys();
        while (srcKeyI.hasNext()) {
            final PGPPublicKey srcKey = srcKeyI.next();
            // Keys are matched by their 64-bit key ID only.
            PGPPublicKey dstKey = dstRing.getPublicKey(srcKey.getKeyID());
            if (dstKey == null) {
                // If this key doesn't exist in local ring, just add it.
                // No need to conjur up a fictions merge signature.
                dstRing = PGPPublicKeyRing.insertPublicKey(dstRing, srcKey);
            } else {
                // Otherwise, merge all signatures on the source key into
                // the target key.
                final Map<String, PGPSignature> srcSigs = mapSigs(srcKey);
                // Signatures are keyed by their encoded bytes, so an identical signature is never
                // added twice.
                final Map<String, PGPSignature> dstSigs = mapSigs(dstKey);
                for (Map.Entry<String, PGPSignature> srcSigEnt : srcSigs.entrySet()) {
                    if (!dstSigs.containsKey(srcSigEnt.getKey())) {
                        // A certification bound to a user ID is reattached under that same ID; any
                        // other signature goes directly on the key.
                        String userId = userIdOf(srcKey, srcSigEnt.getValue());
                        dstKey = userId == null ? PGPPublicKey.addCertification(dstKey, srcSigEnt.getValue())
                                : PGPPublicKey.addCertification(dstKey, userId, srcSigEnt.getValue());
                    }
                }
                // Replaces the key with the same ID in the ring.
                dstRing = PGPPublicKeyRing.insertPublicKey(dstRing, dstKey);
            }
        }
		
		return dstRing;
	}

	/** @return the user ID that sig certifies on pubkey, or null if it certifies none. */
	private static String userIdOf(final PGPPublicKey pubkey, final PGPSignature sig) {
		final Iterator<String> idI = pubkey.getUserIDs();
		while (idI.hasNext()) {
			final String id = idI.next();
			final Iterator<?> sigI = pubkey.getSignaturesForID(id);
			while (sigI.hasNext()) {
				// Compares object identity, so sig must be an instance taken from this same key.
				if (sigI.next() == sig) {
					return id;
				}
			}
		}
		return null;
	}

	private static Map<String, PGPSignature> mapSigs(final PGPPublicKey pubkey) throws ZtrusteeException {
		try {
		    final Map<String, PGPSignature> result = new HashMap<String, PGPSignature>();
		    final Iterator<PGPSignature> sigI = pubkey.getSignatures();
		    while (sigI.hasNext()) {
		        final PGPSignature sig = sigI.next();
		        // The encoded bytes act as the signature's identity for duplicate detection.
		        result.put(new String(sig.getEncoded()), sig);
		    }
		    return result;
		} catch (IOException e) {
			throw new ZtrusteeException(e);
		}
	}
		
}
