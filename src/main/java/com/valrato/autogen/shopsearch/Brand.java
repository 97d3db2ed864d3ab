/*
 * Describes a brand by display and canonical names, an array of parent names and two logo URL
 * strings. The class stores logoURL and fullLogoURL independently and never derives one from the
 * other.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;

public class Brand implements Serializable {
	private String dispName; // "display" name, human-readable
	private String canName;
	/**
	 * The setter stores the array reference itself, so changing its elements after setParent also
	 * changes this brand.
	 */
	private String[] parent;
	
	private String logoURL;
	private String fullLogoURL;

	public String getFullLogoURL() {
		return fullLogoURL;
	}

	public void setFullLogoURL(String fullLogoURL) {
		this.fullLogoURL = fullLogoURL;
	}
	
	public String getCanName() {
		return canName;
	}

	public void setCanName(String canName) {
		this.canName = canName;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}

	public String[] getParent() {
		return parent;
	}

	public void setParent(String[] parent) {
		this.parent = parent;
	}
}
