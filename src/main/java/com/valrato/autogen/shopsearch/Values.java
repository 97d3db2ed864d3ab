/*
 * Holds one selectable value with names and availability and selection flags, and tests it against
 * a regular expression.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Values implements Serializable {
	private String dispName; // "display" name, human-readable
	private String canName;
	private boolean isAvailable;
	private boolean isSelected;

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

	public boolean getIsAvailable() {
		return isAvailable;
	}

	public void setIsAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Returns false for a null filter. Otherwise it returns true only when neither the whole
	 * canName nor the whole lowercased dispName matches. For example, pattern red.* with dispName
	 * Red gives false. A null canName throws, while a null dispName throws only if canName failed
	 * to match.
	 */
	public boolean failsFilter(Pattern filter) {

		if (filter != null
				&& !filter.matcher(this.getCanName()).matches()
				&& !filter.matcher(this.getDispName().toLowerCase()).matches()
		) {
			return true;
		}

		return false;
	}
}
