/*
 * Sends HTTP or HTTPS queries to one fixed scheme, host and port and returns the status, reason,
 * body and content type as a Connector.Response. The three execQuery overloads all lead to the
 * last one. It builds the URI, relaxes TLS checks when asked, and sends either a GET or a
 * URL-encoded POST. It then reads both the normal and the error stream and disconnects on every
 * path. Failures while reading either stream are swallowed, so a response is still built from the
 * status line.
 */
package com.nordevex.ztrustee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class URLConnector implements Connector {

    private final String host;
    private final String scheme;
    private final int port;

    /**
     * Set only by the three-argument constructor. When true and the connection is HTTPS, execQuery
     * installs InsecureSSLSocketFactory and InsecureHostnameVerifier.
     */
    private boolean sslInsecure = false;


    /**
     * Keeps both the normal and the error body so that getContent can choose between them by
     * status code.
     */
    private static class URLResponse implements Connector.Response {

        private int responseCode;
        private String responseMessage;
        private String out;
        private String err;
        private String contentType;


        public URLResponse(int responseCode, String responseMessage, String out, String err, String contentType) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.out = out;
            this.err = err;
            this.contentType = contentType;
        }

        /** {@inheritDoc} */
        @Override
        public int getStatusCode() {
            return responseCode;
        }

        /** {@inheritDoc} */
        @Override
        public String getStatusText() {
            // Joins the code and the reason phrase; 404 with Not Found gives "404 Not Found", and
            // a null reason prints as "null".
            StringBuilder sb = new StringBuilder();
            sb.append(getStatusCode());
            sb.append(' ');
            sb.append(responseMessage);
            return sb.toString();
        }

        /** {@inheritDoc} */
        @Override
        public String getContent() {
            // A status below 400 returns the normal body, and 400 or above returns the error body;
            // 302 gives out and 404 gives err. execQuery passes empty strings in place of null, so
            // its responses never return null here.
            return responseCode < 400 ? out : err;
        }

        /** {@inheritDoc} */
        @Override
        public String getContentType() {
            return contentType;
        }

    }


    public URLConnector(String scheme, String host) {
        // The port is 443 whatever the scheme, so an http connector built this way still targets
        // port 443.
        this(scheme, host, 443);
    }

    public URLConnector(String scheme, String host, int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }


    public URLConnector(String protocol, String host, boolean sslInsecure)
        throws URISyntaxException {
        // The protocol argument serves as the scheme, and the port is 443 here too.
        this(protocol, host);
        this.sslInsecure = sslInsecure;
    }

    /** {@inheritDoc} */
    @Override
    public Response execQuery(String getArgs)
        throws URISyntaxException, IOException {
        // The cast selects the Map overload; a null postArgs later means a GET request.
        return execQuery(getArgs, (Map<String, ?>) null);
    }

    /** {@inheritDoc} */
    @Override
    public Response execQuery(String getArgs, Map<String, ?> postArgs)
        throws URISyntaxException, IOException {
        // Queries that are given no location go to the root path /.
        return execQuery("/", getArgs, postArgs);
    }

    /** {@inheritDoc} */
    @Override
    public Response execQuery(String location, String getArgs, Map<String, ?> postArgs)
        throws URISyntaxException, IOException {
        URLResponse response = null;


        // The multi-argument URI constructor quotes illegal characters and always quotes %, so
        // getArgs must be passed unencoded; already encoded text would be encoded twice. A null
        // getArgs leaves the query out.
        URI uri = new URI(scheme, null, host, port, location, getArgs, null);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) uri.toURL().openConnection();
            // The relaxed checks apply only to HTTPS connections; for plain http the flag has no
            // effect.
            if (conn instanceof HttpsURLConnection && sslInsecure) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(new InsecureSSLSocketFactory());
                ((HttpsURLConnection)conn).setHostnameVerifier(new InsecureHostnameVerifier());
            }
            try {
                if (postArgs == null) {
                    conn.setRequestMethod("GET");
                } else {
                    // The body is encoded first so that the Content-Length header matches the
                    // exact bytes written below.
                    byte[] formData = toFormData(postArgs);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", Integer.toString(formData.length));
                    conn.setRequestProperty("Content-Language", "en-US");

                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    // setDoOutput(true) must come before getOutputStream, which otherwise throws
                    // ProtocolException.
                    conn.setDoOutput(true);

                    //send request
                    OutputStream reqStream = conn.getOutputStream();
                    reqStream.write(formData);
                    reqStream.flush();
                    reqStream.close();
                }
                String respOutContents = null;
                String respErrContents = null;
                InputStream respOut = null;
                InputStream respErr = null;
                try {
                    // For 4xx and 5xx statuses getInputStream throws IOException; the empty catch
                    // lets the code go on to read the error stream instead.
                    respOut = conn.getInputStream();
                    if (respOut != null) {
                        // IOUtils.toString(InputStream) decodes the bytes with the platform
                        // default charset.
                        respOutContents = IOUtils.toString(respOut);
                    }
                } catch (IOException e) {
                    // do nothing
                } finally {
                    IOUtils.closeQuietly(respOut);
                }
                try {
                    // getErrorStream returns null when there is no error body, as on success, so
                    // respErrContents stays null and later becomes an empty string.
                    respErr = conn.getErrorStream();
                    if (respErr != null) {
                        respErrContents = IOUtils.toString(respErr);
                    }
                } catch (IOException e) {
                    // do nothing
                } finally {
                    IOUtils.closeQuietly(respErr);
                }

                // receive response
                response = new URLResponse(
                        conn.getResponseCode(),
                        conn.getResponseMessage(),
                        StringUtils.defaultString(respOutContents),
                        StringUtils.defaultString(respErrContents),
                        conn.getContentType()
                        );

            } catch (SSLPeerUnverifiedException e) {
                // A failed TLS peer check is rethrown as IOException naming the full URI, which
                // fits the exceptions Connector declares.
                throw new IOException("SSL verification failed on " + uri, e);
            }
        } catch (UnknownHostException e) {
            // An unresolvable host becomes an IOException whose message names the host.
            throw new IOException("The host server couldn't be resolved '" + host + "'", e);
        } finally {
            if (conn != null) {
                // Runs on every path, including exceptions, so each query opens and closes its own
                // connection.
                conn.disconnect();
            }
        }

        // Non-null on every normal return, because the only path that skips the assignment throws.
        return response;
    }


    private byte[] toFormData(Map<String, ?> postArgs)
        throws IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The writer uses the platform default charset, but URLEncoder output is plain ASCII, so
        // the bytes do not depend on that charset.
        OutputStreamWriter sw = new OutputStreamWriter(result);

        boolean first = true;
        // Pairs are joined with & in the map's iteration order; {a=1, b=x y} gives a=1&b=x+y,
        // because URLEncoder turns spaces into +.
        for (Map.Entry<String, ?> e : postArgs.entrySet()) {
            if (first) {
                first = false;
            } else {
                sw.write("&");
            }

            sw.write(URLEncoder.encode(e.getKey(), "UTF-8"));
            sw.write("=");
            // String.valueOf turns a null value into the text null, so the pair is sent as
            // key=null rather than skipped.
            sw.write(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        // The flush is needed before toByteArray, since the writer buffers the characters it
        // encodes.
        sw.flush();

        // An empty map gives an empty body, which is sent with Content-Length 0.
        return result.toByteArray();
    }
}
