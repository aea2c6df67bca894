/*
 * Button handler that stores the EULA as accepted before SafeSync moves on to its next screen.
 */
package com.evlalix.sync.ui;

import android.view.View;

import com.evlalix.sync.util.PrefsStore;

class SafeSyncStartListener implements View.OnClickListener
{
    final SafeSync mSafeSync;

    SafeSyncStartListener(SafeSync safeSync)
    {
        mSafeSync = safeSync;
    }

    @Override
    public void onClick(View v)
    {
        PrefsStore.setEulaAccepted(true);
        mSafeSync.launchNextScreen();
    }
}
