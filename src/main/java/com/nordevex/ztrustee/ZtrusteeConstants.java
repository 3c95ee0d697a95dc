package com.nordevex.ztrustee;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the constants used in Ztrustee.
 */
public final class ZtrusteeConstants {	
    /**
     * The name of the program.
     */
    public static final String NAME = "ztrustee";
    
    /**
     * The string encoding used.
     */
    public static final String ENCODING = "UTF-8";
    
    private static Properties projectProperties = new Properties();
    private static Logger log = LoggerFactory.getLogger(ZtrusteeConstants.class);
    
    static {
        // Starts as null so the finally block can still close it when the resource lookup fails.
        InputStream is = null;
        try {
            is = ZtrusteeConstants.class.getClassLoader().getResourceAsStream("project.properties");
            // A missing project.properties is not an error; the version then reads as UNKNOWN.
            if (is != null) {
                projectProperties.load(is);
            }
        } catch (IOException e) {
            // Load failures are only logged, so class initialisation never fails on them.
            log.error(e.getMessage(), e);
        }
        finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    private ZtrusteeConstants() {}
    
    /**
     * @return The versioned name string, taken from <tt>project.properties</tt>.
     */
    public static String getVersionedName() {
        return "ztrustee v" + projectProperties.getProperty("ztrustee.version", "UNKNOWN");
    }
    
    /**
     * We assume that by default keys are not protected.
     * @return The default passphrase.
     */
    public static char[] defaultPassphrase() {
        // A new empty array is returned on each call, so one caller clearing it never affects
        // another.
        return new char[0];
    }
    
    /**
     * The port used for HKP Key Servers.
     */
    public static final int HKP_PORT = 80;
}
