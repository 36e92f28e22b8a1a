/*
 * Serializable value object for an application's title, URL, visit key, start time and set of
 * interface names, filled by the constructor and then read or replaced through accessors.
 */
package com.selsatec.lsf.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AppInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String appTitle;
	String appUrl;
	/**
	 * The random default is always overwritten, even by null, because the only constructor assigns
	 * the passed key.
	 */
	String visitKey = UUID.randomUUID().toString();
	Date startTime;
	Set<String> interfaces = new HashSet<String>();
	
	public AppInfo(String appTitle, String appUrl, String visitKey, Date startTime, String... interfaces) {
		super();
		this.appTitle = appTitle;
		this.appUrl = appUrl;
		this.visitKey = visitKey;
		this.startTime = startTime;
		// A null varargs array leaves the set empty, and duplicate names collapse into one entry.
		if(interfaces!=null)
			for(String item:interfaces)
				this.interfaces.add(item);
	}

	public String getVisitKey() {
		return visitKey;
	}

	public void setVisitKey(String visitKey) {
		this.visitKey = visitKey;
	}

	/**
	 * Returns the live set, so callers' changes alter this object.
	 */
	public Set<String> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(Set<String> interfaces) {
		this.interfaces = interfaces;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getAppTitle() {
		return appTitle;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	

}
