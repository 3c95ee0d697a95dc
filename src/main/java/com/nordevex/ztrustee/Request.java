/*
 * Describes a request for a deposit's content: a UUID and handle, a timeout, a justification, a
 * disable flag, the client to query and a group. The Builder gathers these values and build()
 * hands them to RequestImpl.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.impl.RequestImpl;

/**
 * Represents the request for a specific deposit content and the justification for it.
 */
public interface Request {

    public String getUuid();


    public String getHandle();


    public Integer getTimeout();


    public boolean isDisable();


    public String getJustification();

    /**
     * The Client to query.
     */
    public String getClient();


    public String getGroup();


    public static class Builder {
        private String uuid;
        private String handle;
        /**
         * A boxed Integer that stays null unless set, and the setter accepts null, so the timeout
         * can be cleared again.
         */
        private Integer timeout;
        private String justification;
        /**
         * Defaults to false; every other field starts null.
         */
        private boolean disable = false;
        private String client;
        private String group;

        public Builder() {
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder handle(String handle) {
            this.handle = handle;
            return this;
        }

        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder justification(String justification) {
            this.justification = justification;
            return this;
        }

        public Builder disable(boolean disable) {
            this.disable = disable;
            return this;
        }


        public Builder client(String client) {
            this.client = client;
            return this;
        }


        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Request build() {
            // Nothing is checked: any field left unset reaches RequestImpl as null, or as false
            // for disable.
            return new RequestImpl(uuid, handle, timeout, justification, disable, client, group);
        }
    }

}
