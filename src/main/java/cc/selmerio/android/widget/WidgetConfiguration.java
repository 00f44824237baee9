/*
 * Configures one widget instance: it reads the widget id from the launching intent, loads that
 * widget's State from HitUpService, and fills the update rate, animation speed, language and
 * category controls. Save compares the entries with the state, and on any change, or if the state
 * was never updated, it resets paging and stores the state. With a widget id it returns RESULT_OK
 * and posts a WIDGET_CONTROL broadcast through AlarmManager whose data asks for a forced refresh
 * or a wait. Without one it returns RESULT_DIRTY or RESULT_OK to the calling activity. The string
 * constants are preference key patterns whose %d placeholders take one or two integers.
 */
package cc.selmerio.android.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cc.selmerio.android.util.SelmeRioLocale;

import org.apache.commons.lang3.math.NumberUtils;

public class WidgetConfiguration extends Activity
{
	private static final String LOG_TAG = "HitRank_WidgetProvider";
  public static final int MAX_PAGES = 6;
  public static final int ENTRIES_PER_PAGE = 10;
  public static final String PREFS_NAME = "HitUp_WidgetPrefs";

	public static final String PREFS_KEYWORD_IMGURL_CACHE = "KeywordImageUrl-%d-%d";
  public static final String PREFS_KEYWORD_CACHE = "KeywordCache-%d-%d";
	public static final String PREFS_KEYWORD_CHANGE_CACHE = "KeywordChangeCache-%d-%d";
	
	public static final String PREFS_KEYWORD_CURSOR = "KeywordCursor-%d";
	public static final String PREFS_IS_DIRTY = "Dirty-%d";
	public static final String PREFS_CURRENT_PAGE = "CurrentPage-%d";
	public static final String PREFS_LAST_UPDATE_TIME = "LastUpdateTime-%d";
	
  public static final String PREFS_KEYWORD_CACHE_NAME = "HitUp_WidgetPrefs_KeywordCache";
  public static final String PREFS_LOCALE = "Locale-%d";
  public static final String PREFS_RANK_TYPE = "RankType-%d";
  public static final String PREFS_CATEGORY = "Category-%d";

  public static final String PREFS_CONTROLS_ACTIVE_FIELD_PATTERN = "ControlsActive-%d";
  public static final String PREFS_PAUSED_FIELD_PATTERN = "Paused-%d";
  public static final String PREFS_ANIMATION_SPEED_FIELD_PATTERN = "AnimateSpeed-%d";
  public static final String PREFS_UPDATE_RATE_FIELD_PATTERN = "UpdateRate-%d";

  public static final int REQUEST_DO_CONFIGURATION = 0;
  /**
   * result code telling the caller that the configuration has changed.
   */
  public static final int RESULT_DIRTY = 99;

  static final int PREFS_UPDATE_RATE_DEFAULT = 7200;
  static final int PREFS_ANIMATION_SPEED_DEFAULT = 30;

  /**
   * It stays invalid when the intent has no extras, which sends Save down the branch that only
   * sets a result for a calling activity.
   */
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    Log.d(getClass().getName(), "on Create()");
    
    // The service is started before its state is read below.
    startService(new Intent(this, HitUpService.class));

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null)
    {
      appWidgetId = extras.getInt(
              AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
      Intent cancelResultValue = new Intent();
      cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // The result is preset to cancelled, so if the user leaves without saving, the widget host
      // is told configuration did not finish.
      setResult(RESULT_CANCELED, cancelResultValue);
    }
    else
    {
      // finish() only asks for the activity to close, so the rest of onCreate still runs with
      // appWidgetId left invalid.
      finish();
    }

    setContentView(R.layout.configuration);

    final HitUpService.State state = HitUpService.getState(getApplicationContext(), appWidgetId);

    final EditText updateRateEntry = (EditText) findViewById(R.id.update_rate_entry);
    final EditText animationSpeedEntry = (EditText) findViewById(R.id.animate_speed_entry);
    final Spinner spinner_language = (Spinner) findViewById(R.id.spinner_language);
    final Spinner spinner_category = (Spinner) findViewById(R.id.spinner_category);
    
    updateRateEntry.setText("" + state.updateRateSeconds);
    animationSpeedEntry.setText("" + state.animationSpeedSeconds);
    
    // The spinner position equals the enum ordinal because setLocaleOptions lists
    // SelmeRioLocale.values() in order. Save maps the position back through values(). valueOf throws
    // if the stored locale is not an enum name.
    int pos = SelmeRioLocale.valueOf(state.locale).ordinal();
    setLocaleOptions(spinner_language, pos);
    // A stored category that is not in the list selects the first option instead of an index of
    // -1.
    pos = HitUpService.categories.indexOf(state.category);
    if (pos==-1)
    	pos = 0;
    setCategoryOptions(spinner_category, pos);

    final Button saveButton = (Button) findViewById(R.id.save_button);
    saveButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Empty or non-numeric text keeps the field's stored value.
        int updateRateSeconds = NumberUtils.toInt(updateRateEntry.getText().toString(), state.updateRateSeconds);
        int animationSpeedSeconds = NumberUtils.toInt(animationSpeedEntry.getText().toString(), state.animationSpeedSeconds);
        SelmeRioLocale locale = SelmeRioLocale.values()[spinner_language.getSelectedItemPosition()];
        // The spinner shows texts from WidgetProvider.categoryTextIds but the selection is mapped
        // through HitUpService.categories, so both lists must be in the same order.
        String category = HitUpService.categories.get(spinner_category.getSelectedItemPosition());
        
        // Each changed field sets dirty. For example, changing only the category still counts as a
        // change and leads to a forced refresh below.
        boolean dirty = false;
        
        if (state.updateRateSeconds != updateRateSeconds)
        {
          state.updateRateSeconds = updateRateSeconds;
          dirty = true;
        }
        
        if (state.animationSpeedSeconds != animationSpeedSeconds)
        {
          state.animationSpeedSeconds = animationSpeedSeconds;
          dirty = true;
        }
        
        if (!state.locale.equals(locale.name()))
        {
        	state.locale = locale.name();
        	dirty = true;
        }
        
        if (!state.category.equals(category))
        {
        	state.category = category;
        	dirty = true;
        }
        
        // A state that has never been updated is treated as changed even when no entry differs, so
        // the first save always forces a refresh.
        if (state.lastUpdateTime == 0)
        {
        	dirty = true;
        }
        
        if (dirty)
        {
        	// A changed configuration restarts at page 0 and clears the update time, so the stored
        	// state shows no data for the new settings yet.
        	state.page = 0;
        	state.lastUpdateTime = 0;
        	state.isDirty = dirty;
        	HitUpService.storeState(getApplicationContext(), appWidgetId, state);
        }
        
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            
            Intent active = new Intent();
            active.setAction("cc.selmerio.android.widget.Widget.WIDGET_CONTROL");
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data URI ends in the widget id, so each widget gets its own PendingIntent even
            // though all use request code 0. FLAG_UPDATE_CURRENT then replaces that widget's
            // earlier pending intent instead of adding another.
            if (dirty)
            	active.setData(Uri.withAppendedPath(
          	      Uri.parse("hitrank_widget://widget/id/#force_refresh"), String.valueOf(appWidgetId)));
            else
            	active.setData(Uri.withAppendedPath(
           	      Uri.parse("hitrank_widget://widget/id/#wait_for_refresh"), String.valueOf(appWidgetId)));
            PendingIntent newPending = PendingIntent.getBroadcast(getApplicationContext(), 0, active,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME takes an absolute time since boot, so 1000 ms is normally already
            // past and the alarm fires straight away.
            alarms.set(AlarmManager.ELAPSED_REALTIME, 1000, newPending);
        }
        else
        {
          Intent resultValue = new Intent();
          resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
          // With no widget id the caller is an activity, and RESULT_DIRTY tells it the stored
          // configuration changed.
          setResult(dirty ? RESULT_DIRTY : RESULT_OK, resultValue);
        }

        finish();
      }
    });

    this.setVisible(true);
    Log.d(LOG_TAG, "Going to start service!");
  }

	/**
	 * Options are listed in SelmeRioLocale.values() order, so the selected index is the enum
	 * ordinal.
	 */
	private void setLocaleOptions(Spinner spinner, int position) {
		// Getting all the supported languages
		SelmeRioLocale[] allLocales = SelmeRioLocale.values();
		String[] optionTexts = new String[allLocales.length];
		
		for (int i=0;i<allLocales.length;i++) {
			optionTexts[i] = allLocales[i].getText();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, optionTexts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Now select the current language into the spinner
		spinner.setSelection(position);
	}

	/**
	 * The option texts are string resources looked up by id in WidgetProvider.categoryTextIds, and
	 * position is an index into that same order.
	 */
	private void setCategoryOptions(Spinner spinner, int position) {
		// Getting the texts of all categories
		String[] optionTexts = new String[WidgetProvider.categoryTextIds.size()];
		
		for (int i=0;i<optionTexts.length;i++) {
			optionTexts[i] = getText(WidgetProvider.categoryTextIds.get(i)).toString();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, optionTexts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Now select the current category into the spinner
		spinner.setSelection(position);
	}

}
