/*
 * Activity listing upload and download transfers in one ListView, switching between two adapters
 * by mode. onCreate builds the views and binds FileService, and TaskServiceConnection then loads
 * the service's items and sets bound. Progress and status messages reach progressHandler and
 * update the item at the message's index; an index past the end of the list is ignored. Menu
 * entries and dialogs 1 to 3 handle cancelling a task, clearing a list, logging out and the
 * paused-queue notice.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.transfer.TransferItem;
import com.evlalix.sync.service.FileService;

import java.util.ArrayList;

public class TaskTab extends Activity {
	
	static final String TAG = "TaskTab";

	int removeIndex = -1;
	/**
	 * Starts at 0, the same item the clear dialog (id 2) checks first.
	 */
	int clearType = 0;

	/**
	 * Acts on the list of the current mode. Type 0 removes only the entries before the service's
	 * current index and tells the service to drop its own; any other type empties the adapter and,
	 * when bound, the service's queue.
	 */
	void clearItems(int type) {
		if (uploadMode) {
			if (type == 0) {
				// Walks down from index - 1 so each removal leaves the lower indexes in place;
				// with an upload index of 3 it removes 2, then 1, then 0 and keeps item 3 onward.
				for (int i = fileService.getUploadIndex() - 1; i >= 0; i--) {
					uploadItems.remove(i);
				}
				uploadAdapter.notifyDataSetChanged();
				fileService.removeAllUploads();
			} else {
				uploadAdapter.clear();
				if (bound)
					fileService.clearUploads();
			}
		} else {
			if (type == 0) {
				for (int i = fileService.getDownloadIndex() - 1; i >= 0; i--) {
					downloadItems.remove(i);
				}
				downloadAdapter.notifyDataSetChanged();
				fileService.removeAllDownloads();
			} else {
				downloadAdapter.clear();
				if (bound)
					fileService.clearDownloads();
			}
		}
		updateButtons();
	}

    void updateDownloadStatus(Message msg) {
		// arg1 is the item index and obj the new label; an index at or past the list size is
		// ignored.
		int index = msg.arg1;
		if (downloadItems.size() > index) {
			MediaItem item = downloadAdapter.getItem(index);
			item.label = (String)msg.obj;
			downloadAdapter.notifyDataSetChanged();
		}
	}

    void addDownloadItem(TransferItem ti) {
    	MediaItem item = new MediaItem(ti);
		downloadItems.add(item);
		downloadAdapter.notifyDataSetChanged();
	}

	void addUploadItems(ArrayList<TransferItem> items) {
		for (TransferItem ti : items) {
			MediaItem item = new MediaItem(ti);
			uploadItems.add(item);
		}
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends to the current lists; the connection calls it with the service's queues when it
	 * connects.
	 */
	final void loadItems(ArrayList<TransferItem> uItems, ArrayList<TransferItem> dItems) {
		for (TransferItem ti : uItems) {
			MediaItem item = new MediaItem(ti);
			uploadItems.add(item);
		}
		uploadAdapter.notifyDataSetChanged();
		for (TransferItem ti : dItems) {
			MediaItem item = new MediaItem(ti);
			downloadItems.add(item);
		}
		downloadAdapter.notifyDataSetChanged();

		// With no uploads but some downloads, clicking the download button switches the view to
		// the download list.
		if (uItems.size() == 0 && dItems.size() > 0) {
			downloadButton.performClick();
		}
	}

	final void updateDownloadProgress(Message msg) {
		int index = msg.arg1;
		// arg2 is stored as the item's count, and the adapter redraws from it.
		int progress = msg.arg2;
		if (downloadItems.size() > index) {
			MediaItem item = downloadAdapter.getItem(index);
			item.count = progress;
			downloadAdapter.notifyDataSetChanged();
		}
	}

	ArrayList<MediaItem> uploadItems = new ArrayList<MediaItem>();
	ArrayList<MediaItem> downloadItems = new ArrayList<MediaItem>();
	TransferListAdapter uploadAdapter;
	TransferListAdapter downloadAdapter;
	ListView waitList;
	TextView emptyView;
	ImageButton uploadButton;
	ImageButton downloadButton;
	private ImageButton clearButton;
	TextView modeText;
	boolean uploadMode = true;
	int uploadScrollPosition = 0;
	int downloadScrollPosition = 0;

	FileService fileService = null;
    boolean bound = false;
    
    /**
     * onDestroy unbinds with this same object, so the field must keep this instance.
     */
    private ServiceConnection connection = new TaskServiceConnection(this);
    
    private boolean bindFileService() {
		Intent service = new Intent(this, FileService.class);
		service.putExtra("actionFlag", 3);
		final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		service.addFlags(flags);

		return getApplicationContext().bindService(service, connection, Activity.BIND_AUTO_CREATE); 
	}
    
	final void updateButtons() {
		// Clear is enabled only when the current mode's list has items.
		boolean hasItems = uploadMode ? uploadItems.size() > 0 : downloadItems.size() > 0;
		clearButton.setEnabled(hasItems);
	}

	final void updateUploadProgress(Message msg) {
		int index = msg.arg1;
		int progress = msg.arg2;
		if (uploadItems.size() > index) {
			MediaItem item = uploadAdapter.getItem(index);
			item.count = progress;
			uploadAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Passed to both adapters and, on connect, to FileService, so row clicks and transfer progress
     * arrive on one handler.
     */
    Handler progressHandler = new TaskTabHandler(this);

	final void showPauseTip() {
    	modeText.setText(getString(R.string.queue_pause_tip));
    	// If either list has items at or past the service's index, dialog 3 is shown; for example,
    	// a download index of 2 with 5 download items gives 2 < 5 and shows it.
    	int dOffset = fileService.getDownloadIndex();
    	int uOffset = fileService.getUploadIndex();
    	if (dOffset < downloadItems.size() || uOffset < uploadItems.size()) {
    		showDialog(3);
    	}
    }

	final void updateUploadStatus(Message msg) {
		int index = msg.arg1;
		if (uploadItems.size() > index) {
			MediaItem item = uploadAdapter.getItem(index);
			item.label = (String)msg.obj;
			uploadAdapter.notifyDataSetChanged();
		}
	}

    final void updateModeText() {
		// Changes the text only while the service is active; while paused, the tip set by
		// showPauseTip stays.
		if (fileService.isActive()) {
			modeText.setText(getString(uploadMode ? R.string.upload_mode
					: R.string.download_mode));
		}
	}

	private void initViews() {
		waitList = (ListView) findViewById(R.id.wait_list);
		// Both adapters share progressHandler but get different codes: 4 for uploads and 10 for
		// downloads.
		uploadAdapter = new TransferListAdapter(this, R.layout.item_progress, uploadItems, progressHandler, 4);
		downloadAdapter = new TransferListAdapter(this, R.layout.item_progress, downloadItems, progressHandler, 10);
		waitList.setAdapter(uploadAdapter);
		waitList.setFastScrollEnabled(false);
		emptyView = (TextView) findViewById(R.id.empty);
		waitList.setEmptyView(emptyView);
		modeText = (TextView) findViewById(R.id.cur_mode);
		modeText.setText(getString(R.string.upload_mode));

		uploadButton = (ImageButton) findViewById(R.id.upload_btn);
		uploadButton.setOnClickListener(new UploadModeClickListener(this));
		// Upload mode is the starting view, so its own button starts disabled.
		uploadButton.setEnabled(false);
		downloadButton = (ImageButton) findViewById(R.id.download_btn);
		downloadButton.setOnClickListener(new DownloadModeClickListener(this));
		clearButton = (ImageButton) findViewById(R.id.clear_btn);
		clearButton.setOnClickListener(new TaskTabClearClickListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "TaskTab onCreate");

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.task_tab);
        initViews();
        updateButtons();
        // Binding completes later; until onServiceConnected runs, fileService is null and bound is
        // false.
        bindFileService();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.cancel)
				.setMessage(R.string.task_cancel)
				.setPositiveButton(getString(R.string.ok), new RemoveItemClickListener(this))
				.setNegativeButton(getString(R.string.cancel), null)
				.create();
			break;
		case 2:
			// The single-choice list starts on item 0, matching clearType's default;
			// TaskTabChoiceListener gets later picks and TaskTabConfirmListener gets OK.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.clear_type)
					.setSingleChoiceItems(R.array.clear_select, 0, new TaskTabChoiceListener(this))
					.setPositiveButton(R.string.ok, new TaskTabConfirmListener(this))
					.setNegativeButton(R.string.cancel, null).create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.queue_pause)
					.setNeutralButton(getString(R.string.ok), null).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "TaskTab onDestroy");
		// stopIfIdle runs before unbinding, while fileService is still set; both steps are skipped
		// if the tab never connected.
		if (bound) {
			fileService.stopIfIdle();
			getApplicationContext().unbindService(connection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;

		switch (id) {
		case R.id.menu_about:
			intent = new Intent(getApplicationContext(), About.class);
			break;
		case R.id.menu_help:
			intent = new Intent(getApplicationContext(), Help.class);
			break;
		case R.id.menu_log_out:
			// This dialog is shown directly rather than through onCreateDialog; OK runs
			// LogoutClickListener and Cancel does nothing.
			new AlertDialog.Builder(this)
			.setTitle(R.string.logout)
			.setMessage(R.string.setting_account_signout_message)
			.setPositiveButton(R.string.ok, new LogoutClickListener(this))
			.setNegativeButton(R.string.cancel, new TaskTabNoOpListener(this))
			.show();
			break;
		}

		if (intent != null) {
			startActivity(intent);
			return true;
		}

		// Returns true for every item, including ones not handled here.
		return true;
	}

}
