/*
 * Runs round trips through the Crypto singleton using throwaway identities from Fixtures.identity.
 * The tests cover encrypting and signing between two identities, detached signatures, fingerprint
 * parsing, and merging a ring that carries a new certification. No server is involved.
 */
package com.nordevex.ztrustee.crypto;

import static com.nordevex.ztrustee.Fixtures.identity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordevex.ztrustee.ZtrusteeConstants;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.json.JSONObject;
import org.junit.Test;

public class CryptoTest {

    @Test
    public void payloadEncryptedForAnotherIdentityDecryptsWithItsSignatureChecked() throws Exception {
        PGPKeyRingHolder alice = identity("alice");
        PGPKeyRingHolder bob = identity("bob");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("count", 3);

        // Alice signs with her secret ring, and the payload is encrypted to Bob's public
        // collection. The result is a map whose "payload" entry holds the armored text.
        Map<String, Object> sent = Crypto.getInstance().encryptPayload(values, bob.getPublicKeyRingCollection(),
                alice.getSecretKeyRing(), Fingerprint.of(bob.getPublicKeyRing()));

        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        // Bob's secret ring decrypts the payload, and Alice's public ring is supplied to check the
        // signature. The clear text is written into the stream.
        Crypto.getInstance().decryptString((String) sent.get("payload"), alice.getPublicKeyRing(),
                bob.getSecretKeyRing(), null, clear);
        // The clear text is the JSON form of the values map, so the count of 3 comes back as an
        // int.
        assertEquals(3, new JSONObject(clear.toString("UTF-8")).getInt("count"));
    }

    @Test
    public void detachedSignatureVerifiesOnlyTheSignedText() throws Exception {
        PGPKeyRingHolder alice = identity("alice");
        String signature = Crypto.getInstance().detachSign("{\"a\":1}", alice.getSecretKeyRing(), null);

        assertTrue(Crypto.getInstance().verifySignature("{\"a\":1}", signature, alice.getPublicKeyRing()));
        // A signature over different text gives false rather than an exception.
        assertFalse(Crypto.getInstance().verifySignature("{\"a\":2}", signature, alice.getPublicKeyRing()));
    }

    @Test
    public void qualifiedFingerprintWithLowerCaseHexIsTheKeysOwn() throws Exception {
        Fingerprint fp = Fingerprint.of(identity("alice").getPublicKeyRing());

        // The qualified form is the key length, then R and a slash, then the hex. Equality must
        // ignore the case of the hex, because the text here is lower-case.
        assertEquals(fp, new Fingerprint(fp.getKeyLength() + "R/" + fp.getUnqualified().toLowerCase()));
    }

    @Test
    public void mergingTheOwnRingWithANewCertificationFilesItUnderTheUserIdOfTheDefaultRing() throws Exception {
        PGPKeyRingHolder alice = identity("alice");
        PGPKeyRingHolder bob = identity("bob");
        PGPPublicKeyRing ring = alice.getPublicKeyRing();
        // Bob's primary key certifies Alice's primary key. insertPublicKey returns a ring that
        // carries the certified key in place of the original one.
        PGPPublicKeyRing certified = PGPPublicKeyRing.insertPublicKey(ring, Crypto.getInstance().signPublicKey(
                ring.getPublicKey(), bob.getPrimaryKeyPair(ZtrusteeConstants.defaultPassphrase()),
                PGPSignature.DEFAULT_CERTIFICATION));

        // Merges the certified ring into Alice's holder, so her public ring should now carry Bob's
        // certification.
        alice.mergeKeyRing(certified);

        long bobsKey = bob.getPublicKeyRing().getPublicKey().getKeyID();
        boolean found = false;
        // Looks only among the signatures filed under Alice's user id. A certification filed
        // anywhere else would not count.
        for (Iterator<?> i = alice.getPublicKeyRing().getPublicKey().getSignaturesForID("alice <alice@example.com>");
                i.hasNext();) {
            // Using |= means that any one signature made by Bob's key is enough.
            found |= ((PGPSignature) i.next()).getKeyID() == bobsKey;
        }
        assertTrue(found);
    }
}
