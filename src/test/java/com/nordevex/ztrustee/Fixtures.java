package com.nordevex.ztrustee;

import com.nordevex.ztrustee.crypto.Crypto;
import com.nordevex.ztrustee.crypto.PGPKeyRingHolder;
import com.nordevex.ztrustee.impl.ClientFactoryImpl;
import com.nordevex.ztrustee.standin.StandInServer;

import java.io.File;
import java.util.Collections;

/**
 * Test helpers: the stand-in zTrustee server of stubs/, started once for the whole run, clients registered
 * with it, and bare PGP identities.
 */
public final class Fixtures {

    private static StandInServer server;

    private Fixtures() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start("localhost");
        }
        return server;
    }

    /** The stand-in as a client reaches it. */
    public static ServerInfo.Builder localhost() throws Exception {
        // Called only so that the server is running before a client connects.
        server();
        return new ServerInfo.Builder().hostname("localhost").sslInsecure(true);
    }

    /** A new client in dir, registered with the stand-in under the protocol. */
    public static ClientConnection registered(File dir, String protocol) throws Exception {
        ClientFactory factory = new ClientFactoryImpl();
        ClientConnection conn = factory.connect(factory.createNewClient(KeyLength.L_1024, dir),
                localhost().protocol(protocol).build());
        conn.register();
        return conn;
    }

    public static PGPKeyRingHolder identity(String name) throws Exception {
        return Crypto.getInstance().buildSecretKey(Collections.singletonList(name + " <" + name + "@example.com>"),
                1, 1024, ZtrusteeConstants.defaultPassphrase(), true, true, null);
    }
}
