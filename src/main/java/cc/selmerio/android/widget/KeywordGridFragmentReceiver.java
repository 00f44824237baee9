package cc.selmerio.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every received broadcast to forceReload on the fragment given at construction.
 */
public class KeywordGridFragmentReceiver extends BroadcastReceiver {
	private KeywordGridFragment keywordGridFragment;

	public KeywordGridFragmentReceiver(KeywordGridFragment keywordGridFragment) {
		this.keywordGridFragment = keywordGridFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		keywordGridFragment.forceReload();
	}
}
