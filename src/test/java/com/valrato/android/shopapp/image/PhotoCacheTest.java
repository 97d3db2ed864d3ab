/*
 * Tests the photo path: StoreItemPhotoLRUCache in memory and on disk, disk purging and the reset
 * flag in PersistentSettings, and the TriStateDrawable fade. Some tests start the activity and
 * watch the grid load photos from the server. Others build a bare BackendManager into client and
 * make caches with chosen byte limits, so eviction can be driven one photo at a time. The helpers
 * turn an item id into prepared PhotoPrefs, load its photo, and match cached keys of the form
 * "PS<id>-front-…".
 */
package com.valrato.android.shopapp.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppTest;
import com.valrato.android.shopapp.model.PersistentSettings;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.tasks.BackendManager;
import com.valrato.android.shopapp.ui.widgets.TriStateDrawable;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** M6: photos from the shop server in the memory and disk caches, their limits, the data reset, and their fade. */
public class PhotoCacheTest extends AppTest {

	private PhotoPrefs prefs(String itemId) {
		ShopItem item = new ShopItem();
		item.setPhotoSetID("PS" + itemId);
		PhotoPrefs prefs = new PhotoPrefs(item);
		// prepare uses client, so each test must set client before calling this or load.
		prefs.prepare(client);
		return prefs;
	}

	private String load(StoreItemPhotoLRUCache cache, String itemId) {
		PhotoPrefs prefs = prefs(itemId);
		assertNotNull(cache.loadPhoto(prefs, null));
		return prefs.getPhotoKey();
	}

	/**
	 * Disk copies sit under the app cache dir in "photos", each named by its photo key.
	 */
	private File photoFile(String key) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos/" + key);
	}

	/** The cached photo keys of the items' front photos, in memory or on disk. */
	private static long count(Iterable<String> keys, String... itemIds) {
		long count = 0;
		for (String key : keys) {
			for (String itemId : itemIds) {
				// A key such as "PS1000000001-front-…" adds one to the count for item
				// "1000000001".
				count += key.startsWith("PS" + itemId + "-front-") ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void gridPhotosComeFromTheServerIntoBothCachesAndAreTrimmedOnLowMemory() {
		start();
		activity.getUIManager().getNavigationManager().requestNavigateTo("tops");
		StoreItemPhotoLRUCache cache = activity.getBackendManager().getPhotoLoader().getPhotoCache();
		File dir = new File(activity.getCacheDir(), "photos");
		// Both front photos must be in the memory map and also written as files before the trim.
		waitUntil(() -> count(cache.entries.keySet(), "1000000001", "1000000002") == 2
				&& dir.list() != null && count(Arrays.asList(dir.list()), "1000000001", "1000000002") == 2);
		// Shown photos are checked out and survive a trim; once the grid is gone they are freed.
		activity.handleLowMemory();
		assertEquals(2, count(cache.entries.keySet(), "1000000001", "1000000002"));
		activity.getUIManager().getNavigationManager().requestNavigateTo("looks");
		// handleLowMemory is called again on each check because the grid frees its photos only
		// once its views are gone.
		waitUntil(() -> {
			activity.handleLowMemory();
			return activity.findViewById(R.id.ui_shop_search_results_fragment_gridview) == null
					&& count(cache.entries.keySet(), "1000000001", "1000000002") == 0;
		});
		// Freeing memory leaves the disk copies in place.
		assertEquals(2, count(Arrays.asList(dir.list()), "1000000001", "1000000002"));
	}

	@Test
	public void memoryCacheEvictsTheOldestUnusedPhotoAboveItsLimit() throws Exception {
		client = new BackendManager(RuntimeEnvironment.getApplication());
		// A probe cache with a 1 MiB limit measures one photo's size. The real limit is 2.5
		// photos: if a photo takes 40,000 bytes, the limit is 100,000, and a third photo goes over
		// it.
		StoreItemPhotoLRUCache probe = new StoreItemPhotoLRUCache(client, 1 << 20);
		load(probe, "1000000001");
		StoreItemPhotoLRUCache cache = new StoreItemPhotoLRUCache(client, probe.usedBytes * 5 / 2);
		String a = load(cache, "1000000001");
		// a is checked in, so it is the only photo eviction may remove when c arrives.
		cache.checkIn(a);
		String b = load(cache, "1000000002");
		// The pause gives b and c different times, so b is the older one when d later forces out
		// one of the two.
		Thread.sleep(5);
		String c = load(cache, "1000000003");
		// Over the limit: the unused photo goes, the checked-out one stays.
		assertEquals(new HashSet<String>(Arrays.asList(b, c)), cache.entries.keySet());
		assertTrue(cache.usedBytes <= cache.getMaxBytes());
		cache.checkIn(b);
		cache.checkIn(c);
		String d = load(cache, "1000000004");
		assertEquals(new HashSet<String>(Arrays.asList(c, d)), cache.entries.keySet());
		// Low memory frees every unused photo.
		cache.evictAll();
		assertEquals(new HashSet<String>(Arrays.asList(d)), cache.entries.keySet());
	}

	@Test
	public void diskCacheServesPhotosWithALengthTrailerAndDropsBadFiles() throws Exception {
		client = new BackendManager(RuntimeEnvironment.getApplication());
		String key = load(new StoreItemPhotoLRUCache(client, 1 << 20), "1000000005");
		File file = photoFile(key);
		// The disk write happens in the background; the file is complete once it holds more than
		// the 4-byte trailer.
		waitUntil(() -> file.length() > 4);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The last 4 bytes hold the data length, high byte first: a 1,004-byte file ends with 00
		// 00 03 E8, which is 1000.
		int length = bytes.length - 4;
		assertEquals(length, ((bytes[length] & 0xFF) << 24) | ((bytes[length + 1] & 0xFF) << 16)
				| ((bytes[length + 2] & 0xFF) << 8) | (bytes[length + 3] & 0xFF));
		StoreItemPhotoLRUCache fresh = new StoreItemPhotoLRUCache(client, 1 << 20);
		// A new cache with an empty memory map must read the photo from disk and keep it in
		// memory.
		assertNotNull(fresh.loadBitmap(key));
		assertTrue(fresh.entries.containsKey(key));
		// Cutting off one byte breaks the trailer, so the load returns null and the file is
		// deleted in the background.
		Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
		assertNull(new StoreItemPhotoLRUCache(client, 1 << 20).loadBitmap(key));
		waitUntil(() -> !file.exists());
	}

	@Test
	public void diskPurgeAndResetFlagClearLocalData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PersistentSettings settings = new PersistentSettings(context);
		int limit = context.getResources().getInteger(R.integer.disk_cache_limit);
		File dir = new File(context.getCacheDir(), "photos");
		dir.mkdirs();
		String[] oldestFirst = {"old", "mid", "new"};
		for (int i = 0; i < 3; i++) {
			try (RandomAccessFile file = new RandomAccessFile(new File(dir, oldestFirst[i]), "rw")) {
				// Each file is two fifths of the limit, so three make six fifths. Dropping only
				// the oldest leaves four fifths, under the limit.
				file.setLength(limit / 5 * 2);
			}
			// The modification times of 1,000,000, 2,000,000 and 3,000,000 ms mark "old" as the
			// oldest.
			new File(dir, oldestFirst[i]).setLastModified(1000000L * (i + 1));
		}
		Method purge = PersistentSettings.class.getDeclaredMethod("purgeDiskCache", String.class);
		purge.setAccessible(true);
		purge.invoke(settings, "photos");
		// Oldest first, until the cache is under the limit.
		assertEquals(new HashSet<String>(Arrays.asList("mid", "new")), new HashSet<String>(Arrays.asList(dir.list())));
		settings.getPreferences("x").edit().putString("k", "v").commit();
		// A "_resetFlag" file in the data dir makes the next PersistentSettings constructor clear
		// the preferences and the photo dir, and delete the flag.
		assertTrue(new File(context.getApplicationInfo().dataDir, "_resetFlag").createNewFile());
		new PersistentSettings(context);
		assertFalse(settings.getPreferences("x").contains("k"));
		assertFalse(dir.exists());
		assertFalse(new File(context.getApplicationInfo().dataDir, "_resetFlag").exists());
	}

	/** A photo drawable that counts its draws. */
	static class Counted extends ColorDrawable {
		int draws;

		@Override
		public void draw(Canvas canvas) {
			// Only counts draws and paints nothing, so the test sees which layer was drawn.
			draws++;
		}
	}

	@Test
	public void crossFadeEndsOnTheNewPhotoAndAReversedOneKeepsTheOld() {
		// 100 is the same value later passed to reverseTransition; the clock moves 200 ms to run a
		// fade past that length.
		TriStateDrawable fade = new TriStateDrawable(100);
		fade.setCrossFadeEnabled(true);
		Counted old = new Counted(), photo = new Counted(), next = new Counted();
		boolean[] photoFreed = new boolean[1];
		fade.addDrawable(old, null);
		// The callback records whether the fade let go of the photo.
		fade.addDrawable(photo, () -> photoFreed[0] = true);
		Canvas canvas = new Canvas();
		fade.draw(canvas);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		fade.draw(canvas);
		fade.draw(canvas);
		// Of the three draws, only the two after the clock moved drew the photo.
		assertEquals(2, photo.draws);
		// reversed with nothing to fade back to, it still draws
		fade.reverseTransition(100);
		fade.draw(canvas);
		// a fade reversed back to its start keeps the photo it began from
		fade.addDrawable(next, null);
		fade.draw(canvas);
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		fade.reverseTransition(100);
		fade.draw(canvas);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		fade.draw(canvas);
		fade.draw(canvas);
		assertFalse(photoFreed[0]);
	}
}
