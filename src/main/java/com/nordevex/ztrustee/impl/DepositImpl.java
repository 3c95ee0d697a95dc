/*
 * Immutable description of a deposit: its content stream, trustee and client lists, handle,
 * description, three flags, four optional integer limits and a group. The constructor stores each
 * value and the getters return them unchanged.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.Deposit;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class DepositImpl implements Deposit {

	/**
	 * The stream is shared, not copied, so reading it through getContent consumes it for every
	 * holder of this object.
	 */
	private final InputStream content;
	private final List<String> trustees;
	private final List<String> clients;
	private final String handle;
	private final String description;
	private final boolean recoverable;
	private final boolean url;
	/**
	 * These four limits are boxed, so each may be null; no value or range is checked here.
	 */
	private final Integer ttl;
	private final Integer ttb;
	private final Integer retrievals;
	private final Integer votes;
	private final boolean archive;
	private final String group;

	public DepositImpl(InputStream content, List<String> trustees, List<String> clients,
			String handle, String description, boolean recoverable, boolean url, Integer ttl, Integer ttb,
			Integer retrievals, Integer votes, boolean archive, String group) {
		this.content = content;
		// Both lists are read-only views over the caller's lists, not copies, so later changes by
		// the caller still show; a null list throws NullPointerException here.
		this.trustees = Collections.unmodifiableList(trustees);
		this.clients = Collections.unmodifiableList(clients);
		this.handle = handle;
		this.description = description;
		this.recoverable = recoverable;
		this.url = url;
		this.ttl = ttl;
		this.ttb = ttb;
		this.retrievals = retrievals;
		this.votes = votes;
		this.archive = archive;
		this.group = group;
	}

	@Override
	public InputStream getContent() {
		return content;
	}

	@Override
	public List<String> getTrustees() {
		return trustees;
	}

	@Override
	public List<String> getClients() {
		return clients;
	}

	@Override
	public String getHandle() {
		return handle;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isRecoverable() {
		return recoverable;
	}

	@Override
	public boolean isUrl() {
		return url;
	}

	@Override
	public Integer getTtl() {
		return ttl;
	}

	@Override
	public Integer getTtb() {
		return ttb;
	}

	@Override
	public Integer getRetrievals() {
		return retrievals;
	}

	@Override
	public Integer getVotes() {
		return votes;
	}

	@Override
	public boolean isArchive() {
		return archive;
	}

	@Override
	public String getGroup() {
		return group;
	}
	
}
