/*
 * Immutable record of request information, built directly or from a JSON object. String fields are
 * copied from the JSON, and the creation and expiration timestamps are parsed with
 * DateFormats.parseDateTime. The date getters return clones, so callers cannot change the stored
 * dates.
 */
package com.nordevex.ztrustee.impl;

import com.nordevex.ztrustee.DateFormats;
import com.nordevex.ztrustee.RequestInfo;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestInfoImpl implements RequestInfo {
	private final String uuid;
	private final String requestUuid;
	private final String role;
	private final Date creation;
	private final Date expiration;
	private final String justification;
	private final String clientFingerprint;
	
	/**
	 * uuid and justification are optional and become null when absent. request_uuid, role,
	 * creation, expiration and client_fingerprint are required, and a missing one throws
	 * JSONException. A malformed timestamp throws ParseException.
	 */
	protected RequestInfoImpl(JSONObject obj) throws ParseException, JSONException {
		this(
				obj.has("uuid") ? obj.getString("uuid") : null,
				obj.getString("request_uuid"),
				obj.getString("role"),
				DateFormats.parseDateTime(obj.getString("creation")),
				DateFormats.parseDateTime(obj.getString("expiration")),
				obj.has("justification") ? obj.getString("justification") : null,
				obj.getString("client_fingerprint"));
	}
	
	/**
	 * The Date arguments are stored as given, not copied.
	 */
	protected RequestInfoImpl(String uuid, String requestUuid, String role, Date creation,
			Date expiration, String justification, String clientFingerprint) {
		this.uuid = uuid;
		this.requestUuid = requestUuid;
		this.role = role;
		this.creation = creation;
		this.expiration = expiration;
		this.justification = justification;
		this.clientFingerprint = clientFingerprint;
	}
	
	@Override
	public String getUuid() {
		return uuid;
	}
	
	@Override
	public String getRequestUuid() {
		return requestUuid;
	}
	
	@Override
	public String getRole() {
		return role;
	}
	
	@Override
	public Date getCreation() {
		return creation != null ? (Date)creation.clone() : null;
	}
	
	@Override
	public Date getExpiration() {
		return expiration != null ? (Date)expiration.clone() : null;
	}
	
	@Override
	public String getJustification() {
		return justification;
	}

	@Override
	public String getClientFingerprint() {
		return clientFingerprint;
	}
}
