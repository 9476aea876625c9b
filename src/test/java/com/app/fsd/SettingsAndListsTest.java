/*
 * Tests the storage and list helpers on their own: ApplicationSettings save and load, the
 * NewDailyTips id set, ProductList lookup, removal and merge, and FileCache naming, sizing and
 * clearing. Most tests build fresh objects. Only the date test goes through TestSupport and the
 * shared DailyTipList.instance and ApplicationSettings.instance.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Product;
import com.app.fsd.entities.ProductList;
import com.app.fsd.utils.FSDDate;
import com.app.fsd.utils.FileCache;
import com.app.fsd.utils.FetchHandler;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the jobs rest on: saved settings, new daily tips, product lists and the image file cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndListsTest {

	/**
	 * Robolectric's application context, which decides where every file is read and written.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a product that differs only by id, with the same fixed price of 10.0 and URL pattern
	 * for every id.
	 */
	private static Product product(int id) {
		return new Product(id, 1, "P" + id, "", "/i.png", "/t.png", 10.0, "http://shop/" + id, "");
	}

	@Test
	public void settingsLoadKeepsDefaultsUntilSavedThenRestoresWhatWasSaved() {
		ApplicationSettings settings = new ApplicationSettings();
		// Before any save, exist is false and Load keeps the default empty dateId.
		assertFalse(settings.exist(app));
		settings.Load(app);
		assertEquals("", settings.newDailyTips.dateId);

		settings.aboutText = "About us";
		settings.newDailyTips.dateId = "20261116";
		settings.newDailyTips.addNewDailyTip(7);
		settings.newDailyTips.addNewDailyTip(3);
		settings.Save(app);

		ApplicationSettings loaded = new ApplicationSettings();
		assertTrue(loaded.exist(app));
		// Id 99 is added before Load and must be gone after it, so Load replaces the set instead
		// of merging into it.
		loaded.newDailyTips.addNewDailyTip(99);
		loaded.Load(app);
		assertEquals("About us", loaded.aboutText);
		assertEquals("20261116", loaded.newDailyTips.dateId);
		assertEquals(2, loaded.newDailyTips.list.size());
		assertTrue(loaded.newDailyTips.isDailyTipNew(3));
		assertFalse(loaded.newDailyTips.isDailyTipNew(99));
	}

	@Test
	public void newDailyTipsKeepEachIdOnceAndRemoveByIdNotPosition() {
		ApplicationSettings.NewDailyTips tips = new ApplicationSettings().newDailyTips;
		tips.addNewDailyTip(5);
		tips.addNewDailyTip(1);
		// Adding 5 a second time leaves two entries, 5 and 1.
		tips.addNewDailyTip(5);
		assertEquals(2, tips.list.size());

		tips.remove(1);
		assertTrue(tips.isDailyTipNew(5));
		assertFalse(tips.isDailyTipNew(1));
		// With one entry left, removing at index 42 would throw; removal by id just finds nothing,
		// and the size stays 1.
		tips.remove(42);
		assertEquals(1, tips.list.size());
	}

	@Test
	public void newDailyTipsAreDatedByTheCalendarMonth() throws Exception {
		TestSupport.reset();
		TestSupport.loadTips();
		final boolean[] done = { false };
		// Passing true makes Load report through onEnd, and waitFor polls until then. done is an
		// array so the anonymous handler can set it.
		DailyTipList.instance.Load(app, true, new FetchHandler() {
			public void onStart() {
			}

			public void onEnd(boolean res, Object obj) {
				done[0] = true;
			}
		});
		TestSupport.waitFor(() -> done[0]);
		// After the load, dateId equals the current date formatted as yyyyMMdd in Locale.US.
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), ApplicationSettings.instance.newDailyTips.dateId);
		// The short date keeps the year, month and day of the ISO timestamp and drops the time and
		// offset.
		assertEquals("20260115", FSDDate.fromStringToShortDateString("2026-01-15T12:00:00+0000"));
	}

	@Test
	public void productListFindsAndRemovesByIdAndAppendsWholeLists() {
		ProductList list = new ProductList();
		list.add(product(1));
		ProductList more = new ProductList();
		more.add(product(2));
		more.add(product(3));
		list.add(more);
		assertEquals(3, list.size());
		// Adding a whole ProductList appends its items in order, so index 2 holds product 3.
		assertEquals(3, list.get(2).getId());
		assertNull(list.getProductById(4));

		// A product loaded again from a file is another object with the same id.
		list.remove(product(2));
		assertEquals(2, list.size());
		assertNull(list.getProductById(2));
		// Removing an id that is not in the list leaves it unchanged.
		list.remove(product(4));
		assertEquals(2, list.size());

		DailyTipList tips = new DailyTipList();
		DailyTip tip = new DailyTip(1, "h", "d", "/i", "/t", "2026-12-16T09:00:00+0000", "Top", false, "", "", "");
		tip.addProduct(product(8));
		tips.add(tip);
		// getAllProducts hands back the very Product objects the tips hold, checked by identity.
		assertSame(tip.getProducts().get(0), tips.getAllProducts().getProductById(8));
	}

	@Test
	public void fileCacheNamesFilesByUrlCountsMegabytesAndClears() throws Exception {
		FileCache cache = new FileCache(app);
		File a = cache.getFile("http://server/a.png");
		// Two separate caches give equal Files for the same URL, and different URLs give different
		// files.
		assertEquals(a, new FileCache(app).getFile("http://server/a.png"));
		assertFalse(a.equals(cache.getFile("http://server/b.png")));

		RandomAccessFile file = new RandomAccessFile(a, "rw");
		file.setLength(3L * 1024 * 1024 + 10);
		file.close();
		// 3 × 1024 × 1024 + 10 bytes reads as 3, so getSize counts whole megabytes and drops the
		// remainder.
		assertEquals(3, cache.getSize());

		// clear is static, yet it empties the directory this instance uses, so its size falls back
		// to 0.
		FileCache.clear();
		assertFalse(a.exists());
		assertEquals(0, cache.getSize());
	}
}
