package com.nordevex.ztrustee;

/**
 * Returned by getTokenStore and accepted by ClientFactory.connect. It reads the last token and
 * stores the next one.
 */
public interface TokenStore {


    public String getLastToken()
            throws ZtrusteeException;


    public void setNextToken(String token)
            throws ZtrusteeException;

}
