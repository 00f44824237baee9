/*
 * Drives the app through Robolectric as a user would, prints what each screen shows and saves PNG
 * screenshots under target/. launcher() opens the launch activity and lets simulated time run
 * through Host.advance so the splash and first download finish. It then walks every pager page,
 * printing the page title and its grid's keywords, returns to page 0 and saves the screen. When a
 * keyword property is given, news() opens that keyword's list, prints its rows, taps the first and
 * prints the article. widget() creates, configures and saves a widget, runs the service it
 * started, then prints and draws the widget's view.
 */
package cc.selmerio.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app in the Robolectric host as its user does, and prints what it shows. The stand-in
 * server must be up (stubs/start). See README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {

	/** The launcher screen: splash, first download, the six category pages. */
	@Test
	public void launcher() throws Exception {
		// Host.start comes first so cached state, the broadcast manager and the image loader left
		// by an earlier run in the same JVM do not leak into this one.
		Application app = Host.start();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HitUpActivity activity = (HitUpActivity) Robolectric.buildActivity(HitUpActivity.class, main).setup().get();
		// Four seconds of simulated time, more than the three that LauncherJobsTest waits for the
		// splash to go; advance also waits while AsyncTasks run, so the download is finished after
		// this call.
		Host.advance(Duration.ofSeconds(4));
		for (int page = 0; page < activity.mAdapter.getCount(); page++) {
			// Passing false switches pages at once without a scroll animation, and the following
			// second lets the page's fragment be created and its grid filled.
			activity.mPager.setCurrentItem(page, false);
			Host.advance(Duration.ofSeconds(1));
			// FragmentPagerAdapter tags each page fragment "android:switcher:<pager
			// id>:<position>". The lookup only finds a page that has been instantiated, which is
			// why the page is made current first.
			GridView grid = (GridView) activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.keywordGrid);
			StringBuilder keywords = new StringBuilder();
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// Joins the items with ", " and no leading separator, so items A and B print as
				// "A, B".
				keywords.append(i == 0 ? "" : ", ").append(grid.getAdapter().getItem(i));
			}
			System.out.println(activity.mAdapter.getPageTitle(page) + ": " + keywords);
		}
		// Going back to page 0 makes the screenshot show the first category.
		activity.mPager.setCurrentItem(0, false);
		Host.advance(Duration.ofSeconds(1));
		Host.savePng(activity.getWindow().getDecorView(), "target/launcher.png");
		System.out.println("screen: target/launcher.png");

		// Given on the command line as -Dkeyword=...; when it is missing or empty, the news part
		// is skipped.
		String keyword = System.getProperty("keyword");
		if (keyword != null && !keyword.isEmpty()) {
			news(activity, keyword);
		}
	}

	/** The news list of a keyword, as a tile tap opens it, and the first row's article. */
	private void news(HitUpActivity from, String keyword) throws Exception {
		// The same intent a tile tap sends: a keyword extra and the locale taken from the state
		// with id 0.
		Intent tap = new Intent(from, HitLuckViewNative.class)
				.putExtra("keyword", keyword)
				.putExtra("locale", HitUpService.getState(from, 0).locale);
		HitLuckViewNative list = Robolectric.buildActivity(HitLuckViewNative.class, tap).setup().get();
		Host.advance(Duration.ofSeconds(2));
		ListView rows = (ListView) list.findViewById(R.id.hitluckGridView);
		System.out.println("news for " + keyword + ":");
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows come straight from the adapter with no convertView, so every position is
			// printed, not only the rows the list has laid out.
			ViewGroup row = (ViewGroup) rows.getAdapter().getView(i, null, rows);
			System.out.println("  " + text(row, R.id.newsBox_titleTextView) + " | "
					+ text(row, R.id.newsBox_publisherTextView) + " | " + text(row, R.id.newsBox_dateTextView)
					+ " | " + list.adapter.getImageUrl(i));
		}
		// With no rows there is no article to open.
		if (rows.getAdapter().getCount() == 0) {
			return;
		}
		// Clicks position 0 with no view and id 0. Robolectric records the activity that the click
		// listener starts instead of launching it, so getNextStartedActivity picks up that intent
		// and builds DetailView from it.
		rows.performItemClick(null, 0, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		Activity article = Robolectric.buildActivity(DetailView.class, detail).setup().get();
		Host.settle();
		WebView web = (WebView) article.findViewById(R.id.content_detail);
		System.out.println("article: " + text(article.getWindow().getDecorView(), R.id.detail_title));
		// The article is shown either by loadUrl or by loadDataWithBaseURL; the URL is printed
		// when one was loaded, otherwise the HTML data itself.
		String loaded = shadowOf(web).getLastLoadedUrl() != null ? "page " + shadowOf(web).getLastLoadedUrl()
				: shadowOf(web).getLastLoadDataWithBaseURL().data;
		System.out.println("content: " + loaded);
	}

	/** A widget added as a home screen adds one: created, configured, saved, then shown. */
	@Test
	public void widget() throws Exception {
		Application app = Host.start();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Binds a new widget of WidgetProvider with the main layout and returns its id, as a
		// launcher does when the user adds one.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.main);
		// The configuration intent a launcher sends after adding a widget:
		// ACTION_APPWIDGET_CONFIGURE, carrying the new widget's id.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, WidgetConfiguration.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity settings = Robolectric.buildActivity(WidgetConfiguration.class, configure).setup().get();
		settings.findViewById(R.id.save_button).performClick();
		// Robolectric only records startService calls, so the recorded HitUpService start is
		// created and run here; the two seconds after it let its download and the widget update
		// complete.
		Host.runStartedServices();
		Host.advance(Duration.ofSeconds(2));

		// The view inflated from the RemoteViews most recently sent for this widget id.
		View view = widgets.getViewFor(id);
		System.out.println(text(view, R.id.wt_hit) + " - " + text(view, R.id.tv_category) + " - "
				+ text(view, R.id.tv_rank));
		// kwNoArr, kwBlockArr and kwChangeBlockArr are indexed in step. Each row has the number
		// right-aligned in 3 columns, then the keyword padded to 20, so "1" and "Foo" print as "
		// 1  Foo" followed by 17 spaces, one more space and the change text.
		for (int i = 0; i < WidgetProvider.kwBlockArr.length; i++) {
			System.out.println(String.format("%3s  %-20s %s", text(view, WidgetProvider.kwNoArr[i]),
					text(view, WidgetProvider.kwBlockArr[i]), text(view, WidgetProvider.kwChangeBlockArr[i])));
		}
		// No host has laid out this view, so its width and height are 0. It is measured and laid
		// out at exactly 320 x 360 pixels first, because Bitmap.createBitmap rejects a zero size.
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 360);
		Host.savePng(view, "target/widget.png");
		System.out.println("widget: target/widget.png");
	}

	/**
	 * Throws NullPointerException when the id is not under parent, and ClassCastException when the
	 * view is not a TextView.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
