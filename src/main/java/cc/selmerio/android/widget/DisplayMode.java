/*
 * Holds fixed layout settings for each screen class. Each constant carries nine ints, given in
 * constructor order: column counts for portrait, landscape and long landscape; news counts for
 * portrait and landscape; and normal and CJK font sizes for each orientation. The getters only
 * return these values.
 */
package cc.selmerio.android.widget;

public enum DisplayMode {
	/**
	 * PHONE gives 2 portrait, 4 landscape and 5 long-landscape columns, 6 and 3 news items, and
	 * fonts of 16, 16 CJK, 20 and 20 CJK.
	 */
	PHONE(2, 4, 5, 6, 3, 16, 16, 20, 20), 
	INCH7(3, 5, 5, 6, 4, 20, 24, 20, 24), 
	TABLET(4, 5, 7, 8, 5, 28, 28, 36, 36);

	/**
	 * The font arguments alternate normal and CJK for each orientation, so swapping positions
	 * changes sizes silently; for example, INCH7 gets 20 portrait, 24 CJK portrait, 20 landscape
	 * and 24 CJK landscape.
	 */
	DisplayMode(int numOfColumnInPortrait, int numOfColumnInLandscape,
			int numOfColumnInLandscapeLong, int numOfNewsInPortrait,
			int numOfNewsInLandscape, int fontSizePortrait,
			int cjkFontSizePortrait, int fontSizeLandscape,
			int cjkFontSizeLandscape) {
		this.numOfColumnInPortrait = numOfColumnInPortrait;
		this.numOfColumnInLandscape = numOfColumnInLandscape;
		this.numOfColumnInLandscapeLong = numOfColumnInLandscapeLong;
		this.numOfNewsInPortrait = numOfNewsInPortrait;
		this.numOfNewsInLandscape = numOfNewsInLandscape;
		this.fontSizePortrait = fontSizePortrait;
		this.cjkFontSizePortrait = cjkFontSizePortrait;
		this.fontSizeLandscape = fontSizeLandscape;
		this.cjkFontSizeLandscape = cjkFontSizeLandscape;
	}

	/** Display Settings **/
	private int numOfColumnInPortrait;
	private int numOfColumnInLandscape;
	private int numOfColumnInLandscapeLong;

	private int numOfNewsInPortrait;
	private int numOfNewsInLandscape;

	private int fontSizePortrait;
	private int cjkFontSizePortrait;
	private int fontSizeLandscape;
	private int cjkFontSizeLandscape;

	public int getNumOfColumnInPortrait() {
		return numOfColumnInPortrait;
	}

	public int getNumOfColumnInLandscape() {
		return numOfColumnInLandscape;
	}

	public int getNumOfColumnInLandscapeLong() {
		return numOfColumnInLandscapeLong;
	}

	public int getNumOfNewsInPortrait() {
		return numOfNewsInPortrait;
	}

	public int getNumOfNewsInLandscape() {
		return numOfNewsInLandscape;
	}

	public int getFontSizePortrait() {
		return fontSizePortrait;
	}

	public int getFontSizeLandscape() {
		return fontSizeLandscape;
	}

	public int getCjkFontSizePortrait() {
		return cjkFontSizePortrait;
	}
	
	public int getCjkFontSizeLandscape() {
		return cjkFontSizeLandscape;
	}
}
