/*
 * Stores a fresh ring on the HKP key server that Fixtures starts, then asks for it back by
 * fingerprint and compares the fingerprints.
 */
package com.nordevex.ztrustee.crypto;

import static org.junit.Assert.assertEquals;

import com.nordevex.ztrustee.Fixtures;
import com.nordevex.ztrustee.ZtrusteeConstants;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.junit.Test;

public class HkpKeyServerTest {

    @Test
    public void givesBackAPutRingByItsFingerprint() throws Exception {
        // Called only to make sure the servers are listening before HkpKeyServer connects to the
        // HKP port.
        Fixtures.server();
        PGPPublicKeyRing ring = Fixtures.identity("keyserver").getPublicKeyRing();
        HkpKeyServer hkp = new HkpKeyServer("localhost", ZtrusteeConstants.HKP_PORT);

        hkp.put(ring);

        String armored = hkp.get(Fingerprint.of(ring));
        // get returns armored text. Reading it back as a collection and taking the first ring lets
        // the fingerprints be compared.
        PGPPublicKeyRing got = (PGPPublicKeyRing) KeyManager.readPublicKeyRingCollection(armored).getKeyRings().next();
        assertEquals(Fingerprint.of(ring), Fingerprint.of(got));
    }
}
