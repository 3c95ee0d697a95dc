/*
 * Accepts every hostname for any SSL session; URLConnector installs it when sslInsecure is set.
 */
package com.nordevex.ztrustee;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class InsecureHostnameVerifier implements HostnameVerifier {


    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }

}
