/*
 * Immutable holder for an activation request: the constructor stores six values and the getters
 * return them unchanged.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.ActivationRequest;

import java.util.Collections;
import java.util.List;

public final class ActivationRequestImpl implements ActivationRequest {

	private final String contact;
	private final String justification;
	private final List<String> notified;
	private final String group;
	private final String org;
	private final String auth;

	public ActivationRequestImpl(String contact, String justification,
			List<String> notified, String group, String org, String auth) {
		this.contact = contact;
		this.justification = justification;
		// Wraps the caller's list in a read-only view rather than copying it, so later changes the
		// caller makes to that list still show through getNotified; a null list fails here with a
		// NullPointerException.
		this.notified = Collections.unmodifiableList(notified);
		this.group = group;
		this.org = org;
		this.auth = auth;
	}

	@Override
	public String getContact() {
		return contact;
	}

	@Override
	public String getJustification() {
		return justification;
	}

	@Override
	public List<String> getNotified() {
		return notified;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public String getOrg() {
		return org;
	}

	@Override
	public String getAuth() {
		return auth;
	}
	
}
