package com.nordevex.ztrustee.crypto;

import com.nordevex.ztrustee.Connector;
import com.nordevex.ztrustee.URLConnector;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * This interfaces with real HKP key servers.
 */
public class HkpKeyServer extends KeyServer {
    /** Group-1 is just the PGP key block, but no surround text. */
    private static final Pattern PGP_PUBLIC_KEY = Pattern.compile(
          ".*?(-----BEGIN PGP PUBLIC KEY BLOCK-----.*?"
        + "-----END PGP PUBLIC KEY BLOCK-----).*",
        Pattern.DOTALL);

    private static final String PROTOCOL = "http";
    /**
     * Default HKP port, used when no port is given.
     */
    private static final int PORT = 11371;
    private static final int INCREMENTAL_RETRIES = 10;

    private final Connector m_Connector;

    /** Applies the default {@link #PROTOCOL} and {@link #PORT}. */
    public HkpKeyServer(String host) {
        this(PROTOCOL, host, PORT);
    }

    /** Applies the default {@link #PROTOCOL}. */
    public HkpKeyServer(String host, int port) {
        this(PROTOCOL, host, port);
    }

    public HkpKeyServer(String protocol, String host , int port) {
        m_Connector = new URLConnector(protocol, host, port);
    }

    public HkpKeyServer(Connector connector) {
        m_Connector = connector;
    }

    /**
     * See {@link #get(Fingerprint, int)}, this just applies a sensible
     * default for {@link #INCREMENTAL_RETRIES}.
     */
    @Override
    public String get(Fingerprint fingerprint) throws QueryException {
        return get(fingerprint, INCREMENTAL_RETRIES);
    }

    /**
     * Looks up the public key for the fingerprint on the key server and
     * returns its ASCII-armored block once the server answers with HTTP 200.
     *
     * @param incrementalRetries This method will try to fetch the key this
     *  many times. After each failed retry the method will sleep and then
     *  try again (incrementing the amount of time slept after each attempt).
     * @return the ASCII-armored public key block.
     * @throws QueryException if the request fails or all retries are used up.
     */
    public String get(Fingerprint fingerprint, int incrementalRetries)
    throws QueryException {
        String ret = null;
        final String location = "/pks/lookup";
        // Only the unqualified hash is sent; the key length and algorithm play no part in the
        // lookup.
        final String query =
            "op=get&options=mr&search=0x" + fingerprint.getUnqualified();

        // Try to fetch the public key from the specified keyserver.
        try {
            int attempts = 0;
            do {
                final Connector.Response resp = m_Connector.execQuery(location, query, null);
                final Matcher matcher = PGP_PUBLIC_KEY.matcher(resp.getContent());
                // Both a key block in the body and HTTP 200 are required; any other response is
                // retried.
                if (matcher.find() && resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ret = matcher.group(1);
                    break;
                }

                // Give it a sec and try again.
                incrementalRetries -= 1;
                // With 10 retries the loop makes up to 11 attempts and sleeps 1+2+...+11 = 66
                // seconds in total, including a sleep after the final failure.
                Thread.sleep(++attempts * 1000); // Sleep an extra second each attempt.
            } while (incrementalRetries >= 0);
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, keeps only its message; the cause is
            // not attached.
            throw new QueryException(e.getMessage());
        }

        // Reached only when every attempt has been used up without finding a key.
        if (ret == null) {
            throw new QueryException(
                "Request failed: Timed out while retrieving key from server");
        }

        return ret;
    }

    /**
     * Posts the ASCII-armored key to the key server, retrying until the
     * server answers with HTTP 200.
     * @param key
     * @param incrementalRetries number of attempts; the sleep between
     *  attempts grows each time.
     * @throws QueryException if the request fails or all retries are used up.
     */
    public void put(PGPPublicKeyRing key, int incrementalRetries)
    throws QueryException  {
        int status = 0;
        final String location = "/pks/add";
        String asciiKey = null;

        // Convert this key to a HKP friendly format. Then send it off.
        try {
            // The key is armored once, before the retry loop.
            asciiKey = KeyManager.toAsciiArmoredString(key);
            final Map<String, String> postArgs = new HashMap<String, String>();
            postArgs.put("keytext", asciiKey);
            int attempts = 0;
            do {
                status = m_Connector.execQuery(
                    location, null, postArgs).getStatusCode();
                // Only the status code decides success; the response body is ignored.
                if (status == HttpURLConnection.HTTP_OK)
                    break;

                // Give it a sec and try again.
                incrementalRetries -= 1;
                Thread.sleep(++attempts * 1000); // Sleep an extra second each attempt.
            } while (incrementalRetries >= 0);
        } catch (Exception e) {
            throw new QueryException(e.getMessage());
        }

        // The count goes negative only after the last attempt fails; a success on the final
        // attempt leaves it at zero.
        if (incrementalRetries < 0)
            throw new QueryException(
                "Request failed: Timed out while sending key to server");
    }

    /**
     * See {@link #put(PGPPublicKeyRing, int)} this just applies a
     * sensible default for {@link #INCREMENTAL_RETRIES}.
     */
    @Override
    public void put(PGPPublicKeyRing key) throws QueryException {
        put(key, INCREMENTAL_RETRIES);
    }
}
