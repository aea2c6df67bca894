/*
 * Unlike the other dismiss listeners, this one also clears the flag when no load is pending. A
 * dismissal after loading has ended therefore only leaves progressDismissed false.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Handles dismissal of the loading dialog. A user dismissal during a pending load cancels it. A
 * dismissDialogs call only clears its own flag.
 */
class ImageListLoadingDismissListener implements DialogInterface.OnDismissListener
{
    final ImageList imageList;

    ImageListLoadingDismissListener(ImageList list)
    {
        imageList = list;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Log.d("SafeSync.UI.ImageList", "onDismiss_1:" + ImageList.progressDismissed);

        if (!ImageList.progressDismissed && imageList.loadPending)
        {
            imageList.cancelOrFinish();
        } else
        {
            ImageList.progressDismissed = false;
        }
    }
}
