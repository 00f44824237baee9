/*
 * Drives WidgetProvider through ShadowAppWidgetManager the way a home screen does. Tests create a
 * widget, save its configuration screen, broadcast updates and deletions, and click views in the
 * layout the shadow renders from the widget's latest RemoteViews. addWidget creates and configures
 * a widget, runs the services that saving started and advances one second. text, shown and tap
 * read or click a single view of that rendering, and tap settles afterwards. Expected rows come
 * from ranking, the API the widget itself reads. Each test then checks HitUpService state, the
 * rendered rows, started activities or preferences.
 */
package cc.selmerio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget, added, updated, tapped and removed as a home screen does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	/**
	 * Fresh per test from Host.start.
	 */
	Application app;
	/**
	 * Shadow of the app's AppWidgetManager; it hosts every widget id the tests create.
	 */
	ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = Host.start();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Adds a widget, fills in its configuration screen and saves it. */
	int addWidget(String updateRate) {
		// Creates the widget with the R.layout.main layout and a new id.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.main);
		configure(id, updateRate);
		// Saving the configuration starts the service; it has to run before any update can happen.
		Host.runStartedServices();
		// the control alarm is due one second after boot, long past on a device
		Host.advance(Duration.ofSeconds(1));
		return id;
	}

	/** Opens the widget's configuration screen, sets the update rate and saves. */
	Activity configure(int id, String updateRate) {
		// The same intent a launcher sends when a widget is added, naming the widget id.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, WidgetConfiguration.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity settings = Robolectric.buildActivity(WidgetConfiguration.class, configure).setup().get();
		((EditText) settings.findViewById(R.id.update_rate_entry)).setText(updateRate);
		settings.findViewById(R.id.save_button).performClick();
		return settings;
	}

	/**
	 * The ranking for one category (cl) and rank type (rt), in the order the widget shows it.
	 */
	static JSONArray ranking(String category, String rankType) throws Exception {
		return new JSONArray(HitUpService.getUrlContent("http://api.newsrank.example/1/keywords?include_ttl=true&locale=en_US&cl="
				+ category + "&rt=" + rankType));
	}

	String text(int id, int viewId) {
		// getViewFor gives the view rendered from the widget's latest RemoteViews, so the texts
		// match the most recent redraw.
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	boolean shown(int id, int viewId) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE do not.
		return widgets.getViewFor(id).findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	void tap(int id, int viewId) {
		widgets.getViewFor(id).findViewById(viewId).performClick();
		// Settling lets the work a click starts redraw the widget before the test reads it.
		Host.settle();
	}

	/** Checks the first page's ten rows against the stand-in's ranking. */
	void assertRows(int id, String category, String rankType) throws Exception {
		// Rows past the ranking's end must be blank.
		JSONArray ranking = ranking(category, rankType);
		for (int i = 0; i < 10; i++) {
			if (i >= ranking.length()) {
				assertEquals("", text(id, WidgetProvider.kwBlockArr[i]));
				continue;
			}
			JSONObject keyword = ranking.getJSONObject(i);
			// Ranks are 1-based; a ranking entry without "change" must read "NEW".
			assertEquals("" + (i + 1), text(id, WidgetProvider.kwNoArr[i]));
			assertEquals(keyword.getString("name"), text(id, WidgetProvider.kwBlockArr[i]));
			assertEquals(keyword.has("change") ? "" + keyword.getInt("change") : "NEW",
					text(id, WidgetProvider.kwChangeBlockArr[i]));
		}
	}

	@Test
	public void addedAndConfiguredWidgetShowsTheRanking() throws Exception {
		int id = addWidget("7200");
		// Saving the configuration already ran one update.
		assertTrue(HitUpService.getState(app, id).lastUpdateTime > 0);
		// A new widget shows daily politics.
		assertRows(id, "po", "d");
		assertEquals("Politics", text(id, R.id.tv_category));
		assertEquals("Daily", text(id, R.id.tv_rank));
		// Page one's slider dot alone is shown.
		assertTrue(shown(id, R.id.iv_slider1));
		for (int i = 1; i < 6; i++) {
			assertFalse(shown(id, WidgetProvider.pageSliderIds.get(i)));
		}

		// saved again unchanged: no new download, the rows come back from the cache after the wait
		HitUpService.State state = HitUpService.getState(app, id);
		long updated = state.lastUpdateTime;
		// A marker in the cache shows whether the redraw reads the cache or downloads again.
		state.keywordCache[0] = new String[] { "From the cache" };
		Activity settings = configure(id, "7200");
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// A single idle pass shows the loading panel before the redraw.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(id, R.id.loading_panel));
		Host.settle();
		assertFalse(shown(id, R.id.loading_panel));
		assertEquals("From the cache", text(id, WidgetProvider.kwBlockArr[0]));
		// The same lastUpdateTime: saving an unchanged configuration started no download.
		assertEquals(updated, state.lastUpdateTime);
	}

	@Test
	public void everyKeywordKeepsItsOwnChangeAndColour() throws Exception {
		int id = addWidget("7200");
		// the monthly sports ranking of stubs/news.json holds rises, a change of 0, new keywords and falls
		HitUpService.getState(app, id).category = "s";
		HitUpService.getState(app, id).rankType = "w";
		tap(id, R.id.tv_rank);
		assertRows(id, "s", "m");
		int[] colours = { R.color.green, R.color.yellow, R.color.red };
		for (int i = 0; i < 10; i++) {
			String change = text(id, WidgetProvider.kwChangeBlockArr[i]);
			// Falls ("-…") are green, "NEW" yellow, and rises and 0 red.
			int colour = change.startsWith("-") ? colours[0] : change.equals("NEW") ? colours[1] : colours[2];
			assertEquals(app.getResources().getColor(colour),
					((TextView) widgets.getViewFor(id).findViewById(WidgetProvider.kwChangeBlockArr[i])).getCurrentTextColor());
		}
	}

	@Test
	public void updateRedrawsAndTheCursorMovesEveryAnimationStepWrappingAfterTen() throws Exception {
		int id = addWidget("7200");
		HitUpService.State state = HitUpService.getState(app, id);
		state.keywordCache[0] = new String[] { "From the cache" };
		// An update broadcast for this widget id only, with the marker already in the cache.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, WidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		Host.settle();
		assertEquals("From the cache", text(id, WidgetProvider.kwBlockArr[0]));
		// The cache holds one keyword, so row two is blank.
		assertEquals("", text(id, WidgetProvider.kwBlockArr[1]));

		// One animation step moves the cursor down one row and shows only that row's cursor block.
		int cursor = state.keywordCursor;
		Host.advance(Duration.ofSeconds(state.animationSpeedSeconds));
		assertEquals(cursor + 1, state.keywordCursor);
		assertTrue(shown(id, WidgetProvider.kwCursorBlockArr[cursor + 1]));
		assertFalse(shown(id, WidgetProvider.kwCursorBlockArr[cursor]));

		// From row 9 the next step wraps the cursor to row 0.
		state.keywordCursor = 9;
		Host.advance(Duration.ofSeconds(state.animationSpeedSeconds));
		assertEquals(0, state.keywordCursor);
		assertTrue(shown(id, WidgetProvider.kwCursorBlockArr[0]));
	}

	@Test
	public void categoryRankTypeAndPageTapsCycleAndWrap() throws Exception {
		int id = addWidget("7200");
		HitUpService.State state = HitUpService.getState(app, id);
		// po → s on the first tap; from l the next tap wraps back to po.
		tap(id, R.id.tv_category);
		assertEquals("s", state.category);
		assertEquals("Sports", text(id, R.id.tv_category));
		assertRows(id, "s", "d");
		state.category = "l";
		tap(id, R.id.tv_category);
		assertEquals("po", state.category);

		// Rank types cycle d → w → m → d, so three taps return to daily.
		tap(id, R.id.tv_rank);
		assertEquals("Weekly", text(id, R.id.tv_rank));
		tap(id, R.id.tv_rank);
		tap(id, R.id.tv_rank);
		assertEquals("d", state.rankType);
		assertRows(id, "po", "d");

		// twelve keywords, the change list one shorter
		state.setKeywordCache(new String[] { "K1", "K2", "K3", "K4", "K5", "K6", "K7", "K8", "K9", "K10", "K11", "K12" });
		// The change list stops at the eleventh keyword.
		state.setKeywordChangeCache(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "-11" });
		// Page 1 shows keywords 11 and 12 as rows 1 and 2, numbered 11 and 12.
		tap(id, R.id.btn_slider);
		assertEquals(1, state.page);
		assertTrue(shown(id, R.id.iv_slider2));
		assertFalse(shown(id, R.id.iv_slider1));
		assertEquals("11", text(id, WidgetProvider.kwNoArr[0]));
		assertEquals("K11", text(id, WidgetProvider.kwBlockArr[0]));
		assertEquals("-11", text(id, WidgetProvider.kwChangeBlockArr[0]));
		assertEquals("12", text(id, WidgetProvider.kwNoArr[1]));
		assertEquals("K12", text(id, WidgetProvider.kwBlockArr[1]));
		// K12 has no change entry, so it shows "0".
		assertEquals("0", text(id, WidgetProvider.kwChangeBlockArr[1]));
		assertEquals("", text(id, WidgetProvider.kwBlockArr[2]));
		// Page 5 is the last of six; the next tap wraps to page 0.
		state.page = 5;
		tap(id, R.id.btn_slider);
		assertEquals(0, state.page);
	}

	@Test
	public void refreshTitleAndInfoTaps() throws Exception {
		int id = addWidget("7200");
		HitUpService.State state = HitUpService.getState(app, id);
		state.keywordCache[0] = new String[] { "stale" };
		// The refresh click shows the loading panel, then settling replaces the stale cache with
		// the ranking.
		widgets.getViewFor(id).findViewById(R.id.iv_refresh).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(id, R.id.loading_panel));
		Host.settle();
		assertFalse(shown(id, R.id.loading_panel));
		assertRows(id, "po", "d");
		// a language without daily politics news, on a page that holds none yet
		state.locale = "zh_TW";
		// An empty page with no daily news for the language shows the panic panel.
		state.keywordCache[0] = new String[0];
		tap(id, R.id.iv_refresh);
		assertTrue(shown(id, R.id.panic_panel));

		tap(id, R.id.wt_hit);
		// Tapping the title toasts the last update time.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Last Update: "));

		tap(id, R.id.btn_info);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetConfiguration.class.getName(), info.getComponent().getClassName());
		// The info button opens the configuration screen for this widget's id.
		assertEquals(id, info.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void keywordRowTapMarksItAndOpensItsNews() throws Exception {
		int id = addWidget("7200");
		// the rows take taps from the next full redraw on: here the cursor's first step
		Host.advance(Duration.ofSeconds(HitUpService.getState(app, id).animationSpeedSeconds));
		// Tapping row 3 marks it with the cursor and shows loading, but opens nothing yet.
		tap(id, WidgetProvider.kwBlockLayoutArr[2]);
		assertTrue(shown(id, WidgetProvider.kwCursorBlockArr[2]));
		assertTrue(shown(id, R.id.loading_panel));
		assertNull(shadowOf(app).peekNextStartedActivity());

		// One second later, the news list opens for that row's keyword, with the widget's locale.
		Host.advance(Duration.ofSeconds(1));
		Intent news = shadowOf(app).getNextStartedActivity();
		assertEquals(HitLuckViewNative.class.getName(), news.getComponent().getClassName());
		assertEquals(ranking("po", "d").getJSONObject(2).getString("name"), news.getStringExtra("keyword"));
		assertEquals("en_US", news.getStringExtra("locale"));
		// Two more seconds and the loading panel is gone.
		Host.advance(Duration.ofSeconds(2));
		assertFalse(shown(id, R.id.loading_panel));
	}

	@Test
	public void removedWidgetLosesItsAlarmsUpdatesAndState() throws Exception {
		// A 60 s rate, so missed updates show within two intervals.
		int id = addWidget("60");
		Host.advance(Duration.ofSeconds(61));
		long updated = HitUpService.getState(app, id).lastUpdateTime;
		assertTrue(updated > 0);

		// The deletion broadcast that a home screen sends when the widget is removed.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, WidgetProvider.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Host.settle();
		// Every alarm and every widget preference goes with the widget.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertTrue(app.getSharedPreferences("HitUp_WidgetPrefs", 0).getAll().isEmpty());
		// 130 s spans two 60 s intervals, yet lastUpdateTime stays put: no update ran after
		// deletion.
		Host.advance(Duration.ofSeconds(130));
		assertEquals(updated, HitUpService.getState(app, id).lastUpdateTime);
		// Reading state after the deletion writes no preferences back.
		assertTrue(app.getSharedPreferences("HitUp_WidgetPrefs", 0).getAll().isEmpty());
		assertTrue(app.getSharedPreferences("HitUp_WidgetPrefs_KeywordCache", 0).getAll().isEmpty());
	}
}
