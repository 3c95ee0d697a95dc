/*
 * Checks that bad input is rejected at the point where it enters. The inputs are a fingerprint
 * text, a key length, an entropy format name and a protocol name. Each try block fails the test
 * unless the expected exception type is thrown.
 */
package com.nordevex.ztrustee;

import static org.junit.Assert.fail;

import com.nordevex.ztrustee.crypto.Fingerprint;

import java.text.ParseException;

import org.junit.Test;

public class ErrorPathsTest {

    @Test
    public void unsupportedInputsAreRefused() throws Exception {
        // The first string does not look like a fingerprint at all. The second has the
        // length-letter-slash-hex shape but uses the letter X, where the qualified form in
        // CryptoTest uses R.
        for (String fp : new String[] { "not a fingerprint", "2048X/0123456789ABCDEF" }) {
            try {
                new Fingerprint(fp);
                fail("parsed " + fp);
            } catch (ParseException expected) {
            }
        }
        try {
            KeyLength.of(512);
            fail("accepted a 512 bit key");
        } catch (ZtrusteeException expected) {
        }
        try {
            EntropyFormat.of("base64");
            fail("accepted entropy format base64");
        } catch (ParseException expected) {
        }
        try {
            // build() is never called, so the protocol name must be rejected inside protocol()
            // itself.
            new ServerInfo.Builder().protocol("xml-rpc");
            fail("accepted protocol xml-rpc");
        } catch (RuntimeException expected) {
        }
    }
}
