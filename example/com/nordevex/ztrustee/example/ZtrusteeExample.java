/*
 * Walks one client through a zTrustee round trip on localhost. The factory yields a client, which
 * is paired with server settings to open a connection. That connection registers if needed, stores
 * a file, fetches it back and lists deposits. Registration is settled before any deposit call, and
 * the release is read before it is disposed.
 */
package com.nordevex.ztrustee.example;

import com.nordevex.ztrustee.ClientConnection;
import com.nordevex.ztrustee.ClientFactory;
import com.nordevex.ztrustee.ClientInfo;
import com.nordevex.ztrustee.DateFormats;
import com.nordevex.ztrustee.Deposit;
import com.nordevex.ztrustee.DepositInfo;
import com.nordevex.ztrustee.DepositRelease;
import com.nordevex.ztrustee.DepositSearch;
import com.nordevex.ztrustee.KeyLength;
import com.nordevex.ztrustee.Request;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.impl.ClientFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * The library's short example, against the zTrustee server on localhost: creates or opens a client in a
 * directory, registers it when it is not yet registered, deposits a file, gets it back and prints it, then lists
 * the client's deposits.
 */
public final class ZtrusteeExample {

    private ZtrusteeExample() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; anything else exits with status 2 before any file or
        // network work.
        if (args.length != 2) {
            System.err.println("usage: ZtrusteeExample <client directory> <file to deposit>");
            System.exit(2);
        }
        File dir = new File(args[0]);
        File file = new File(args[1]);

        ClientFactory factory = new ClientFactoryImpl();
        // Reuses the client stored in the directory when one exists, otherwise creates one there
        // with a 2048 key length.
        ClientInfo client = factory.clientExists(dir) ? factory.openClient(dir)
                : factory.createNewClient(KeyLength.L_2048, dir);
        ServerInfo server = client.getServerInfo("localhost");
        // When the client holds no settings for this host, falls back to freshly built localhost
        // settings with sslInsecure set.
        ClientConnection conn = factory.connect(client, server != null ? server
                : new ServerInfo.Builder().hostname("localhost").sslInsecure(true).build());
        if (!conn.isRegistered()) {
            conn.register();
            // Saving follows registration, so the config is written back only when this run
            // registered the client.
            client.saveConfig(dir);
        }

        InputStream content = new FileInputStream(file);
        DepositInfo deposit;
        try {
            deposit = conn.put(new Deposit.Builder().content(content).handle(file.getName())
                    .description("Example deposit of " + file.getName()).build());
        } finally {
            // The stream is closed even when put throws; main then exits with that exception and
            // deposit is never used.
            content.close();
        }
        // Requests the deposit just stored by the UUID put returned, with a justification
        // attached.
        DepositRelease release = conn.get(new Request.Builder().uuid(deposit.getUuid())
                .justification("zTrustee example").build());
        // Contents are decoded as UTF-8 whatever the file's encoding, and dispose is called only
        // after they are fully read.
        System.out.print(IOUtils.toString(release.getContents(), "UTF-8"));
        release.dispose();

        System.out.println("Deposits of " + client.getFingerprint() + ":");
        // The search is built with no criteria set; each row prints UUID, state, formatted
        // creation time and handle.
        for (DepositInfo d : conn.getDeposits(new DepositSearch.Builder().build())) {
            System.out.println(d.getUuid() + "  " + d.getState() + "  " + DateFormats.formatDateTime(d.getCreation())
                    + "  " + d.getHandle());
        }
    }
}
