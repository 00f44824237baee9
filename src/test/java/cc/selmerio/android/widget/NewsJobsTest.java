/*
 * Exercises the keyword news list, the article screen and the lucky page. Each activity is started
 * with the same keyword and locale extras that a widget row tap sends, and what it shows is
 * compared with what the news API returns for that keyword. setUp gives every test a fresh
 * Application from Host.start. openList and openArticle build and set up an activity, then let
 * Host advance or settle before any view is read. newsApi and urls read the expected and the shown
 * data without going through the activity. networkOff, which ServiceJobsTest reuses, makes the
 * offline branches reachable.
 */
package cc.selmerio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.selmerio.android.util.DbHelper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The news list, the article and the lucky page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
	/** An article of stubs/news.json that has no text. */
	static final String ARTICLE_WITHOUT_TEXT = "http://news.example/a/190.html";

	/**
	 * Context for every intent, database and system service in a test; replaced before each test.
	 */
	Application app;

	@Before
	public void setUp() {
		app = Host.start();
	}

	/**
	 * Starts HitLuckViewNative through setup() with locale en_US, then advances one second before
	 * returning; listLeftWithinASecondStartsNoDownload checks that an activity gone within that
	 * second never shows a dialog.
	 */
	HitLuckViewNative openList(String keyword) {
		Intent tap = new Intent(app, HitLuckViewNative.class).putExtra("keyword", keyword).putExtra("locale", "en_US");
		HitLuckViewNative list = Robolectric.buildActivity(HitLuckViewNative.class, tap).setup().get();
		Host.advance(Duration.ofSeconds(1));
		return list;
	}

	static JSONArray newsApi(String keyword) throws Exception {
		// Spaces in the keyword become '+', so "World Cup" is sent as q=World+Cup.
		String url = "http://api.newsfeed.example/1/news?locale=en_US&fsi=true&q=" + keyword.replace(" ", "+");
		// getUrlContent returns the response body as a string; the expected news are its "results"
		// array, in the order the API returns them.
		return new JSONObject(HitUpService.getUrlContent(url)).getJSONArray("results");
	}

	/**
	 * A set drops repeats, so a size below the adapter's count means some news url is shown twice.
	 */
	static Set<String> urls(HitLuckViewNative list) {
		Set<String> urls = new HashSet<String>();
		for (int i = 0; i < list.adapter.getCount(); i++) {
			urls.add(list.adapter.getNewsUrl(i));
		}
		return urls;
	}

	static void networkOff(Application app) {
		// With no active network info, HitUpService.isNetworkAvailable reports false, as
		// urlContentNetworkAndLocationCalls checks.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void newsListShowsTheKeywordsNewsFromTheApi() throws Exception {
		HitLuckViewNative list = openList("Senate");
		JSONArray expected = newsApi("Senate");
		// The list holds at most six rows: ten API results give 6 rows, four give 4.
		assertEquals(Math.min(6, expected.length()), list.adapter.getCount());
		ListView rows = (ListView) list.findViewById(R.id.hitluckGridView);
		// A null convertView makes the adapter inflate a fresh row, so the texts come only from
		// the data for position 0.
		LinearLayout row = (LinearLayout) list.adapter.getView(0, null, rows);
		JSONObject first = expected.getJSONObject(0);
		assertEquals(first.getString("ttl"), ((TextView) row.findViewById(R.id.newsBox_titleTextView)).getText().toString());
		assertEquals(first.getString("publisher"), ((TextView) row.findViewById(R.id.newsBox_publisherTextView)).getText().toString());
		assertEquals(first.getString("date"), ((TextView) row.findViewById(R.id.newsBox_dateTextView)).getText().toString());
		// A row's image url is the API's "url" field; the article link is "nurl", as the article
		// tests show.
		assertEquals(first.getString("url"), list.adapter.getImageUrl(0));
	}

	@Test
	public void newsListShowsPrefetchedNewsWithTheirDatesWithoutNetwork() throws Exception {
		// Prefetches news for widget 5 while the network is still up, so the news table already
		// holds rows for the list to read offline.
		HitUpService.State state = HitUpService.getState(app, 5);
		new DownloadHitUpTask(app, state, 5).execute();
		Host.settle();
		networkOff(app);
		HitLuckViewNative list = openList("Senate");
		// cachedNewsAreUsedFromFourRowsOn shows that the cache is used only from four rows on, so
		// these rows come from the prefetch.
		assertTrue(list.adapter.getCount() >= 4);
		ListView rows = (ListView) list.findViewById(R.id.hitluckGridView);
		assertEquals(newsApi("Senate").getJSONObject(0).getString("date"),
				((TextView) list.adapter.getView(0, null, rows).findViewById(R.id.newsBox_dateTextView)).getText().toString());
		// The offline list still opens, but it warns that images may be missing.
		assertEquals("Network unavailable, images may not show correctly.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fewImagesBringNewsSearchResultsImagesFirstAndPostThemBack() throws Exception {
		// "Box" has no news of its own; the news search finds seven "Box Office" and "Box Set"
		// news, the fifth and sixth with images.
		HitLuckViewNative list = openList("Box");
		// Six rows although the search finds seven news: the six-row cap still holds.
		assertEquals(6, list.adapter.getCount());
		// Rows 0 and 1 carry images and row 2 has none, so the news with images were moved to the
		// top.
		assertNotNull(list.adapter.getImageUrl(1));
		assertNull(list.adapter.getImageUrl(2));
		for (int i = 0; i < list.adapter.getCount(); i++) {
			assertTrue(list.adapter.getNewsTitle(i).contains("Box"));
		}
		// The list does not wait for its posted news, so this loop polls the API up to 100 times,
		// 100 ms apart, until news for "Box" appear.
		JSONArray posted = new JSONArray();
		for (int i = 0; i < 100 && posted.length() == 0; i++) {
			Host.sleep(100);
			posted = newsApi("Box");
		}
		// The first news posted back for the keyword is one of the rows the list showed.
		assertTrue(urls(list).contains(posted.getJSONObject(0).getString("nurl")));
	}

	@Test
	public void newsSearchAddsOnlyNewsNotShownYet() throws Exception {
		// The news of "World Cup" have few images, and the search finds the same news again.
		HitLuckViewNative list = openList("World Cup");
		JSONArray fromApi = newsApi("World Cup");
		assertEquals(Math.min(6, fromApi.length()), list.adapter.getCount());
		// As many distinct urls as rows: news the search found again were not added a second time.
		assertEquals(list.adapter.getCount(), urls(list).size());
	}

	@Test
	public void cachedNewsAreUsedFromFourRowsOn() throws Exception {
		// The app's own news table, version 1, opened directly so rows can be put into the cache.
		SQLiteDatabase db = new DbHelper(app, HitUpService.SQLITE_DB_NAME, null, 1).getWritableDatabase();
		// Adds one cached row per pass and reopens the list each time; with 1 to 3 rows the list
		// still shows API news, and only at the fourth row (i == 3) does its first title come from
		// the cache.
		for (int i = 0; i < 4; i++) {
			ContentValues row = new ContentValues();
			row.put("locale", "en_US");
			row.put("keyword", "Senate");
			// Stored with "&amp;" while the assertion expects "&", so the shown title is
			// HTML-unescaped.
			row.put("ttl", "Cached &amp; kept " + i);
			row.put("nurl", "http://news.example/cached/" + i);
			row.put("publishDate", "2026-12-01 10:0" + i);
			db.insert("news", "", row);
			HitLuckViewNative list = openList("Senate");
			assertEquals(i == 3, list.adapter.getNewsTitle(0).startsWith("Cached & kept"));
		}
		db.close();
	}

	@Test
	public void listLeftWithinASecondStartsNoDownload() {
		Intent tap = new Intent(app, HitLuckViewNative.class).putExtra("keyword", "Senate").putExtra("locale", "en_US");
		// The activity is torn down before any time passes, inside the one second that openList
		// waits out.
		Robolectric.buildActivity(HitLuckViewNative.class, tap).setup().pause().stop().destroy();
		Host.advance(Duration.ofSeconds(1));
		// Even after that second, no dialog was ever shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noCacheAndNoNetworkWarnsAndCloses() {
		networkOff(app);
		HitLuckViewNative list = openList("Senate");
		// With no cached news and no network, the list finishes itself right away.
		assertTrue(list.isFinishing());
		assertEquals("Network unavailable, try again later.", ShadowToast.getTextOfLatestToast());
		// The first child of the toast's view is an ImageView, which tells this toast apart from a
		// plain text toast, whose view ShadowTextToast supplies.
		assertTrue(((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void tappingANewsRowOpensItsArticle() {
		HitLuckViewNative list = openList("Senate");
		((ListView) list.findViewById(R.id.hitluckGridView)).performItemClick(null, 1, 0);
		// Tapping row 1 hands DetailView that row's url, title and image url as extras.
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(list.adapter.getNewsUrl(1), detail.getStringExtra("url"));
		assertEquals(list.adapter.getNewsTitle(1), detail.getStringExtra("title"));
		assertEquals(list.adapter.getImageUrl(1), detail.getStringExtra("imageUrl"));
	}

	/**
	 * imageUrl may be null; the articles with and without text take different paths, checked
	 * below.
	 */
	DetailView openArticle(String url, String imageUrl) {
		Intent intent = new Intent(app, DetailView.class).putExtra("url", url).putExtra("title", "A title")
				.putExtra("imageUrl", imageUrl);
		DetailView article = Robolectric.buildActivity(DetailView.class, intent).setup().get();
		Host.settle();
		return article;
	}

	@Test
	public void articleShowsTheExtractedContentOrElseThePage() throws Exception {
		JSONObject news = newsApi("Senate").getJSONObject(0);
		DetailView article = openArticle(news.getString("nurl"), news.getString("url"));
		assertEquals("A title", ((TextView) article.findViewById(R.id.detail_title)).getText().toString());
		ShadowWebView web = shadowOf((WebView) article.findViewById(R.id.content_detail));
		// Extracted content is loaded as data with a base URL rather than by loading the article
		// URL.
		assertEquals("http://news.example/", web.getLastLoadDataWithBaseURL().baseUrl);
		// The row image floats left in front of the first paragraph of the extracted text.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<img src='" + news.getString("url") + "' style='float: left;'><p>"));

		// For an article with no text, the WebView falls back to loading the article's own URL.
		article = openArticle(ARTICLE_WITHOUT_TEXT, null);
		assertEquals(ARTICLE_WITHOUT_TEXT, shadowOf((WebView) article.findViewById(R.id.content_detail)).getLastLoadedUrl());
	}

	@Test
	public void articleLeftWhileLoadingLeavesNoDialogShowing() {
		// The latch blocks this runnable on AsyncTask.SERIAL_EXECUTOR, so any AsyncTask the
		// article starts with execute() queues behind it and stays pending while the activity is
		// left.
		final CountDownLatch busy = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			}
		});
		Intent intent = new Intent(app, DetailView.class).putExtra("url", ARTICLE_WITHOUT_TEXT).putExtra("title", "A title");
		ActivityController<DetailView> article = Robolectric.buildActivity(DetailView.class, intent).setup();
		// Read while the download is still queued, so the progress dialog is up.
		boolean shownWhileLoading = article.get().pd.isShowing();
		article.pause().stop().destroy();
		boolean shownWhenLeft = article.get().pd.isShowing();
		// Releases the queue only after the activity is destroyed; settle then lets the late task
		// finish, and nothing may fail when it does.
		busy.countDown();
		Host.settle();
		assertTrue(shownWhileLoading);
		assertFalse(shownWhenLeft);
	}

	@Test
	public void openUrlButtonViewsThePage() {
		DetailView article = openArticle(ARTICLE_WITHOUT_TEXT, null);
		// The button opens the page with ACTION_VIEW and the article URL as data.
		article.findViewById(R.id.detail_open_url_btn).performClick();
		Intent view = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ARTICLE_WITHOUT_TEXT, view.getDataString());
	}

	@Test
	public void articleWithoutNetworkWarnsAndCloses() {
		// Both network checks are offline: here the article finishes and warns, where the news
		// list only warned about images.
		networkOff(app);
		Activity article = openArticle(ARTICLE_WITHOUT_TEXT, null);
		assertTrue(article.isFinishing());
		assertEquals("Network unavailable, try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readabilityTaskFillsATextView() throws Exception {
		DetailView article = openArticle(ARTICLE_WITHOUT_TEXT, null);
		// A TextView outside the activity's layout, to show that the task fills whatever view it
		// is given.
		TextView text = new TextView(article);
		String url = newsApi("Senate").getJSONObject(0).getString("nurl");
		// DownloadReadabilityTask is an inner class, so it is created through the article
		// instance.
		article.new DownloadReadabilityTask(text).execute(url);
		Host.settle();
		String content = text.getText().toString();
		// The whole text is one <p>…</p> block; the pattern must match the entire string, and '.'
		// does not match line breaks.
		assertTrue(content.matches("<p>.+</p>"));
		// The extracted paragraph appears word for word in the page source.
		assertTrue(HitUpService.getUrlContent(url).contains(content));
	}

	@Test
	public void luckyPageLoadsTheKeywordsPageAndClosesWithoutOne() {
		Intent intent = new Intent(app, HitLuckView.class).putExtra("keyword", "Trade Talks").putExtra("locale", "en_US");
		Activity lucky = Robolectric.buildActivity(HitLuckView.class, intent).setup().get();
		// The keyword's space is percent-encoded in the path, where newsApi uses '+' in the query.
		assertEquals("http://lucky.newsrank.example/en_US/Trade%20Talks/",
				shadowOf((WebView) lucky.findViewById(R.id.wv_hitluck)).getLastLoadedUrl());
		// the page reports its end more than once
		WebView web = (WebView) lucky.findViewById(R.id.wv_hitluck);
		// Progress 50, then 100 twice: the first 100 dismisses the dialog, and the repeated 100
		// must leave it dismissed.
		for (int progress : new int[] { 50, 100, 100 }) {
			shadowOf(web).getWebChromeClient().onProgressChanged(web, progress);
		}
		assertFalse(((HitLuckView) lucky).pd.isShowing());
		// Without a keyword extra, the lucky page finishes and loads no URL at all.
		lucky = Robolectric.buildActivity(HitLuckView.class, new Intent(app, HitLuckView.class).putExtra("locale", "en_US")).setup().get();
		assertTrue(lucky.isFinishing());
		assertNull(shadowOf((WebView) lucky.findViewById(R.id.wv_hitluck)).getLastLoadedUrl());
	}
}
