/*
 * Exercises the deposit life cycle against the local server that Fixtures starts. Each client is
 * registered in its own new folder, so a client sees only the deposits made for it in that test.
 * The tests cover put and get by uuid and by handle, deposits for other clients, release by
 * trustee vote, search, and enable, disable and purge. The helpers build deposits from text and
 * build requests that name a deposit by uuid.
 */
package com.nordevex.ztrustee.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordevex.ztrustee.ClientConnection;
import com.nordevex.ztrustee.Deposit;
import com.nordevex.ztrustee.DepositInfo;
import com.nordevex.ztrustee.DepositRelease;
import com.nordevex.ztrustee.DepositReleaseDenied;
import com.nordevex.ztrustee.DepositSearch;
import com.nordevex.ztrustee.Fixtures;
import com.nordevex.ztrustee.Request;
import com.nordevex.ztrustee.RequestInfo;
import com.nordevex.ztrustee.ServerInfo;
import com.nordevex.ztrustee.ZtrusteeException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DepositTest {

    /**
     * One hour in milliseconds, used to set search windows around the current time.
     */
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClientConnection client(String protocol) throws Exception {
        return Fixtures.registered(tmp.newFolder(), protocol);
    }

    private ClientConnection client() throws Exception {
        return client(ServerInfo.PROTOCOL_JSON_ENCRYPT);
    }

    private static Deposit.Builder content(String text) throws Exception {
        return new Deposit.Builder().content(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    /**
     * Names the deposit by uuid. Every request here also carries a justification.
     */
    private static Request.Builder request(DepositInfo deposit) {
        return new Request.Builder().uuid(deposit.getUuid()).justification("test");
    }

    private static String contents(DepositRelease release) throws Exception {
        return IOUtils.toString(release.getContents(), "UTF-8");
    }

    /**
     * The qualified fingerprint text, which is what clients() and trustees() take to name other
     * clients.
     */
    private static String fingerprint(ClientConnection conn) {
        return conn.getClientInfo().getFingerprint().toString();
    }

    private static Collection<DepositInfo> search(ClientConnection conn, DepositSearch.Builder search)
        throws Exception {
        return conn.getDeposits(search.build());
    }

    @Test
    public void encryptedDepositIsGotBackByUuidAndByHandle() throws Exception {
        ClientConnection conn = client();
        DepositInfo deposit = conn.put(content("encrypted secret").handle("enc-handle").build());
        assertTrue(deposit.getUrl().startsWith("https://localhost/?d="));

        DepositRelease release = conn.get(request(deposit).build());
        assertEquals("encrypted secret", contents(release));
        // A deposit not marked as an archive comes back with isArchive false.
        assertFalse(release.isArchive());
        // The same content is fetched again by handle alone, with no uuid.
        assertEquals("encrypted secret",
                contents(conn.get(new Request.Builder().handle("enc-handle").justification("test").build())));
    }

    @Test
    public void recoverableDepositIsCheckedAndKeepsItsArchiveMark() throws Exception {
        // Uses json-sign, so the recoverable deposit goes through the signed rather than the
        // encrypted protocol.
        ClientConnection conn = client(ServerInfo.PROTOCOL_JSON_SIGN);
        DepositInfo deposit = conn.put(content("recoverable secret").recoverable(true).archive(true).build());

        DepositRelease release = conn.get(request(deposit).build());
        assertEquals("recoverable secret", contents(release));
        assertTrue(release.isArchive());
    }

    @Test
    public void depositForAnotherClientIsGotBackByIt() throws Exception {
        ClientConnection depositor = client();
        ClientConnection other = client();
        // Naming the other client's fingerprint in clients() lets that client, not only the
        // depositor, fetch the deposit.
        DepositInfo deposit = depositor.put(content("for the other").clients(fingerprint(other)).build());

        assertEquals("for the other", contents(other.get(request(deposit).build())));
    }

    @Test
    public void trusteeVotesDecideTheRelease() throws Exception {
        final ClientConnection requester = client();
        ClientConnection trustee = client();
        // One trustee, so this trustee's vote decides the release.
        final DepositInfo deposit = requester.put(content("voted secret").trustees(fingerprint(trustee)).build());
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // get waits until the vote is settled, so it runs on the background thread while this
            // thread votes as the trustee.
            Future<DepositRelease> released = background.submit(() -> requester.get(request(deposit).build()));
            // Waits until the request shows up in the trustee's pending list.
            RequestInfo pending = pendingVote(trustee);
            // The pending request names the client that asked for the release.
            assertEquals(fingerprint(requester), pending.getClientFingerprint());
            trustee.authorize(pending.getUuid());
            assertEquals("voted secret", contents(released.get(60, TimeUnit.SECONDS)));

            // A second get opens a new request with a new vote, and the trustee now denies it.
            Future<DepositRelease> denied = background.submit(() -> requester.get(request(deposit).build()));
            trustee.deny(pendingVote(trustee).getUuid());
            try {
                denied.get(60, TimeUnit.SECONDS);
                fail("released after a deny");
            } catch (ExecutionException e) {
                // The denial reaches the Future as an ExecutionException whose cause is
                // DepositReleaseDenied.
                assertTrue(e.getCause() instanceof DepositReleaseDenied);
            }
        } finally {
            // shutdownNow interrupts a get that may still be waiting, if an assertion failed
            // first.
            background.shutdownNow();
        }
        try {
            // With nobody voting, the timeout of 2 ends the wait, and get throws TimeoutException.
            requester.get(request(deposit).timeout(2).build());
            fail("released without a vote");
        } catch (TimeoutException expected) {
        }
    }

    private static RequestInfo pendingVote(ClientConnection trustee) throws Exception {
        // Polls 150 times with 200 ms between tries, so it gives up after about 30 seconds.
        for (int i = 0; i < 150; i++) {
            Collection<RequestInfo> pending = trustee.getPending();
            if (!pending.isEmpty()) {
                return pending.iterator().next();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the trustee never saw the request");
    }

    @Test
    public void searchFiltersByKeywordDatesAndGroup() throws Exception {
        ClientConnection conn = client();
        // The only deposit that has the group "finance" and the word payroll in its description.
        DepositInfo payroll = conn.put(content("p").handle("alpha").description("Payroll database key")
                .recoverable(true).group("finance").build());
        DepositInfo web = conn.put(content("w").handle("beta").description("web server key").build());
        Date now = new Date();

        // The lower-case keyword finds the capitalised description, so matching must ignore case.
        assertEquals(payroll.getUuid(), search(conn, new DepositSearch.Builder().keyword("payroll")).iterator()
                .next().getUuid());
        // The keyword "beta" appears only in the handle, so handles are searched as well as
        // descriptions.
        assertEquals(web.getUuid(), search(conn, new DepositSearch.Builder().keyword("beta")).iterator().next()
                .getUuid());
        assertEquals(payroll.getUuid(), search(conn, new DepositSearch.Builder().group("finance")).iterator()
                .next().getUuid());
        // A window from one hour before now to one hour after covers both deposits and nothing
        // else, because the client is new.
        assertEquals(2, search(conn, new DepositSearch.Builder().after(new Date(now.getTime() - HOUR))
                .before(new Date(now.getTime() + HOUR))).size());
        // A window lying wholly in the future, or wholly in the past, must give no results.
        assertTrue(search(conn, new DepositSearch.Builder().after(new Date(now.getTime() + HOUR))).isEmpty());
        assertTrue(search(conn, new DepositSearch.Builder().before(new Date(now.getTime() - HOUR))).isEmpty());

        // An empty search in JSON form returns every deposit of this client, each in state
        // enabled.
        JSONArray all = conn.getDepositsJSON(new DepositSearch.Builder().build());
        HashSet<String> uuids = new HashSet<String>();
        for (int i = 0; i < all.length(); i++) {
            uuids.add(all.getJSONObject(i).getString("uuid"));
            assertEquals("enabled", all.getJSONObject(i).getString("state"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(payroll.getUuid(), web.getUuid())), uuids);
    }

    @Test
    public void disabledDepositIsRefusedUntilEnabledAndPurgedIsGone() throws Exception {
        ClientConnection conn = client();
        DepositInfo deposit = conn.put(content("switched").handle("switch").build());
        DepositSearch bySwitch = new DepositSearch.Builder().keyword("switch").build();

        // While disabled, get must fail with DepositReleaseDenied, not a general error.
        conn.disable(deposit.getUuid());
        try {
            conn.get(request(deposit).build());
            fail("a disabled deposit was released");
        } catch (DepositReleaseDenied expected) {
        }
        conn.enable(deposit.getUuid());
        // disable(true) on the request releases the content and then disables the deposit again.
        // The search that follows shows this.
        assertEquals("switched", contents(conn.get(request(deposit).disable(true).build())));
        assertEquals("disabled", conn.getDeposits(bySwitch).iterator().next().getState());

        // After a purge, the deposit no longer appears in search.
        conn.purge(deposit.getUuid());
        assertTrue(conn.getDeposits(bySwitch).isEmpty());
    }

    @Test
    public void getNeedsAUuidOrAHandle() throws Exception {
        try {
            // A request with a justification but neither uuid nor handle fails with exactly this
            // message.
            client().get(new Request.Builder().justification("test").build());
            fail("got a deposit named by nothing");
        } catch (ZtrusteeException e) {
            assertEquals("Deposit UUID or handle is required", e.getMessage());
        }
    }
}
