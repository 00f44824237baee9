/*
 * Shows the keyword grid for one category and rebuilds it on demand. The category name and index
 * survive recreation through the saved state. forceReload reads the keywords and image URLs from
 * HitUpService state. It then sorts the screen into a display mode by its diagonal in inches and
 * picks the column count and font size from that mode, the locale and the orientation. A tap opens
 * HitLuckViewNative for the keyword. Reloads run from onCreateView and from each local
 * "force_reload" broadcast, through a receiver that lives from onCreate to onDestroy.
 */
package cc.selmerio.android.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.selmerio.android.util.SelmeRioLocale;

public final class KeywordGridFragment extends Fragment {

	private GridView keywordGrid;
	private LayoutInflater mInflater;
	private String category;
	private int categoryIdx;
	private View layoutHolder;
	/**
	 * Set by each successful forceReload; the scroll listener reads it to reach the matching image
	 * fetcher.
	 */
	private DisplayMode displayMode;
	private KeywordGridFragmentReceiver reloadReceiver;

	public KeywordGridFragment() {
		super();
	}

	/**
	 * Fields set here are lost when the system recreates the fragment through the empty
	 * constructor; onCreate then restores them from the saved bundle.
	 */
	public KeywordGridFragment(String cate, int cateIdx) {
		super();
		category = cate;
		categoryIdx = cateIdx;
	}

	/**
	 * The index must be valid for HitUpService.categories; it is used both to look up the name and
	 * later in forceReload.
	 */
	public static KeywordGridFragment newInstance(int categoryIdx) {
		String cate = HitUpService.categories.get(categoryIdx);
		return new KeywordGridFragment(cate, categoryIdx);
	}

	/**
	 * Restores the category from the saved state and listens for reload broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a bundle written by onSaveInstanceState carries the key; otherwise the constructor
		// values stay.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CONTENT_CATE)) {
				category = savedInstanceState.getString(KEY_CONTENT_CATE);
				categoryIdx = savedInstanceState.getInt(KEY_CONTENT_CATE_IDX);
			}
		}

		// Each local "force_reload" broadcast rebuilds the grid through forceReload, until
		// onDestroy.
		reloadReceiver = new KeywordGridFragmentReceiver(this);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				reloadReceiver,
				new IntentFilter("force_reload"));
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, so no broadcast reaches this fragment after it
		// is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
		super.onDestroy();
	}

	/**
	 * Returns the display size, falling back to the older API where getSize is missing.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		layoutHolder =
				mInflater.inflate(R.layout.tuxinwen_viewpager_fragment_layout, null);
		// Runs after layoutHolder is set, since forceReload looks up the grid inside it.
		forceReload();

		return layoutHolder;
	}

	private static final String KEY_CONTENT_CATE = "KeywordGridFragment:Category";
	private static final String KEY_CONTENT_CATE_IDX = "KeywordGridFragment:CategoryIndex";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT_CATE, category);
		outState.putInt(KEY_CONTENT_CATE_IDX, categoryIdx);
	}

	public void forceReload() {

		// Needs layoutHolder, so a reload before onCreateView has run has no view to search.
		keywordGrid = (GridView) layoutHolder.findViewById(R.id.keywordGrid);

		// Up to four attempts. Each attempt without an activity or window manager sleeps 2 seconds
		// on the calling thread. After four misses the method returns with the grid unchanged.
		for (int i = 0; i <= 3; i++) {
			final HitUpActivity activity = (HitUpActivity) getActivity();

			if (activity == null || activity.getWindowManager() == null) {
				// Activity not ready.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			final HitUpService.State state = HitUpService.getState(activity, HitUpActivity.ID_FOR_ACTIVITY);
			// The category is written onto the state before the keyword caches are read from it.
			state.category = HitUpService.categories.get(categoryIdx);
			// This array is the one the click listener indexes; the adapter gets its own
			// getKeywordCache result.
			final String[] keywords = state.getKeywordCache();

			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);

			final Point size = getDisplaySize(display);

			// Diagonal pixels over dots per inch gives inches: 1080x1920 at 480 dpi is about 2203
			// / 480 = 4.59, so PHONE.
			final double inch =
					Math.sqrt(size.x * size.x + size.y * size.y) / dm.densityDpi;

			// Up to 5.0 inches is PHONE, above that up to 7.7 is INCH7, larger is TABLET.
			if (inch <= 5.0) {
				displayMode = DisplayMode.PHONE;
			} else if (inch <= 7.7) {
				displayMode = DisplayMode.INCH7;
			} else {
				displayMode = DisplayMode.TABLET;
			}
			// The portrait values are the defaults; landscape overrides both below.
			int numOfColumn = displayMode.getNumOfColumnInPortrait();

			SelmeRioLocale selmeRioLocale = SelmeRioLocale.guessBestMatchLocale(state.locale);

			int fontSize;
			if (selmeRioLocale.isCjk()) {
				fontSize = displayMode.getCjkFontSizePortrait();
			} else {
				fontSize = displayMode.getFontSizePortrait();
			}

			// In landscape the font comes from the landscape getters, and the column count depends
			// on how wide the screen is.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				final float ratio = (float) size.x / size.y;
				if (selmeRioLocale.isCjk()) {
					fontSize = displayMode.getCjkFontSizeLandscape();
				} else {
					fontSize = displayMode.getFontSizeLandscape();
				}

				// Example: 2400x1080 gives 2.22, so the long landscape column count; 1920x1080
				// gives 1.78, so the regular one.
				if (ratio >= 1.8) {
					numOfColumn = displayMode.getNumOfColumnInLandscapeLong();
				} else {
					numOfColumn = displayMode.getNumOfColumnInLandscape();
				}
			}

			// A new adapter per reload, so its view cache starts empty.
			final KeywordBoxAdapter adapter =
					new KeywordBoxAdapter(activity, activity.getImageFetcher(displayMode),
							state.getKeywordCache(),
							state.getKeywordImgUrlCache(),
							numOfColumn, fontSize);
			keywordGrid.setNumColumns(numOfColumn);
			keywordGrid.setAdapter(adapter);

			keywordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The position indexes the keywords captured at reload time, and the keyword
					// and locale go to the activity as extras.
					String selectedKeyword = keywords[position];
					Intent i = new Intent(activity, HitLuckViewNative.class);

					Bundle bundle = new Bundle();
					bundle.putString("keyword", selectedKeyword);
					bundle.putString("locale", state.locale);

					i.putExtras(bundle);
					startActivity(i);

				}
			});

			keywordGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Image loading pauses only while flinging; idle and touch scrolling both
					// resume it.
					if (scrollState == SCROLL_STATE_FLING) {
						activity.getImageFetcher(displayMode).pause();
					} else {
						activity.getImageFetcher(displayMode).resume();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			// Leaves the retry loop after the first attempt that finds an activity.
			break;
		}
	}
}
