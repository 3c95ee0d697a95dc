/*
 * Holds the optional filters for listing deposits: a keyword, before and after dates and a group.
 * A Builder collects them and passes them to DepositSearchImpl.
 */
package com.nordevex.ztrustee;

import com.nordevex.ztrustee.impl.DepositSearchImpl;

import java.util.Date;

public interface DepositSearch {

    public String getKeyword();


    public Date getBefore();


    public Date getAfter();


    public String getGroup();


    public static class Builder {
        /**
         * Every filter starts null, so a builder with no setters called produces a search whose
         * four fields are all null.
         */
        private String keyword;
        private Date before;
        private Date after;
        private String group;

        public Builder() {

        }


        public Builder keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        /**
         * The builder keeps the caller's Date object itself rather than a copy.
         */
        public Builder before(Date before) {
            this.before = before;
            return this;
        }

        public Builder after(Date after) {
            this.after = after;
            return this;
        }


        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public DepositSearch build() {
            return new DepositSearchImpl(keyword, before, after, group);
        }
    }

}
