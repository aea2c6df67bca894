/*
 * Click listener for TaskTab that asks the tab to open its dialog with id 2 through the tab's
 * showDialog.
 */
package com.evlalix.sync.ui;

import android.view.View;

class TaskTabClearClickListener implements View.OnClickListener {
    final TaskTab tab;

    TaskTabClearClickListener(TaskTab tasktab) {
        tab = tasktab;
    }

    @Override
    public void onClick(View view)
    {
        // Opens the task tab's dialog 2. The clicked view is ignored.
        tab.showDialog(2);
    }
}
