/*
 * Exercises the local file browser over the app's download folder on external storage. It covers
 * creating, renaming, refusing a taken name and deleting entries, entering a subfolder, refreshing
 * and going home, opening files through a content URI, and leaving through the menu. Each test
 * calls open() first, which signs in, seeds the folder with one text file and starts the screen,
 * so the list begins with notes.txt alone.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SDLocalFileListTest extends AppTestBase {
	File root;

	SDLocalFileList open() throws Exception {
		signedIn();
		// The root is kept in a field so that tests can write files beside the listed ones and
		// check them on disk.
		root = new File(Environment.getExternalStorageDirectory(), ProductConfig.downloadFolder);
		root.mkdirs();
		Files.write(new File(root, "notes.txt").toPath(), "hi".getBytes());
		return (SDLocalFileList) app.start(new Intent(app.app, SDLocalFileList.class));
	}

	@Test
	public void browseCreateRenameDeleteHomeAndRefresh() throws Exception {
		open();
		app.click(R.id.sd_create_folder_btn);
		app.type(R.id.download_name, "Trips");
		app.button(AlertDialog.BUTTON_POSITIVE);
		// After the folder is created, it is row 0 and the seeded file is row 1.
		assertEquals("Trips", name(0));
		assertEquals("notes.txt", name(1));

		// Menu choice 0 renames and choice 1 deletes; both are confirmed with the positive button.
		rowMenu(1);
		choose(0);
		app.type(R.id.download_name, "plan.txt");
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(root, "plan.txt").isFile());
		// a name that is taken is refused, and both files stay
		Files.write(new File(root, "todo.txt").toPath(), "do".getBytes());
		rowMenu(1);
		choose(0);
		app.type(R.id.download_name, "todo.txt");
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.app.getString(R.string.name_taken), ShadowToast.getTextOfLatestToast());
		assertEquals("do", new String(Files.readAllBytes(new File(root, "todo.txt").toPath())));
		assertTrue(new File(root, "plan.txt").isFile());
		rowMenu(1);
		choose(1);
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root, "plan.txt").exists());

		// Clicking the folder row enters it, and the path label then shows the folder's full path.
		app.row(android.R.id.list, 0);
		assertEquals(new File(root, "Trips").getPath(), ((TextView) app.view(R.id.cur_folder)).getText().toString());
		// This file is written outside the screen, so only the refresh button makes it appear.
		Files.write(new File(root, "Trips/map.png").toPath(), new byte[1]);
		app.click(R.id.sd_refresh_btn);
		assertEquals("map.png", name(0));
		app.click(R.id.sd_home_btn);
		assertEquals(app.app.getString(R.string.homebutton_showhint), ShadowToast.getTextOfLatestToast());
		assertEquals(root.getPath(), ((TextView) app.view(R.id.cur_folder)).getText().toString());
	}

	@Test
	public void aFileOpensThroughTheFileProvider() throws Exception {
		open();
		ListView list = app.view(android.R.id.list);
		// Row 0 is notes.txt, the only seeded entry, and its view is built from the adapter so no
		// layout pass is needed.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent view = shadowOf(app.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.evlalix.sync.fileprovider", view.getData().getAuthority());
		assertEquals("text/*", view.getType());
		// The viewer gets read permission on the content URI instead of a file path.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// a web page goes out as one
		Files.write(new File(root, "page.html").toPath(), "<p>hi</p>".getBytes());
		app.click(R.id.sd_refresh_btn);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("text/html", shadowOf(app.app).getNextStartedActivity().getType());
	}

	@Test
	public void menuOpensAboutHelpAndSettingsWhoseSignOutEndsTheSession() throws Exception {
		open();
		app.menu(R.id.menu_about);
		assertTrue(app.current() instanceof About);
		app.back();
		app.menu(R.id.menu_help);
		assertTrue(app.current() instanceof Help);
		app.back();
		app.menu(R.id.menu_settings);
		// Signing out from settings must clear the stored login, so a fresh launch stays on the
		// welcome screen.
		preference("setting_account_signout");
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.current() instanceof Welcome);
		assertFalse(PrefsStore.isLoggedIn());
		app.launch();
		assertTrue(app.current() instanceof Welcome);
	}

	@Test
	public void logOutFromTheMenu() throws Exception {
		open();
		app.menu(R.id.menu_log_out);
		app.button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.current() instanceof Welcome);
		assertFalse(PrefsStore.isLoggedIn());
		// Unlike the settings path, this test also checks that the session flag on Main is
		// cleared.
		assertFalse(Main.sessionLoggedIn);
	}

	/** The action button of a row, which opens the row's rename/delete menu. */
	void rowMenu(int position) {
		ListView list = app.view(android.R.id.list);
		list.getChildAt(position).findViewById(R.id.item_action).performClick();
		app.settle();
	}

	/**
	 * Builds a fresh row view from the adapter, so it works for any position whatever is visible.
	 */
	String name(int position) {
		ListView list = app.view(android.R.id.list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_name)).getText().toString();
	}
}
