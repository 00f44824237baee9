/*
 * Shows a grid of news for the keyword and locale passed in the launching intent, with a banner ad
 * above it. onCreate lays out the screen and schedules init, which reads the extras, sorts the
 * screen into phone or tablet, sets a layout animation and starts DownloadNewsTask. The task reads
 * cached rows from a local SQLite "news" table. Only when fewer than four come back does it query
 * a news API and then a Google news search, merging their results and skipping news URLs already
 * present. onPostExecute binds the list to the grid through NewsBoxAdapter and opens DetailView on
 * a tap.
 */
package cc.selmerio.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.selmerio.android.util.DbHelper;
import cc.selmerio.android.util.SelmeRioLocale;
import cc.selmerio.android.util.NewsJsonObject;
import cc.selmerio.android.util.StringUtils;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class HitLuckViewNative extends Activity {

	public static final String KEYWORD = "keyword";
	public static final String LOCALE = "locale";
	/**
	 * Caps how many items are taken from each source; the cache is used on its own only when it
	 * holds at least 6 * 2 / 3 = 4 rows.
	 */
	public static final int MAX_NEWS_PER_KEYWORD = 6;
	private AdView adView;
	NewsBoxAdapter adapter = null;
	ProgressDialog pd = null;
	private DisplayMode displayMode;
	private AbsListView gridView;
	private ImageLoader mImageFetcher;
	private Handler handler = new Handler();

	public String OverideUserAgent_IE = "Mozilla/5.0 (Windows; MSIE 6.0; Android 1.6; en-US) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Safari/523.12.2 myKMB/1.0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_list_layout);
		//Create an ad.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		//Add the AdView to the view hierarchy.
		adView.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout layout = (LinearLayout)findViewById(R.id.hitluck_grid_parent_layout);
		layout.addView(adView,1);
		//Initiate a generic request to load it with an ad.
		adView.loadAd(new AdRequest());

		// init runs on the main thread one second after onCreate, so pd and gridView stay null
		// until then; onDestroy cancels it.
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            init();
	        }
	    }, 1000);
		
	}
	
	/**
	 * Runs from the delayed post. The dialog is created before the extras are checked, so
	 * onDestroy can dismiss it even when the activity finishes early here.
	 */
	void init() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getText(R.string.loading));
		
		Bundle bundle = getIntent().getExtras();
		if(bundle == null) {
			finish();
			return;
		}
		String keyword = bundle.getString(KEYWORD);
		
		if(keyword == null) {
			finish();
			return;
		}

		String locale = bundle.getString(LOCALE);
		gridView = (AbsListView) findViewById(R.id.hitluckGridView);
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Point size = getDisplaySize(display);
        // Diagonal in pixels over dots per inch gives inches, e.g. 1080x1920 at 480 dpi:
        // sqrt(1080² + 1920²) ≈ 2203, / 480 ≈ 4.6, so PHONE.
        double displayInches = Math.sqrt(size.x*size.x+size.y*size.y)/metrics.densityDpi;
        if (displayInches > 5) {
        	displayMode = DisplayMode.TABLET;
        } else {
        	displayMode = DisplayMode.PHONE;
        }
		
		// Each child fades in over 50 ms while sliding down from one own height above over 170 ms;
		// with a delay of 0.5, each next child starts half an animation later than the one before.
		AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(170);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        gridView.setLayoutAnimation(controller);
		
		// The application context is what the task uses for its DbHelper and its network checks.
		new DownloadNewsTask(this.getApplicationContext(), locale, keyword).execute();
	}
	
	/**
	 * Builds and initialises the shared ImageLoader singleton on the first call only; later calls
	 * return it unchanged, whatever displayMode they pass.
	 */
	public ImageLoader getImageFetcher(DisplayMode displayMode) {
		if (mImageFetcher == null) {
        	Display display = getWindowManager().getDefaultDisplay();
            Point size = getDisplaySize(display);

            // Cached bitmaps are limited to the display height split across the landscape columns,
            // but never below 150 px, e.g. 1920 px over 4 columns gives 480.
            int imgSize = (int) Math.max((float)size.y / displayMode.getNumOfColumnInLandscape(), 150);
        	
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .delayBeforeLoading(200)
                .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
            	.threadPoolSize(8)
            	.threadPriority(Thread.NORM_PRIORITY - 1)
            	.defaultDisplayImageOptions(displayOptions)
            	.denyCacheImageMultipleSizesInMemory()
            	.memoryCache(new WeakMemoryCache())
            	.memoryCacheSize(5 * 1024 * 1024)
            	.memoryCacheExtraOptions(imgSize, imgSize)
            	.discCacheSize(50 * 1024 * 1024)
            	.discCacheExtraOptions(imgSize, imgSize, Bitmap.CompressFormat.JPEG, 75)
                .build();
            
            mImageFetcher = ImageLoader.getInstance();
            mImageFetcher.init(config);
		}
		return mImageFetcher;
    }
	
	/**
	 * Display.getSize is missing on older platform levels and throws NoSuchMethodError there, so
	 * the deprecated width and height getters fill the point instead.
	 */
	private static Point getDisplaySize(final Display display) {
	    final Point point = new Point();
	    try {
	        display.getSize(point);
	    } catch (NoSuchMethodError e) {
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    return point;
	}
	
	@Override
	protected void onDestroy() {
		// A null token clears every pending post on this handler, not only the init runnable.
		handler.removeCallbacksAndMessages(null);
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	/**
	 * Uses the outer pd, gridView and displayMode, so it must be started only after init has set
	 * them.
	 */
	public class DownloadNewsTask extends AsyncTask<Void, Void, JSONArray> {

		String keyword;
		String localeStr;
		DbHelper helper;
		private boolean networkUnavailable;
		Context context;

		public DownloadNewsTask(Context context, String localeStr, String keyword) {
			this.keyword = keyword;
			this.localeStr = localeStr;
			this.context = context;
			this.helper = new DbHelper(context, "db.sqlite", null, 1);
		}


		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the spinner is visible during the
			// whole lookup.
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... arg0) {

			JSONArray jArr = new JSONArray();

			// Try to get from database

			SQLiteDatabase db = helper.getReadableDatabase();

			try {

				Cursor c = db.query("news", null,
						"locale=? AND keyword=?", new String[] { localeStr, keyword },
						null, null, null);

				// If we have enough news, just use those.
				if (c.getCount() >= MAX_NEWS_PER_KEYWORD * 2 / 3) {

					int ttColumnIndex = c.getColumnIndexOrThrow("ttl");
					int nuColumnIndex = c.getColumnIndexOrThrow("nurl");
					int iuColumnIndex = c.getColumnIndexOrThrow("imgUrl");
					int puColumnIndex = c.getColumnIndexOrThrow("publisher");
					int pdColumnIndex = c.getColumnIndexOrThrow("publishDate");
					
					c.moveToFirst();
					// Copies at most MAX_NEWS_PER_KEYWORD rows, renaming imgUrl to url and
					// publishDate to date and HTML-decoding the title, so cached items match the
					// shape of API items.
					while(!c.isAfterLast() && jArr.length() < MAX_NEWS_PER_KEYWORD) {
						JSONObject jObj = new JSONObject();
						jObj.put("ttl", ""
								+ StringUtils.htmlDecode(c.getString(ttColumnIndex)));
						jObj.put("nurl", c.getString(nuColumnIndex));
						jObj.put("url", c.getString(iuColumnIndex));
						jObj.put("publisher", c.getString(puColumnIndex));
						jObj.put("date", c.getString(pdColumnIndex));
						jArr.put(jObj);
						c.moveToNext();
					}

				}
				c.close();
				
				
			} catch (Exception dbEx) {
				// A database error is only logged; rows already copied stay in jArr, and the
				// length check below decides whether the network is used.
				Log.d(getClass().getName(), "Error querying database.", dbEx);
			} finally {
				db.close();
			}

			// We have less than 4 results, retrieve news from API.
			if (jArr.length() < 4) {
				if (HitUpService.isNetworkAvailable(context)) {
					try {

						// The guessed locale is only used to pick the Google edition parameter
						// below.
						final SelmeRioLocale locale = SelmeRioLocale.guessBestMatchLocale(localeStr);
						// get news from the news api. 
						String url = "http://api.newsfeed.example/1/news?locale=" + localeStr
								+ "&fsi=true&q=" + URLEncoder.encode(keyword, "UTF-8");
						// Trimmed before parsing so surrounding whitespace does not break the JSON
						// parse. A failed news api leaves result null, and the news search below
						// is still tried.
						JSONObject result = null;
						try {
							String data = HitUpService.getUrlContent(url).trim();
							result = new JSONObject(data);
						} catch(Exception newsApiEx) {
							Log.e(getClass().getName(), "Error calling news api.", newsApiEx);
						}
						// Counts news API items that carry an image URL under "url"; fewer than
						// four sends the task on to the Google search.
						int imgCnt = 0;
						
						if(result != null && !result.isNull("results")) {
							JSONArray tmpnews = result.getJSONArray("results");
							for(int i = 0; i < MAX_NEWS_PER_KEYWORD && i < tmpnews.length(); i++) {
								JSONObject jObj = tmpnews.getJSONObject(i);
								if(jObj.has("url"))
									imgCnt++;
								jArr.put(jObj);
							}
						}
						
						// Still we have less than 4 news with images, so further get additional news by 
						// the google news api..
						if(imgCnt < 4) {
							
							JSONArray normalized = new JSONArray();
							imgCnt = 0;
							// get news from google news api.
							for(int start = 1, rsz = 8; imgCnt < 4  && start <= 25; start += rsz) {
								
								String gnUrl = "https://ajax.googleapis.com/ajax/services/search/news?v=1.0&q="
										+ URLEncoder.encode(keyword, "UTF-8")
										+ "&start="
										+ start
										+ "&rsz="
										+ rsz
										+ "&ned="
										+ SelmeRioLocale.toGoogleLang(locale);
									
								try {
									String gnData = HitUpService.getUrlContent(gnUrl).trim();

									JSONObject gnObj = new JSONObject(gnData);
									
									// A response without results skips to the next page, except a
									// 403 status, which ends paging.
									if(gnObj.isNull("responseData") || gnObj.getJSONObject("responseData").isNull("results")) {
										if(gnObj.has("responseStatus") && gnObj.getInt("responseStatus") == 403)
											break;
										continue;
									}
									JSONArray gnNews = gnObj.getJSONObject("responseData").getJSONArray("results");
										
									for (int j = 0; j < gnNews.length(); j++) {

										NewsJsonObject njo = new NewsJsonObject(
												gnNews.getJSONObject(j));
										if(njo.getImageUrl() != null) {
											// Items with an image are inserted at index imgCnt,
											// moving the items without one a place on, so the first
											// MAX_NEWS_PER_KEYWORD picks below favour news with
											// images.
											for(int k = normalized.length(); k > imgCnt; k--)
												normalized.put(k, normalized.get(k - 1));
											normalized.put(imgCnt, njo.toStandardJSONObject());
											imgCnt++;
										} else {
											normalized.put(njo.toStandardJSONObject());
										}
									}
								} catch(Exception googleApiEx) {
									Log.e(getClass().getName(), "Error calling google news api.", googleApiEx);
								}
								
							}
							
							if(normalized.length() > 0) {
								// The whole normalized list, not just the items picked below, is
								// handed to the feedback runnable on its own thread.
								new Thread(new HitUpService.FeedbackRunnable(keyword, localeStr, normalized)).start();
								
								// Holds the news URLs already in jArr so the Google results do not
								// repeat them.
								HashSet<String> sameCheck = new HashSet<String>();
								
								for(int i=0;i<jArr.length();i++)
									sameCheck.add(jArr.getJSONObject(i).getString("nurl"));
								
								// Only the first MAX_NEWS_PER_KEYWORD normalized items are
								// examined; those without nurl or already seen are skipped, so
								// fewer may be added.
								for(int i=0;i<MAX_NEWS_PER_KEYWORD && i < normalized.length();i++) {
	
									JSONObject jObj = normalized.getJSONObject(i);
									if(jObj.has("nurl")) {
										String newsUrl = jObj.getString("nurl");
										if(!sameCheck.contains(newsUrl))
											jArr.put(jObj);
									}
								}
							}
							
						}

					} catch (Exception e) {
						// Any other failure is logged, and whatever jArr holds by then is
						// returned.
						Log.e(getClass().getName(), "Error running DownloadNewsTask.", e);
					}
				} else {
					networkUnavailable = true;
				}

			}
			return jArr;
		}


		@Override
		protected void onPostExecute(JSONArray result) {
			// Set only when the cache gave fewer than four items and no network was available; the
			// activity then closes and any cached items are not shown.
			if(networkUnavailable) {
				Toast toast = HitUpService.makeWarningText(getApplicationContext(), "Network unavailable, try again later.");
				toast.show();
				finish();
			} else {				
				// The adapter gets the image loader sized for this screen's display mode.
				adapter = new NewsBoxAdapter(HitLuckViewNative.this, displayMode, getImageFetcher(displayMode), result);
				gridView.setAdapter(adapter);
				gridView.animate();
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Title, link and image are read from the adapter by position; the image
						// URL is added to the extras only when present.
						String url = adapter.getNewsUrl(position);
						String title = adapter.getNewsTitle(position);
						String imageUrl = adapter.getImageUrl(position);
						Intent detailtViewIntent = new Intent(HitLuckViewNative.this, DetailView.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						bundle.putString("title", title);
						if(imageUrl != null)
							bundle.putString("imageUrl", imageUrl);
						detailtViewIntent.putExtras(bundle);
						startActivity(detailtViewIntent);
					}
				});
				
				// Cached items can be shown offline, but their images may still need the network.
				if(!HitUpService.isNetworkAvailable(context)) {
					Toast.makeText(context, "Network unavailable, images may not show correctly.", Toast.LENGTH_SHORT).show();
				}	
			}
			// Only hides the dialog; onDestroy dismisses it.
			pd.hide();
		}


	}	
}
