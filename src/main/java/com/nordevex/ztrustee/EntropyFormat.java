/*
 * Lists the entropy output formats and parses their names without regard to case.
 */
package com.nordevex.ztrustee;

import java.text.ParseException;

/**
 * Valid output formats for the entropy from a ZTrusteé server.
 */
public enum EntropyFormat {

    RAW,

    MD5,

    SHA512;


    public static EntropyFormat of(String format)
        throws ParseException {
        // Lower-casing first lets RAW, Raw and raw all match. A null format fails here with
        // NullPointerException rather than ParseException.
        format = format.toLowerCase();
        if ("raw".equals(format)) {
            return RAW;
        }
        if ("md5".equals(format)) {
            return MD5;
        }
        if ("sha512".equals(format)) {
            return SHA512;
        }

        // The error offset is always 0, because the whole string is rejected.
        throw new ParseException("Unsupported format: " + format, 0);
    }

}
