/*
 * Confirm handler for LocalFileList. When files are selected it returns RESULT_OK with an intent
 * that carries the selectedFiles values as a parcelable list under "SelectItems"; when none are
 * selected it returns RESULT_CANCELED. The activity finishes in both cases.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

class SelectConfirmClickListener implements View.OnClickListener {
    final LocalFileList list;

    SelectConfirmClickListener(LocalFileList localfilelist) {
        list = localfilelist;
    }

    @Override
    public void onClick(View view)
    {
        if (!list.selectedFiles.isEmpty())
        {
            ArrayList arraylist = new ArrayList();
            arraylist.addAll(list.selectedFiles.values());
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("SelectItems", arraylist);
            list.setResult(Activity.RESULT_OK, intent);
        } else
        {
            list.setResult(Activity.RESULT_CANCELED);
        }
        list.finish();
    }
}
