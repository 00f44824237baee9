/*
 * Shows one news article. onCreate checks the network, then init reads the URL, title and image
 * URL from the intent extras, sets the title text, shows a placeholder page in the WebView and
 * starts DownloadReadabilityInWebViewTask. That task fetches the article's extracted content as
 * JSON from a remote service on a worker thread. Back on the UI thread it either renders the
 * content wrapped in styled HTML, with the image floated left when one was passed, or loads the
 * raw URL. The progress dialog pd is shared: onCreate creates it, the task shows it before the
 * fetch and dismisses it afterwards, and onDestroy dismisses it again.
 */
package cc.selmerio.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DetailView extends Activity {
	NewsBoxAdapter adapter = null;

	/**
	 * Intent extra keys read by init: a caller must put the article URL under URL and may add
	 * TITLE and IMAGE_URL.
	 */
	public static final String TITLE = "title";
	public static final String URL = "url";

	private AdView adView;
	
	ProgressDialog pd = null;
	/**
	 * init sets this from the extras and the task's onPostExecute reads it; null selects the
	 * one-argument wrapHtml.
	 */
	String imageUrl = null;
	public static final String IMAGE_URL = "imageUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and this one backs the
		// title-bar spinner the task toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.detail);

		// pd is built before the network check so that onDestroy can dismiss it even when the
		// activity finishes at once.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setIndeterminate(true);
		pd.setMessage(getText(R.string.loading));

		// Without a network the activity warns and finishes without calling init, so no download
		// starts.
		if (!HitUpService.isNetworkAvailable(this)) {
			Toast toast = HitUpService.makeWarningText(getApplicationContext(),
					"Network unavailable, try again later.");
			toast.show();
			finish();
		} else {

			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
			adView.setGravity(Gravity.CENTER_HORIZONTAL);

			init();
		}
	}

	@Override
	protected void onDestroy() {
		pd.dismiss();
		super.onDestroy();
	}

	/**
	 * Same page as the two-argument form but with no image; content is spliced in as raw HTML
	 * without escaping.
	 */
	String wrapHtml(String content) {
		return "<html><head><link type='text/css' href='http://news.example/styles/bootstrap2.min.css' rel='stylesheet'/>"
				+ "<style>"
				+ "body,p {"
				+ "\tmargin: 0;"
				+ "\tpadding: 0;"
				+ "\tcolor: #EFEFEF;"
				+ "\tfont: 20px Arial, Helvetica, sans-serif;"
				+ "\tline-height: 1.22em;"
				+ "\tbackground: #000000;"
				+ "\ttext-align: left; }\n"
				+ "img {"
				+ "\tmax-width: 220px; }\n"
				+ "</style></head>"
				+ "<body style='background-color: #000;'>"
				+ content + "</body></html>";
	}
	
	/**
	 * This will wrap and style html, with the image floated left when given.
	 */
	String wrapHtml(String content, String imageUrl) {
		return "<html><head><link type='text/css' href='http://news.example/styles/bootstrap2.min.css' rel='stylesheet'/>"
				+ "<style>"
				+ "body,p {"
				+ "\tmargin: 0;"
				+ "\tpadding: 0;"
				+ "\tcolor: #EFEFEF;"
				+ "\tfont: 20px Arial, Helvetica, sans-serif;"
				+ "\tline-height: 1.22em;"
				+ "\tbackground: #000000;"
				+ "\ttext-align: left; }\n"
				+ "img {"
				+ "\tmax-width: 220px; }\n"
				+ "</style></head>"
				+ "<body style='background-color: #000;'>"
				+ ((imageUrl != null && !"".equals(imageUrl))? "<img src='"+imageUrl+"' style='float: left;'>" : "")
				+ content + "</body></html>";
	}

	void init() {

		View openUrlBtn = findViewById(R.id.detail_open_url_btn);
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				finish();
			}

			String url = bundle.getString(URL);
			if (url == null) {
				finish();
			}
			imageUrl = bundle.getString(IMAGE_URL);

			// The URL is stored as the button's tag, and the listener reads it back from the
			// clicked view.
			openUrlBtn.setTag(url);
			openUrlBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String theUrl = (String) v.getTag();
					Intent i = new Intent("android.intent.action.VIEW");
					i.setData(Uri.parse(theUrl));
					startActivity(i);

				}
			});

			String title = bundle.getString(TITLE);

			final TextView titleView = (TextView) findViewById(R.id.detail_title);
			final WebView webView = (WebView) findViewById(R.id.content_detail);

			titleView.setText(title);

			webView.getSettings().setJavaScriptEnabled(false);
			webView.setBackgroundResource(R.drawable.full_bg);

			// The WebView is made visible on any progress callback, whatever the progress value.
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					webView.setVisibility(View.VISIBLE);
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}

				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			// This placeholder page stays until the task's onPostExecute replaces it.
			webView.loadDataWithBaseURL("fake-url", wrapHtml("Loading url..."),
					"text/html", "UTF-8", null);
			
			// AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on
			// a worker thread.
			new DownloadReadabilityInWebViewTask(webView).execute(url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	public class DownloadReadabilityInWebViewTask extends
			AsyncTask<String, Void, String> {
		WebView webView;
		String url;

		public DownloadReadabilityInWebViewTask(WebView webView) {
			this.webView = webView;
		}

		@Override
		protected String doInBackground(String... urls) {
			String strDownloadReadability = "";
			// The URL is kept in a field so that onPostExecute can load the page directly.
			url = urls[0];
			try {
				// The article URL is encoded as a query value, e.g. "a b&c" becomes "a+b%26c".
				String requestUrl = "http://news.example/metroNews/index.jsp?format=json&tag=br,p&news="+URLEncoder.encode(url, "UTF-8");
				String dr = HitUpService.getUrlContent(requestUrl).trim();
				JSONObject jObj = new JSONObject(dr);
				// A missing or null content field leaves the empty string, which renders as an
				// empty page body.
				if (!jObj.isNull("content")) {
					strDownloadReadability = jObj.getString("content");
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any network or JSON failure returns this message text, which onPostExecute then
				// renders as the page body.
				strDownloadReadability = "Contain not parsable:"
						+ e.getMessage();
			}

			return strDownloadReadability;

		}

		@Override
		// String result ==> strDownloadReadability
		protected void onPostExecute(String content) {

			// Only content that is exactly "Non-parsable content." (in any case) loads the article
			// URL itself, zoomed out; every other string, whether empty or an error message, is
			// wrapped and shown as HTML.
			if ("Non-parsable content.".equalsIgnoreCase(content)) {
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				webView.loadUrl(url);

			} else {
				
				// A null imageUrl uses the plain wrapper; a non-null but empty one goes to the
				// two-argument form, which leaves out the img tag.
				if(imageUrl == null) {
					webView.loadDataWithBaseURL("http://news.example/", wrapHtml(content),
							"text/html", "UTF-8", null);
				} else { 
					webView.loadDataWithBaseURL("http://news.example/", wrapHtml(content, imageUrl),
							"text/html", "UTF-8", null);
				}
			}
			// The dialog and spinner are hidden once the load has been started in either branch,
			// before the page finishes rendering.
			pd.dismiss();
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onPreExecute() {
			pd.show();
			setProgressBarIndeterminateVisibility(true);
			super.onPreExecute();
		}
	}

	public class DownloadReadabilityTask extends
			AsyncTask<String, Void, String> {
		TextView textView;

		public DownloadReadabilityTask(TextView textView) {
			this.textView = textView;
		}

		@Override
		protected String doInBackground(String... urls) {
			String strDownloadReadability = "";
			String requestUrl = urls[0];
			try {
				// set requestUrl to readability.
				String url = "http://api.news.example/1/extract?url="
						+ URLEncoder.encode(requestUrl, "UTF-8");
				String dr = HitUpService.getUrlContent(url).trim();
				JSONObject jObj = new JSONObject(dr);
				if (!jObj.isNull("extracted")) {
					if (!jObj.getJSONObject("extracted").isNull("content")) {
						strDownloadReadability = jObj
								.getJSONObject("extracted")
								.getString("content");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				strDownloadReadability = "Contain not parsable:"
						+ e.getMessage();
			}

			return strDownloadReadability;

		}

		@Override
		// String result ==> strDownloadReadability
		protected void onPostExecute(String content) {

			textView.setText(content);

		}

	}

}
