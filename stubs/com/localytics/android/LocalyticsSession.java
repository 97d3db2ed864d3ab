// Stand-in for Localytics 2.x's LocalyticsSession: keeps whether it is open and the events it was told, and sends nothing.
package com.localytics.android;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
	private boolean open;
	private final List<Pair<String, Map<String, String>>> taggedEvents = new ArrayList<Pair<String, Map<String, String>>>();

	public LocalyticsSession(Context context) {
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public void upload() {
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		taggedEvents.add(Pair.create(event, attributes == null ? null : new HashMap<String, String>(attributes)));
	}

	public boolean isOpen() {
		return open;
	}

	/** The tagged events in order, each with a copy of its attributes. */
	public List<Pair<String, Map<String, String>>> getTaggedEvents() {
		return taggedEvents;
	}
}
