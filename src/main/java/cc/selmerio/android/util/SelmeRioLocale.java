package cc.selmerio.android.util;

/**
 * The languages the app offers. Each constant is named as Locale.toString() names it, since that
 * name is stored in a widget's state and sent to the servers as locale=.
 */
public enum SelmeRioLocale {
	en_US("English", "us", false),
	zh_TW("繁體中文", "tw", true);

	private final String text;
	private final String googleEdition;
	private final boolean cjk;

	SelmeRioLocale(String text, String googleEdition, boolean cjk) {
		this.text = text;
		this.googleEdition = googleEdition;
		this.cjk = cjk;
	}

	/**
	 * The name shown in the language list.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Chinese, Japanese and Korean texts get their own font sizes.
	 */
	public boolean isCjk() {
		return cjk;
	}

	/**
	 * The exact locale when offered, else the first one of the same language, else en_US; never
	 * null.
	 */
	public static SelmeRioLocale guessBestMatchLocale(String localeStr) {
		if (localeStr == null) {
			return en_US;
		}
		for (SelmeRioLocale locale : values()) {
			if (locale.name().equals(localeStr)) {
				return locale;
			}
		}
		String language = localeStr.split("_")[0];
		for (SelmeRioLocale locale : values()) {
			if (locale.name().startsWith(language + "_")) {
				return locale;
			}
		}
		return en_US;
	}

	/**
	 * The news-search edition (ned=) for the locale.
	 */
	public static String toGoogleLang(SelmeRioLocale locale) {
		return locale.googleEdition;
	}
}
