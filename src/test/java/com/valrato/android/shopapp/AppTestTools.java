package com.valrato.android.shopapp;

import android.view.MotionEvent;
import android.view.View;

import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shopserver.ShopServer;

/** Small tools for the tests of the app's jobs: a finger tap, and a look at what the shop server kept. */
public class AppTestTools {

	/** A tap as the user makes it: down and up, which StandardTapHandler and click listeners take. */
	public static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		AppTest.idle(200);
	}

	/** The frame once its view is made (openPage() idles only briefly). */
	public static FrameFragment shown(FrameFragment frame) {
		AppTest.waitUntil(() -> frame.getView() != null);
		return frame;
	}

	/** A copy of a collection the shop server keeps (e.g. "feedback", "events", "devices"), taken under its lock. */
	@SuppressWarnings("unchecked")
	public static <T> T serverState(ShopServer server, String name) {
		try {
			Field field = ShopServer.class.getDeclaredField(name);
			field.setAccessible(true);
			synchronized (server) {
				Object state = field.get(server);
				if (state instanceof Map) {
					return (T) new LinkedHashMap<Object, Object>((Map<?, ?>) state);
				}
				return (T) (state instanceof List ? new ArrayList<Object>((List<?>) state) : new HashSet<Object>((Set<?>) state));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
