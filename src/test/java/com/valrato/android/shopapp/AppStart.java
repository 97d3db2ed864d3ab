/*
 * The single test builds the chosen activity against a fresh shop server, then moves the main
 * looper in short steps while real time passes, so background requests get answers and posted UI
 * work runs. draw() renders the activity and any showing dialogs into one bitmap by their window
 * layout parameters, and printText walks the same windows.
 */
package com.valrato.android.shopapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/**
 * Starts one activity of the app in Robolectric, the app's host here (README: "Start"). Not one of
 * the tests: surefire runs it only when named with -Dtest=AppStart. -Dactivity picks the activity
 * (TwiceActivity, SplashScreenActivity or TwiceVideoPlayerActivity), -Duri a deep link to start
 * it with (e.g. valrato://shop/tops). It starts the shop server of
 * stubs/ on a free port of this machine and points the app at it (shop.url), lets the app run for
 * -Dseconds (default 5), then leaves a PNG of the window in target/&lt;activity&gt;.png and prints the
 * visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "TwiceActivity");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.valrato.android.shopapp." + name);
		ShopServer server = ShopServer.start(0);
		// Set before the activity is built, so it is in place when the app starts.
		System.setProperty("shop.url", server.getUrl());
		Intent intent = System.getProperty("uri") == null ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("uri")));
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
		while (System.currentTimeMillis() < end) {
			// idleFor advances the paused main looper's clock by 50 ms and runs what falls due,
			// while the sleep gives background threads and the server real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// The activity's window, then each dialog window shown over it.
		List<View> windows = new ArrayList<View>();
		windows.add(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The shown-dialogs list can keep dialogs that were later dismissed, so only those
			// still showing are drawn.
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
			}
		}
		// The first draw starts each photo's fade-in (ui_shop_search_result_image_fade_millis), so the
		// windows are drawn once, the main looper runs past the fade, and the second draw is kept.
		draw(windows);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Bitmap bitmap = draw(windows);
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: target/" + name + ".png");
		for (View root : windows) {
			printText(root);
		}
		server.stop();
	}

	private static Bitmap draw(List<View> windows) {
		// All windows share one 480 by 800 bitmap, drawn in list order, so each dialog covers the
		// activity.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : windows) {
			// Each window at the size, place and dim its layout parameters ask for.
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			// Non-positive sizes, such as MATCH_PARENT (-1) and WRAP_CONTENT (-2), fill the
			// screen; a height of 300 is kept and one of 1000 is cut to 800.
			int w = lp.width > 0 ? lp.width : 480;
			int h = lp.height > 0 ? Math.min(lp.height, 800) : 800;
			// Top gravity places the window at verticalMargin times 800, e.g. 0.1 gives 80; any
			// other gravity centres it, so a 300-high window starts at (800 - 300) / 2 = 250.
			int top = (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
					? (int) (lp.verticalMargin * 800) : (800 - h) / 2;
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				// The dim covers everything drawn so far, e.g. dimAmount 0.6 gives alpha 153 over
				// the windows below.
				canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			// Laid out at the origin and moved into place by the canvas, so the view's own
			// coordinates stay zero-based.
			root.layout(0, 0, w, h);
			// save and restore keep one window's translation from moving the next.
			canvas.save();
			canvas.translate((480 - w) / 2, top);
			root.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	private static void printText(View view) {
		// An invisible or gone view hides its whole subtree from the printout.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; the rest print depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printText(group.getChildAt(i));
			}
		}
	}
}
