/*
 * Records one measurement as three strings: a dimension, its canonical name and a value in inches.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;

public class Measurements implements Serializable {
	private String dimension;
	private String canName;
	/**
	 * Inches are a String, not a number, so callers must parse the value before comparing or
	 * adding.
	 */
	private String inches;

	public String getCanName() {
		return canName;
	}

	public void setCanName(String canName) {
		this.canName = canName;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getInches() {
		return inches;
	}

	public void setInches(String inches) {
		this.inches = inches;
	}
}
