/*
 * Hosts the keyword browser: a splash screen, a ViewPager of keyword grids with a title indicator,
 * and a ViewFlipper that turns between categories with a 3D rotation. Every user or message-driven
 * action goes through onHandleAction, which loads the shared State from HitUpService under
 * ID_FOR_ACTIVITY, changes it or starts an ActivityDownloadHitUpTask, and stores it back. The real
 * UI setup runs in init only after SPLASH_DISPLAY_LENGTH, so displayMode, pd, mPager and mAdapter
 * stay null until then. When a download finishes, the task hides the splash and loading panels and
 * sends a local "force_reload" broadcast so listeners rebuild from the cached keywords.
 */
package cc.selmerio.android.widget;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cc.selmerio.android.util.Rotate3dAnimation;
import cc.selmerio.android.widget.HitUpService.State;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HitUpActivity extends FragmentActivity implements Animation.AnimationListener {
	static final String LOG_TAG = "HitUp_Activity";
	public static final String KEYWORD = "keyword";
	public static final String LOCALE = "locale";
	/**
	 * Used as the appWidgetId for every state read and write here, so the activity keeps its state
	 * in the same per-id store the widgets use, under id 0.
	 */
	public static final int ID_FOR_ACTIVITY = 0;
    /**
     * Milliseconds init waits before building the UI, so the splash view stays up for at least
     * this long.
     */
    private static final long SPLASH_DISPLAY_LENGTH = 3000;
    
    private static final String TAG = "HitRank_Activity";
    
    private DisplayMode displayMode;
    private ViewFlipper flipper;
    private Menu menu;
    
	/**
	 * Index, within the current page, of the last clicked keyword block; -1 until a kwblock_click_
	 * action sets it.
	 */
	int currentSelectedKeywordBlock = -1;

	/**
	 * Only assigned inside init's delayed runnable, so it is null for the first
	 * SPLASH_DISPLAY_LENGTH ms.
	 */
	ProgressDialog pd = null;

	/**
	 * Filled lazily by getImageFetcher; once set, its configuration never changes.
	 */
	private ImageLoader mImageFetcher = null;
	
	protected TitlePageIndicator mIndicator;
	protected ViewPager mPager;
	protected KeywordGridFragmentAdapter mAdapter;

	/**
	 * Created as a field, so it binds to the thread that builds the activity, and runnables on
	 * other threads can reach the UI through it. Codes 1 to 3 become onHandleAction calls, and 4
	 * and 5 show or hide the progress dialog. next_keyword matches no branch in onHandleAction, so
	 * code 1 only re-stores the state.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message _msg) {
			switch (_msg.what) {
			case 1:
				onHandleAction(HitUpActivity.this.getApplicationContext(), ID_FOR_ACTIVITY,
						"next_keyword");
				break;
			case 2:
	            onHandleAction(HitUpActivity.this.getApplicationContext(), ID_FOR_ACTIVITY,
	                    "hide_all_block_menu");
				break;
			case 3:
				onHandleAction(HitUpActivity.this.getApplicationContext(), ID_FOR_ACTIVITY,
						"force_refresh");
				break;
			case 4:
				pd.show();
				break;
			case 5:
				if (pd != null)
					pd.hide();
				break;
			}
			super.handleMessage(_msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the indeterminate progress
        // spinner cannot be enabled.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.tuxinwen_viewpager_layout);
        setProgressBarIndeterminateVisibility(true);
        findViewById(R.id.splashView).setVisibility(View.VISIBLE);


        // The service start is deferred by 500 ms. It runs at the same time as the longer init
        // delay and does not wait for it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(getApplicationContext(), HitUpService.class));
            }
        }, 500);
        
        init();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

	
	public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);

	}
	
    /*
     * 在第一次取得 ImageLoader 的時候，會同時設定它的一些選項參數
     * 注意： 為同一個 ImagLoader 的其它參數因也只會被設定一次
     */
    public ImageLoader getImageFetcher(DisplayMode displayMode) {
        // The first caller's displayMode decides the cache image size. Later calls return the same
        // loader even with a different mode. Example: height 1280 with 4 landscape columns gives
        // 320 px; with 10 columns, 128 is raised to the 150 floor.
        if (mImageFetcher == null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = getDisplaySize(display);
            int imgSize = (int) Math.max(size.y / (float)displayMode.getNumOfColumnInLandscape(),150);
            
            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory()
                    .cacheOnDisc()
                    .delayBeforeLoading(200)
                    .showImageForEmptyUri(R.drawable.no_image)
                    .showStubImage(R.drawable.no_image)
                    .showImageOnFail(R.drawable.no_image)
                    .build();

            // Caps are 5 MB in memory and 50 MB on disc, and disc copies are saved as JPEG at
            // quality 75 at imgSize per side.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPoolSize(8)
                    .threadPriority(Thread.MIN_PRIORITY + 3)
                    .defaultDisplayImageOptions(displayOptions)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new WeakMemoryCache())
                    .memoryCacheSize(5 * 1024 * 1024)
                    .memoryCacheExtraOptions(imgSize,imgSize)
                    .discCacheSize(50 * 1024 * 1024)
                    .discCacheExtraOptions(imgSize,imgSize, Bitmap.CompressFormat.JPEG, 75)
                    .build();
            
            // ImageLoader is the library's process-wide singleton, so this init configures image
            // loading for the whole app, not just this activity.
            mImageFetcher = ImageLoader.getInstance();
            mImageFetcher.init(config);
        }

        return mImageFetcher;
    }
	
    /**
     * Everything after the ViewFlipper lookup is posted with a delay, so callers must not rely on
     * pd, displayMode or the pager existing when init returns.
     */
    void init() {
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pd = new ProgressDialog(HitUpActivity.this);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setIndeterminate(true);
                pd.setMessage(getText(R.string.loading));
                
                Display display = getWindowManager().getDefaultDisplay();
                
                DisplayMetrics outMetrics = new DisplayMetrics ();
                display.getMetrics(outMetrics);
                
                Point size = getDisplaySize(display);
                
                // screen diagonal in inches decides the display mode
                double inch = Math.sqrt(size.x * size.x + size.y * size.y) / outMetrics.densityDpi;
                // Example: 720x1280 at 320 dpi gives about 1468.6/320 ≈ 4.59 inches, so PHONE;
                // 800x1280 at 213 dpi gives about 1509.4/213 ≈ 7.09, so INCH7.
                if (inch <= 5) {
                    displayMode = DisplayMode.PHONE;
                } else if (inch <= 7.7) {
                    displayMode = DisplayMode.INCH7;
                } else {
                    displayMode = DisplayMode.TABLET;
                }

                // Scales the mode's portrait font size by screen density, and the 0.5 rounds up;
                // with density 2.0 and size 16 the result is 32.5.
                float fontSize = outMetrics.density * displayMode.getFontSizePortrait() + 0.5f;
                
                State state = HitUpService.getState(getApplicationContext(), ID_FOR_ACTIVITY);

                mAdapter = new KeywordGridFragmentAdapter(getSupportFragmentManager(), HitUpActivity.this);

                mPager = (ViewPager) findViewById(R.id.pager);
                mPager.setAdapter(mAdapter);

                mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
                mIndicator.setViewPager(mPager);
                mIndicator.setTextSize(fontSize);
                
                // A lastUpdateTime of 0 means no download has been stored yet. The splash then
                // stays up until the refresh task's onPostExecute removes it. Otherwise the cached
                // data is shown at once.
                if (state.lastUpdateTime == 0) {
                    onHandleAction(HitUpActivity.this, ID_FOR_ACTIVITY, "force_refresh");
                } else {
                    // Reopens the pager on the category saved in the state.
                    int index = HitUpService.categories.indexOf(state.category);
                    mPager.setCurrentItem(index);
                    redrawFromCache(getApplicationContext(), state, ID_FOR_ACTIVITY, false);
                    
                    findViewById(R.id.splashView).setVisibility(View.GONE);
                    setProgressBarIndeterminateVisibility(false);
                    blockGesture = false;

                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

	/**
	 * Display.getSize does not exist on older platforms, which throw NoSuchMethodError. In that
	 * case the deprecated getWidth and getHeight give the size.
	 */
	static Point getDisplaySize(Display display) {
	    Point size = new Point();
	    
	    try {
	        display.getSize(size);
	    } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
	    }
	    
	    return size;
	}
    
	@Override
	protected void onResume() {
		// A dirty state, such as one marked by configuration, triggers a full refresh when the
		// activity comes back to the front.
		State state = HitUpService.getState(this, ID_FOR_ACTIVITY);
		if (state.isDirty) {
	        state.isDirty = false;
			onHandleAction(this, ID_FOR_ACTIVITY, "force_refresh");
			// onHandleAction also stores the state. Storing after it makes this copy, with isDirty
			// cleared, the last one written.
			HitUpService.storeState(this, ID_FOR_ACTIVITY, state);
		}
		
		super.onResume();
	}
	
	/**
	 * Incoming half of a backward turn: the view rotates from -90 to 0 degrees about the flipper's
	 * centre. The start offset equals the duration, so it begins only after the 300 ms outgoing
	 * turn ends. Only the incoming halves carry this activity as listener, so image loading pauses
	 * and resumes once per flip.
	 */
	private Animation inFromRight2Left3dAnimation(ViewFlipper filpper) {
	    final float centerX = filpper.getWidth() / 2.0f;
	    final float centerY = filpper.getHeight() / 2.0f;
	    final int depthz = 0;
	    final int animationDuration = 300;
	    Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, centerX, centerY,
	            depthz, false);
	    rotation.setDuration(animationDuration);
	    rotation.setStartOffset(animationDuration);
	    rotation.setAnimationListener(this);
	    return rotation;
	}
	
	/**
	 * Outgoing half of the backward turn, 0 to 90 degrees over 300 ms with no offset, so the old
	 * view is edge-on when the new one starts.
	 */
	private Animation outFromRight2Left3dAnimation(ViewFlipper filpper) {
	    final float centerX = filpper.getWidth() / 2.0f;
	    final float centerY = filpper.getHeight() / 2.0f;
	    final int depthz = 0;
	    final int animationDuration = 300;
	    Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY,
	            depthz, false);
	    rotation.setDuration(animationDuration);
	    return rotation;
	}
	
    /**
     * Incoming half of a forward turn, from 90 to 0 degrees, delayed by one duration after the
     * outgoing half like its mirror above.
     */
    private Animation inFromLeft2Right3dAnimation(ViewFlipper filpper) {
        final float centerX = filpper.getWidth() / 2.0f;
        final float centerY = filpper.getHeight() / 2.0f;
        final int depthz = 0;
        final int animationDuration = 300;
        Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, centerX, centerY,
                depthz, false);
        rotation.setDuration(animationDuration);
        rotation.setStartOffset(animationDuration);
        rotation.setAnimationListener(this);
        return rotation;
    }
    
    /**
     * Outgoing half of the forward turn, 0 to -90 degrees; the signs are the reverse of the
     * backward pair.
     */
    private Animation outFromLeft2Right3dAnimation(ViewFlipper filpper) {
        final float centerX = filpper.getWidth() / 2.0f;
        final float centerY = filpper.getHeight() / 2.0f;
        final int depthz = 0;
        final int animationDuration = 300;
        Rotate3dAnimation rotation = new Rotate3dAnimation(0, -90, centerX, centerY,
                depthz, false);
        rotation.setDuration(animationDuration);
        return rotation;
    }

	/**
	 * True from the start of an incoming flip animation until its end.
	 */
	private boolean lockOnClick = false;
	/**
	 * Starts true and stays so until data is first shown. Download tasks raise it again while they
	 * run.
	 */
	public boolean blockGesture = true;
	
	/**
	 * Handle a given action, then store the updated state.
	 */
	public State onHandleAction(Context context, int appWidgetId, String action) {
		State state = HitUpService.getState(context, appWidgetId);
        Log.d(TAG,"[onHandleAction]"+ appWidgetId + ":" + action);

		
		if (action.equalsIgnoreCase("active")) {
			state.controlsActive = !state.controlsActive;
		} else if (action.equalsIgnoreCase("playpause")) {
		    state.paused = !state.paused;
		} else if (action.equalsIgnoreCase("force_refresh")) {
				new ActivityDownloadHitUpTask(context, state, appWidgetId).execute();
		}else if  (action.equalsIgnoreCase("show_lastupdate")) {
		    String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(state.lastUpdateTime));
		    Toast.makeText(context, "Last Update: " + dateString, Toast.LENGTH_SHORT).show();
		} else if (action.equalsIgnoreCase("rank_type")){
			// Cycles to the next rank type and wraps; with 3 types, index 2 becomes 3 and wraps to
			// 0. A rank type not in the list gives -1, which becomes 0, the first type.
			int rt  = WidgetProvider.rankTypes.indexOf(state.rankType);
			rt++;
			if(rt == WidgetProvider.rankTypes.size()) 
				rt = 0;
			state.rankType = WidgetProvider.rankTypes.get(rt);
			new ActivityDownloadHitUpTask(context, state, appWidgetId).execute();			
		} else if (action.equalsIgnoreCase("btn_slider")){
			// Forward step with wraparound, then a flip to the next view using the left-to-right
			// animation pair.
			int ci  = HitUpService.categories.indexOf(state.category);
			ci++;
			if(ci==HitUpService.categories.size()) ci = 0;
			state.category = HitUpService.categories.get(ci);
			redrawFromCache(context, state, appWidgetId, false);

			flipper.setInAnimation(inFromLeft2Right3dAnimation(flipper));
            flipper.setOutAnimation(outFromLeft2Right3dAnimation(flipper));
	        flipper.showNext();
		} else if (action.equalsIgnoreCase("btn_slider_prev")) {
            int ci  = HitUpService.categories.indexOf(state.category);
            // Backward step; index 0 wraps to size - 1.
            if (--ci < 0) ci = HitUpService.categories.size()-1;
            state.category = HitUpService.categories.get(ci);
            redrawFromCache(context, state, appWidgetId, false);
            
            flipper.setInAnimation(inFromRight2Left3dAnimation(flipper));
            flipper.setOutAnimation(outFromRight2Left3dAnimation(flipper));
            flipper.showPrevious();
        } else if(action.equalsIgnoreCase("category")){
			// Advances the category the same way as btn_slider but starts a download instead of
			// flipping the view.
			int ci = HitUpService.categories.indexOf(state.category);
			ci++;
			if(ci==HitUpService.categories.size()) ci=0;
			state.category = HitUpService.categories.get(ci);
			new ActivityDownloadHitUpTask(context, state, appWidgetId).execute();			
		} else if (action.equalsIgnoreCase("btn_info")) {
			Toast.makeText(context, "Loading Configuration...", Toast.LENGTH_SHORT).show();
		} else if(action.startsWith("thumbup_click_")){		
			int currentPage = state.page;
			int keywordNumberPerPage = WidgetConfiguration.ENTRIES_PER_PAGE;
			int start = keywordNumberPerPage * currentPage;

			// Example: "thumbup_click_3" on page 2 with N entries per page reads keyword 2N+3 from
			// the current category's cache row.
			int index = Integer.parseInt(action.substring(action.lastIndexOf("_") + 1));
			String[] keywords = state.keywordCache[HitUpService.categories.indexOf(state.category)];
				
			Toast.makeText(context, "你覺得(" + keywords[start+index] + ")很讚", Toast.LENGTH_LONG).show();
		} else if(action.startsWith("kwblock_click_")){
			int index = Integer.parseInt(action.substring(action.lastIndexOf("_") + 1));
			currentSelectedKeywordBlock = index;
			String[] keywords  = state.keywordCache[HitUpService.categories.indexOf(state.category)];
			int keywordNumberPerPage = WidgetConfiguration.ENTRIES_PER_PAGE;
			int start = state.page * keywordNumberPerPage;
			
			String locale = state.locale;
			
	        // The loading panel is shown before the detail screen starts, with the selected
	        // keyword and the state's locale passed as extras.
	        findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);

			final String selectedKeyword  = keywords[index+start];

			Intent hitluckIntent = new Intent(context, HitLuckViewNative.class);
			Bundle bundle = new Bundle();
			bundle.putString(KEYWORD, selectedKeyword);
			bundle.putString(LOCALE, locale);
			hitluckIntent.putExtras(bundle);
			startActivity(hitluckIntent);
		} else if (action.equalsIgnoreCase("hide_all_block_menu")) {
	        findViewById(R.id.keyword_click_function_panel).setVisibility(View.GONE);
		}
		HitUpService.storeState(context, appWidgetId, state);

		return state;
	}

	/**
	 * Maps category indexes 0 to 5 to their grid views, with index 1 using keywordGrid. Any other
	 * index returns null.
	 */
	GridView getKeywordGridView(int categroyIdx){
	    GridView gv = null;
	    switch(categroyIdx){
	    case 0:
	        gv = (GridView)findViewById(R.id.gridView0);
	        break;
	    case 1:
	        gv = (GridView)findViewById(R.id.keywordGrid);
	        break;
	    case 2:
            gv = (GridView)findViewById(R.id.gridView2);
            break;
	    case 3:
            gv = (GridView)findViewById(R.id.gridView3);
            break;
	    case 4:
            gv = (GridView)findViewById(R.id.gridView4);
            break;
	    case 5:
            gv = (GridView)findViewById(R.id.gridView5);
            break;
	    default:
            break;
	    }
	    return gv;
	}
	
	
	/**
	 * Acts only when forceReinitAdapter is true. It then sends a "force_reload" broadcast through
	 * LocalBroadcastManager, which reaches receivers registered in this process only.
	 */
	protected synchronized void redrawFromCache(Context context,  State state, int appWidgetId, boolean forceReinitAdapter) {

        if (forceReinitAdapter) {
            Intent data = new Intent("force_reload");
            LocalBroadcastManager.getInstance(HitUpActivity.this).sendBroadcast(data);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu _menu) {
		getMenuInflater().inflate(R.menu.activity_main, _menu);
		menu = _menu;
		return true;
	}

	@Override
	protected void onActivityResult(final int _requestCode,
			final int _resultCode, final Intent _data) {
		// dispatchMessage handles the message right away on this thread instead of queueing it.
		// Code 3 turns a RESULT_DIRTY result from the configuration screen into a forced refresh.
		if (_resultCode == WidgetConfiguration.RESULT_DIRTY)
			handler.dispatchMessage(handler.obtainMessage(3));	
		super.onActivityResult(_requestCode, _resultCode, _data);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem _item) {
		switch (_item.getItemId()) {
		case R.id.menu_setting:
				// The configuration screen gets the same appWidgetId extra and id-suffixed data
				// URI a widget would pass. Its result comes back through onActivityResult.
				onHandleAction(this, ID_FOR_ACTIVITY, "btn_info");
				Intent intent = new Intent(HitUpActivity.this,WidgetConfiguration.class);
				int appWidgetId = ID_FOR_ACTIVITY;
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				intent.setData(Uri.withAppendedPath(Uri.parse("hitrank_widget://widget/id/"),String.valueOf(appWidgetId)));
				startActivityForResult(intent, WidgetConfiguration.REQUEST_DO_CONFIGURATION);
			break;
		case R.id.menu_refresh:
				onHandleAction(this, ID_FOR_ACTIVITY, "force_refresh");
			break;
		default:
			return super.onOptionsItemSelected(_item);
		}
		return true;
	}

	@Override
	public void onAnimationEnd(Animation _animation) {
		// Image loading resumes once the incoming view has finished turning.
		getImageFetcher(displayMode).resume();
		lockOnClick = false;
	}
	
	@Override
	public void onAnimationRepeat(Animation _animation) {
		
	}
	
	@Override
	public void onAnimationStart(Animation _animation) {
		lockOnClick =true;
		// Loading is paused for the length of the flip animation.
		getImageFetcher(displayMode).pause();

	}
	
    /**
     * Posts code 3, a forced refresh, through the handler, so it can run from any thread.
     */
    class UpdateRunner implements Runnable {

    	@Override
    	public void run() {
			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
    	}
    }
    
    /**
     * Posts code 2, which hides the keyword click panel, through the handler.
     */
    class HideMenuRunner implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }
    }
    
	/**
	 * Download task bound to this activity. It shows the loading panel and blocks gestures while
	 * it runs, and restores the UI when it finishes or is cancelled.
	 */
	class ActivityDownloadHitUpTask extends DownloadHitUpTask {

		public ActivityDownloadHitUpTask(Context context, State state,
				int appWidgetId) {
			super(context, state, appWidgetId);
		}

		@Override
		protected void onPreExecute() {
	        findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
	        findViewById(R.id.panic_panel).setVisibility(View.GONE);

	        blockGesture = true;
			super.onPreExecute();
		}

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        
	        blockGesture = false;
	    }
	    
		@Override
		protected void onPostExecute(Void result) {
			// An empty join of the keyword cache means nothing was downloaded, so the panic panel
			// appears after the inherited delay diff.
			if (HitUpService.joinArray(state.getKeywordCache()).equals("")) {
			    new Handler().postDelayed(new Runnable() {
			        @Override
			        public void run() {
		                findViewById(R.id.panic_panel).setVisibility(View.VISIBLE);
			        }
			    }, diff);
			}

			// The loading panel is hidden after the same diff delay.
			new Handler().postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        findViewById(R.id.loading_panel).setVisibility(View.GONE);
			    }
			}, diff);

	        
            // Passing true sends the force_reload broadcast so the grids rebuild from the new
            // cache. The splash is hidden here as well, which ends the first-launch path started
            // in init.
            redrawFromCache(context, state, appWidgetId, true);

            findViewById(R.id.splashView).setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
			blockGesture = false;
			
			super.onPostExecute(result);
		}

	}
}
