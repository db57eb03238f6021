/*
 * Holds the version details of an available app upgrade, set through plain setters.
 */
package com.pelvania.cctv5winter.model;

/**
 * A new app version offered by the server.
 */
public class Upgrade {
	/**
	 * The version fields and changes are kept as text, so no number comparison happens here.
	 */
	private String version;
	private String versionName;
	private String versionBase;
	private String url;
	private String changes;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionBase(String versionBase) {
		this.versionBase = versionBase;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setChanges(String changes) {
		this.changes = changes;
	}
}
