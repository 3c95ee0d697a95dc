/*
 * Immutable summary of a stored deposit, built either from separate values or from a JSON object
 * in which state and creation are required and uuid, url, description and handle are optional.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.DateFormats;
import com.nordevex.ztrustee.DepositInfo;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DepositInfoImpl implements DepositInfo {

	private final String uuid;
	private final String url;
	private final String state;
	private final Date creation;
	private final String description;
	private final String handle;
	
	protected DepositInfoImpl(String uuid, String url, String state, Date creation, String description, String handle) {
		this.uuid = uuid;
		this.url = url;
		this.state = state;
		this.creation = creation;
		this.description = description;
		this.handle = handle;
	}

	/**
	 * Optional fields become null when absent. A missing state or creation throws JSONException,
	 * and an unparseable creation throws ParseException from DateFormats.parseDateTime.
	 */
	public DepositInfoImpl(JSONObject obj) throws JSONException, ParseException {
		this(	obj.has("uuid") ? obj.getString("uuid") : null, 
				obj.has("url") ? obj.getString("url") : null,
				obj.getString("state"),
				DateFormats.parseDateTime(obj.getString("creation")),
				obj.has("description") ? obj.getString("description") : null,
				obj.has("handle") ? obj.getString("handle") : null
		);
	}
	
	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public Date getCreation() {
		// Returns a copy, so callers cannot change the stored date.
		return creation != null ? (Date)creation.clone() : null;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getHandle() {
		return handle;
	}
	
}
