package com.nordevex.ztrustee;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Represents a connection with a third-party server.
 */
public interface Connector {

    // TODO add a "canHandle" method to check if a query can be sent, e.g. check to see if the URL is valid.

    /**
     * Opens an connection and executes a query on the remote server with a GET request.
     *
     * @param getArgs
     *            query string of the request.
     * @throws URISyntaxException
     *             if the URI is malformed
     * @throws IOException
     *             on most connection errors (timeout, etc)
     */
    public Response execQuery(String getArgs)
        throws URISyntaxException, IOException;


    /**
     * Opens an connection and executes a query on the remote server using a POST request.
     *
     * @param getArgs
     *            query string of the request.
     * @param postArgs
     *            form arguments for the query.
     * @throws URISyntaxException
     *             if the URI is malformed
     * @throws IOException
     *             on most connection errors (timeout, etc)
     */
    public Response execQuery(String getArgs, Map<String, ?> postArgs)
        throws URISyntaxException, IOException;


    /**
     * Opens an connection and executes a query on the remote server using a POST request.
     *
     * @param location
     *            location of the query in the server (path to /?getArgs)
     * @param getArgs
     *            query string of the request.
     * @param postArgs
     *            form arguments for the query.
     * @throws URISyntaxException
     *             if the URI is malformed
     * @throws IOException
     *             on most connection errors (timeout, etc)
     */
    public Response execQuery(String location, String getArgs, Map<String, ?> postArgs)
        throws URISyntaxException, IOException;

    /**
     * Result of one finished query. It holds strings, not streams, so callers need no stream
     * handling.
     */
    public interface Response {
        /**
         * HTTP status code. In URLConnector, 400 and above means the body came from the error
         * stream.
         */
        public int getStatusCode();
        public String getStatusText();
        /**
         * In URLConnector this is the normal body below 400 and the error body otherwise. It is an
         * empty string, not null, when nothing was read.
         */
        public String getContent();
        /**
         * Content-Type header as sent. It is null if the server sent none.
         */
        public String getContentType();
    };

}
