/*
 * Drives the transfer queue screen against FileService by sending the service intents directly. A
 * large and a small upload are queued and paused at the first progress; then one is cancelled and
 * the other resumed to completion, and the list is cleared. The session token must never reach the
 * log. Tests wait for the tab to bind to the service first, because they inspect the tab's item
 * list.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.service.FileService;
import com.evlalix.sync.transfer.TransferItem;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskTabTest extends AppTestBase {
	@Test
	public void queueShowsProgressPauseCancelAndClear() throws Exception {
		account(USER, false);
		signedIn();
		TaskTab tab = (TaskTab) app.start(new Intent(app.app, TaskTab.class));
		app.waitFor(() -> tab.bound, 5000);
		// 200L << 20 is 209715200 bytes, large enough that the upload is still running when the
		// pause arrives.
		transfer("Upload", upload("big.bin", 200L << 20), upload("small.txt", 10));
		// paused as soon as the first progress shows (the driver's settling would let it finish)
		for (long end = System.currentTimeMillis() + 10000; tab.uploadItems.get(0).count == 0 && System.currentTimeMillis() < end;)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		transfer("Pause");
		assertEquals(app.app.getString(R.string.queue_pause_tip), ((TextView) app.view(R.id.cur_mode)).getText().toString());
		assertNotNull(app.dialog());
		app.button(AlertDialog.BUTTON_NEUTRAL);

		// Row 1 is small.txt. After confirming, both the tab's list and the service's own list
		// hold only big.bin.
		cancelRow(1);
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, tab.uploadItems.size());
		assertEquals(1, FileService.instance.getUploadItems().size());

		transfer("Resume");
		// Resuming lets big.bin finish, and the row then shows the done text in its size field.
		app.waitFor(() -> tab.uploadItems.get(0).getStatus() == TransferItem.ItemStatus.Done, 30000);
		assertEquals(app.app.getString(R.string.upload_done), rowText(0));
		app.click(R.id.clear_btn);
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(tab.uploadItems.isEmpty());
		assertFalse(app.view(R.id.clear_btn).isEnabled());
		// the transfers signed in for a session of their own, whose token stays out of the log
		String token = HttpManager.getCookieStore().getCookies().get(0).getValue();
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
	}

	@Test
	public void logOutFromTheMenu() throws Exception {
		signedIn();
		app.start(new Intent(app.app, TaskTab.class));
		app.menu(R.id.menu_log_out);
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.current() instanceof Welcome);
		assertFalse(PrefsStore.isLoggedIn());
		app.launch();
		assertTrue(app.current() instanceof Welcome);
	}

	/** A file on the device to upload to the account's home, as the picker hands it to FileService. */
	TransferItem upload(String name, long size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// setLength sizes the file without the test writing its content.
			f.setLength(size);
		}
		TransferItem item = new TransferItem();
		item.name = name;
		item.source = file.getPath();
		item.sizeText = "";
		item.fileType = "default";
		item.destination = ApiConstants.baseUrl + "/api/v1/nobinroot/";
		return item;
	}

	void transfer(String action, TransferItem... items) {
		// actionFlag is always sent as 1. Items go as a parcelable ArrayList only when some are
		// given, so Pause and Resume carry none.
		Intent intent = new Intent(app.app, FileService.class).setAction(action).putExtra("actionFlag", 1);
		if (items.length > 0)
			intent.putParcelableArrayListExtra("SelectItems", new ArrayList<>(java.util.Arrays.asList(items)));
		app.app.startService(intent);
		app.settle();
	}

	void cancelRow(int position) {
		ListView list = app.view(R.id.wait_list);
		// Builds the row from the adapter and clicks its cancel button; app.settle lets the
		// confirm dialog appear.
		list.getAdapter().getView(position, null, list).findViewById(R.id.item_cancel_btn).performClick();
		app.settle();
	}

	String rowText(int position) {
		ListView list = app.view(R.id.wait_list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_size)).getText().toString();
	}
}
