/*
 * Holds fabric text as a header and a full text, plus a flag for missing fabric data.
 */
package com.valrato.autogen.shopsearch;

import java.io.Serializable;

public class Fabric implements Serializable {
	private String fullText;
	private String header;
	/**
	 * This is a primitive, so it reads false until setIsMissing(true) is called, and bean tools
	 * see it as property isMissing.
	 */
	private boolean isMissing;

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public boolean getIsMissing() {
		return isMissing;
	}

	public void setIsMissing(boolean isMissing) {
		this.isMissing = isMissing;
	}
}
