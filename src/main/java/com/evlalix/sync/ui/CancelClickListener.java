/*
 * Click handler that ends the LocalFileList activity with RESULT_CANCELED and no data intent, so
 * the caller receives no selection.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements android.view.View.OnClickListener {
    final LocalFileList list;

    CancelClickListener(LocalFileList localfilelist) {
        list = localfilelist;
    }

    @Override
    public void onClick(View view)
    {
        list.setResult(Activity.RESULT_CANCELED);
        list.finish();
    }
}
