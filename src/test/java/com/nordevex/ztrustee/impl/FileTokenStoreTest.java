/*
 * Checks that FileTokenStore gives back the last token set, both from the same store and from a
 * new store opened on the same folder and server.
 */
package com.nordevex.ztrustee.impl;

import static org.junit.Assert.assertEquals;

import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.TokenStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTokenStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void givesBackTheLastTokenSet() throws Exception {
        ServerInfo server = new ServerInfo.Builder().hostname("tokens.example").build();
        TokenStore store = new FileTokenStore(tmp.getRoot(), server);
        store.setNextToken("a-rather-long-first-token");
        assertEquals("a-rather-long-first-token", store.getLastToken());

        // A shorter token follows a longer one and is read by a new store. So what is kept must be
        // exactly the last token, with nothing left over from the first.
        store.setNextToken("short");
        assertEquals("short", new FileTokenStore(tmp.getRoot(), server).getLastToken());
    }
}
