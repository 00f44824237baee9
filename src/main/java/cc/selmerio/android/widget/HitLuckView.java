/*
 * Opens a full-screen web page for the keyword and locale passed in the launching intent's extras.
 * It finishes at once when the extras or the keyword are missing. Links clicked in the page load
 * inside the same WebView. A spinner dialog reflects page load progress and is dismissed when the
 * activity is destroyed.
 */
package cc.selmerio.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HitLuckView extends Activity {
  public static final String KEYWORD = "keyword";
  public static final String LOCALE = "locale";
  ProgressDialog pd = null;
  public String OverideUserAgent_IE = "Mozilla/5.0 (Windows; MSIE 6.0; Android 1.6; en-US) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Safari/523.12.2 myKMB/1.0";

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.hitluck);
    this.init();
  }

  void init() {
    // The dialog is created before the extras checks. onDestroy dismisses it unconditionally, even
    // after an early finish.
    pd = new ProgressDialog(this);
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pd.setMessage(getText(R.string.loading));
    Bundle bundle = this.getIntent().getExtras();

    if (bundle == null) {
      finish();
      return;
    }
    String keyword = bundle.getString(KEYWORD);
    if (keyword == null) {
      finish();
      return;
    }
    String locale = bundle.getString(LOCALE);

    WebView webview = (WebView) findViewById(R.id.wv_hitluck);
    webview.setWebViewClient(new WebViewClient() {
      // Returning true keeps every navigation inside this WebView instead of handing it to another
      // app.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        HitLuckView.this.loadurl(view, url);
        return true;
      }
    });
    webview.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // The spinner appears whenever progress is below 100 and hides once a load reaches 100.
        if (pd.isShowing()) {
          if (progress == 100) {
            pd.hide();
          }
        } else if (progress < 100) {
          pd.show();
        }
        super.onProgressChanged(view, progress);
      }
    });
    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setUserAgentString(OverideUserAgent_IE);
    webview.loadUrl("http://lucky.newsrank.example/" + Uri.encode(locale) + "/" + Uri.encode(keyword) + "/");

  }

  void loadurl(final WebView view, final String url) {
    // The load is queued on the view's message queue rather than run inside the callback.
    view.post(new Runnable() {
      public void run() {
        view.loadUrl(url);
      }
    });
  }

  @Override
  protected void onDestroy() {
    pd.dismiss();
    super.onDestroy();
  }

}
