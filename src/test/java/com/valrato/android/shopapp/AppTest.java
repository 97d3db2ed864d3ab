package com.valrato.android.shopapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.valrato.android.shopapp.ui.dialogs.DialogsManager;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.FrameFragment;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shopserver.ShopServer;

/**
 * Base of the tests that start the app: one shop server (stubs/) for the whole run, the app
 * pointed at it, and TwiceActivity started as the README starts it. The 2015-07-31 wind-down
 * check stays in force: start() waits until its notice is up, and the tests begin behind it.
 * A dialog page that the notice keeps from launching is opened with openPage(), over the notice,
 * and registered with the app's DialogsManager, which then runs it as its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final ShopServer server = startServer();

	protected ActivityController<TwiceActivity> controller;
	protected TwiceActivity activity;

	private static ShopServer startServer() {
		try {
			ShopServer started = ShopServer.start(0);
			System.setProperty("shop.url", started.getUrl());
			return started;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected TwiceActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Starts TwiceActivity with the intent and waits for the wind-down notice. */
	protected TwiceActivity start(Intent intent) {
		controller = Robolectric.buildActivity(TwiceActivity.class, intent).setup();
		activity = controller.get();
		waitUntil(() -> dialogs().isShowing(DialogType.WINDDOWN_NOTICE_HACK));
		return activity;
	}

	@After
	public void finish() {
		if (controller != null) {
			activity.finish();
			controller.pause().stop().destroy();
			idle(100);
		}
	}

	protected DialogsManager dialogs() {
		return activity.getUIManager().getDialogsManager();
	}

	/** Whether the dialog was asked for and waits behind a dialog of higher priority. */
	protected boolean isRequested(DialogType type) throws Exception {
		Field field = DialogsManager.class.getDeclaredField("requestedShow");
		field.setAccessible(true);
		return ((Map<?, ?>) field.get(dialogs())).containsKey(type);
	}

	/** Opens the page as the dialog of the given type, over the wind-down notice. */
	protected FrameFragment openPage(DialogType type, Class<? extends PageFragment> page, Bundle args) {
		args.putSerializable(DialogsManager.BUNDLE_KEY_DIALOG_TYPE, type);
		FrameFragment frame = FrameFragment.popup(activity.getSupportFragmentManager(), page, args);
		dialogs().syncManagerLaunchedStatusFor(frame, type);
		idle(200);
		return frame;
	}

	/** Runs the main looper (and the app's clock) for about the given time. */
	protected static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; the app's requests go to the server. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out waiting", System.currentTimeMillis() < end);
				step();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
