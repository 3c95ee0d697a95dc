/*
 * Immutable value holder for a request's uuid, handle, timeout, justification, disable flag,
 * client and group, all set once in the constructor.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.Request;

public final class RequestImpl implements Request {
    private final String uuid;
    private final String handle;
    /**
     * Boxed, so it may be null, and callers must check before unboxing.
     */
    private final Integer timeout;
    private final String justification;
    private final boolean disable;
    private final String client;
    private final String group;

    public RequestImpl(String uuid, String handle, Integer timeout,
            String justification, boolean disable, String client, String group) {
        this.uuid = uuid;
        this.handle = handle;
        this.timeout = timeout;
        this.justification = justification;
        this.disable = disable;
        this.client = client;
        this.group = group;
    }

    public String getUuid() {
        return uuid;
    }
    public String getHandle() {
        return handle;
    }
    public Integer getTimeout() {
        return timeout;
    }
    public String getJustification() {
        return justification;
    }
    public boolean isDisable() {
        return disable;
    }
    public String getClient() {
        return client;
    }
    public String getGroup() {
        return group;
    }
}
