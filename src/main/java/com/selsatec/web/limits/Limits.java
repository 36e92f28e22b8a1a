/*
 * Serializable holder pairing a page path with a permission bitmask, optionally linked to the
 * Limits of the page that led to it.
 */
package com.selsatec.web.limits;

import java.io.Serializable;

public class Limits implements Serializable {
	Integer	limitsId	= null;
	String	url			= null;
	/**
	 * When set, FilterLimits follows this chain to its end and reads the bitmask from the last
	 * entry only.
	 */
	Limits	referer		= null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Limits getReferer() {
		return referer;
	}

	public void setReferer(Limits referer) {
		this.referer = referer;
	}

	public Integer getLimitsId() {
		return limitsId;
	}

	public void setLimitsId(Integer limitsId) {
		this.limitsId = limitsId;
	}

}
