package com.nordevex.ztrustee.crypto;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.util.encoders.Hex;

/**
 * This is an immutable fingerprint.  Also see {@link KeyServer#get}.
 *
 * It keeps the bytes as a String that represents a unqualified hex fingerprint
 * in the format stored in PGPPublicKey's (fingerprints built from a key are
 * upper-cased), together with the key length and algorithm that make up a
 * fully-qualified fingerprint.  This format resembles the
 * *key_length*, *algorithm*, and *hash* columns returned from a query to an
 * HKP Key Server.
 *
 */
public final class Fingerprint implements PublicKeyAlgorithmTags {
    /**
     * The pattern is not anchored and is used with find(), so surrounding text is tolerated; e.g.
     * "2048R/abcd" gives length 2048, algorithm 'R' and hash "ABCD" once upper-cased.
     */
    private static final Pattern RE = Pattern
        .compile("([0-9]+)([A-Za-z])/([A-Fa-f0-9]+)");

    private int keyLength;
    /** ('R', 'D' or 'g'). */
    private char algorithm;
    private String unqualified;

    /** N.B. must not clash with any algorithm character. */
    private static char NO_SUCH_ALGORITHM = (char) 0xff;

    /** Maps from a PublicKeyAlgorithmTags constant to a character. */
    private static char algorithmChar(int algorithm) {
        // The three RSA tags map to one character and the two ElGamal tags to another, so the
        // exact tag cannot be recovered from a fingerprint.
        switch (algorithm) {
            case RSA_GENERAL:
            case RSA_ENCRYPT:
            case RSA_SIGN: {
                return 'R';
            }
            case ELGAMAL_ENCRYPT :
            case ELGAMAL_GENERAL: {
                return 'g';
            }
            case DSA:             return 'D';
        }

        // Returned rather than thrown so that of(PGPPublicKey) can build a fingerprint for any
        // algorithm; getAlgorithmChar turns this value into an exception.
        return NO_SUCH_ALGORITHM;
    }

    private static void validateAlgorithm(char algorithm)
    throws NoSuchAlgorithmException {
        // Only the three characters that algorithmChar can produce are accepted.
        switch (algorithm) {
            case 'R':               break;
            case 'g':               break;
            case 'D':               break;
            default:                 throw
                new NoSuchAlgorithmException("Unknown algorithm: " + algorithm);
        }
    }

    /**
     * Also see {@link #algorithmChar}.
     *
     * @param algorithm from {@link PGPPublicKey#getAlgorithm}.
     */
    public static char getAlgorithmChar(int algorithm)
    throws NoSuchAlgorithmException {
        char ret = algorithmChar(algorithm);
        if (ret == NO_SUCH_ALGORITHM)
            throw new NoSuchAlgorithmException(Integer.toString(algorithm));
        return ret;
    }

    /**
     * Constructs a fingerprint from the given string.
     *
     * @param qualified in the format documented for {@link Fingerprint}.
     */
    public Fingerprint(String qualified) throws ParseException {
        parseQualified(qualified);
    }

    /**
     * Constructs a fingerprint from the given parts.
     *
     * @param keyLength length of the key in bits.
     * @param algorithm ('R', 'D' or 'g').
     * @param unqualifiedCaseInsensitive
     */
    private Fingerprint(int keyLength, char algorithm,
                        String unqualifiedCaseInsensitive) {
        this.keyLength = keyLength;
        this.algorithm = algorithm;
        this.unqualified = unqualifiedCaseInsensitive
            .toUpperCase(); /* for consistency with PGPPublicKey */
    }

    private void parseQualified(String qualified) throws ParseException {
        Matcher m = RE.matcher(qualified);
        // Because find() is used, input with extra text before or after a valid fingerprint still
        // parses.
        if (!m.find() || m.groupCount() != 3)
            throw new ParseException("Invalid qualified fingerprint: "
                                     + qualified, 0);
        // A length too large for an int throws NumberFormatException here, not ParseException.
        this.keyLength = Integer.parseInt(m.group(1));
        this.algorithm = m.group(2).charAt(0);
        try {
            validateAlgorithm(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ParseException(e.getMessage(), 0);
        }
        // Upper-cased so that parsed fingerprints and fingerprints built from keys compare equal.
        unqualified = m.group(3).toUpperCase();
    }

    public static Fingerprint of(PGPPublicKey key) {
        try {
            // An unknown algorithm yields the sentinel character instead of an exception.
            return new Fingerprint(
                key.getBitStrength(),
                algorithmChar(key.getAlgorithm()),
                new String(Hex.encode(key.getFingerprint()), "UTF-8")
                    .toUpperCase());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }

    public static Fingerprint of(PGPPublicKeyRing keyring) {
        // Uses the ring's master key.
        return of(keyring.getPublicKey());
    }

    /** @return the number of bits in the key (eg, 2048). */
    public int getKeyLength() { return keyLength; };

    /** @return e.g. 'R'. */
    public char getAlgorithm() { return algorithm; };

    /** @return ignoring {@link #getAlgorithm} and {@link #getKeyLength}.  */
    public String getUnqualified() { return unqualified; };

    /**@return the qualified fingerprint string */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(keyLength);
        sb.append(algorithm);
        sb.append('/');
        sb.append(unqualified);

        return sb.toString();
    }

    /**@return the key id from the unqualified Fingerprint */
    public long getKeyId(){
        // The key ID is the last 16 hex digits of a 40-digit fingerprint, so a shorter hash throws
        // StringIndexOutOfBoundsException. It is parsed as two 8-digit halves because
        // Long.parseLong rejects 16-digit values above 7FFFFFFFFFFFFFFF.
        String first = unqualified.substring(24, 32);
        String last = unqualified.substring(32, 40);
        long temp = Long.parseLong(first, 16);
        temp = temp << 32;
        // The low half is below 2^32, so adding it acts like OR; e.g. halves 89ABCDEF and 01234567
        // give 0x89ABCDEF01234567, which is a negative long, as PGP key IDs can be.
        return (temp + (Long.parseLong(last, 16)));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal fingerprints always share a hash code.
        return unqualified.hashCode() ^ keyLength ^ algorithm;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Fingerprint) {
            Fingerprint fpOther = (Fingerprint) other;
            return (fpOther.keyLength == keyLength
                    && fpOther.algorithm == algorithm
                    && fpOther.unqualified.equals(unqualified));
        }

        return false;
    }
}
