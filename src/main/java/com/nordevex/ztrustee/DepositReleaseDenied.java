/*
 * A ZtrusteeException subtype that carries only a message, so callers can catch a denied release
 * on its own.
 */
package com.nordevex.ztrustee;

public class DepositReleaseDenied extends ZtrusteeException {

    private static final long serialVersionUID = 4178980220255029494L;

    public DepositReleaseDenied(String str) {
        super(str);
    }

}
