/*
 * Exercises the launcher activity and the settings activity under Robolectric: first start, start
 * from stored cache, paging, tile taps, menu actions, handled actions, the category slider, and
 * grid layout by screen size. Each test begins with Host.start(), which drops state left by the
 * previous test. launch() opens the launch activity and runs three seconds of simulated time.
 * storeCache() saves a state as an earlier run would, so a start can draw from it instead of
 * downloading. Expected keyword lists come from ranking(), which reads the served ranking through
 * helpers of WidgetJobsTest and ServiceJobsTest.
 */
package cc.selmerio.android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cc.selmerio.android.util.Rotate3dAnimation;
import cc.selmerio.android.util.SelmeRioLocale;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
	/**
	 * Set fresh before every test and used by the helpers below.
	 */
	Application app;

	@Before
	public void setUp() {
		app = Host.start();
	}

	/** Starts the app as the launcher does and lets the splash pass. */
	HitUpActivity launch() {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HitUpActivity activity = (HitUpActivity) Robolectric.buildActivity(HitUpActivity.class, main).setup().get();
		// Three seconds let the splash pass. advance also waits for running AsyncTasks, so a first
		// download has ended when this returns.
		Host.advance(Duration.ofSeconds(3));
		return activity;
	}

	/** Stores keywords for the app's state as an earlier run did. */
	void storeCache(String... keywords) {
		HitUpService.State state = HitUpService.getState(app, HitUpActivity.ID_FOR_ACTIVITY);
		// The same keywords go into every category, and the image URL arrays have the same length
		// but hold only nulls, so cached tiles have no image.
		for (int i = 0; i < HitUpService.categories.size(); i++) {
			state.keywordCache[i] = keywords;
			state.keywordImgUrlCache[i] = new String[keywords.length];
		}
		// The nonzero time 1000 lets tests check later that no download replaced the cache, since
		// a download moves it on.
		state.lastUpdateTime = 1000;
		state.isKeywordCacheDirty = true;
		HitUpService.storeState(app, HitUpActivity.ID_FOR_ACTIVITY, state);
		// Evicting the in-memory copy makes the next getState read what was stored, as a fresh
		// process would.
		HitUpService.stateCache.evictAll();
	}

	static GridView grid(HitUpActivity activity, int page) {
		return (GridView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.keywordGrid);
	}

	/**
	 * Returns List<Object> so it can be compared with a List<String>: List.equals only compares
	 * the elements in order.
	 */
	static List<Object> tiles(GridView grid) {
		List<Object> tiles = new ArrayList<Object>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			tiles.add(grid.getAdapter().getItem(i));
		}
		return tiles;
	}

	/**
	 * "d" is the rank type passed for the ranking.
	 */
	static List<String> ranking(String category) throws Exception {
		return ServiceJobsTest.names(WidgetJobsTest.ranking(category, "d"));
	}

	@Test
	public void firstStartShowsTheSplashThenDownloadsAllSixPages() throws Exception {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HitUpActivity activity = (HitUpActivity) Robolectric.buildActivity(HitUpActivity.class, main).setup().get();
		// The splash shows right after setup and is gone three simulated seconds later, by which
		// time HitUpService has been started.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());
		Host.advance(Duration.ofSeconds(3));
		assertEquals(View.GONE, activity.findViewById(R.id.splashView).getVisibility());
		assertEquals(HitUpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		String[] titles = app.getResources().getStringArray(R.array.default_title_indicator_titles);
		assertEquals(6, activity.mAdapter.getCount());
		for (int page = 0; page < 6; page++) {
			assertEquals(titles[page], activity.mAdapter.getPageTitle(page));
			// Each of the six pages has the title from the resource array and has cached exactly
			// its category's ranking.
			assertEquals(ranking(HitUpService.categories.get(page)),
					Arrays.asList(HitUpService.getState(app, 0).keywordCache[page]));
		}
		// Page 0's grid shows the "po" ranking.
		assertEquals(ranking("po"), tiles(grid(activity, 0)));
	}

	@Test
	public void aDownloadWithoutKeywordsShowsThePanicPanel() {
		// stubs/news.json has no daily zh_TW news but for a lifestyle keyword
		HitUpService.getState(app, 0).locale = "zh_TW";
		// The locale is set before launch so the first download asks for zh_TW; two more seconds
		// let the empty result reach the screen.
		HitUpActivity activity = launch();
		Host.advance(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panic_panel).getVisibility());
	}

	@Test
	public void closedScreensPagesNoLongerReload() {
		// With a cached state the start does no download, so nothing else is running when the
		// screen closes.
		storeCache("Cached");
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<HitUpActivity> screen = Robolectric.buildActivity(HitUpActivity.class, main).setup();
		Host.advance(Duration.ofSeconds(3));
		LocalBroadcastManager reloads = LocalBroadcastManager.getInstance(app);
		// sendBroadcast returns true only when some receiver matches, so this shows the screen
		// listens for "force_reload" while it lives.
		assertTrue(reloads.sendBroadcast(new Intent("force_reload")));
		screen.pause().stop().destroy();
		long begin = System.currentTimeMillis();
		// Running every due main-looper task has to finish within 2 seconds of wall time once the
		// screen is destroyed, so no reload keeps going.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - begin < 2000);
		// After destroy no receiver matches any more.
		assertFalse(reloads.sendBroadcast(new Intent("force_reload")));
	}

	@Test
	public void laterStartDrawsFromTheStoredCache() {
		storeCache("Cached one", "Cached two");
		HitUpActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.splashView).getVisibility());
		// lastUpdateTime is still the 1000 stored by storeCache, so no download replaced the
		// cached keywords.
		assertEquals(1000, HitUpService.getState(app, 0).lastUpdateTime);
		assertEquals(Arrays.<Object>asList("Cached one", "Cached two"), tiles(grid(activity, 0)));
	}

	@Test
	public void pagesShowTheirCategorysTilesWithImagesAndSwipe() throws Exception {
		HitUpActivity activity = launch();
		GridView grid = grid(activity, 0);
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals(ranking("po").get(0), ((TextView) tile.findViewById(R.id.keywordBox_titleTextView)).getText().toString());
		ImageView image = (ImageView) tile.findViewById(R.id.keywordBox_imageView);
		// Polls up to 100 times at 100 ms of simulated time each, ending once the drawable is a
		// bitmap 96 pixels wide. The width tells the loaded image apart from the placeholder.
		for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96); i++) {
			Host.advance(Duration.ofMillis(100));
		}
		// the stand-in's images are 96 x 64, the no_image placeholder 64 x 64
		assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// The page is made current and settled so its fragment exists before grid() looks it up.
		activity.mPager.setCurrentItem(2);
		Host.settle();
		assertEquals(ranking("t"), tiles(grid(activity, 2)));
	}

	@Test
	public void tappingATileOpensItsNews() throws Exception {
		HitUpActivity activity = launch();
		// Clicks position 1 with no view; the started activity is recorded rather than launched.
		grid(activity, 0).performItemClick(null, 1, 0);
		Intent news = shadowOf(activity).getNextStartedActivity();
		assertEquals(HitLuckViewNative.class.getName(), news.getComponent().getClassName());
		assertEquals(ranking("po").get(1), news.getStringExtra("keyword"));
		// Without a stored locale, the tap passes en_US.
		assertEquals("en_US", news.getStringExtra("locale"));
	}

	@Test
	public void menuRefreshDownloadsAgainShowingTheLoadingPanel() throws Exception {
		storeCache("Stale");
		HitUpActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The loading panel shows at once, and after five seconds it is gone and the stale cache
		// has been replaced by the downloaded ranking.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_panel).getVisibility());
		Host.advance(Duration.ofSeconds(5));
		assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
		assertEquals(ranking("po"), tiles(grid(activity, 0)));
	}

	@Test
	public void menuSettingsOpensTheSettingsAndAChangeRefreshes() throws Exception {
		storeCache("Stale");
		HitUpActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_setting);
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WidgetConfiguration.class.getName(), forResult.intent.getComponent().getClassName());
		// The settings screen is started for a result with widget id 0.
		assertEquals(0, forResult.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Only the animation speed is changed to 10. Saving that returns RESULT_DIRTY, and handing
		// the result back to the launcher makes it download again within five seconds.
		Activity settings = Robolectric.buildActivity(WidgetConfiguration.class, forResult.intent).setup().get();
		((EditText) settings.findViewById(R.id.animate_speed_entry)).setText("10");
		settings.findViewById(R.id.save_button).performClick();
		assertEquals(WidgetConfiguration.RESULT_DIRTY, shadowOf(settings).getResultCode());
		shadowOf(activity).receiveResult(forResult.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		Host.advance(Duration.ofSeconds(5));
		assertEquals(ranking("po"), tiles(grid(activity, 0)));
	}

	@Test
	public void settingsListLanguagesAndCategoriesAndSaveOnlyAChange() {
		storeCache("Stale");
		Intent intent = new Intent(app, WidgetConfiguration.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		Activity settings = Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
		Spinner languages = (Spinner) settings.findViewById(R.id.spinner_language);
		// The language list has one entry per SelmeRioLocale in ordinal order, and en_US is
		// selected for a state without a set locale.
		assertEquals(SelmeRioLocale.values().length, languages.getCount());
		assertEquals(SelmeRioLocale.zh_TW.getText(), languages.getItemAtPosition(SelmeRioLocale.zh_TW.ordinal()));
		assertEquals("en_US", SelmeRioLocale.values()[languages.getSelectedItemPosition()].name());
		assertEquals(6, ((Spinner) settings.findViewById(R.id.spinner_category)).getCount());
		((EditText) settings.findViewById(R.id.update_rate_entry)).setText("");
		// With only the update-rate field emptied, saving returns RESULT_OK and lastUpdateTime
		// stays 1000, so this is not counted as a change.
		settings.findViewById(R.id.save_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(1000, HitUpService.getState(app, 0).lastUpdateTime);

		settings = Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
		((Spinner) settings.findViewById(R.id.spinner_language)).setSelection(SelmeRioLocale.zh_TW.ordinal());
		((Spinner) settings.findViewById(R.id.spinner_category)).setSelection(3);
		// A fresh settings screen picks zh_TW and category position 3. Saving returns RESULT_DIRTY
		// and stores locale zh_TW, category "e" and lastUpdateTime 0; the state is evicted before
		// reading so the stored copy is checked.
		settings.findViewById(R.id.save_button).performClick();
		assertEquals(WidgetConfiguration.RESULT_DIRTY, shadowOf(settings).getResultCode());
		HitUpService.stateCache.evictAll();
		HitUpService.State state = HitUpService.getState(app, 0);
		assertEquals("zh_TW", state.locale);
		assertEquals("e", state.category);
		assertEquals(0, state.lastUpdateTime);
	}

	@Test
	public void handledActionsChangeTheStateAndScreen() throws Exception {
		HitUpActivity activity = launch();
		// "playpause" sets paused, "active" sets controlsActive, and "show_lastupdate" shows a
		// toast beginning "Last Update: ".
		HitUpService.State state = activity.onHandleAction(app, 0, "playpause");
		assertTrue(state.paused);
		assertTrue(activity.onHandleAction(app, 0, "active").controlsActive);
		activity.onHandleAction(app, 0, "show_lastupdate");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Last Update: "));

		// The category is set first because the number after thumbup_click_ and kwblock_click_
		// indexes that category's ranking. thumbup_click_1 names ranking item 1 in a toast, and
		// kwblock_click_2 shows the loading panel and opens the news for item 2.
		state.category = "po";
		activity.onHandleAction(app, 0, "thumbup_click_1");
		assertEquals("你覺得(" + ranking("po").get(1) + ")很讚", ShadowToast.getTextOfLatestToast());
		activity.onHandleAction(app, 0, "kwblock_click_2");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_panel).getVisibility());
		assertEquals(ranking("po").get(2), shadowOf(activity).getNextStartedActivity().getStringExtra("keyword"));

		// The panel is made visible first so that hiding it has a visible effect.
		activity.findViewById(R.id.keyword_click_function_panel).setVisibility(View.VISIBLE);
		activity.onHandleAction(app, 0, "hide_all_block_menu");
		assertEquals(View.GONE, activity.findViewById(R.id.keyword_click_function_panel).getVisibility());

		// rank_type moves the rank type to "w" and category moves "po" to "s". The settle lets the
		// new download finish, which raises lastUpdateTime and caches the "s"/"w" ranking.
		long updated = state.lastUpdateTime;
		activity.onHandleAction(app, 0, "rank_type");
		activity.onHandleAction(app, 0, "category");
		Host.settle();
		assertEquals("w", state.rankType);
		assertEquals("s", state.category);
		assertTrue(state.lastUpdateTime > updated);
		assertArrayEquals(ServiceJobsTest.names(WidgetJobsTest.ranking("s", "w")).toArray(), state.getKeywordCache());
	}

	@Test
	public void sliderFlipsToTheNextOrPreviousCategoryWrappingBothWays() {
		storeCache("Cached");
		HitUpActivity activity = launch();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		HitUpService.State state = HitUpService.getState(app, 0);
		state.category = "po";
		// Starting at "po", the next slide shows "s" as flipper child 1, with a Rotate3dAnimation
		// for both the incoming and the outgoing view.
		activity.onHandleAction(app, 0, "btn_slider");
		assertEquals("s", state.category);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(flipper.getInAnimation() instanceof Rotate3dAnimation);
		assertTrue(flipper.getOutAnimation() instanceof Rotate3dAnimation);
		activity.onHandleAction(app, 0, "btn_slider_prev");
		// Two steps back from "s" pass "po" and wrap to "l" at child 5, the last of the six
		// categories. One step forward from there wraps to "po" again.
		activity.onHandleAction(app, 0, "btn_slider_prev");
		assertEquals("l", state.category);
		assertEquals(5, flipper.getDisplayedChild());
		activity.onHandleAction(app, 0, "btn_slider");
		assertEquals("po", state.category);
	}

	@Test
	public void screenSizeChoosesTheDisplayModesColumnsAndFontSize() {
		storeCache("Cached");
		// Each qualifier string is set before its launch so the resources match that screen. The
		// expected column counts and indicator font sizes grow from 2 to 4 and from 16.5 to 28.5
		// as the screen grows.
		String[] screens = { "w320dp-h470dp-mdpi", "w600dp-h960dp-mdpi", "w800dp-h1280dp-mdpi" };
		int[] columns = { 2, 3, 4 };
		float[] fontSizes = { 16.5f, 20.5f, 28.5f };
		for (int i = 0; i < screens.length; i++) {
			RuntimeEnvironment.setQualifiers(screens[i]);
			HitUpActivity activity = launch();
			assertEquals(columns[i], grid(activity, 0).getNumColumns());
			assertEquals(fontSizes[i], activity.mIndicator.getTextSize(), 0.01f);
		}
	}

	@Test
	public void landscapeTakesMoreColumnsOnLongScreens() {
		storeCache("Cached");
		// A 470 dp wide landscape screen gets 4 columns; at 640 dp wide it gets 5.
		RuntimeEnvironment.setQualifiers("w470dp-h320dp-land-mdpi");
		assertEquals(4, grid(launch(), 0).getNumColumns());
		RuntimeEnvironment.setQualifiers("w640dp-h320dp-land-mdpi");
		assertEquals(5, grid(launch(), 0).getNumColumns());
	}

	@Test
	public void viewHolderAdapterShowsAStatesKeywordsInAGridView() {
		HitUpService.State state = HitUpService.getState(app, 0);
		state.keywordCache[0] = new String[] { "One", "Two", "Three" };
		state.keywordImgUrlCache[0] = new String[] { "http://img.newsrank.example/1.png", null, null };
		// No activity is launched in this test, and Host.start destroyed any earlier loader, so
		// the image loader is initialised here before the adapter uses it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		GridView grid = new GridView(app);
		grid.setAdapter(new ViewHolderKeywordBoxAdapter(app, ImageLoader.getInstance(), state, 2));
		assertEquals(3, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(0, null, grid);
		ImageView image = (ImageView) tile.findViewById(R.id.keywordBox_imageView);
		// Polls up to 100 times at 100 ms of simulated time each, until the first tile's image URL
		// has loaded into a bitmap.
		for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
			Host.advance(Duration.ofMillis(100));
		}
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// the tile is recycled for a keyword without an image
		tile = grid.getAdapter().getView(1, tile, grid);
		// Reusing the tile for a keyword with a null URL clears the image the earlier keyword
		// left.
		assertNull(image.getDrawable());
		TextView title = (TextView) tile.findViewById(R.id.keywordBox_titleTextView);
		assertEquals("Two", title.getText().toString());
		// Dividing the pixel size by scaledDensity gives the size in sp, here 16.
		assertEquals(16f, title.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertEquals(ViewHolderKeywordBoxAdapter.MIN_HEIGHT, tile.getLayoutParams().height);
	}
}
