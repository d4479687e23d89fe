/*
 * Callbacks for pausing a fragment and resuming it with a Context.
 */
package com.qualano.alessio.wallooppro;

import android.content.Context;

public interface FragmentLifecycle {

        public void onPauseFragment();
        public void onResumeFragment(Context context);

}
