/*
 * Describes content to store on a trustee server together with its settings. These are lists of
 * trustees and clients, a handle and description, the ttl, ttb, retrieval and vote counts, and
 * flags for recoverable, URL, archive and a group. The Builder gathers these fields, keeps URL
 * content always recoverable, and build() passes them to DepositImpl.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.impl.DepositImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface Deposit {

    public InputStream getContent();

    public List<String> getTrustees();

    public List<String> getClients();

    public String getHandle();

    public String getDescription();

    public boolean isRecoverable();

    public boolean isUrl();

    public Integer getTtl();

    public Integer getTtb();

    public Integer getRetrievals();

    public Integer getVotes();

    public boolean isArchive();

    public String getGroup();

    public static class Builder {
        /**
         * The stream is only stored here, never read; build() passes the same stream on.
         */
        private InputStream content;
        /**
         * Both lists start empty, so build() never passes null for trustees or clients.
         */
        private List<String> trustees = new ArrayList<String>();
        private List<String> clients = new ArrayList<String>();
        private String handle;
        private String description;
        private boolean recoverable;
        private boolean url;
        /**
         * These boxed Integers stay null until their setter is called, so a value that was never
         * set can be told apart from 0. The setters take int, so once a value is set it cannot go
         * back to null.
         */
        private Integer ttl;
        private Integer ttb;
        private Integer retrievals;
        private Integer votes;
        private boolean archive;
        private String group;

        public Builder() {
        }

        public Builder content(InputStream s) {
            this.content = s;
            return this;
        }

        public Builder trustees(String... trustees) {
            return trustees(Arrays.asList(trustees));
        }

        public Builder trustees(List<String> trustees) {
            // Replaces the earlier trustees instead of adding to them; null entries in the given
            // list are kept.
            this.trustees.clear();
            this.trustees.addAll(trustees);
            return this;
        }

        public Builder clients(String... authClients) {
            return clients(Arrays.asList(authClients));
        }

        public Builder clients(List<String> authClients) {
            // Replaces the earlier clients in the same way as trustees(...).
            this.clients.clear();
            this.clients.addAll(authClients);
            return this;
        }

        public Builder handle(String handle) {
            this.handle = handle;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder recoverable(boolean recoverable) {
            this.recoverable = recoverable;
            // federated contents are always recoverable
            if (!recoverable) {
                // Keeps the rule that URL content is recoverable. Call order decides the result:
                // url(true).recoverable(false) ends with both flags false, while
                // recoverable(false).url(true) ends with both true.
                this.url = false;
            }
            return this;
        }

        public Builder url(boolean isUrl) {
            this.url = isUrl;
            // federated contents are always recoverable
            if (isUrl) {
                // Only the true branch touches recoverable, so calling url(false) afterwards
                // leaves recoverable true.
                this.recoverable = true;
            }
            return this;
        }

        public Builder ttl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder ttb(int ttb) {
            this.ttb = ttb;
            return this;
        }

        public Builder retrievals(int retrievals) {
            this.retrievals = retrievals;
            return this;
        }

        public Builder votes(int votes) {
            this.votes = votes;
            return this;
        }

        public Builder archive(boolean archive) {
            this.archive = archive;

            return this;
        }

        public Builder group(String group) {
            this.group = group;

            return this;
        }

        public Deposit build() {
            // The recoverable and URL rule above is the only rule enforced; content, handle,
            // description and group may still be null.
            return new DepositImpl(content, trustees, clients, handle, description, recoverable, url, ttl, ttb,
                    retrievals, votes, archive, group);
        }
    }

}
