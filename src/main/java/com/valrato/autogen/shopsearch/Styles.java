/*
 * Pairs two independent strings with plain accessors; nothing ties canName to dispName, and both
 * serialize with the object.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;

/**
 * A name pair with a display name and a canName. Both stay null until set.
 */
public class Styles implements Serializable {
	private String dispName; // "display" name, human-readable
	private String canName;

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
}
