/*
 * Builds the cells of a keyword grid, each a keyword title laid over an optional image that
 * ImageLoader fetches from a parallel URL array. getView keeps up to 36 built cells in an LRU
 * cache keyed by position and returns a cached cell as is. On a cache miss it builds a cell,
 * reusing the recycled view only when no cache entry still points at it. Every returned cell is
 * then resized so its height follows the parent's width divided by the column count, with the text
 * area in the lower half. Two helpers build 3D rotation animations with a random duration.
 */
package cc.selmerio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.LruCache;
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

import cc.selmerio.android.util.Rotate3dAnimation;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

public class KeywordBoxAdapter extends BaseAdapter {

	/**
	 * Floor for the cell height in pixels: a narrow parent or many columns never shrinks a cell
	 * below this.
	 */
	public static final int MIN_HEIGHT = 120; // MIN keyword box height in
												// pixels.

	private Context mContext;

	private LayoutInflater myInflater;
	/**
	 * Indexed by grid position; its length is the item count.
	 */
	private String[] keywords;
	/**
	 * Parallel to keywords: entry i is the image for keyword i, and a null or empty entry means no
	 * image.
	 */
	private String[] imgUrls;
	private ImageLoader fetcher;
	/**
	 * Divides the parent width in getView, so it must be non-zero.
	 */
	private int numOfCol;
	/**
	 * Applied in scaled pixels (sp) to each title.
	 */
	private int fontSize;

	/**
	 * Only used to pick random animation durations.
	 */
	private Random rnd = new Random(System.currentTimeMillis());

	/**
	 * Prioritize the reuse of convertView
	 * 
	 * @param context
	 * @param mImageFetcher
	 * @param keywords
	 * @param imgUrls
	 * @param numOfCol
	 * @param fontSize
	 */
	public KeywordBoxAdapter(Context context, ImageLoader mImageFetcher, String[] keywords,
			String[] imgUrls, int numOfCol, int fontSize) {
		this.mContext = context;
		this.myInflater = LayoutInflater.from(mContext);
		this.fontSize = fontSize;
		this.keywords = keywords;
		this.imgUrls = imgUrls;
		this.fetcher = mImageFetcher;
		this.numOfCol = numOfCol;
	}

	@Override
	public int getCount() {
		// A null keyword array gives an empty grid rather than an exception.
		return keywords == null ? 0 : keywords.length;
	}

	@Override
	public Object getItem(int position) {
		return keywords[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Turns the view into place around its vertical centre line, which is half the view's current
	 * height, so this needs a laid-out view to get a real centre.
	 */
	private Animation inFromRight2Left3dAnimation(View v) {
		final float centerY = v.getHeight() / 2.0f;
		// nextInt(500) gives 0 to 499, so the duration is 100 to 599 ms.
		final int duration = rnd.nextInt(500) + 100;

		// Create a new 3D rotation with the supplied parameter
		final Rotate3dAnimation rotation =
				new Rotate3dAnimation(-90, 0, 0, centerY, -1.0f, false);
		rotation.setDuration(duration);
		// The start offset equals the duration, so a 300 ms rotation waits 300 ms before it
		// starts, which staggers cells that get different random values.
		rotation.setStartOffset(duration);
		return rotation;
	}

	/**
	 * Mirror of the helper above; it pivots on the view's right edge, at its full width, instead
	 * of its left.
	 */
	private Animation inFromLeft2Right3dAnimation(View v) {
		final float centerY = v.getHeight() / 2.0f;
		final int duration = rnd.nextInt(500) + 100;

		// Create a new 3D rotation with the supplied parameter
		final Rotate3dAnimation rotation =
				new Rotate3dAnimation(90, 0, v.getWidth(), centerY, 0.0f, false);
		rotation.setDuration(duration);
		rotation.setStartOffset(duration);
		return rotation;
	}

	/**
	 * Holds up to 36 cells by position; cached views stay bound to their position, so they are
	 * never handed to another one.
	 */
	private LruCache<Integer, View> viewCache = new LruCache<Integer, View>(36);

	/**
	 * Drops every cached cell so the next getView calls build fresh content.
	 */
	public void clearCache() {
		viewCache.evictAll();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A hit skips rebuilding and reloading the image and goes straight to resizing.
		View cachedView = viewCache.get(position);
		if (cachedView == null) {
			if (convertView != null) {
				// A recycled view still held by the cache must not be reused.
				KeywordBox reuseCandidate = (KeywordBox) convertView.getTag();
				// The tag is the KeywordBox set below. If its old position is still cached,
				// rebinding this view would change what the cache returns for that position, so a
				// fresh view is inflated instead.
				if (viewCache.get(reuseCandidate.position) != null) {
					convertView = myInflater.inflate(R.layout.keyword_box_item, null);
				}
			} else {
				convertView = myInflater.inflate(R.layout.keyword_box_item, null);
			}

			KeywordBox keywordBox =
					new KeywordBox(
							(ImageView) convertView.findViewById(R.id.keywordBox_imageView),
							(ImageView) convertView.findViewById(R.id.gradientMask),
							(ProgressBar) convertView.findViewById(R.id.loadingCircle),
							(TextView) convertView.findViewById(R.id.keywordBox_titleTextView));
			// Recorded so a later recycle of this view can find the cache entry it belongs to.
			keywordBox.position = position;
			keywordBox.newsImage.setBackgroundResource(R.color.black);
			keywordBox.title.setBackgroundResource(R.color.transparent);
			keywordBox.title.setTextColor(Color.WHITE);
			keywordBox.title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

			convertView.setTag(keywordBox);
			// Cached before the content is set, so a cell whose binding throws below stays cached
			// in its partial state.
			viewCache.put(position, convertView);

			// Any failure here, such as imgUrls being shorter than keywords, is only printed, and
			// the cell keeps its title settings without an image.
			try {
				String theKeyword = keywords[position];
				keywordBox.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				keywordBox.title.setText(theKeyword);

				keywordBox.toNoImageStyle();

				String imgUrl = imgUrls[position];
				// Only a non-empty URL starts a load and switches to the image style.
				if (imgUrl != null && !imgUrl.isEmpty()) {
					fetcher.displayImage(imgUrls[position], keywordBox.newsImage);
					keywordBox.toHasImageStyle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			convertView = cachedView;
		}
		// Example: a 720-pixel parent with 3 columns gives 240; a 300-pixel parent with 4 columns
		// gives 75, so 120 is used.
		int rowHeight = Math.max(MIN_HEIGHT, parent.getWidth() / numOfCol);
		convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				rowHeight));

		RelativeLayout textArea =
				(RelativeLayout) convertView.findViewById(R.id.text_area);
		RelativeLayout.LayoutParams textAreaParams =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						rowHeight / 2);
		// The text area fills the lower half: for a 240 row it is 120 high with a 120 top margin.
		textAreaParams.topMargin = rowHeight / 2;

		textArea.setLayoutParams(textAreaParams);

		return convertView;
	}

	/**
	 * View holder kept in the cell's tag, along with the position the cell was built for.
	 */
	class KeywordBox {
		int position;
		ImageView newsImage;
		ImageView glossyImage;
		ProgressBar loadingCircle;
		TextView title;

		public KeywordBox(ImageView newsImage, ImageView glossyImage, ProgressBar loadingCircle,
				TextView title) {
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

}
