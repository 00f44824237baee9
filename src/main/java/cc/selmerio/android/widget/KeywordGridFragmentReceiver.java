package cc.selmerio.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every received broadcast to forceReload on the fragment given at construction, while
 * that fragment has its activity.
 */
public class KeywordGridFragmentReceiver extends BroadcastReceiver {
	private KeywordGridFragment keywordGridFragment;

	public KeywordGridFragmentReceiver(KeywordGridFragment keywordGridFragment) {
		this.keywordGridFragment = keywordGridFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (keywordGridFragment.getActivity() != null)
			keywordGridFragment.forceReload();
	}
}
