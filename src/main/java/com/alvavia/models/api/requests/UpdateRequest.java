/*
 * Message tagged UPDATE that pairs two strings each for an app and a system part, ca/na and cs/ns,
 * with a boolean u and two nullable Booleans, ua and us. A pending update is judged only by na or
 * ns being non-null; ca and cs play no part in it.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class UpdateRequest extends MessageSuperObject {
	private String ca;
	private String na;

	/**
	 * Primitive, so it defaults to false, whereas ua and us default to null.
	 */
	private boolean u;

	private String cs;
	private String ns;

	private Boolean ua;
	private Boolean us;

	public UpdateRequest() {

	}

	public boolean hasSystemUpdate() {
		return ns != null;
	}

	public boolean hasAppUpdate() {
		return na != null;
	}

	/**
	 * True when either na or ns is non-null; with na set and ns null, hasAppUpdate alone makes it
	 * true.
	 */
	public boolean hasAnyUpdate() {
		return hasSystemUpdate() || hasAppUpdate();
	}

	public UpdateRequest(String ca, String na, boolean u, String cs, String ns, Boolean ua, Boolean us) {
		this.ca = ca;
		this.na = na;
		this.u = u;

		this.cs = cs;
		this.ns = ns;

		this.ua = ua;
		this.us = us;
	}

	/**
	 * Five-argument form that leaves ua and us null.
	 */
	public UpdateRequest(String ca, String na, boolean u, String cs, String ns) {
		this.ca = ca;
		this.na = na;
		this.u = u;
		this.cs = cs;
		this.ns = ns;
	}

	public String getCa() {
		return ca;
	}

	public String getNa() {
		return na;
	}

	public boolean isU() {
		return u;
	}

	public String getCs() {
		return cs;
	}

	public String getNs() {
		return ns;
	}

	public Boolean getUa() {
		return ua;
	}

	public Boolean getUs() {
		return us;
	}

	public void setCa(String ca) {
		this.ca = ca;
	}

	public void setNa(String na) {
		this.na = na;
	}

	public void setU(boolean u) {
		this.u = u;
	}

	public void setCs(String cs) {
		this.cs = cs;
	}

	public void setNs(String ns) {
		this.ns = ns;
	}

	public void setUa(Boolean ua) {
		this.ua = ua;
	}

	public void setUs(Boolean us) {
		this.us = us;
	}

	@Override
	protected JsonType setObjectType() {
		return JsonType.UPDATE;
	}
}
