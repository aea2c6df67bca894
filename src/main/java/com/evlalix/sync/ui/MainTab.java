/*
 * Tab activity hosting three activities, Main, SDLocalFileList and TaskTab, started by class name.
 * Each tab has a text indicator: the selected tab shows white bold, the others grey. At start,
 * shared image extras are copied into the first tab's intent, and a later intent with image or
 * folder extras restarts that first tab with them. The options menu is inflated for the current
 * tab, and item clicks are passed to that tab's activity. tabTitles serve both as indicator labels
 * and as tab tags, which the restart in onNewIntent relies on.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.NoOpLogger;

import java.util.ArrayList;

public class MainTab extends TabActivity {

    // Tab class names.
    private final String tabClassNames[] = {
            "com.evlalix.sync.ui.Main",
            "com.evlalix.sync.ui.SDLocalFileList",
            "com.evlalix.sync.ui.TaskTab" };

    /**
     * Static, so it holds the title progress bar of the most recently created MainTab.
     */
    public static ProgressBar progressBar;

    public String[] tabTitles;
    /**
     * Three slots, one per tab, matching the fixed loops over indices 0 to 2.
     */
    private TextView[] tabIndicators = new TextView[3];
    private TabHost tabHost;
    private int currentTab = 0;

    private Uri imageUri = null;
    private ArrayList<Uri> multiImageUris = null;

    public static void handleTabEvent(String eventMsg) {
        // Nothing to handle.
    }

    /**
     * Update tab indicator state.
     */
    final void updateTabIndicators() {
        // Records the host's current tab, then paints that indicator white and bold and the other
        // two grey and normal.
        int tab = tabHost.getCurrentTab();
        Log.d("tabdebug", "press =>"+tab );
        currentTab = tab;
        for (int i = 0; i < 3; i++) {
            if (tab == i) {
                tabIndicators[i].setTextColor(Color.WHITE);
                tabIndicators[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            } else {
                tabIndicators[i].setTextColor(Color.GRAY);
                tabIndicators[i].setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
        }

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabTitles = new String[] {
                getResources().getString(R.string.MainTab_SafeSync),
                getResources().getString(R.string.MainTab_Download),
                getResources().getString(R.string.MainTab_Task),
        };
        // Requested before setContentView, as the window feature must be.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.main_tab);

        progressBar = (ProgressBar) findViewById(R.id.title_progress);

        // Get tab host and use it to add tabs.
        tabHost = getTabHost();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < 3; i++) {
            Intent tab = new Intent();
            tab.setClassName(this, tabClassNames[i]);

            // Only the first tab, Main, receives the "ImageUri" and "MultiImageUri" extras from
            // the launching intent; both are copied when both are present.
            if (i == 0) {
                // Forward shared image extras to the first tab.

                Intent myIntent = getIntent();
                if ((myIntent != null) && (myIntent.hasExtra("ImageUri")==true)) {
                    Parcelable uri = myIntent.getParcelableExtra("ImageUri");
                    tab.putExtra("ImageUri", uri);
                }
                
                if ((myIntent != null) && (myIntent.hasExtra("MultiImageUri")==true)) {
                	ArrayList<Uri> uris = myIntent.getParcelableArrayListExtra("MultiImageUri");
                	tab.putExtra("MultiImageUri", uris);
                	uris = myIntent.getParcelableArrayListExtra("MultiImageUri");
                }
            }

            View tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
            tabIndicators[i] = (TextView) tabIndicator
                    .findViewById(R.id.tab_indicator_text);
            tabIndicators[i].setTextSize(14);
            tabIndicators[i].setText(tabTitles[i]);
            // The tab tag is its title, the same string used later to find the tab's activity in
            // the LocalActivityManager.
            tabHost.addTab(tabHost.newTabSpec(tabTitles[i])
                    .setIndicator(tabIndicator).setContent(tab));
        }

        // Tabs 1 and 2 start grey; tab 0, shown first, keeps its inflated color.
        tabIndicators[1].setTextColor(Color.GRAY);
        tabIndicators[2].setTextColor(Color.GRAY);

        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.getChildAt(0).setBackgroundResource(R.xml.tab_indicator);
        tabWidget.getChildAt(1).setBackgroundResource(R.xml.tab_indicator);
        tabWidget.getChildAt(2).setBackgroundResource(R.xml.tab_indicator);

        tabHost.setOnTabChangedListener(new MainTabChangeListener(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu depends on which tab is showing; for tab 0 it is also passed to Main's
        // onPrepareOptionsMenu, which assumes the current activity is a Main.
        int tabID = tabHost.getCurrentTab();
        Activity activity = this.getCurrentActivity();

        if (tabID == 0) {
            inflater.inflate(R.menu.main_menu, menu);
            ((Main) activity).onPrepareOptionsMenu(menu);
        } else if (tabID == 1) {
            inflater.inflate(R.menu.device_tab_menu, menu);
        } else if (tabID == 2) {
            inflater.inflate(R.menu.task_tab_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent showPageIntent = null;
        boolean switchToPage = false;
        NoOpLogger.log("SafeSync.UI.MainTab", "onNewIntent");

        // Only one extra is forwarded, in this priority: "MultiImageUri", then "ImageUri", then
        // "dir". An intent with none of them changes nothing.
        if (intent.hasExtra("MultiImageUri")) {
        	ArrayList<Uri> multiImagUri = intent.getParcelableArrayListExtra("MultiImageUri");
        	showPageIntent = new Intent(this, Main.class);
        	showPageIntent.putParcelableArrayListExtra("MultiImageUri", multiImagUri);
        	switchToPage = true;
        } else if (intent.hasExtra("ImageUri")) {
            Parcelable newUri = intent.getParcelableExtra("ImageUri");
            showPageIntent = new Intent(this, Main.class);
            showPageIntent.putExtra("ImageUri", newUri);
            switchToPage = true;

        } else if (intent.hasExtra("dir")) {
            showPageIntent = new Intent(this, Main.class);
            String dir = intent.getStringExtra("dir");
            showPageIntent.putExtra("dir", dir);
            switchToPage = true;
        }

        if (switchToPage) {

            // Restart the first tab with the new intent and show it again.
            LocalActivityManager manager = getLocalActivityManager();
            // Destroying the existing activity under that tag means startActivity builds a fresh
            // Main from showPageIntent.
            manager.destroyActivity(tabTitles[0], true);
            manager.startActivity(tabTitles[0], showPageIntent);

            // Selecting the tab that is already current does nothing, so moving to tab 1 and back
            // makes the host show the restarted activity's view.
            tabHost.setCurrentTab(1);
            tabHost.setCurrentTab(0);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        // Dispatch goes to the current tab's activity only when it has the class that tab was
        // created with.
        Activity activity = this.getCurrentActivity();
        int tabID = tabHost.getCurrentTab();

        if (tabID == 0) {
            if (Main.class.isInstance(activity)) {
                ((Main) activity).onOptionsItemSelected(item);
            }
        } else if (tabID == 1) {
            if (SDLocalFileList.class.isInstance(activity)) {
                ((SDLocalFileList) activity).onOptionsItemSelected(item);
            }
        } else if (tabID == 2) {
            if (TaskTab.class.isInstance(activity)) {
                ((TaskTab) activity).onOptionsItemSelected(item);
            }
        }

        // Always reports the item as handled, whether or not a tab acted on it.
        return true;

    }
}
