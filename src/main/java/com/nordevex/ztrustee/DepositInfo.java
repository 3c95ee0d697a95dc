/*
 * Read-only view of a stored deposit: its UUID, URL, state, creation time, description and handle.
 */
package com.nordevex.ztrustee;

import java.util.Date;

public interface DepositInfo {

    public String getUuid();


    public String getUrl();


    public String getState();


    public Date getCreation();


    public String getDescription();


    public String getHandle();

}
