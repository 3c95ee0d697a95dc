package com.nordevex.ztrustee.crypto;

import com.nordevex.ztrustee.ZtrusteeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * The KeyRingHolder holds a pair of KeyRing collections together with a
 * default public key ring.
 */
public class PGPKeyRingHolder {

    private PGPSecretKeyRingCollection secrings;
    private PGPPublicKeyRingCollection pubrings;
    private PGPPublicKeyRing defaultKeyRing;

    /**
     * Create a new KeyRing Holder with a public, private key ring pair.
     * Initializes defaultKeyRing with the public ring matching defaultKey. If
     * defaultKey is not found, an exception is thrown.
     * 
     * Also see {@link #PGPKeyRingHolder(PGPSecretKeyRingCollection,
     * PGPPublicKeyRingCollection)}.
     * 
     * @param secKey
     * @param pubKey
     * @param defaultKeyFp
     * @throws ZtrusteeException
     * @throws PGPException
     */
    public PGPKeyRingHolder(PGPSecretKeyRingCollection secKey,
    PGPPublicKeyRingCollection pubKey,
    Fingerprint defaultKeyFp)
    throws ZtrusteeException, PGPException {

        this.secrings = secKey;
        this.pubrings = pubKey;
        this.defaultKeyRing = null;

        // Throws if no default ring is found or its master key is expired or revoked.
        initDefaultKeyRing(defaultKeyFp);
    }

    private void initDefaultKeyRing(Fingerprint defaultKeyFp)
    throws ZtrusteeException {
        if (defaultKeyFp != null) {
            // There is no break, so if several rings contain the key ID the last one wins; a
            // subkey ID matches its ring as well as a master key ID does.
            for (final Iterator<?> i = pubrings.getKeyRings(); i.hasNext();) {
                final PGPPublicKeyRing keyRing = (PGPPublicKeyRing)i.next();
                if (keyRing.getPublicKey(defaultKeyFp.getKeyId()) != null) {
                    this.defaultKeyRing = keyRing;
                }
            }
        } else if (pubrings.getKeyRings().hasNext()){
           // With no fingerprint, the first ring in collection order becomes the default.
           this.defaultKeyRing = (PGPPublicKeyRing)pubrings.getKeyRings().next();
        }


        if (this.defaultKeyRing == null) {
            throw new ZtrusteeException("Default key not found");
        }

        // Only the master key's validity is checked, not the validity of its subkeys.
        if (!KeyManager.isValid(this.defaultKeyRing.getPublicKey())) {
            throw new ZtrusteeException("Invalid client key");
        }
    }

    /**
     * Create a new KeyRing Holder with a public, private key ring pair. The
     * first public key ring becomes the default key ring.
     */
    public PGPKeyRingHolder(PGPSecretKeyRingCollection secKey,
    PGPPublicKeyRingCollection pubKey) throws ZtrusteeException, PGPException{
        this(secKey, pubKey, null);
    }

    /**
     * Create a new KeyRing Holder with a public, private key ring pair.
     * Initializes defaultKeyRing with the public ring matching defaultKey. If
     * defaultKey is not found, an exception is thrown.
     * 
     * Also see {@link #PGPKeyRingHolder(PGPSecretKeyRingCollection,
     * PGPPublicKeyRingCollection, Fingerprint)}.
     * 
     * @param secringIn
     * @param pubringIn
     * @param defaultKey
     * @throws ZtrusteeException
     */
    public PGPKeyRingHolder(final InputStream secringIn,
    final InputStream pubringIn, Fingerprint defaultKey)
    throws ZtrusteeException {
        try {
            pubrings = new PGPPublicKeyRingCollection(pubringIn);
            // Closed explicitly so that close errors are reported; the finally block only closes
            // quietly what is left after a failure.
            pubringIn.close();

            secrings = new PGPSecretKeyRingCollection(secringIn);
            secringIn.close();
        } catch (final Exception e) {
            throw new ZtrusteeException("Failed to read keyring file(s)", e);
        } finally {
            IOUtils.closeQuietly(pubringIn);
            IOUtils.closeQuietly(secringIn);
        }

        initDefaultKeyRing(defaultKey);
    }

    /** @return this KeyRingHolder's collection of public keys. */
    public PGPPublicKeyRingCollection getPublicKeyRingCollection() {
        return pubrings;
    }

    /** @return this KeyRingHolder's collection of secret keys. */
    public PGPSecretKeyRingCollection getSecretKeyRingCollection() {
        return secrings;
    }

    /**
     * @return the secret key ring matching the default public key
     * @throws PGPException
     */
    public PGPSecretKeyRing getSecretKeyRing() throws PGPException {
        // The secret ring is looked up by the default ring's master key ID.
        return secrings.getSecretKeyRing(defaultKeyRing.getPublicKey().getKeyID());
    }

    /**
     * @return the default public key ring.
     */
    public PGPPublicKeyRing getPublicKeyRing() {
        return defaultKeyRing;
    }

    /**
     * @return SecretKeyRing
     */
    public PGPSecretKeyRing getSecretKeyRing(Fingerprint fp){
        try {
            // The lookup uses the key ID only, so the key length and algorithm in fp are ignored.
            return secrings.getSecretKeyRing(fp.getKeyId());
        } catch (PGPException e) {
            // A lookup error is reported as null, the same as a missing ring.
            return null;
        }
    }

    /**
     * @return PubliKeyRing
     */
    public PGPPublicKeyRing getPublicKeyRing(Fingerprint fp){
        try {
            return pubrings.getPublicKeyRing(fp.getKeyId());
        } catch (PGPException e) {
            return null;
        }
    }

    /** @return the default keypair. */
    public PGPKeyPair getPrimaryKeyPair(char[] passphrase) throws PGPException {
        return new PGPKeyPair(
            getPublicKeyRing().getPublicKey(),
            getSecretKeyRing().getSecretKey().extractPrivateKey(
                Crypto.decryptorBuilderFor(passphrase)));
    }

    /**
     * Adds public keys to the holder; a ring of the default key replaces the
     * default key ring.
     */
    public void addKeyRing(PGPPublicKeyRing keyRing) {
        this.pubrings = PGPPublicKeyRingCollection.addPublicKeyRing(
            this.pubrings, keyRing);
        // Master key IDs are compared, so a new ring for the default key also replaces the cached
        // default ring.
        if (keyRing.getPublicKey().getKeyID() == defaultKeyRing.getPublicKey().getKeyID())
            this.defaultKeyRing = keyRing;
    }

    /**
     * Add SecretKeys to the holder.
     */
    public void addKeyRing(PGPSecretKeyRing keyRing) {
        this.secrings = PGPSecretKeyRingCollection.addSecretKeyRing(
            this.secrings, keyRing);
    }

    /**
     * Remove keys from the holder.
     */
    public void removeKeyRing(PGPPublicKeyRing keyRing) {
        this.pubrings = PGPPublicKeyRingCollection.
          removePublicKeyRing(this.pubrings, keyRing);
    }

    /**Adds a key to the default key ring*/
    public void addKey(PGPPublicKey key) {
        // The old ring is removed and the new one added, because inserting a key produces a new
        // ring object.
        this.pubrings = PGPPublicKeyRingCollection.removePublicKeyRing(
            this.pubrings, this.defaultKeyRing);
        this.defaultKeyRing = PGPPublicKeyRing.insertPublicKey(
            this.defaultKeyRing, key);
        this.pubrings = PGPPublicKeyRingCollection.addPublicKeyRing(
            this.pubrings, this.defaultKeyRing);
    }

    /**
     * Writes keys to the appropriate streams.
     */
    public void writeKeyRings(OutputStream secringOut, OutputStream pubringOut)
    throws IOException {
        // Public rings are written before secret rings, and both streams are flushed but not
        // closed.
        this.getPublicKeyRingCollection().encode(pubringOut);
        pubringOut.flush();
        this.getSecretKeyRingCollection().encode(secringOut);
        secringOut.flush();
    }

    /**
     * Merge existing keyRing for the corresponding fp or create a new one
     */
    public void mergeKeyRing(PGPPublicKeyRing keyRing)
    throws ZtrusteeException {
        // The fingerprint comes from the master key, and the lookup then goes by its key ID.
        Fingerprint fp = Fingerprint.of(keyRing);
        PGPPublicKeyRing match = getPublicKeyRing(fp);
        if (match == null) {
            this.addKeyRing(keyRing);
        } else {
            // The local ring is the merge destination, so nothing it holds is lost; the incoming
            // ring only adds to it.
            PGPPublicKeyRing merged = KeyManager.mergeRings(match, keyRing);
            // The old ring is removed before the merged one is added, so the collection never
            // holds both.
            this.removeKeyRing(match);
            this.addKeyRing(merged);
        }
    }
}
