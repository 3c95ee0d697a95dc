/*
 * Immutable search criteria for deposits: a keyword, before and after dates, and a group, any of
 * which may be null.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.DepositSearch;

import java.util.Date;

public final class DepositSearchImpl implements DepositSearch {

	private final String keyword;
	private final Date before;
	private final Date after;
	private final String group;

	public DepositSearchImpl(String keyword, Date before, Date after, String group) {
		this.keyword = keyword;
		// The dates are copied here, so later changes to the caller's Date objects do not alter
		// the search; null stays null.
		this.before = before != null ? (Date)before.clone() : null;
		this.after = after != null ? (Date)after.clone() : null;
		this.group = group;
	}

	@Override
	public String getKeyword() {
		return keyword;
	}

	@Override
	public Date getBefore() {
		return before;
	}

	@Override
	public Date getAfter() {
		return after;
	}

	@Override
	public String getGroup() {
		return group;
	}
	
}
