/*
 * Read-only view of a request entry: two UUIDs, role, timestamps, justification and client
 * fingerprint.
 */
package com.nordevex.ztrustee;

import java.util.Date;

public interface RequestInfo {

    public String getUuid();


    public String getRequestUuid();


    public String getRole();


    public Date getCreation();


    public Date getExpiration();


    public String getJustification();


    public String getClientFingerprint();

}
