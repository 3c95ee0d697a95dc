/*
 * Covers ClientFactoryImpl creating and opening clients, both from a folder and from streams, and
 * the server list that a ClientInfo keeps and saves. Each test uses its own temporary folders. No
 * server is contacted.
 */
package com.nordevex.ztrustee.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordevex.ztrustee.ClientFactory;
import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.KeyLength;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.crypto.Fingerprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientFactoryImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ClientFactory factory = new ClientFactoryImpl();

    @Test
    public void createdClientIsOpenedFromItsDirectoryAndFiles() throws Exception {
        // A subfolder that does not exist yet, so clientExists must be false before
        // createNewClient.
        File dir = new File(tmp.getRoot(), "client");
        assertFalse(factory.clientExists(dir));

        ClientInfo created = factory.createNewClient(KeyLength.L_1024, dir);

        assertTrue(factory.clientExists(dir));
        assertEquals(created.getFingerprint(), factory.openClient(dir).getFingerprint());
        // Opens the same client from the three files named by the ClientFactory constants (config,
        // public ring, secret ring) through a reader. It must give the same fingerprint as opening
        // the folder.
        ClientInfo read = factory.openClient(new ZtrusteeConfReaderImpl(
                new FileInputStream(new File(dir, ClientFactory.ZTRUSTEE_CONF)),
                new FileInputStream(new File(dir, ClientFactory.PUBRING_GPG)),
                new FileInputStream(new File(dir, ClientFactory.SECRING_GPG))));
        assertEquals(created.getFingerprint(), read.getFingerprint());
    }

    @Test
    public void clientWrittenToStreamsIsReadBack() throws Exception {
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        ByteArrayOutputStream sec = new ByteArrayOutputStream();

        // Writes the config, public ring and secret ring into three in-memory streams instead of a
        // folder, with the given name and email.
        ClientInfo created = factory.createNewClient(KeyLength.L_1024, "Stream Client", "stream@example.com",
                new ZtrusteeConfWriterImpl(conf, pub, sec));

        // Reading those bytes back must give the client that was created.
        ClientInfo read = factory.openClient(new ZtrusteeConfReaderImpl(new ByteArrayInputStream(conf.toByteArray()),
                new ByteArrayInputStream(pub.toByteArray()), new ByteArrayInputStream(sec.toByteArray())));
        assertEquals(created.getFingerprint(), read.getFingerprint());
    }

    @Test
    public void serverListIsKeptAndSaved() throws Exception {
        File dir = tmp.newFolder();
        ClientInfo client = factory.createNewClient(KeyLength.L_1024, dir);
        // A second client supplies a real ring and fingerprint to record as the fingerprint of all
        // three servers.
        ClientInfo server = factory.createNewClient(KeyLength.L_1024, tmp.newFolder());
        // Imported first, so that the client holds the ring that the server fingerprint names.
        client.importPublicKeyRings(server.getPublicKeyRings());
        Fingerprint serverFp = server.getFingerprint();
        client.putServerInfo(new ServerInfo.Builder().hostname("one.example").fingerprint(serverFp).build());
        // two.example sets every non-default option: insecure SSL, the json-sign protocol and
        // token sync. The test can then check that each one is saved.
        client.putServerInfo(new ServerInfo.Builder().hostname("two.example").fingerprint(serverFp).sslInsecure(true)
                .protocol(ServerInfo.PROTOCOL_JSON_SIGN).tokenSync(true).build());
        client.putServerInfo(new ServerInfo.Builder().hostname("three.example").fingerprint(serverFp).build());

        assertEquals(serverFp, client.getServerInfo("one.example").getFingerprint());
        // After this call, getServerInfo() with no host returns two.example.
        client.setDefaultServerInfo("two.example");
        assertEquals("two.example", client.getServerInfo().getHostname());
        client.removeServerInfo("three.example");
        // After removal, lookup gives null rather than an error.
        assertNull(client.getServerInfo("three.example"));
        Set<String> hosts = new HashSet<String>();
        // The iterator must list exactly the two servers that remain.
        for (Iterator<ServerInfo> i = client.serversIterator(); i.hasNext();) {
            hosts.add(i.next().getHostname());
        }
        assertEquals(new HashSet<String>(Arrays.asList("one.example", "two.example")), hosts);

        client.saveConfig(dir);
        ClientInfo reopened = factory.openClient(dir);
        // After the save and reopen, the default is still two.example, with its fingerprint, flags
        // and protocol kept.
        ServerInfo two = reopened.getServerInfo();
        assertEquals("two.example", two.getHostname());
        assertEquals(serverFp, two.getFingerprint());
        assertTrue(two.isSslInsecure() && two.isTokenSync());
        assertEquals(ServerInfo.PROTOCOL_JSON_SIGN, two.getProtocol());
        assertTrue(reopened.hasServerInfo("one.example"));
    }
}
