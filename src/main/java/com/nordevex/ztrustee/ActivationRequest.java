/*
 * Describes a request to activate a client, made of a contact, a justification, names to notify, a
 * group, an org and an auth value. The values are gathered through a mutable Builder, and build()
 * hands them to ActivationRequestImpl.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.impl.ActivationRequestImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface ActivationRequest {
    String getContact();
    String getJustification();
    List<String> getNotified();
    String getGroup();

    String getOrg();
    String getAuth();


    public static final class Builder {
        private String contact;
        private String justification;
        /**
         * Starts as an empty list rather than null, so build() passes an empty list when
         * notified(...) is never called.
         */
        private List<String> notified = new ArrayList<String>();
        private String group;
        private String org;
        /**
         * Starts as an empty string, while every other string field stays null until its setter is
         * called.
         */
        private String auth = "";

        public Builder() {
        }

        public Builder contact(String contact) {
            this.contact = contact;
            return this;
        }

        public Builder justification(String justification) {
            this.justification = justification;
            return this;
        }

        public Builder notified(String... notified) {
            return notified(Arrays.asList(notified));
        }

        public Builder notified(List<String> notified) {
            // Replaces the names rather than appending to them, so a second notified(...) call
            // discards the first. The builder keeps its own list, and later changes to the
            // caller's list do not reach it.
            this.notified.clear();
            this.notified.addAll(notified);
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder org(String org) {
            this.org = org;
            return this;
        }

        public Builder auth(String auth) {
            this.auth = auth;
            return this;
        }

        public ActivationRequest build() {
            // Nothing is checked here, so a contact, justification, group or org that was never
            // set arrives as null.
            return new ActivationRequestImpl(contact, justification, notified, group, org, auth);
        }
    }
}
