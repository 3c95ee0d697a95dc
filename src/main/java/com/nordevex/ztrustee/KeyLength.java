/*
 * Lists the permitted key sizes in bits and maps a plain int back to one of them.
 */
package com.nordevex.ztrustee;

/**
 * The permitted key lengths for key generation.
 */
public enum KeyLength {

    L_1024(1024),

    L_2048(2048),

    L_4096(4096);

    private final int len;


    public static KeyLength of(int len)
        throws ZtrusteeException {
        // Only the exact values match; 3072, for example, reaches the default branch and throws
        // ZtrusteeException naming 3072.
        switch (len) {
        case 1024:
            return L_1024;
        case 2048:
            return L_2048;
        case 4096:
            return L_4096;
        default:
            throw new ZtrusteeException("Unsupported key length " + len);
        }
    }

    private KeyLength(int len) {
        this.len = len;
    }


    public int getLen() {
        return len;
    }

}
