/*
 * Pages one KeywordGridFragment per category, with page count fixed by the category list as
 * captured when the class loads. Page titles come from a string-array resource by the same
 * position, so that array needs at least as many entries as there are categories.
 */
package cc.selmerio.android.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Provides the appropriate {@link Fragment} for a view pager.
 */
class KeywordGridFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	/**
	 * A snapshot taken at class initialisation; later changes to HitUpService.categories do not
	 * change the page count.
	 */
	protected static final String[] CATEGORIES = HitUpService.categories
			.toArray(new String[0]);

	private int mCount = KeywordGridFragmentAdapter.CATEGORIES.length;
	private Context mContext;

	public KeywordGridFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);

		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		return KeywordGridFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The resource array is read again on every call and indexed by page position.
		return mContext.getResources().getStringArray(R.array.default_title_indicator_titles)[position];
	}

	public void setCount(int count) {
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}
}
