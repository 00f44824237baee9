/*
 * Keeps per-widget settings and keyword lists for app widgets, and schedules each widget's
 * periodic refresh. getState loads a widget's State from two private preference files into a small
 * LRU cache, and callers write it back with storeState. storeState and init keep one
 * UpdateHitUpRunnable per widget id in updateRunnerKeeper and post it on the shared static
 * Handler, delayed by that id's update rate. When the service is created, init finds every stored
 * id from its preference keys and re-posts a runner for each. Static helpers fetch URL text, post
 * feedback, look up a coarse location, check connectivity and build warning toasts.
 */
package cc.selmerio.android.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.selmerio.android.util.HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class HitUpService extends Service {
	/**
	 * Joins the per-category keyword lists when they are stored as one preference string; getState
	 * also accepts lists written with the ",,,," separator.
	 */
	public static final String LIST_SEPERATOR = "\ufffc\ufffc";
	private static final String LOG_TAG = "HitRank_WidgetProvider";
	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	public static final String SQLITE_DB_NAME = "db.sqlite";
	public static final String SQLITE_TBL_NAME = "news";

	/**
	 * The position of a code in this list is the row index into each State cache array and the i
	 * in the per-category preference keys, so reordering it would mismatch stored data.
	 */
	protected static final List<String> categories = Arrays.asList(new String []{"po", "s", "t", "e", "f", "l"});

	/**
	 * Holds one refresh runner per widget id; isUpdating, waitUpdating, storeState and init all
	 * look runners up here, and the Handler callbacks are removed by the same instance.
	 */
	private static Hashtable<Integer, UpdateHitUpRunnable> updateRunnerKeeper = new Hashtable<Integer, UpdateHitUpRunnable>();
	/**
	 * Created when the class loads, so posted runners run on the looper of the thread that first
	 * touches this class.
	 */
	static Handler mHandler = new Handler();

	/**
	 * Returns false when no runner is registered for the id; otherwise it reports the runner's own
	 * running flag.
	 */
	public static boolean isUpdating(Integer appWidgetId){
		boolean running = false;
		if(updateRunnerKeeper.containsKey(appWidgetId)){
			UpdateHitUpRunnable run = updateRunnerKeeper.get(appWidgetId);
			running = run.isRunning();
		}
		return running;
	}

	/**
	 * Blocks the caller, polling once a second until the runner stops; the do-while always sleeps
	 * at least once, and an interrupt is only logged, so the loop keeps going.
	 */
	public static void waitUpdating(Integer appWidgetId){
		if(updateRunnerKeeper.containsKey(appWidgetId)){
			UpdateHitUpRunnable run = updateRunnerKeeper.get(appWidgetId);
			do{
				try{
					Thread.sleep(1000);
				}catch(InterruptedException ie){
					Log.d(LOG_TAG, "Interrupted when waiting update.");
				}catch(Exception e){
					Log.d(LOG_TAG, "Error when waiting update.", e);
				}
			}while(run.isRunning());
		}
	}

	/**
	 * Keeps at most 20 States; an evicted State is rebuilt from preferences on the next getState,
	 * so changes survive only if storeState ran first.
	 */
	static LruCache<Integer, State> stateCache = new LruCache<Integer, State>(20);
	/**
	 * Ten minutes in milliseconds, the longest getLocation reuses lastKnownLocation before asking
	 * the LocationManager again.
	 */
	static long locationCheckPeriod = 600000;
	static long lastChecked = 0;
	static Location lastKnownLocation = null;
	
	/**
	 * Only overwrites the shared lastKnownLocation; the status and provider callbacks do nothing.
	 */
	static LocationListener locationListener =  new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastKnownLocation = location;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	};

	/**
	 * Posts a keyword, a locale string and a JSON array as a UTF-8 form with normalize=true; run
	 * reads the status code and discards it, and any failure is only logged.
	 */
	public static  class FeedbackRunnable implements Runnable{
		String kw;
		String lcStr;
		JSONArray  jArr;

		public FeedbackRunnable(String kw, String lcStr, JSONArray jArr){
			this.kw = kw;
			this.lcStr = lcStr;
			this.jArr = jArr;
		}

		@Override
		public void run(){
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("json", jArr.toString()));  
				params.add(new BasicNameValuePair("q", kw));  
				params.add(new BasicNameValuePair("locale", lcStr));  
				params.add(new BasicNameValuePair("normalize", "true")); 

				HttpPost httpPost = new HttpPost("http://widget-service.example/cloud_util/Feedback.jsp");  
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				DefaultHttpClient httpClient = new DefaultHttpClient();  
				HttpResponse httpResponse = httpClient.execute(httpPost); 
				httpResponse.getStatusLine().getStatusCode();
			}catch(Exception httpPostEx){
				Log.e(this.getClass().getName(), "Error feedback to SelmeRio.", httpPostEx);
			}
		}
	}

	/**
	 * Holds the in-memory settings of one widget; each cache array has one row per entry in
	 * categories, and the no-argument getters and setters use the row of the current category.
	 */
	protected static class State {
		boolean paused;
		boolean controlsActive;
		public boolean isDirty;
		String locale = Locale.getDefault().toString();
		String category = "po"; //could be:["po", "s", "t", "e" ,"f", "l"]
		public String rankType = "d";
		int updateRateSeconds = WidgetConfiguration.PREFS_UPDATE_RATE_DEFAULT;
		int animationSpeedSeconds = WidgetConfiguration.PREFS_ANIMATION_SPEED_DEFAULT;
		int keywordCursor;
		int page = 0;//for paging
		long lastUpdateTime;
		public boolean isKeywordCacheDirty;
		String[][] keywordCache;
		String[][] keywordImgUrlCache;
		String[][] keywordChangeCache;

		/**
		 * A category not in categories gives indexOf -1, so the array store throws
		 * ArrayIndexOutOfBoundsException; the same holds for every accessor here.
		 */
		public void setKeywordCache(String[] keywordCache, String category) {
			this.keywordCache[HitUpService.categories.indexOf(category)] = keywordCache;
		}

		public void setKeywordImgUrlCache(String[] keywordImgUrlCache, String category) {
			this.keywordImgUrlCache[HitUpService.categories.indexOf(category)] = keywordImgUrlCache;
		}

		public void setKeywordChangeCache(String[] keywordChangeCache, String category) {
			this.keywordChangeCache[HitUpService.categories.indexOf(category)] = keywordChangeCache;
		}

		public void setKeywordCache(String[] keywordCache) {
			this.keywordCache[HitUpService.categories.indexOf(category)] = keywordCache;
		}

		public void setKeywordImgUrlCache(String[] keywordImgUrlCache) {
			this.keywordImgUrlCache[HitUpService.categories.indexOf(category)] = keywordImgUrlCache;
		}

		public void setKeywordChangeCache(String[] keywordChangeCache) {
			this.keywordChangeCache[HitUpService.categories.indexOf(category)] = keywordChangeCache;
		}

		public String[] getKeywordCache() {
			return this.keywordCache[HitUpService.categories.indexOf(category)];
		}

		public String[] getKeywordImgUrlCache() {
			return this.keywordImgUrlCache[HitUpService.categories.indexOf(category)];
		}

		public String[] getKeywordChangeCache() {
			return this.keywordChangeCache[HitUpService.categories.indexOf(category)];
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls for the same id build and cache a
	 * single State.
	 */
	protected static synchronized State getState(Context context, int appWidgetId) {
		State state = stateCache.get(appWidgetId);

		if (state == null) {
			state = new State();
			SharedPreferences settings;
			// Restore preferences
			settings = context.getSharedPreferences("HitUp_WidgetPrefs", Context.MODE_PRIVATE);
			state.paused = settings.getBoolean(String.format("Paused-%d", appWidgetId), false);
			state.controlsActive = settings.getBoolean(String.format("ControlsActive-%d", appWidgetId), false);
			state.isDirty = settings.getBoolean(String.format("Dirty-%d", appWidgetId), false);
			state.updateRateSeconds = settings.getInt(String.format("UpdateRate-%d", appWidgetId), WidgetConfiguration.PREFS_UPDATE_RATE_DEFAULT);
			state.animationSpeedSeconds = settings.getInt(String.format("AnimateSpeed-%d", appWidgetId), WidgetConfiguration.PREFS_ANIMATION_SPEED_DEFAULT);
			state.locale = settings.getString(String.format("Locale-%d", appWidgetId), Locale.getDefault().toString());
			state.category = settings.getString(String.format("Category-%d", appWidgetId), "po");
			state.rankType = settings.getString(String.format("RankType-%d", appWidgetId), "d");
			state.keywordCursor = settings.getInt(String.format("KeywordCursor-%d", appWidgetId), 0);
			state.page = settings.getInt(String.format("CurrentPage-%d", appWidgetId), 0); 
			state.lastUpdateTime = settings.getLong(String.format("LastUpdateTime-%d", appWidgetId), 0);

			settings = context.getSharedPreferences("HitUp_WidgetPrefs_KeywordCache", Context.MODE_PRIVATE);
			// Each array gets one row per category, indexed as in categories.
			state.keywordCache = new String[categories.size()][];
			state.keywordImgUrlCache = new String[categories.size()][];
			state.keywordChangeCache = new String[categories.size()][];
			for(int i = 0; i < categories.size(); i++){
				// Example: a stored "a,,,,b" has no current separator, so the first split yields
				// one element and the fallback split gives {"a","b"}; an empty string yields {""}
				// from both splits.
				String tmp = settings.getString(String.format("KeywordCache-%d-%d", appWidgetId, i), "");
				state.keywordCache[i] = (tmp == null? new String[0] : tmp.split(LIST_SEPERATOR));
				if(state.keywordCache[i].length == 1){
					state.keywordCache[i] = tmp.split(",,,,"); // fall back to the older separator
				}

				tmp = settings.getString(String.format("KeywordImageUrl-%d-%d", appWidgetId, i), "");
				state.keywordImgUrlCache[i] = (tmp == null? new String[0] : tmp.split(LIST_SEPERATOR));
				if(state.keywordImgUrlCache[i].length == 1){
					state.keywordImgUrlCache[i] = tmp.split(",,,,"); // fall back to the older separator
				}

				tmp = settings.getString(String.format("KeywordChangeCache-%d-%d", appWidgetId, i), "");
				state.keywordChangeCache[i] = (tmp == null? new String[0] :  tmp.split(LIST_SEPERATOR));
				if(state.keywordChangeCache[i].length == 1){
					state.keywordChangeCache[i] = tmp.split(",,,,"); // fall back to the older separator
				}
			}
			// Only a freshly loaded State is put in the cache; a hit is returned without reading
			// preferences.
			stateCache.put(appWidgetId, state);
			return state;
		}else{
			return state;
		}
	}

	/**
	 * Writes the scalar settings on every call, but the keyword lists only when
	 * isKeywordCacheDirty is set; it also makes sure a refresh runner is posted for the id.
	 */
	protected static synchronized void storeState(Context context, int appWidgetId, State state) {
		// Save preferences

		SharedPreferences settings = context.getSharedPreferences("HitUp_WidgetPrefs", Context.MODE_PRIVATE);
		boolean isDirty = state.isDirty;
		// Clearing the flag before the write means the stored Dirty value is always false.
		state.isDirty = false; //reset immediately
		int originalInterval = settings.getInt(String.format("UpdateRate-%d", appWidgetId), WidgetConfiguration.PREFS_UPDATE_RATE_DEFAULT);
		// Compares with the rate last saved, not with the cached State, because the cached State
		// already holds the new value.
		if(originalInterval != state.updateRateSeconds){
			// the runner is made again below and posted with the new rate
			mHandler.removeCallbacks(updateRunnerKeeper.remove(appWidgetId));
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(String.format("Paused-%d", appWidgetId), state.paused);
		editor.putBoolean(String.format("ControlsActive-%d", appWidgetId), state.controlsActive);
		editor.putBoolean(String.format("Dirty-%d", appWidgetId), state.isDirty);
		editor.putInt(String.format("UpdateRate-%d", appWidgetId), state.updateRateSeconds);
		editor.putInt(String.format("AnimateSpeed-%d", appWidgetId), state.animationSpeedSeconds);
		editor.putString(String.format("Locale-%d", appWidgetId), state.locale);
		editor.putString(String.format("Category-%d", appWidgetId), state.category);
		editor.putString(String.format("RankType-%d", appWidgetId), state.rankType);
		editor.putInt(String.format("KeywordCursor-%d", appWidgetId), state.keywordCursor);
		editor.putInt(String.format("CurrentPage-%d", appWidgetId), state.page);
		editor.putLong(String.format("LastUpdateTime-%d", appWidgetId), state.lastUpdateTime);
		editor.commit();

		if(state.isKeywordCacheDirty){
			settings = context.getSharedPreferences("HitUp_WidgetPrefs_KeywordCache", Context.MODE_PRIVATE);
			editor = settings.edit();

			for(int i = 0; i < categories.size(); i++){
				editor.putString(String.format("KeywordCache-%d-%d", appWidgetId, i), joinArray(state.keywordCache[i]));
				editor.putString(String.format("KeywordImageUrl-%d-%d", appWidgetId, i), joinArray(state.keywordImgUrlCache[i]));
				editor.putString(String.format("KeywordChangeCache-%d-%d", appWidgetId, i), joinArray(state.keywordChangeCache[i]));
			}
			editor.commit();
			state.isKeywordCacheDirty = false;
		}

		// register an update runner if none exists yet
		UpdateHitUpRunnable updateRun = updateRunnerKeeper.get(appWidgetId);
		if(updateRun == null){
			updateRun = new UpdateHitUpRunnable(context, appWidgetId);
			updateRunnerKeeper.put(appWidgetId, updateRun);
			mHandler.postDelayed(updateRun, state.updateRateSeconds * 1000);
		}
	}

	/**
	 * Null entries become empty text, so {"a", null, "c"} gives "a", separator, separator, "c",
	 * which getState reads back as {"a","","c"}; an empty array gives "". A null array throws
	 * NullPointerException.
	 */
	static String joinArray(String [] arrays){
		StringBuffer sb = new StringBuffer(); 

		for(int i = 0; i < arrays.length; i++){
			if (i > 0) sb.append(LIST_SEPERATOR);
			if(arrays[i] != null) sb.append(arrays[i]);
		}
		return sb.toString();
	}

	/**
	 * Stops the id's pending refresh and removes every key that getState reads for this id from
	 * both preference files.
	 */
	protected static synchronized void deleteStateForId(Context context, int appWidgetId){
		SharedPreferences settings = context.getSharedPreferences("HitUp_WidgetPrefs", Context.MODE_PRIVATE);
		UpdateHitUpRunnable updateRun = updateRunnerKeeper.get(appWidgetId);
		if(updateRun != null){ //remove from mHandler
			mHandler.removeCallbacks(updateRun);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(String.format("Paused-%d", appWidgetId));
		editor.remove(String.format("ControlsActive-%d", appWidgetId));
		editor.remove(String.format("Dirty-%d", appWidgetId));
		editor.remove(String.format("UpdateRate-%d", appWidgetId));
		editor.remove(String.format("AnimateSpeed-%d", appWidgetId));
		editor.remove(String.format("Locale-%d", appWidgetId));
		editor.remove(String.format("Category-%d", appWidgetId));
		editor.remove(String.format("RankType-%d", appWidgetId));
		editor.remove(String.format("KeywordCursor-%d", appWidgetId));
		editor.remove(String.format("CurrentPage-%d", appWidgetId));
		editor.remove(String.format("LastUpdateTime-%d", appWidgetId));
		editor.commit();

		settings = context.getSharedPreferences("HitUp_WidgetPrefs_KeywordCache", Context.MODE_PRIVATE);
		editor = settings.edit();
		for(int i = 0; i < categories.size(); i++){
			editor.remove(String.format("KeywordCache-%d-%d", appWidgetId, i));
			editor.remove(String.format("KeywordImageUrl-%d-%d", appWidgetId, i));
			editor.remove(String.format("KeywordChangeCache-%d-%d", appWidgetId, i));
		}
		editor.commit(); 
	}

	void init(){
		int[] appWidgetIds;
		SharedPreferences config = getSharedPreferences("HitUp_WidgetPrefs", MODE_PRIVATE);
		Map<String, ?> map = config.getAll();
		List<Integer> idList = new ArrayList<Integer>();

		// Cuts "UpdateRate-%d" at its last hyphen, giving "UpdateRate", so every stored UpdateRate
		// key marks one widget id.
		String pattern = "UpdateRate-%d".substring(0, "UpdateRate-%d".lastIndexOf("-"));

		for(String key : map.keySet()){
			if(key.startsWith(pattern)){
				// Example: key "UpdateRate-42" yields id 42; a suffix that is not an integer
				// throws NumberFormatException.
				idList.add(Integer.valueOf(key.substring(key.lastIndexOf("-") + 1)));
			}
		}
		appWidgetIds = new int[idList.size()];
		for(int i = 0; i < idList.size(); i++){
			appWidgetIds[i] = idList.get(i);
		}

		Log.d(LOG_TAG, "Got appWidgetIds:"+ idList);
		try{
			// Runs from onCreate, so this pause holds the thread that called onCreate for two
			// seconds before any runner is scheduled.
			Thread.sleep(2000);// hack to handle orientation change
		}catch(InterruptedException ie){
			Log.d(LOG_TAG, "Sleep hack to handle orientation change.");
		}
		for (int appWidgetId : appWidgetIds) {
			int updateRate = config.getInt(String.format("UpdateRate-%d", appWidgetId), WidgetConfiguration.PREFS_UPDATE_RATE_DEFAULT);

			UpdateHitUpRunnable updateRun = new UpdateHitUpRunnable(getApplicationContext(), appWidgetId);
			// put returns the runner this id had before, so its pending callback is removed before
			// the new runner is posted.
			mHandler.removeCallbacks(updateRunnerKeeper.put(appWidgetId, updateRun));
			mHandler.postDelayed(updateRun, updateRate * 1000);// delay!
		}
	}

	/**
	 * Returns the administrative area of the first geocoder match for the cached network location,
	 * or null when there is no location, no match or a geocoder IOException.
	 */
	public static String getLocation(Context context){
		String lp = LocationManager.NETWORK_PROVIDER;
		Address address = null;
		String fullAddress = null;
		
		// Refreshes from the network provider when nothing is cached or ten minutes have passed
		// since the last check.
		if(lastKnownLocation == null || System.currentTimeMillis() > lastChecked + locationCheckPeriod){
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lastKnownLocation = locationManager.getLastKnownLocation(lp);
			lastChecked = System.currentTimeMillis();
		}
		
		if(lastKnownLocation != null){
			try {
				Geocoder geo = new Geocoder(context);
				List<Address> listOfAddress = geo.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),1);
				if(listOfAddress!=null&&listOfAddress.size()>0){
					address = listOfAddress.get(0);
				}
				Log.d(LOG_TAG, "get location:" + address);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(address != null){
			fullAddress = address.getAdminArea(); // Province, City
		}
		return fullAddress;
	}

	/**
	 * Convenience for getting an active network connection.
	 *
	 * @param context the hosting context
	 * @return <code>true</code> when a connection exists, <code>false</code>
	 *         otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	/**
	 * Takes the toast's default view as a LinearLayout and inserts the icon at index 0, so the
	 * icon appears before the text.
	 */
	public static Toast makeWarningText(Context context, String text){
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout toastView = (LinearLayout) toast.getView();
		ImageView iconView = new ImageView(context);
		iconView.setImageResource(R.drawable.quit_icon);
		toastView.addView(iconView, 0);
		return toast;
	}

	/**
	 * On status 200 returns the whole body, read 512 bytes at a time and decoded with the platform
	 * default charset; any other status returns the text "Error Response: " plus the code instead
	 * of throwing.
	 */
	public static String getUrlContent(String url) {
		HttpClient client = HTTPClient.getNewHttpClient();
		HttpGet request = new HttpGet(url);
		request.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");

		HttpResponse response = null;
		try {
			response = client.execute(request);
			HttpEntity entity = null;
			StatusLine statusline = response.getStatusLine();

			if (statusline.getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();

				InputStream inputStream = entity.getContent();

				ByteArrayOutputStream content = new ByteArrayOutputStream();  
				byte[] sBuffer = new byte[512];
				int readBytes = 0;
				while ((readBytes = inputStream.read(sBuffer)) != -1) {
					content.write(sBuffer, 0, readBytes);
				}
				return new String(content.toByteArray());
			} else {
				return "Error Response: " + statusline.getStatusCode();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Error fetching data from url:" + url, e);
			// Any failure, including a network error, is logged and rethrown unchecked, so callers
			// must catch RuntimeException.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Registered in onCreate and unregistered in onDestroy; on a configuration change it only
	 * logs.
	 */
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BCAST_CONFIGCHANGED.equals(action)){
				Log.d(LOG_TAG, "received->"+BCAST_CONFIGCHANGED);
			}
		} 
	};
	 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate()");
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(BCAST_CONFIGCHANGED); 
		registerReceiver(mBroadcastReceiver, localIntentFilter);
		
		// Registers the receiver before init, so it is in place during the two-second pause.
		init();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
		unregisterReceiver(mBroadcastReceiver);
	} 

	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(LOG_TAG, "onStart()");
	}
}
