/*
 * Drives the periodic data refresh for one widget id on HitUpService.mHandler. When the network is
 * up, each run starts a download task and posts itself again after the state's update rate. When
 * the network is down, it retries after 5, 10, 15 and so on up to 60 seconds. After twelve such
 * misses it waits a full update period and starts counting again. The running flag is true from
 * the task's pre-execute step until it finishes or is cancelled.
 */
package cc.selmerio.android.widget;

import android.content.Context;
import android.util.Log;

/**
 * Periodic update for one widget id. Each run posts itself again through HitUpService's handler,
 * which deleteStateForId cancels it through.
 */
public class UpdateHitUpRunnable implements Runnable {
	final static String LOG_TAG = "HitRank_UpdateHitUpRunnable";

	private Context context;
	private int appWidgetId;
	/**
	 * Counts consecutive runs without network, from 0 to 12.
	 */
	private int unavailableTimes = 0;
	private boolean running = false;

	public UpdateHitUpRunnable(Context context, int appWidgetId) {
		this.context = context;
		this.appWidgetId = appWidgetId;
	}

	@Override
	public void run() {
		try {
			if (HitUpService.isNetworkAvailable(context)) {
				// Any run with network resets the back-off.
				unavailableTimes = 0;
				HitUpService.State state = HitUpService.getState(context, appWidgetId);
				// execute starts the task and returns, so the repost below does not wait for it.
				new MyDownloadHitUpTask(context, state, appWidgetId, this).execute();
				// The next run is posted after updateRateSeconds, whether or not the download has
				// finished.
				HitUpService.mHandler.postDelayed(this, state.updateRateSeconds * 1000);
			} else {
				// Delays grow by 5 seconds per miss, so twelve misses wait 5 + 10 + ... + 60 = 390
				// seconds before falling back to the normal rate.
				if (unavailableTimes < 12) {
					++unavailableTimes;
					Log.d(LOG_TAG, "Network unavailable, delayed for "
							+ (unavailableTimes * 5) + " seconds.");
					HitUpService.mHandler.postDelayed(this, unavailableTimes * 5000);
				} else {
					Log.d(LOG_TAG,
							"Network unavailable too many times. Reschedule for next update.");
					unavailableTimes = 0;
					HitUpService.State state = HitUpService.getState(context, appWidgetId);
					HitUpService.mHandler.postDelayed(this, state.updateRateSeconds * 1000);
				}
			}

		} catch (Exception e) {
			// A failure before postDelayed is only logged, and this run posts no further run.
			Log.e(LOG_TAG, "Error fetching HitRank data:" + appWidgetId, e);
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Ties the download task's lifecycle to the runnable's running flag.
	 */
	class MyDownloadHitUpTask extends DownloadHitUpTask {
		private UpdateHitUpRunnable updateRun;

		public MyDownloadHitUpTask(Context context, HitUpService.State state, int appWidgetId,
				UpdateHitUpRunnable updateRun) {
			super(context, state, appWidgetId);
			this.updateRun = updateRun;
		}

		@Override
		protected void onPreExecute() {
			// Set before the parent class's pre-execute step runs.
			updateRun.running = true;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void v) {
			// Cleared both here and on cancel, so the flag drops however the task ends.
			updateRun.running = false;
			super.onPostExecute(v);
		}

		@Override
		protected void onCancelled() {
			updateRun.running = false;
			super.onCancelled();
		}
	}
}
