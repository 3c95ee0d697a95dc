/*
 * Drives ClientConnection against the local server that Fixtures starts, using clients created in
 * temporary folders. The tests cover reading the server fingerprint, registering under each
 * protocol, activation, entropy, refreshing keys from the key server and token rotation.
 * Registration through Fixtures.registered must happen first for any call that needs a registered
 * client.
 */
package com.nordevex.ztrustee.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordevex.ztrustee.ActivationRequest;
import com.nordevex.ztrustee.ClientConnection;
import com.nordevex.ztrustee.ClientFactory;
import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.EntropyFormat;
import com.nordevex.ztrustee.Fixtures;
import com.nordevex.ztrustee.KeyLength;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.ZtrusteeConstants;
import com.nordevex.ztrustee.ZtrusteeException;
import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.HkpKeyServer;
import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;

import java.io.File;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientConnectionImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh factory for each test instance. It keeps no state that the tests depend on.
     */
    private final ClientFactory factory = new ClientFactoryImpl();

    /**
     * A new 1024-bit client in its own new folder, connected but not registered. This is used
     * where a test needs a client that has not registered.
     */
    private ClientConnection unregistered(ServerInfo server) throws Exception {
        return factory.connect(factory.createNewClient(KeyLength.L_1024, tmp.newFolder()), server);
    }

    @Test
    public void readsTheServerFingerprint() throws Exception {
        ServerInfo server = Fixtures.localhost().build();
        // Reading the fingerprint works before registration, and it must equal the one the server
        // generated for itself.
        assertEquals(Fixtures.server().getFingerprint(), unregistered(server).readRemoteFingerprint(server));
    }

    @Test
    public void registersUnderJsonEncrypt() throws Exception {
        registerSaveAndReconnect(ServerInfo.PROTOCOL_JSON_ENCRYPT);
    }

    @Test
    public void registersUnderJsonSign() throws Exception {
        registerSaveAndReconnect(ServerInfo.PROTOCOL_JSON_SIGN);
    }

    /**
     * Registers, saves the config, reopens it from the folder and reconnects. This checks that
     * registration, the protocol and the server fingerprint survive on disk.
     */
    private void registerSaveAndReconnect(String protocol) throws Exception {
        File dir = tmp.getRoot();
        ClientConnection conn = Fixtures.registered(dir, protocol);
        assertTrue(conn.isRegistered());
        ClientInfo client = conn.getClientInfo();
        // The server fingerprint learned while registering is stored under the host name
        // "localhost" in the client's server list.
        assertEquals(Fixtures.server().getFingerprint(), client.getServerInfo("localhost").getFingerprint());
        client.saveConfig(dir);

        ClientInfo reopened = factory.openClient(dir);
        ClientConnection again = factory.connect(reopened, reopened.getServerInfo("localhost"));
        assertTrue(again.isRegistered());
        assertEquals(protocol, again.getServerInfo().getProtocol());
        // Drawing 4 bytes shows that the reopened client is accepted as registered without
        // registering again.
        assertEquals(4, again.entropy(4).length);
    }

    @Test
    public void requestsActivation() throws Exception {
        // Sends a full activation request from a client that is already registered.
        Fixtures.registered(tmp.getRoot(), ServerInfo.PROTOCOL_JSON_ENCRYPT).requestActivation(
                new ActivationRequest.Builder().contact("ops@example.com").justification("new host")
                        .notified("a@example.com", "b@example.com").group("hosts").build());

        ClientConnection fresh = unregistered(Fixtures.localhost().build());
        // For a fresh client, registerAndActivate does both steps, and the client counts as
        // registered afterwards.
        fresh.registerAndActivate(new ActivationRequest.Builder().org("acme").auth("code").justification("new host")
                .build());
        assertTrue(fresh.isRegistered());
    }

    @Test
    public void activationNeedsAnOrgAndARegistration() throws Exception {
        ClientConnection fresh = unregistered(Fixtures.localhost().build());
        try {
            // An organization of only a space is rejected, and the client is left unregistered. So
            // the check happens before any registration is kept.
            fresh.registerAndActivate(new ActivationRequest.Builder().org(" ").justification("j").build());
            fail("activated without an organization");
        } catch (ZtrusteeException expected) {
            assertFalse(fresh.isRegistered());
        }
        try {
            // Without registration, requestActivation fails with exactly this message.
            fresh.requestActivation(new ActivationRequest.Builder().justification("j").build());
            fail("activation requested before registering");
        } catch (ZtrusteeException e) {
            assertEquals("Client registration required", e.getMessage());
        }
    }

    @Test
    public void drawsEntropy() throws Exception {
        ClientConnection conn = Fixtures.registered(tmp.getRoot(), ServerInfo.PROTOCOL_JSON_ENCRYPT);
        assertEquals(16, conn.entropy(16).length);
        // RAW gives the 16 bytes as 32 lower-case hex digits. MD5 always gives 32 hex digits, and
        // SHA512 gives 128, whatever count is asked for.
        assertTrue(conn.entropyString(16, EntropyFormat.RAW).matches("[0-9a-f]{32}"));
        assertTrue(conn.entropyString(16, EntropyFormat.MD5).matches("[0-9a-f]{32}"));
        assertTrue(conn.entropyString(16, EntropyFormat.SHA512).matches("[0-9a-f]{128}"));
    }

    @Test
    public void refreshKeysFetchesTheKnownRingsAgain() throws Exception {
        ClientConnection conn = Fixtures.registered(tmp.getRoot(), ServerInfo.PROTOCOL_JSON_ENCRYPT);
        ClientInfo client = conn.getClientInfo();
        PGPKeyRingHolder other = Fixtures.identity("certifier");
        PGPPublicKeyRing own = client.getKeyRings().getPublicKeyRing();
        // A second identity certifies the client's own primary key. The certified ring is then
        // published to the key server, not given to the client.
        PGPPublicKey certified = Crypto.getInstance().signPublicKey(own.getPublicKey(),
                other.getPrimaryKeyPair(ZtrusteeConstants.defaultPassphrase()), PGPSignature.DEFAULT_CERTIFICATION);
        new HkpKeyServer("localhost", ZtrusteeConstants.HKP_PORT).put(PGPPublicKeyRing.insertPublicKey(own, certified));

        // The certification can only appear locally if refreshKeys fetches the client's known
        // rings from the key server again.
        conn.refreshKeys();

        long certifier = other.getPublicKeyRing().getPublicKey().getKeyID();
        boolean found = false;
        // The ring is looked up by the client's own fingerprint after the refresh.
        Iterator<?> sigs = client.getKeyRings().getPublicKeyRing(client.getFingerprint()).getPublicKey().getSignatures();
        while (sigs.hasNext()) {
            found |= ((PGPSignature) sigs.next()).getKeyID() == certifier;
        }
        assertTrue("refreshed ring lacks the new certification", found);
    }

    @Test
    public void tokenSyncChangesTheTokenAndRefusesAStaleOne() throws Exception {
        File dir = tmp.getRoot();
        // With tokenSync on, each answer carries the token that the next call must send. The
        // FileTokenStore keeps that token in dir for this server.
        ServerInfo server = Fixtures.localhost().tokenSync(true).build();
        FileTokenStore store = new FileTokenStore(dir, server);
        ClientConnection conn = factory.connect(factory.createNewClient(KeyLength.L_1024, dir), server, store);
        conn.register();
        // Registration already yields a token. Each entropy call then replaces it, so three reads
        // give three different tokens.
        String registered = store.getLastToken();
        conn.entropy(4);
        String stale = store.getLastToken();
        assertFalse(stale.isEmpty() || stale.equals(registered));
        conn.entropy(4);
        assertNotEquals(stale, store.getLastToken());

        // Forcing an old token back into the store makes the next call send it, and the server
        // rejects it with exactly this message.
        store.setNextToken(stale);
        try {
            conn.entropy(4);
            fail("a stale token was accepted");
        } catch (ZtrusteeException e) {
            assertEquals("Invalid auth token", e.getMessage());
        }
    }
}
