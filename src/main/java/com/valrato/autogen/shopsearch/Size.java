/*
 * Describes an item's size through display, bucket, build, canonical and range strings plus a
 * missing flag. Each string is null until set, and the class checks no relationship between them.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;

public class Size implements Serializable {
	private String dispName;
	private String bucketName;
	private String build;
	private String canName;
	/**
	 * This is a primitive, so a new Size reports false from getIsMissing until setIsMissing(true)
	 * is called.
	 */
	private boolean isMissing;
	private String range;

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getCanName() {
		return canName;
	}

	public void setCanName(String canName) {
		this.canName = canName;
	}

	public boolean getIsMissing() {
		return isMissing;
	}

	public void setIsMissing(boolean isMissing) {
		this.isMissing = isMissing;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}
}
