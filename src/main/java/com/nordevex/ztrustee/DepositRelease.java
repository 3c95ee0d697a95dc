/*
 * Exposes released deposit contents as a stream, an archive flag and a dispose() call.
 */
package com.nordevex.ztrustee;

import java.io.InputStream;

public interface DepositRelease {

    public InputStream getContents();


    public boolean isArchive();


    public void dispose();

}
