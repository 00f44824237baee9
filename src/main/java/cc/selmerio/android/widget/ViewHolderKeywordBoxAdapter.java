/*
 * Builds grid tiles for the keywords held in a HitUpService.State: the item count and each tile's
 * text come from the state's keyword cache, and the tile image comes from the image URL cache at
 * the same position. getView either inflates a tile or reuses a recycled one, keeping its child
 * views in a KeywordBox holder stored as the view's tag. It then sizes the tile from the parent
 * width and column count and gives the bottom half to the text area. The text size is chosen once
 * in the constructor from the state's locale.
 */
package cc.selmerio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.selmerio.android.util.SelmeRioLocale;
import cc.selmerio.android.util.Rotate3dAnimation;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

public class ViewHolderKeywordBoxAdapter extends BaseAdapter {

	private LayoutInflater myInflater;
	private ImageLoader fetcher;
	private HitUpService.State state;
	private Context mContext;
	private Random rnd = new Random(System.currentTimeMillis());
	private int numOfCol;
	/**
	 * Starts at 20 sp; the constructor lowers it to 16 sp for locales that are not CJK.
	 */
	private int textSize = 20;
	public static final int MIN_HEIGHT = 120;

	public ViewHolderKeywordBoxAdapter(Context c, ImageLoader mImageFetcher,
			HitUpService.State state, int numOfCol) {
		mContext = c;
		myInflater = LayoutInflater.from(mContext);
		this.state = state;
		this.fetcher = mImageFetcher;
		this.numOfCol = numOfCol;
		// guessBestMatchLocale resolves the state's locale string, so the text size is fixed for
		// the adapter's lifetime even if the state's locale later changes.
		SelmeRioLocale locale = SelmeRioLocale.guessBestMatchLocale(state.locale);
		if (!locale.isCjk())
			textSize -= 4;
	}

	public int getCount() {
		// A null cache yields zero tiles, so getView and getItem are never asked for a position in
		// a missing array.
		return state.getKeywordCache() == null ? 0 : state.getKeywordCache().length;
	}

	public Object getItem(int position) {
		return state.getKeywordCache()[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holder caching the views of a keyword box.
	 */
	class KeywordBox {
		ImageView newsImage;
		ImageView glossyImage;
		ProgressBar loadingCircle;
		TextView title;

		public KeywordBox(ImageView newsImage, ImageView glossyImage,
				ProgressBar loadingCircle, TextView title) {
			this.newsImage = newsImage;
			this.glossyImage = glossyImage;
			this.loadingCircle = loadingCircle;
			this.title = title;
		}

		public void toNoImageStyle() {
		}

		public void toHasImageStyle() {
		}
	}

	private Animation inFromRight2Left3dAnimation(View view) {

		float centerY = view.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		int duration = rnd.nextInt(500) + 100; // 0.1 second to 0.6 second
		Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, 0,
				centerY, -1, false);
		rotation.setDuration(duration);
		rotation.setStartOffset(duration);
		return rotation;
	}

	private Animation inFromLeft2Right3dAnimation(View view) {

		float centerY = view.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		int duration = rnd.nextInt(500) + 100;
		Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, view.getWidth(),
				centerY, 0, false);
		rotation.setDuration(duration);
		rotation.setStartOffset(duration);
		return rotation;
	}

	// inflate the keyword box view or reuse the given one;
	// the holder saves references to its views for fast access later
	public View getView(int position, View convertView, ViewGroup parent) {
		KeywordBox myHolder;
		// Setup that persists on the view runs only at inflation, because a recycled view still
		// carries it and its holder from the setTag below.
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.keyword_box_item, null);
			myHolder = new KeywordBox(
					(ImageView) convertView.findViewById(R.id.keywordBox_imageView),
					(ImageView) convertView.findViewById(R.id.gradientMask),
					(ProgressBar) convertView.findViewById(R.id.loadingCircle),
					(TextView) convertView.findViewById(R.id.keywordBox_titleTextView));
			myHolder.newsImage.setBackgroundResource(R.color.black);
			myHolder.title.setBackgroundResource(R.color.transparent);
			myHolder.title.setTextColor(Color.WHITE);
			myHolder.title.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			convertView.setTag(myHolder);
		} else {
			myHolder = (KeywordBox) convertView.getTag();
		}

		try {
			String theKeyword = state.getKeywordCache()[position];
			myHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			myHolder.title.setText(theKeyword);

			myHolder.toNoImageStyle();

      // Example: a parent 600 px wide with 3 columns gives 200 px tiles, but 300 px gives 100,
      // raised to MIN_HEIGHT 120. A parent not yet laid out (width 0) also gets 120.
      int height = Math.max(MIN_HEIGHT, parent.getWidth() / numOfCol);
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(
              AbsListView.LayoutParams.FILL_PARENT, height);
      convertView.setLayoutParams(params);

			RelativeLayout textAreaLayout = (RelativeLayout) convertView.findViewById(R.id.text_area);
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, height / 2);
			// The text area is half the tile and pushed down by the other half, e.g. a 200 px tile
			// gets a 100 px text strip under a 100 px margin.
			lParams.topMargin = height / 2;
			textAreaLayout.setLayoutParams(lParams);

			// Tiles without an image URL skip the loader call; a recycled tile drops the image
			// and any pending load of the keyword it showed before.
			if (state.getKeywordImgUrlCache()[position] != null
					&& !state.getKeywordImgUrlCache()[position].isEmpty()) {
				// This indexes the image URL cache at the same position as the keyword, so both
				// arrays must line up entry for entry.
				fetcher.displayImage(state.getKeywordImgUrlCache()[position],
						myHolder.newsImage);
				myHolder.toHasImageStyle();
			} else {
				fetcher.cancelDisplayTask(myHolder.newsImage);
				myHolder.newsImage.setImageDrawable(null);
			}
		} catch (Exception e) {
			// Any failure while binding, such as a position past the end of either cache, is only
			// logged, and the view is still returned with whatever was already set.
			e.printStackTrace();
		}
		return convertView;
	}
}
