package cc.selmerio.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part, as a device does it: alarms fire when their time comes, started services are
 * created, AsyncTasks run on their own threads and post back to the main looper.
 */
public final class Host {
	/** When each wall-clock alarm is due, on Robolectric's elapsedRealtime. */
	private static final Map<List<Object>, Long> wallClockAlarms = new HashMap<List<Object>, Long>();

	/** Starts a run afresh: the app's process-wide state of an earlier run is dropped. */
	public static Application start() {
		HitUpService.stateCache.evictAll();
		((Map<?, ?>) get(HitUpService.class, "updateRunnerKeeper")).clear();
		set(LocalBroadcastManager.class, "mInstance", null);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ShadowAlarmManager.setAutoSchedule(true);
		wallClockAlarms.clear();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric registers manifest receivers by their actions alone; a device matches the
		// whole filter, data scheme included, and makes a new receiver for each broadcast.
		Intent control = new Intent(WidgetProvider.ACTION_WIDGET_CONTROL, Uri.parse(WidgetProvider.URI_SCHEME + "://widget"));
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(control, PackageManager.GET_RESOLVED_FILTER)) {
			final String name = receiver.activityInfo.name;
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						((BroadcastReceiver) Class.forName(name).getDeclaredConstructor().newInstance()).onReceive(context, intent);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}, receiver.filter);
		}
		return app;
	}

	/** Runs the main looper and waits for the AsyncTasks until all is quiet. */
	public static void settle() {
		for (int i = 0, quiet = 0; i < 2400 && quiet < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = tasksRunning() ? 0 : quiet + 1;
			sleep(50);
		}
	}

	static boolean tasksRunning() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	/**
	 * Lets the clock run on a second at a time, then settles. Robolectric times every alarm on its
	 * own elapsedRealtime, while System.currentTimeMillis() stays the real time. A device fires a
	 * wall-clock (RTC) alarm once the time it was set ahead has passed, and so does this, counting
	 * that time on Robolectric's clock from when it first sees the alarm. The clock waits while
	 * AsyncTasks run, since on a device they run while time passes.
	 */
	public static void advance(Duration duration) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (long left = duration.toMillis(); ; left -= 1000) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 3000 && tasksRunning(); i++) {
				sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				if (alarm.type <= AlarmManager.RTC) {
					List<Object> key = Arrays.<Object>asList(alarm.operation, alarm.triggerAtTime);
					if (!wallClockAlarms.containsKey(key)) {
						wallClockAlarms.put(key, SystemClock.elapsedRealtime() + alarm.triggerAtTime - System.currentTimeMillis());
					}
					if (wallClockAlarms.get(key) <= SystemClock.elapsedRealtime()) {
						wallClockAlarms.remove(key);
						alarms.fireAlarm(alarm);
					}
				}
			}
			if (left <= 0) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
		}
		settle();
	}

	/** Creates and starts each service that was started, as the system does. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(HitUpService.class.getName())) {
				Robolectric.buildService(HitUpService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Draws a laid-out view into a PNG file. */
	public static void savePng(View view, String path) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static Object get(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
