/*
 * Drives a home-screen widget that lists ranked keywords, ten slots per page, for each widget id,
 * with per-widget State loaded and saved through HitUpService. Every clickable view is bound to a
 * broadcast whose data URI fragment names a command. onReceive passes the command to
 * onHandleAction, which changes the State, stores it, and calls updateDisplayState.
 * updateDisplayState rebinds the clicks and redraws the widget from the cached keyword arrays.
 * Alarms send further commands: a repeating one moves the highlight cursor, and one-shot ones hide
 * the loading panel or open the selected keyword. Two async tasks show the loading panel while new
 * data is fetched or awaited, then redraw.
 */
package cc.selmerio.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Action on every control broadcast; onReceive uses it to tell widget commands apart from the
	 * framework's own widget broadcasts.
	 */
	static final String ACTION_WIDGET_CONTROL = "cc.selmerio.android.widget.Widget.WIDGET_CONTROL";
	static final String LOG_TAG = "HitRank_WidgetProvider";
	/**
	 * Scheme of the data URIs. The URI carries the command in its fragment and the widget id in
	 * its path, so each PendingIntent differs per command and per widget.
	 */
	public static final String URI_SCHEME = "hitrank_widget";

	/**
	 * Label resources indexed by the position of state.category in HitUpService.categories, so the
	 * order must match that list.
	 */
	protected static final List<Integer> categoryTextIds = Arrays.asList(
			R.string.category_po, 
			R.string.category_s, 
			R.string.category_t, 
			R.string.category_e, 
			R.string.category_f, 
			R.string.category_l);
	/**
	 * One page indicator per page, indexed by state.page; redrawFromCache hides all of them and
	 * then shows the current one.
	 */
	protected static final List<Integer> pageSliderIds = Arrays.asList(
			R.id.iv_slider1,
			R.id.iv_slider2,
			R.id.iv_slider3,
			R.id.iv_slider4,
			R.id.iv_slider5,
			R.id.iv_slider6);
	/**
	 * Rank type codes, cycled in this order by the rank_type command; rankTypeTextIds below holds
	 * their labels at the same positions.
	 */
	static final List<String> rankTypes = Arrays.asList("d","w","m");
	static final List<Integer> rankTypeTextIds = Arrays.asList(R.string.rank_d,R.string.rank_w,R.string.rank_m);
	/**
	 * View ids for the ten keyword slots; the arrays below are parallel, so index i in each is
	 * slot i of the current page.
	 */
	static int[] kwBlockLayoutArr = {
		R.id.wlo1,
		R.id.wlo2,
		R.id.wlo3,
		R.id.wlo4,
		R.id.wlo5,
		R.id.wlo6,
		R.id.wlo7,
		R.id.wlo8,
		R.id.wlo9,
		R.id.wlo10};

	static int[] kwBlockArr = {
		R.id.wtv_kw1,
		R.id.wtv_kw2,
		R.id.wtv_kw3,
		R.id.wtv_kw4,
		R.id.wtv_kw5,
		R.id.wtv_kw6,
		R.id.wtv_kw7,
		R.id.wtv_kw8,
		R.id.wtv_kw9,
		R.id.wtv_kw10 };

	static int[] kwNoArr = {
		R.id.wtv_no1,
		R.id.wtv_no2,
		R.id.wtv_no3,
		R.id.wtv_no4,
		R.id.wtv_no5,
		R.id.wtv_no6,
		R.id.wtv_no7,
		R.id.wtv_no8,
		R.id.wtv_no9,
		R.id.wtv_no10 };
	/**
	 * Highlight ("green bar") image per slot; setGreenBar keeps exactly one visible.
	 */
	static int[] kwCursorBlockArr = {
		R.id.giv1,
		R.id.giv2,
		R.id.giv3,
		R.id.giv4,
		R.id.giv5,
		R.id.giv6,
		R.id.giv7,
		R.id.giv8,
		R.id.giv9,
		R.id.giv10};
	static int[] kwChangeBlockArr = {
		R.id.wtv_change1,
		R.id.wtv_change2,
		R.id.wtv_change3,
		R.id.wtv_change4,
		R.id.wtv_change5,
		R.id.wtv_change6,
		R.id.wtv_change7,
		R.id.wtv_change8,
		R.id.wtv_change9,
		R.id.wtv_change10};

	boolean doMakeActive = false;
	/**
	 * Slot index from the latest kwblock_click_ command, or -1 for none. It is set in
	 * onHandleAction and read by updateDisplayState on this same receiver instance.
	 */
	int currentSelectedKeywordBlock = -1;

	/**
	 * Starts HitUpService when the provider is enabled.
	 */
	@Override
	public void onEnabled(Context context) {
		Log.i(LOG_TAG, "onEnabled()");
		context.startService(new Intent(context, HitUpService.class));
		super.onEnabled(context);
	}
	/**
	 * Cancels this widget's next_keyword alarm before redrawing and rebinding. It then restarts
	 * the alarm at the stored speed; if that speed is zero or less, the alarm stays cancelled.
	 */
	@Override	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(LOG_TAG, "onUpdate(): ");

		long begin = System.currentTimeMillis();
		for (int appWidgetId : appWidgetIds) {
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.main);
			Log.d(LOG_TAG, "onUpdate(): new RemoteViews(" + (System.currentTimeMillis() - begin) +")");

			HitUpService.State state = HitUpService.getState(context, appWidgetId);
			Log.d(LOG_TAG, "onUpdate(): HitUpService.getState(" + (System.currentTimeMillis() - begin) +")");

			setNextKeywordAlarm(context, appWidgetId, -1); // stop me
			Log.d(LOG_TAG, "onUpdate(): setNextKeywordAlarm(" + (System.currentTimeMillis() - begin) +")");
			redrawFromCache(context, remoteView, state, appWidgetId);
			Log.d(LOG_TAG, "onUpdate(): redrawFromCache(" + (System.currentTimeMillis() - begin) +")");
			updateDisplayState(context, remoteView, state, appWidgetId);
			Log.d(LOG_TAG, "onUpdate(): updateDisplayState(" + (System.currentTimeMillis() - begin) +")");
			setNextKeywordAlarm(context, appWidgetId, state.animationSpeedSeconds); // continue
			Log.d(LOG_TAG, "onUpdate(): setNextKeywordAlarm(" + (System.currentTimeMillis() - begin) +")");

		}
	}

	/**
	 * For each removed widget, stops its repeating cursor alarm and deletes its stored State.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(LOG_TAG, "onDelete()");
		for (int appWidgetId : appWidgetIds) {
			setNextKeywordAlarm(context, appWidgetId, -1);

			// Delete Preference
			Log.d(LOG_TAG, "Removing preference for id "+appWidgetId);
			HitUpService.deleteStateForId(context, appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Applies one command to the widget's State. It then always stores the State and calls
	 * updateDisplayState, because the click intents are one-shot and must be rebound after each
	 * use.
	 */
	public void onHandleAction(Context context, int appWidgetId, Uri data) {
		long begin = System.currentTimeMillis();
		HitUpService.State state = HitUpService.getState(context, appWidgetId);
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.main);

		// The command is the fragment set by makeControlPendingIntent, e.g. "#rank_type" gives
		// "rank_type".
		String controlType = data.getFragment(); 
		Log.d(LOG_TAG, "onHandleAction()..Control Type:" + controlType);
		if(controlType.equalsIgnoreCase("active")) {
			state.controlsActive =  !state.controlsActive;
		} else if (controlType.equalsIgnoreCase("playpause")) {
			state.paused = !state.paused;
		} else if (controlType.equalsIgnoreCase("wait_for_refresh")) {
			// Waits for the service's own update to finish rather than fetching here.
			new HookUpdateAsyncTask(context, appWidgetId, remoteView).execute();
		} else if (controlType.equalsIgnoreCase("force_refresh")) {
			new WidgetDownloadHitUpTask(remoteView, context, state, appWidgetId).execute();
		} else if (controlType.equalsIgnoreCase("show_lastupdate")) {			
			Toast.makeText(context, "Last Update: " + 
					new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(state.lastUpdateTime)), 
					Toast.LENGTH_SHORT).show();
		} else if (controlType.equalsIgnoreCase("rank_type")) {
			// Moves to the next rank type and wraps. For "w", index 1 becomes 2, which is "m"; for
			// "m", index 2 becomes 3, which equals the size, so it wraps to 0 ("d"). A code not in
			// the list gives -1 + 1 = 0.
			int rt = rankTypes.indexOf(state.rankType) + 1;
			if(rt == rankTypes.size()) rt = 0;
			state.rankType = rankTypes.get(rt);
			new WidgetDownloadHitUpTask(remoteView, context, state, appWidgetId).execute();
		} else if (controlType.equalsIgnoreCase("btn_slider")) {
			// Moves to the next page and wraps to 0 at WidgetConfiguration.MAX_PAGES.
			if(++state.page == WidgetConfiguration.MAX_PAGES) state.page = 0;
			remoteView.setViewVisibility(pageSliderIds.get(state.page), View.VISIBLE);
		} else if (controlType.equalsIgnoreCase("category")) {
			// Same wrap-around cycling as rank types. A category not in the list restarts at the
			// first one; the download then refetches for the new category.
			int ci = HitUpService.categories.indexOf(state.category);
			ci++;
			if(ci == HitUpService.categories.size()) ci = 0;
			state.category = HitUpService.categories.get(ci);
			
			new WidgetDownloadHitUpTask(remoteView, context, state, appWidgetId).execute();
		} else if (controlType.equalsIgnoreCase("btn_info")) {
			Toast.makeText(context, "Loading Configuration...", Toast.LENGTH_SHORT).show();
		} else if (controlType.startsWith("thumbup_click_")) {			
			// The slot number follows the last underscore, e.g. "thumbup_click_3" gives 3. The
			// keyword is read at its position in the whole cache, offset by the current page.
			int start = state.page * WidgetConfiguration.ENTRIES_PER_PAGE;
			int blockIdx = Integer.parseInt(controlType.substring(controlType.lastIndexOf("_") + 1));
			String[] keywords = state.getKeywordCache();
			
			Toast.makeText(context, "The (" + keywords[start + blockIdx]+ ") is good!", Toast.LENGTH_LONG).show();
		} else if (controlType.startsWith("kwblock_click_")) {
			// Records the slot so updateDisplayState schedules opening its keyword. It also moves
			// the highlight there and shows the loading panel, which hides itself after 3 seconds.
			currentSelectedKeywordBlock = Integer.parseInt(controlType.substring(controlType.lastIndexOf("_") + 1));
			setGreenBar(remoteView, state, currentSelectedKeywordBlock);
			showLoadingPanel(remoteView, context, appWidgetId, 3);
		} else if (controlType.equalsIgnoreCase("hide_loading_panel")) {
			remoteView.setViewVisibility(R.id.loading_panel, View.GONE);		
		} else if (controlType.equalsIgnoreCase("hide_all_block_menu")) {
			remoteView.setViewVisibility(R.id.keyword_click_function_panel, View.GONE);
		} else if (controlType.equalsIgnoreCase("next_keyword")) {
			// Advances the highlight one slot and wraps from the last of the ten slots (index 9)
			// back to 0.
			setGreenBar(remoteView, state, state.keywordCursor + 1 < kwCursorBlockArr.length? state.keywordCursor + 1 : 0);
		}
		

		// Storing before the redraw saves the new page, category, rank type or cursor, even while
		// a started download is still running.
		HitUpService.storeState(context, appWidgetId, state);
		updateDisplayState(context, remoteView, state, appWidgetId);
		Log.d(LOG_TAG, "onHandleAction()...TC(" + (System.currentTimeMillis() - begin) +")");
	}

	/**
	 * Hides all ten highlight images, shows the one at index to, and records it as
	 * state.keywordCursor; to must be 0 to 9.
	 */
	protected synchronized void setGreenBar(RemoteViews remoteView, HitUpService.State state, int to ) {
		int i = 0;
		for(i = 0 ; i < kwCursorBlockArr.length ; i++) {
			remoteView.setViewVisibility(kwCursorBlockArr[i], View.GONE);
		}
		remoteView.setViewVisibility(kwCursorBlockArr[to], View.VISIBLE);
		state.keywordCursor = to;
	}
	
	/**
	 * Binds click commands for this widget, schedules opening a selected keyword, binds the info
	 * button to the configuration screen, then redraws and pushes the views.
	 */
	public void updateDisplayState(Context context, RemoteViews remoteView, HitUpService.State state, int appWidgetId) {


		remoteView.setOnClickPendingIntent(R.id.tv_category, makeControlPendingIntent(context, "category", appWidgetId));
		remoteView.setOnClickPendingIntent(R.id.tv_rank, makeControlPendingIntent(context, "rank_type", appWidgetId));
		remoteView.setOnClickPendingIntent(R.id.btn_slider, makeControlPendingIntent(context, "btn_slider", appWidgetId));

		remoteView.setOnClickPendingIntent(R.id.iv_refresh, makeControlPendingIntent(context, "force_refresh", appWidgetId));
		
		remoteView.setOnClickPendingIntent(R.id.wt_hit, makeControlPendingIntent(context, "show_lastupdate", appWidgetId));
		
		String[] keywords = state.getKeywordCache();
		int start = state.page * WidgetConfiguration.ENTRIES_PER_PAGE;
		// Binds only the slots that have a keyword on the current page, with each slot's command
		// carrying its index on the page.
		for(int i = 0 ; i < kwBlockLayoutArr.length && (start + i) < keywords.length ; i++) {
			remoteView.setOnClickPendingIntent(kwBlockLayoutArr[i], makeControlPendingIntent(context, "kwblock_click_" + i, appWidgetId));
		}
				
		
		// open the selected keyword shortly after it was clicked
		if(currentSelectedKeywordBlock != -1 && (currentSelectedKeywordBlock + start) < keywords.length) {
			try {
				String selectedKeyword = keywords[currentSelectedKeywordBlock + start];
				Intent hitluckIntent = new Intent(context, HitLuckViewNative.class);
				Bundle bundle = new Bundle();
				bundle.putString("keyword", selectedKeyword);
				bundle.putString("locale", state.locale);
				hitluckIntent.putExtras(bundle);

				// The data includes the slot and widget id so this activity PendingIntent is
				// distinct for each slot and widget, even with request code 0.
				Uri data = Uri.withAppendedPath(
						Uri.parse(URI_SCHEME + "://widget/id/#hitluck_click_" + currentSelectedKeywordBlock),
						String.valueOf(appWidgetId));
				hitluckIntent.setData(data);
				PendingIntent pi = PendingIntent.getActivity(context, 0, hitluckIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Opens the keyword view through an RTC alarm one second from now, instead of
				// starting the activity directly.
				setOneTimeAlarm(context, pi, 1);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error handling keyword click.", e);
			}			
		}

		// The widget id in the data keeps each widget's configuration PendingIntent separate, so
		// FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
		Intent configIntent = new Intent(context, WidgetConfiguration.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		configIntent.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/"), String
						.valueOf(appWidgetId)));

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.btn_info, pendingIntent);
		
		redrawFromCache(context, remoteView, state, appWidgetId);

		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
				remoteView);

	}

	/**
	 * Builds the broadcast for a command. Request code 0 is shared by all of them, so the data URI
	 * alone keeps each command and widget separate.
	 */
	private static PendingIntent makeControlPendingIntent(Context context,
			String command, int appWidgetId, int flag) {
		Intent active = new Intent();
		active.setAction(ACTION_WIDGET_CONTROL);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		Uri data = Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/#" + command),
				String.valueOf(appWidgetId));
		active.setData(data);
		return PendingIntent.getBroadcast(context, 0, active, flag);
	}

	/**
	 * Default for click bindings: FLAG_ONE_SHOT, so each binding can fire once until it is
	 * rebound.
	 */
	private PendingIntent makeControlPendingIntent(Context context,
			String command, int appWidgetId) {
		return makeControlPendingIntent(context, command, appWidgetId, PendingIntent.FLAG_ONE_SHOT);

	}

	/**
	 * Routes delete broadcasts to onDeleted and control broadcasts to onHandleAction. Other
	 * actions go to the base class, which dispatches updates to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d(LOG_TAG, "OnReceive:Action: "+ action);
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

			if (URI_SCHEME.equals(intent.getScheme())) {
			}

			super.onReceive(context, intent);

		} else if (ACTION_WIDGET_CONTROL.equals(action)) {
			// Control broadcasts without a valid widget id are not handled.
			final int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Uri data = intent.getData();
				this.onHandleAction(context, appWidgetId, data);
			}
			super.onReceive(context, intent);
		} else {
			super.onReceive(context, intent);

		}
	}
	
	/**
	 * Schedules a one-shot wall-clock alarm delay seconds from now, e.g. 1 gives now + 1000 ms. A
	 * delay of 0 or less cancels the matching pending alarm instead.
	 */
	protected static void setOneTimeAlarm(Context context, PendingIntent pendingIntent, int delay) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(delay > 0) {		
			alarms.set(AlarmManager.RTC, System.currentTimeMillis() + delay * 1000, pendingIntent);
 		} else {
 			alarms.cancel(pendingIntent);
 		}		
	}
	
	/**
	 * Sets the panel visible only in remoteView, so it appears when the caller pushes the views.
	 * It also schedules a hide_loading_panel command disappearAfter seconds later, which goes back
	 * through onHandleAction.
	 */
	private void showLoadingPanel(RemoteViews remoteView, Context context, int appWidgetId, int disappearAfter) {
		remoteView.setViewVisibility(R.id.loading_panel, View.VISIBLE);
		// FLAG_UPDATE_CURRENT lets a later call replace or cancel the same pending hide command.
		PendingIntent newPending = makeControlPendingIntent(context, "hide_loading_panel", appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(disappearAfter > 0) {		
			alarms.set(AlarmManager.RTC, System.currentTimeMillis() + disappearAfter * 1000, newPending);
 		} else {
 			alarms.cancel(newPending);
 		}
	}
	
	
	/**
	 * A positive speed starts a repeating next_keyword broadcast; zero or less cancels it. The
	 * PendingIntent matches on command and widget id, so cancelling finds the alarm set earlier.
	 */
	private void setNextKeywordAlarm(Context context, int appWidgetId,
			int animationSpeedSec) {
		PendingIntent newPending = makeControlPendingIntent(context, "next_keyword", appWidgetId, PendingIntent.FLAG_UPDATE_CURRENT);
 		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 		
 		if(animationSpeedSec > 0) {		
			// The first trigger is the current elapsed time, so it fires at once and then every
			// animationSpeedSec seconds, e.g. 5 gives 5000 ms.
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), animationSpeedSec * 1000, newPending);
 		} else {
 			alarms.cancel(newPending);
 		}		
	}


	/**
	 * Fills the ten slots from the State caches, sets the category, rank and page labels, and
	 * pushes the views for this widget. It is synchronized on the class because the async tasks
	 * call it too.
	 */
	protected static synchronized void redrawFromCache(Context context,
			RemoteViews remoteViews, HitUpService.State state,
			int appWidgetId) {
		
		String[] keywords = state.getKeywordCache();
		String[] keywordChanges = state.getKeywordChangeCache();
		int start = state.page * WidgetConfiguration.ENTRIES_PER_PAGE;
		int i = 0;
		// Slot i shows cache entry start + i, so page 0 shows entries 0 to 9. Slots past the end
		// of the cache are blanked.
		for (i = 0; i < kwBlockArr.length; i++) {
			if (start + i < keywords.length) {
				final String keyword = keywords[start + i];
				final String keywordChange;
				// A keyword with no matching change entry shows "0".
				if(start + i >= keywordChanges.length) keywordChange = "0";
				else keywordChange = keywordChanges[start + i];
				// The number shown is one-based, so the first entry of page 0 shows "1".
				remoteViews.setTextViewText(kwNoArr[i], "" + (start + i + 1));
				remoteViews.setTextViewText(kwBlockArr[i], keyword);
				
				// A change starting with "-" is green, "NEW" is yellow, and anything else,
				// including "0", is red.
				if (keywordChange.startsWith("-")) {
					remoteViews.setTextColor(
							kwChangeBlockArr[i],
							context.getResources().getColor(R.color.green));
				} else if (keywordChange.equals("NEW")) {
					remoteViews.setTextColor(
							kwChangeBlockArr[i],
							context.getResources().getColor(R.color.yellow));
				} else {
					remoteViews.setTextColor(
							kwChangeBlockArr[i],
							context.getResources().getColor(R.color.red));
				}

				remoteViews.setTextViewText(kwChangeBlockArr[i], keywordChange);
			} else {
				remoteViews.setTextViewText(kwNoArr[i], "");
				remoteViews.setTextViewText(kwBlockArr[i], "");
				remoteViews.setTextViewText(kwChangeBlockArr[i], "");				
			}
			
		}

		// The category's position picks its label from categoryTextIds. For "lbs", the location
		// from HitUpService is shown when it is not null.
		int ci = HitUpService.categories.indexOf(state.category);
		if("lbs".equalsIgnoreCase(state.category)) {
			String locationStr = HitUpService.getLocation(context);
			if(locationStr == null) {
				remoteViews.setTextViewText(R.id.tv_category, context.getResources().getText(categoryTextIds.get(ci)));
			} else remoteViews.setTextViewText(R.id.tv_category, locationStr);	
		} else remoteViews.setTextViewText(R.id.tv_category, context.getResources().getText(categoryTextIds.get(ci)));		
		
		// The rank label comes from the matching index in rankTypeTextIds.
		remoteViews.setTextViewText(R.id.tv_rank, context.getResources().getText(rankTypeTextIds.get(rankTypes.indexOf(state.rankType))));
		
		for(i = 0;i<pageSliderIds.size();i++) {
			remoteViews.setViewVisibility(pageSliderIds.get(i), View.GONE);
		}
		remoteViews.setViewVisibility(pageSliderIds.get(state.page), View.VISIBLE);
		
		
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,remoteViews);

	}

	/**
	 * Download task for this widget. It shows the loading panel while running and redraws from the
	 * State cache when done.
	 */
	class WidgetDownloadHitUpTask extends DownloadHitUpTask {

		private RemoteViews remoteView;

		public WidgetDownloadHitUpTask(RemoteViews remoteView,Context context,
				HitUpService.State state, int appWidgetId) {
			super(context, state, appWidgetId);
			this.remoteView = remoteView;
		}

		/**
		 * Shows loading and clears any earlier panic panel before the download starts.
		 */
		@Override
		protected void onPreExecute() {
			remoteView.setViewVisibility(R.id.loading_panel, View.VISIBLE);
			remoteView.setViewVisibility(R.id.panic_panel, View.GONE);
			AppWidgetManager
					.getInstance(context)
					.updateAppWidget(
							appWidgetId,
							remoteView);
			super.onPreExecute();
		}

		/**
		 * Hides the loading panel if the download is cancelled.
		 */
		@Override
		protected void onCancelled(Void result) {
			remoteView.setViewVisibility(R.id.loading_panel, View.GONE);
			AppWidgetManager
			.getInstance(context)
			.updateAppWidget(
					appWidgetId,
					remoteView);
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty keyword cache after the download shows the panic panel.
			if (HitUpService.joinArray(state.getKeywordCache()).equals("")) {
				remoteView.setViewVisibility(R.id.panic_panel, View.VISIBLE);
			}
			// The loading panel is hidden and pushed, and redrawFromCache then fills the slots and
			// pushes again.
			remoteView.setViewVisibility(R.id.loading_panel, View.GONE);
			AppWidgetManager
					.getInstance(context)
					.updateAppWidget(
							appWidgetId,
							remoteView);
			WidgetProvider.redrawFromCache(context, remoteView, state, appWidgetId);
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Background wait for the service's update of this widget, followed by a redraw from the State
	 * stored afterwards.
	 */
	class HookUpdateAsyncTask extends AsyncTask<Void, Void, Void> {
		Context context;
		int appWidgetId;
		RemoteViews remoteView;
		public HookUpdateAsyncTask(Context context, int appWidgetId, RemoteViews remoteView) {
			this.context = context;
			this.appWidgetId = appWidgetId;
			this.remoteView = remoteView;
		}

		@Override
		protected void onPreExecute() {
			remoteView.setViewVisibility(R.id.loading_panel, View.VISIBLE);
			remoteView.setViewVisibility(R.id.panic_panel, View.GONE);
			AppWidgetManager
					.getInstance(context)
					.updateAppWidget(
							appWidgetId,
							remoteView);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled(Void result) {
			remoteView.setViewVisibility(R.id.loading_panel, View.GONE);
			AppWidgetManager
			.getInstance(context)
			.updateAppWidget(
					appWidgetId,
					remoteView);
			super.onCancelled(result);
		}

		/**
		 * Blocks in HitUpService.waitUpdating for this widget, then waits another 3 seconds; an
		 * interrupted sleep just ends the wait.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			HitUpService.waitUpdating(appWidgetId);
			try {
				Thread.sleep(3000);
			} catch (Exception e) {}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reloads the State, since the service may have stored new keywords during the wait.
			// An empty cache shows the panic panel, and redrawFromCache pushes the result.
			HitUpService.State state = HitUpService.getState(context, appWidgetId);
			if (HitUpService.joinArray(state.getKeywordCache()).equals("")) {
				remoteView.setViewVisibility(R.id.panic_panel, View.VISIBLE);
			}
			remoteView.setViewVisibility(R.id.loading_panel, View.GONE);
			redrawFromCache(context, remoteView, state, appWidgetId);
			super.onPostExecute(result);
		}
		
	}
	
}
