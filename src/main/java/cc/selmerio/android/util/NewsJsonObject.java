/*
 * Wraps one news item JSON object and reads its fields under either of two key layouts: the
 * compact one (ttl, nurl, publisher, date, url) or a search-result style one (titleNoFormatting,
 * unescapedUrl, a nested image.url). Each getter returns null when its field is absent and prints
 * and swallows any JSONException. toStandardJSONObject then copies every non-null field into a
 * fresh object under the compact keys, so its output can be wrapped again and read by the same
 * getters.
 */
package cc.selmerio.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsJsonObject {

	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	private JSONObject jObj;

	public static final String TITLE = "ttl";
	public static final String PUBLISHER = "publisher";
	public static final String NEWS_URL = "nurl";
	public static final String IMAGE_URL = "url";
	public static final String DATE_STR = "date";

	public NewsJsonObject(JSONObject jObj) {
		// Rejecting null here lets every getter use jObj without checking it.
		if (jObj == null) {
			throw new RuntimeException(
					"Cannot create newsjson from null JSONObject.");
		}
		this.jObj = jObj;
	}

	// Extracts the real image url wrapped in a Google image url, e.g.
	// &url=http://img289.imageshack.us/img289/1500/recycledplastic.jpg&
	private String uglyGoogleImageUrlParse(String s) {

		// 1. we search for '&url='
		String rs = StringUtils.substringAfter(s, "&url=");
		// now get rsl: http://img289.imageshack.us/img289/1500/recycledplastic.jpg&
		// we are good and get the next &
		if (rs.indexOf("&") != -1) {
			rs = StringUtils.substringBeforeLast(rs, "&");
		}

		// rs is our url.
		try {
			s = URLDecoder.decode(rs, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	public String getTitle() {
		try {
			// The compact key wins when both title keys are present, and either value is
			// HTML-decoded before it is returned.
			if (jObj.has("ttl")) {
				return StringUtils.htmlDecode(jObj.getString("ttl"));
			} else if (jObj.has("titleNoFormatting")) { 
				return StringUtils.htmlDecode(jObj.getString("titleNoFormatting"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getPublisher() {
		try {
			if (jObj.has(PUBLISHER)) {
				return jObj.getString(PUBLISHER);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getUrl() {
		try {
			if (jObj.has(NEWS_URL)) {
				return jObj.getString(NEWS_URL);
			} else if (jObj.has("unescapedUrl")) {
				return jObj.getString("unescapedUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getImageUrl() {
		try {
			// A nested image object takes priority, and if it has no url the result is null, with
			// no fallback to a top-level url.
			if (jObj.has("image")) {

				JSONObject imgObj = jObj.getJSONObject("image");
				if (imgObj.has("url")) {
					return imgObj.getString("url");
				}
			} else {
				// A top-level url counts as the image only when there is no GsearchResultClass
				// key; with that key and no image object the result is null.
				if (!jObj.has("GsearchResultClass")) { // not google Image
					if (jObj.has(IMAGE_URL)) {
						return jObj.getString(IMAGE_URL);
					}
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getPublishDate() {
		try {
			if (jObj.has(DATE_STR)) {
				return jObj.getString(DATE_STR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		return "NewsJsonObject [jObj=" + jObj + "]";
	}

	public JSONObject toStandardJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// Each getter runs twice, once to test for null and once to store, so any decoding is
			// repeated.
			if (this.getTitle() != null) {
				json.put(TITLE, this.getTitle());
			}
			if (this.getPublisher() != null) {
				json.put(PUBLISHER, this.getPublisher());
			}
			if (this.getUrl() != null) {
				json.put(NEWS_URL, this.getUrl());
			}
			if (this.getImageUrl() != null) {
				// The image URL is written under the top-level url key, which is the key
				// getImageUrl reads when the object has no image or GsearchResultClass entry.
				json.put(IMAGE_URL, this.getImageUrl());
			}
			if (this.getPublishDate() != null) {
				json.put(DATE_STR, this.getPublishDate());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}

	public String toStandardJSONString() {
		return toStandardJSONObject().toString();
	}

}
