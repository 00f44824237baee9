/*
 * Creates the local SQLite schema: a news table with an auto-incrementing id and text columns for
 * locale, keyword, title, news URL, image URL, publisher and publish date, plus indexes on locale
 * and keyword. SQLiteOpenHelper calls onCreate only when the database file is first made, and the
 * caller supplies the name and version.
 */
package cc.selmerio.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE news ("
				+ "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
				+ "locale VARCHAR, " + "keyword VARCHAR, " + "ttl VARCHAR, "
				+ "nurl VARCHAR, " + "imgUrl VARCHAR, " + "publisher VARCHAR, "
				+ "publishDate VARCHAR" + ")";
		String buildLocaleIdx = "CREATE INDEX news_locale_idx ON news(locale);";
		String buildKeywordIdx = "CREATE INDEX news_keyword_idx ON news(keyword);";
		// The table must exist before the two CREATE INDEX statements run, since both refer to it.
		db.execSQL(sql);
		db.execSQL(buildLocaleIdx);
		db.execSQL(buildKeywordIdx);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
