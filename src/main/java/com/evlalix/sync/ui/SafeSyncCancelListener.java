/*
 * Button handler that stores through PrefsStore that the EULA was not accepted, then finishes the
 * SafeSync activity.
 */
package com.evlalix.sync.ui;

import android.view.View;

import com.evlalix.sync.util.PrefsStore;

class SafeSyncCancelListener implements View.OnClickListener
{
    final SafeSync mSafeSync;

    SafeSyncCancelListener(SafeSync safeSync)
    {
        mSafeSync = safeSync;
    }

    @Override
    public void onClick(View v)
    {
        PrefsStore.setEulaAccepted(false);
        mSafeSync.finish();
    }
}
