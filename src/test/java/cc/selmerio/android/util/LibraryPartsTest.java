/*
 * Checks the util classes against small inline inputs. NewsJsonObject has to read both of its JSON
 * shapes, write its four-key standard form and choose where the image URL comes from.
 * SelmeRioLocale has to fall back from the exact locale to the language and then to English, and
 * report its CJK flag and edition code. Runs under Robolectric, which gives a working org.json.
 */
package cc.selmerio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The util classes' rules. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	@Test
	public void readsStandardAndGoogleStyleNewsAndWritesTheStandardForm() throws Exception {
		// The input has a class marker, a title with HTML entities, and both unescapedUrl and a
		// percent-encoded url. The title is expected decoded, the article URL is expected from
		// unescapedUrl and the image from image.url.
		NewsJsonObject google = new NewsJsonObject(new JSONObject("{\"GsearchResultClass\":\"GnewsSearch\","
				+ "\"titleNoFormatting\":\"Q&amp;A: &#39;Box&#39;\",\"unescapedUrl\":\"http://n/1\","
				+ "\"url\":\"http%3A%2F%2Fn%2F1\",\"publisher\":\"P\",\"image\":{\"url\":\"http://i/1.png\"}}"));
		assertEquals("Q&A: 'Box'", google.getTitle());
		assertEquals("http://n/1", google.getUrl());
		assertEquals("http://i/1.png", google.getImageUrl());
		JSONObject standard = google.toStandardJSONObject();
		// The standard form has exactly four keys. Its "url" holds the image URL, not the
		// article's, and "ttl" holds the decoded title.
		assertEquals(4, standard.length());
		assertEquals("Q&A: 'Box'", standard.getString("ttl"));
		assertEquals("http://i/1.png", standard.getString("url"));
		// Reading the standard form back and writing it again has to give the same string.
		assertEquals(standard.toString(), new NewsJsonObject(standard).toStandardJSONString());

		// When both shapes' keys are present, ttl and nurl are expected to win over
		// titleNoFormatting and unescapedUrl. With no image and no url key, the image URL is null.
		JSONObject both = new JSONObject("{\"ttl\":\"T\",\"titleNoFormatting\":\"G\",\"nurl\":\"http://n/2\","
				+ "\"unescapedUrl\":\"http://g/2\",\"date\":\"2026-12-01 10:00\"}");
		assertEquals("T", new NewsJsonObject(both).getTitle());
		assertEquals("http://n/2", new NewsJsonObject(both).getUrl());
		assertEquals("2026-12-01 10:00", new NewsJsonObject(both).getPublishDate());
		assertNull(new NewsJsonObject(both).getImageUrl());
	}

	@Test
	public void googleResultsTakeTheirImageFromImageOnly() throws Exception {
		// With the class marker, a url key is not an image: null. An image object without a url
		// also gives null, even though a top-level url is there. Only without both marker and
		// image object is the top-level url taken.
		assertNull(new NewsJsonObject(new JSONObject("{\"GsearchResultClass\":\"G\",\"url\":\"http://n\"}")).getImageUrl());
		assertNull(new NewsJsonObject(new JSONObject("{\"image\":{},\"url\":\"http://i\"}")).getImageUrl());
		assertEquals("http://i", new NewsJsonObject(new JSONObject("{\"url\":\"http://i\"}")).getImageUrl());
	}

	@Test
	public void bestMatchLocaleFallsBackToTheLanguageThenToEnglish() {
		assertEquals(SelmeRioLocale.zh_TW, SelmeRioLocale.guessBestMatchLocale("zh_TW"));
		// "zh_HK" has no exact match, so its language "zh" is tried and the first constant
		// starting with "zh_", zh_TW, is returned. "en_GB" reaches en_US the same way, while
		// "fr_FR" matches no language and falls to en_US.
		assertEquals(SelmeRioLocale.zh_TW, SelmeRioLocale.guessBestMatchLocale("zh_HK"));
		assertEquals(SelmeRioLocale.en_US, SelmeRioLocale.guessBestMatchLocale("en_GB"));
		assertEquals(SelmeRioLocale.en_US, SelmeRioLocale.guessBestMatchLocale("fr_FR"));
		assertEquals(SelmeRioLocale.en_US, SelmeRioLocale.guessBestMatchLocale(""));
		// A null string returns en_US before any split.
		assertEquals(SelmeRioLocale.en_US, SelmeRioLocale.guessBestMatchLocale(null));
		assertTrue(SelmeRioLocale.zh_TW.isCjk());
		assertFalse(SelmeRioLocale.en_US.isCjk());
		assertEquals("tw", SelmeRioLocale.toGoogleLang(SelmeRioLocale.zh_TW));
	}
}
