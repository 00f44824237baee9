/*
 * Fetches ranked keyword lists for each category of a widget and saves them into the widget's
 * shared state. doInBackground walks HitUpService.categories and builds one request per category
 * from the state's locale and rank type. It fills three index-aligned caches (keyword, image URL,
 * rank change) per category. It then stamps the update time, marks the cache dirty and stores the
 * state for appWidgetId. When at least five minutes have passed since the previous update, it
 * starts the nested DownloadNewsTask. That task replaces the cached news rows for the locale with
 * fresh articles for the leading keywords.
 */
package cc.selmerio.android.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import cc.selmerio.android.util.DbHelper;
import cc.selmerio.android.util.SelmeRioLocale;
import cc.selmerio.android.util.NewsJsonObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHitUpTask extends AsyncTask<Void, Void, Void> {
  static final String LOG_TAG = "HitRank_DownloadHitUpTask";
  Context context;

  HitUpService.State state;

  int appWidgetId;

  DownloadNewsTask newsTask = null;
  
  /**
   * Longest observed run of doInBackground in milliseconds. It starts at 1000 and only grows,
   * since each run keeps the larger of the old value and the new elapsed time.
   */
  long diff=1000l;

  public DownloadHitUpTask(Context context, HitUpService.State state, int appWidgetId) {
    this.context = context;
    this.state = state;
    this.appWidgetId = appWidgetId;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
  }

  @Override
  protected Void doInBackground(Void... params) {
    long begin=System.currentTimeMillis();
    String url;
    try {
       
      // Categories are fetched one after another. An exception in any of them jumps to the outer
      // catch, so later categories are skipped and the state is not stored.
      for (int ci = 0; ci < HitUpService.categories.size(); ci++) {
        String currentCategory = HitUpService.categories.get(ci);
        url =
            "http://api.newsrank.example/1/keywords?include_ttl=true&locale=" + state.locale + "&cl=" + currentCategory
                + "&rt=" +state.rankType;
        //hardcode for location based selmerio
        if ("lbs".equalsIgnoreCase(currentCategory)) {
          // The lbs category is queried by location text instead of by category. When no location
          // is known, the request falls back to the po category.
          String locationStr = HitUpService.getLocation(context);
          if (locationStr == null) {
            url = "http://api.newsrank.example/1/keywords?include_ttl=true&locale=" + state.locale + "&cl=po&rt="+state.rankType;
          } else {
            url =
                "http://api.newsrank.example/1/keywords?include_ttl=true&locale=" + state.locale + "&q="
                    + URLEncoder.encode(locationStr, "UTF-8") + "&rt="+state.rankType;
          }
        }
        String data = HitUpService.getUrlContent(url).trim();
        Log.d(LOG_TAG, "url:" + url + "\ndata:" + data);

        JSONArray json=new JSONArray(data);
        // An empty answer leaves that category's previous caches untouched rather than clearing
        // them.
        if (json.length() == 0) {
         
          continue;
        }

        // The three lists stay the same length, so index i in each describes the same keyword. An
        // absent image is stored as a null entry.
        List<String> keywordCache = new ArrayList<String>();
        List<String> keywordImgUrlCache = new ArrayList<String>();
        List<String> keywordChangeCache = new ArrayList<String>();

        // Paging restarts at the first page because the keyword lists are replaced.
        state.page = 0;
        // At most 60 keywords are kept per category, even if the response holds more.
        for (int i = 0; i < json.length() && i < 60; i++) {
          JSONObject obj = json.getJSONObject(i);
          String keyword = obj.getString("name");
          keywordCache.add(keyword);
          String imgUrl = null;
          if(obj.has("imgUrl"))
            imgUrl = obj.getString("imgUrl");
          keywordImgUrlCache.add(imgUrl);
          // A numeric change is stored as text, for example -3 becomes "-3". Entries without a
          // change field get "NEW" instead. The continue skips that default.
          if (obj.has("change")) {
            keywordChangeCache.add("" + obj.getInt("change"));
            continue;
          }

          keywordChangeCache.add("NEW");
        }

        state.setKeywordCache(keywordCache.toArray(new String[0]), currentCategory);
        state.setKeywordImgUrlCache(keywordImgUrlCache.toArray(new String[0]), currentCategory);
        state.setKeywordChangeCache(keywordChangeCache.toArray(new String[0]), currentCategory);
      }

      // Captured before overwriting so the news refresh can be throttled against the prior fetch
      // time.
      long previousUpdateTime = state.lastUpdateTime;

      state.lastUpdateTime = System.currentTimeMillis();
      state.isKeywordCacheDirty = true;
      HitUpService.storeState(context, appWidgetId, state);
      diff=Math.max(diff, (System.currentTimeMillis()-begin));
      
      // Whole minutes since the previous update. 299000 ms gives 299 / 60 = 4, so no news fetch;
      // 300000 ms gives 5, which triggers one. The news task uses getKeywordCache() and prefetches
      // news for up to 20 keywords.
      if (((state.lastUpdateTime - previousUpdateTime) / 1000 / 60) >= 5) {
        newsTask =
            new DownloadNewsTask(context, state.locale, state.getKeywordCache(), 20, HitLuckViewNative.MAX_NEWS_PER_KEYWORD);
        newsTask.execute();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error fetching HitRank data:" + appWidgetId, e);
    }
    return null;
  }

  /**
   * Refreshes the news table for one locale. It deletes that locale's rows and then fetches,
   * normalizes and inserts articles keyword by keyword. Each keyword opens and closes its own
   * database handle.
   */
  class DownloadNewsTask extends AsyncTask<Void, Void, Void> {
    Context context;
    String[] keywords;
    String localeStr;
    int prefetchNumber;
    int maxNewsOfEachKeywords;
    DbHelper helper;

    public DownloadNewsTask(Context context, String localeStr, String[] keywords, int prefetchNumber,
        int maxNewsOfEachKeywords) {
      this.context = context;
      this.keywords = keywords;
      this.localeStr = localeStr;
      this.prefetchNumber = prefetchNumber;
      this.maxNewsOfEachKeywords = maxNewsOfEachKeywords;
      helper = new DbHelper(context, "db.sqlite", null, 1);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      if (HitUpService.isNetworkAvailable(context)) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
          // Old rows for the locale are removed before any fetch. If every keyword then fails, the
          // locale is left with no news rows.
          db.delete("news", "locale=?", new String[] {localeStr});
        } finally {
          db.close();
        }
        // Only the first prefetchNumber keywords are fetched, or fewer if the array is shorter.
        for (int ki = 0; ki < keywords.length && ki < prefetchNumber; ki++) {
          String keyword = keywords[ki];
          ArrayList<NewsJsonObject> newsList = new ArrayList<NewsJsonObject>();
          try {
            SelmeRioLocale locale = SelmeRioLocale.guessBestMatchLocale(localeStr);
            String url = "http://api.newsrank.example/1/news?locale=" + localeStr + "&q="
                + URLEncoder.encode(keyword, "UTF-8");
            String data = HitUpService.getUrlContent(url).trim();
            JSONObject result = new JSONObject(data);
            int imgCnt = 0;
            // Up to MAX_NEWS_PER_KEYWORD primary results are kept, while counting how many carry
            // an image.
            if (result != null && !result.isNull("results")) {
              JSONArray tmpnews = result.getJSONArray("results");
              for (int i = 0; i < HitLuckViewNative.MAX_NEWS_PER_KEYWORD && i < tmpnews.length(); i++) {
                NewsJsonObject nj = new NewsJsonObject(tmpnews.getJSONObject(i));
                newsList.add(nj);
                if (nj.getImageUrl() != null) {
                  imgCnt++;
                }
              }
            }

            // too few news with images: fall back to Google News, images first
            if (imgCnt < 4) {
              JSONArray normalized = new JSONArray();
              newsList = new ArrayList<NewsJsonObject>();
              imgCnt = 0;
              int start = 1;
              int rsz = 8;
              // Pages of 8 are requested at start 1, 9, 17 and 25, so at most four calls are made.
              // The loop ends early once 4 items with images have been collected. A failed page is
              // logged and the next page is still tried.
              while (imgCnt < 4 && start <= 25) {
                String gnUrl = "https://ajax.googleapis.com/ajax/services/search/news?v=1.0&q="
                    + URLEncoder.encode(keyword, "UTF-8") + "&start=" + start + "&rsz=" + rsz + "&ned="
                    + SelmeRioLocale.toGoogleLang(locale);
                try {
                  String gnData = HitUpService.getUrlContent(gnUrl).trim();
                  Log.d(getClass().getName(), "**** GN DATA *****:[" + gnData + "]");
                  JSONObject gnObj = new JSONObject(gnData);
                  if (!gnObj.isNull("responseData") && !gnObj.getJSONObject("responseData").isNull("results")) {
                    JSONArray gnNews = gnObj.getJSONObject("responseData").getJSONArray("results");
                    for (int j = 0; j < gnNews.length(); j++) {
                      NewsJsonObject njo = new NewsJsonObject(gnNews.getJSONObject(j));
                      if (njo.getImageUrl() != null) {
                        // Items with images are inserted at position imgCnt, so they stay in
                        // arrival order ahead of all image-less items. normalized mirrors this by
                        // shifting its tail one slot right. For example, [A(img), x, y] with
                        // imgCnt 1 and new image item B becomes [A, B, x, y].
                        newsList.add(imgCnt, njo);
                        for (int k = normalized.length(); k > imgCnt; k--) {
                          normalized.put(k, normalized.get(k - 1));
                        }
                        normalized.put(imgCnt, njo.toStandardJSONObject());
                        imgCnt++;
                      } else {
                        newsList.add(njo);
                        normalized.put(njo.toStandardJSONObject());
                      }
                    }
                  }
                } catch (Exception googleApiEx) {
                  Log.e(getClass().getName(), "Error calling google news api.", googleApiEx);
                }
                start += rsz;
              }
              // The normalized fallback list is handed to a separate thread so this task does not
              // wait for it.
              new Thread(new HitUpService.FeedbackRunnable(keyword, localeStr, normalized)).start();
            }

            // Reassigns the handle opened for the delete, which was already closed.
            db = helper.getWritableDatabase();
            Log.d(getClass().getName(), "Start writing into database.");
            try {
              int counter = 0;
              try {
                Iterator<NewsJsonObject> iterator = newsList.iterator();
                while (iterator.hasNext()) {
                  NewsJsonObject nj = iterator.next();
                  ContentValues cv = new ContentValues();
                  cv.put("locale", localeStr);
                  cv.put("keyword", keyword);
                  cv.put("ttl", nj.getTitle());
                  if (nj.getUrl() != null) {
                    cv.put("nurl", nj.getUrl());
                  }
                  if (nj.getImageUrl() != null) {
                    cv.put("imgUrl", nj.getImageUrl());
                  }
                  if (nj.getPublisher() != null) {
                    cv.put("publisher", nj.getPublisher());
                  }
                  if (nj.getPublishDate() != null) {
                    cv.put("publishDate", nj.getPublishDate());
                  }
                  db.insert("news", "", cv);
                  counter++;
                  // Insertion stops after maxNewsOfEachKeywords rows for this keyword. Optional
                  // columns are only written when the article has a value.
                  if (counter >= maxNewsOfEachKeywords) {
                    break;
                  }
                }
              } catch (Exception dbEx) {
                // An insert failure abandons the remaining rows for this keyword. The finally
                // block still closes the database.
                Log.e(getClass().getName(), "Error insert news into database.", dbEx);
              }
            } finally {
              Log.d(getClass().getName(), "End writing into database.");
              db.close();
            }
          } catch (Exception e) {
            // Any failure for one keyword is logged, and the loop moves on to the next keyword.
            Log.e(getClass().getName(), "Error running DownloadNewsTask.", e);
          }
        }
      }
      return null;
    }
  }
}
