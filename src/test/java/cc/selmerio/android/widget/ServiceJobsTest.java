/*
 * Tests HitUpService's scheduling of per-widget updates, the UpdateHitUpRunnable run that stores
 * each category's ranking and prefetches news, and its static calls for state, network, location
 * and feedback. getState hands out objects held in stateCache, so a run changes the instance a
 * test already holds, and tests read lastUpdateTime straight from it. To prove that something
 * reached the SharedPreferences files "HitUp_WidgetPrefs" and "HitUp_WidgetPrefs_KeywordCache", a
 * test calls stateCache.evictAll before getState. Rankings are checked against
 * WidgetJobsTest.ranking and news against the "news" SQLite table.
 */
package cc.selmerio.android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cc.selmerio.android.util.DbHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HitUpService, its periodic runs and its static calls. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Fresh per test from Host.start; also the context for the preferences and the database.
	 */
	Application app;

	@Before
	public void setUp() {
		app = Host.start();
	}

	/**
	 * Keeps each ranking entry's "name", in ranking order, so it can be compared with a keyword
	 * cache row.
	 */
	static List<String> names(JSONArray ranking) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ranking.length(); i++) {
			names.add(ranking.getJSONObject(i).getString("name"));
		}
		return names;
	}

	@Test
	public void startedServiceSchedulesAnUpdateForEveryStoredWidget() {
		// Update rates in seconds for widgets 3 and 4, stored as a configured widget would have
		// them.
		app.getSharedPreferences("HitUp_WidgetPrefs", 0).edit()
				.putInt("UpdateRate-3", 60).putInt("UpdateRate-4", 120).commit();
		Robolectric.buildService(HitUpService.class).create();
		// At 61 s widget 3 (every 60 s) has been updated and widget 4 (every 120 s) not yet; at
		// 121 s both have been.
		Host.advance(Duration.ofSeconds(61));
		assertTrue(HitUpService.getState(app, 3).lastUpdateTime > 0);
		assertEquals(0, HitUpService.getState(app, 4).lastUpdateTime);
		Host.advance(Duration.ofSeconds(60));
		assertTrue(HitUpService.getState(app, 4).lastUpdateTime > 0);
	}

	@Test
	public void storedNewOrChangedRateSchedulesTheWidgetsUpdate() {
		// No service is created here: storeState alone schedules the update for the new rate.
		HitUpService.State state = HitUpService.getState(app, 6);
		state.updateRateSeconds = 60;
		HitUpService.storeState(app, 6, state);
		Host.advance(Duration.ofSeconds(61));
		long updated = state.lastUpdateTime;
		assertTrue(updated > 0);

		// Changing the rate reschedules the update: 120 s later the old 60 s rate would have run
		// twice, yet nothing ran; at 601 s after the change (120 + 481 > 600) it has run.
		state.updateRateSeconds = 600;
		HitUpService.storeState(app, 6, state);
		Host.advance(Duration.ofSeconds(120));
		assertEquals(updated, state.lastUpdateTime);
		Host.advance(Duration.ofSeconds(481));
		assertTrue(state.lastUpdateTime > updated);
	}

	@Test
	public void aRunStoresEveryCategoryAndPrefetchesNewsAtMostEveryFiveMinutes() throws Exception {
		// The runnable runs on the test thread, for a widget with default state.
		UpdateHitUpRunnable run = new UpdateHitUpRunnable(app, 7);
		run.run();
		Host.settle();
		// Evicting forces getState to read the keyword caches back from preferences.
		HitUpService.stateCache.evictAll();
		HitUpService.State state = HitUpService.getState(app, 7);
		// Row i of keywordCache holds the daily ("d") ranking names of categories.get(i), in
		// order.
		for (int i = 0; i < HitUpService.categories.size(); i++) {
			assertEquals(names(WidgetJobsTest.ranking(HitUpService.categories.get(i), "d")),
					Arrays.asList(state.keywordCache[i]));
		}
		SQLiteDatabase db = new DbHelper(app, HitUpService.SQLITE_DB_NAME, null, 1).getWritableDatabase();
		// Each stored keyword got between one and six en_US news rows.
		for (String keyword : state.getKeywordCache()) {
			Cursor news = db.query("news", null, "locale=? AND keyword=?", new String[] { "en_US", keyword }, null, null, null);
			assertTrue(news.getCount() > 0 && news.getCount() <= 6);
			news.close();
		}
		// A second run right after the first prefetches nothing, because the last prefetch is
		// under five minutes old.
		db.delete("news", null, null);
		run.run();
		Host.settle();
		assertEquals(0, db.query("news", null, null, null, null, null, null).getCount());
		db.close();
	}

	@Test
	public void aCategoryWithoutKeywordsLeavesTheOthersToBeStored() {
		// the daily zh_TW ranking of stubs/news.json holds a lifestyle keyword only
		HitUpService.getState(app, 13).locale = "zh_TW";
		// Other categories have no keywords for zh_TW; the run must still store category 5.
		new UpdateHitUpRunnable(app, 13).run();
		Host.settle();
		HitUpService.stateCache.evictAll();
		// Evicted first, so the lifestyle keyword is read back from preferences.
		assertArrayEquals(new String[] { "美食" }, HitUpService.getState(app, 13).keywordCache[5]);
	}

	/**
	 * The delay in milliseconds from now until the main looper's next scheduled task.
	 */
	long nextRunIn() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	@Test
	public void withoutNetworkARunRetriesAfterFiveToSixtySecondsThenAFullInterval() {
		NewsJobsTest.networkOff(app);
		// Offline, the run reschedules itself instead of updating.
		new UpdateHitUpRunnable(app, 8).run();
		// The retry delay grows by five seconds each time: 5 s, 10 s … 60 s over twelve retries.
		for (int retry = 1; retry <= 12; retry++) {
			assertEquals(retry * 5000, nextRunIn());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(retry * 5));
		}
		// After twelve failed retries, the next run waits the full 7200 s update interval.
		assertEquals(7200 * 1000, nextRunIn());
	}

	@Test
	public void stateIsStoredAndRestoredWithEitherListSeparator() {
		HitUpService.State state = HitUpService.getState(app, 9);
		state.rankType = "w";
		state.keywordCache[0] = new String[] { "a", "b" };
		// A null image url is stored and read back as an empty string.
		state.keywordImgUrlCache[0] = new String[] { null, "http://i/b.png" };
		state.keywordChangeCache[0] = new String[] { "0", "NEW" };
		// Without this flag the keyword caches are not written by storeState.
		state.isKeywordCacheDirty = true;
		HitUpService.storeState(app, 9, state);
		HitUpService.stateCache.evictAll();
		HitUpService.State back = HitUpService.getState(app, 9);
		assertEquals("w", back.rankType);
		assertArrayEquals(new String[] { "a", "b" }, back.keywordCache[0]);
		assertArrayEquals(new String[] { "", "http://i/b.png" }, back.keywordImgUrlCache[0]);
		assertArrayEquals(new String[] { "0", "NEW" }, back.keywordChangeCache[0]);

		// A comma list written by hand: "x,,,,y" reads back as {"x", "y"}, so empty items between
		// commas are dropped.
		app.getSharedPreferences("HitUp_WidgetPrefs_KeywordCache", 0).edit().putString("KeywordCache-10-2", "x,,,,y").commit();
		assertArrayEquals(new String[] { "x", "y" }, HitUpService.getState(app, 10).keywordCache[2]);
	}

	@Test
	public void deletingAStateRemovesThatWidgetsKeysOnly() {
		for (int id : new int[] { 11, 12 }) {
			HitUpService.State state = HitUpService.getState(app, id);
			// Dirty, so both widgets' keyword caches reach preferences before one of them is
			// deleted.
			state.isKeywordCacheDirty = true;
			HitUpService.storeState(app, id, state);
		}
		HitUpService.deleteStateForId(app, 11);
		for (String name : new String[] { "HitUp_WidgetPrefs", "HitUp_WidgetPrefs_KeywordCache" }) {
			for (String key : app.getSharedPreferences(name, 0).getAll().keySet()) {
				// Any key ending in "-11" or holding "-11-" still left is widget 11's; the key is
				// the failure message.
				assertFalse(key, key.endsWith("-11") || key.contains("-11-"));
			}
		}
		// Widget 12 keeps its default rate of 7200 s.
		assertEquals(7200, app.getSharedPreferences("HitUp_WidgetPrefs", 0).getInt("UpdateRate-12", 0));
		// Widget 12 keeps eighteen keyword-cache keys: six categories times three lists (keywords,
		// image urls, changes).
		assertEquals(6 * 3, app.getSharedPreferences("HitUp_WidgetPrefs_KeywordCache", 0).getAll().size());
	}

	@Test
	public void urlContentNetworkAndLocationCalls() throws Exception {
		assertTrue(new JSONObject(HitUpService.getUrlContent("http://api.newsfeed.example/1/news?locale=en_US&q=Senate")).has("results"));
		// A 404 answer comes back as this text, not as an exception.
		assertEquals("Error Response: 404", HitUpService.getUrlContent("http://api.newsfeed.example/1/missing"));
		assertTrue(HitUpService.isNetworkAvailable(app));
		NewsJobsTest.networkOff(app);
		assertFalse(HitUpService.isNetworkAvailable(app));

		// getLocation returns null both with no fix and with a last known network-provider
		// location.
		assertNull(HitUpService.getLocation(app));
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
		assertNull(HitUpService.getLocation(app));
	}

	@Test
	public void feedbackPostsNewsThatLaterNewsOfTheKeywordInclude() throws Exception {
		// The nanoTime suffix keeps keyword and url unique, so no earlier post can match.
		String keyword = "Feedback " + System.nanoTime();
		JSONObject item = new JSONObject().put("ttl", "Posted back").put("nurl", "http://news.example/posted/" + System.nanoTime())
				.put("publisher", "Metro Times");
		// run() is called directly, so the post is done when it returns.
		new HitUpService.FeedbackRunnable(keyword, "en_US", new JSONArray().put(item)).run();
		JSONArray news = NewsJobsTest.newsApi(keyword);
		// Exactly one news item, the one posted, now comes back for the keyword.
		assertEquals(1, news.length());
		assertEquals(item.getString("nurl"), news.getJSONObject(0).getString("nurl"));
	}
}
