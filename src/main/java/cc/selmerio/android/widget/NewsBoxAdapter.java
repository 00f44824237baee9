/*
 * Shows a list of news items held in a JSON array. Each item is an object whose "ttl", "url",
 * "nurl", "publisher" and "date" keys give the title, image URL, link, publisher and date. getView
 * inflates a new row each time and sizes it from the parent's height and the display mode's news
 * count for the orientation. It then fills the texts and asks ImageLoader to load the image, with
 * the row's NewsBox as the listener. The listener shows the image area only once loading
 * completes. The accessor methods return null for a position past the end or a missing key.
 */
package cc.selmerio.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsBoxAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Floor for the row height in pixels.
	 */
	public static final int MIN_HEIGHT = 120; // MIN news box height in
												// pixels.
	public static final int MAX_IMAGE_WIDTH = 400;

	private LayoutInflater myInflater;

	private JSONArray news = null;
	private ImageLoader mImageLoader;
	private DisplayMode mDisplayMode;

	public NewsBoxAdapter(Context c, DisplayMode displayMode, ImageLoader mImageLoader,
			JSONArray news) {
		mContext = c;
		mDisplayMode = displayMode;
		myInflater = LayoutInflater.from(mContext);
		this.mImageLoader = mImageLoader;
		this.news = news;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list.
		if (news == null) {
			return 0;
		}

		return news.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public String getNewsUrl(int position) {
		// A position at or past the array length returns null without touching the array.
		if (news != null && news.length() > position) {
			try {
				JSONObject targetNews = news.getJSONObject(position);
				// Items without this key return null, as do JSON errors, which are only printed.
				if (targetNews.has("nurl")) {
					return targetNews.getString("nurl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getNewsTitle(int position) {
		if (news != null && news.length() > position) {
			try {
				JSONObject targetNews = news.getJSONObject(position);
				if (targetNews.has("ttl")) {
					return targetNews.getString("ttl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getImageUrl(int position) {
		if (news != null && news.length() > position) {
			try {
				JSONObject targetNews = news.getJSONObject(position);
				if (targetNews.has("url")) {
					return targetNews.getString("url");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The recycled view is ignored, so every row is freshly inflated and gets its own NewsBox.
		v = myInflater.inflate(R.layout.new_box_list_item, null);
		NewsBox newsBox =
				new NewsBox(
						(ImageView) v.findViewById(R.id.newsBox_imageView),
						(ImageView) v.findViewById(R.id.gradientMask),
						(ProgressBar) v.findViewById(R.id.loadingCircle),
						(TextView) v.findViewById(R.id.newsBox_titleTextView),
						(TextView) v.findViewById(R.id.newsBox_publisherTextView),
						(TextView) v.findViewById(R.id.newsBox_dateTextView));

		v.setTag(newsBox);

		// Any failure, such as an item without "ttl", is printed, and the row is returned with
		// whatever was set before the failure.
		try {
			int fontSize;
			int rowHeight;

			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Example: a 1270-pixel parent in portrait with 6 news per screen gives (1270 -
				// 70) / 6 = 200; results under 120 are raised to 120.
				rowHeight =
						Math.max(MIN_HEIGHT, (parent.getHeight() - 70) / mDisplayMode.getNumOfNewsInLandscape());
				// Both orientations take the font size from the display mode's CJK getters.
				fontSize = mDisplayMode.getCjkFontSizeLandscape();

			} else {
				rowHeight =
						Math.max(MIN_HEIGHT, (parent.getHeight() - 70) / mDisplayMode.getNumOfNewsInPortrait());
				fontSize = mDisplayMode.getCjkFontSizePortrait();
			}

			// The width is the smallest of 400, 1.5 times the row height and half the parent
			// width. A 200 row in a 1080 parent gives 300; a 300 row gives 450 against 540, capped
			// to 400.
			int imageWidth =
					Math.min(MAX_IMAGE_WIDTH, (int) Math.min(rowHeight * 1.5, parent.getWidth() / 2));

			v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					rowHeight));

			newsBox.newsImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));

			// The existing layout params are changed in place before the row is laid out.
			newsBox.newsImage.getLayoutParams().width = imageWidth;
			newsBox.glossyImage.getLayoutParams().width = imageWidth;
			newsBox.glossyImage.getLayoutParams().height = rowHeight / 2;

			// The image area starts hidden and is shown only by onLoadingComplete.
			newsBox.toNoImageStyle();

			JSONObject currentNews = news.getJSONObject(position);
			newsBox.title.setText(currentNews.getString("ttl"));
			newsBox.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			newsBox.title.setMaxLines(3);
			newsBox.title.setGravity(Gravity.LEFT | Gravity.TOP);

			Log.d("HitRank",
					"(" + position + ")[" + currentNews.getString("ttl") + "]"
							+ (!currentNews.has("url") ? "No Image" : currentNews.getString("url")));

			// Items without "url" start no load, so the image area stays hidden.
			if (currentNews.has("url")) {
				mImageLoader.displayImage(currentNews.getString("url"), newsBox.newsImage, newsBox);
			}

			// Missing publisher or date leaves the text the layout was inflated with.
			if (currentNews.has("publisher")) {
				newsBox.publisher.setText(currentNews.getString("publisher"));
			}

			if (currentNews.has("date")) {
				newsBox.publishDate.setText(currentNews.getString("date"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Holds the row's views and also listens for the row's own image load, so each callback
	 * changes only the row it was created for.
	 */
	class NewsBox implements ImageLoadingListener{
		ImageView newsImage;
		ImageView glossyImage;
		ProgressBar loadingCircle;
		TextView title;
		TextView publisher;
		TextView publishDate;

		public NewsBox(ImageView newsImage, ImageView glossyImage, ProgressBar loadingCircle,
				TextView title,
				TextView publisher, TextView publishDate) {
			this.newsImage = newsImage;
			this.glossyImage = glossyImage;
			this.loadingCircle = loadingCircle;
			this.title = title;
			this.publisher = publisher;
			this.publishDate = publishDate;
		}

		/**
		 * Puts the placeholder back and hides both the image and its mask, so a failed or
		 * cancelled load leaves no stale image.
		 */
		public void toNoImageStyle() {
			glossyImage.setVisibility(ImageView.GONE);
			newsImage.setImageResource(R.drawable.no_image);
			newsImage.setVisibility(ImageView.GONE);
		}

		public void toHasImageStyle() {
			glossyImage.setVisibility(ImageView.VISIBLE);
			newsImage.setVisibility(ImageView.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			toNoImageStyle();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			toHasImageStyle();

		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			toNoImageStyle();
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
	}

}
