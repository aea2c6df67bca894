/*
 * Tests Main's jobs from the Main tab with USER signed in: listing and paging, folders, rename and
 * delete, search, sharing, uploads including a resumed one, download, the recycle bin, the gallery
 * and image browser, the cache and logout. Before each test the account gets Docs and a five-byte
 * notes.txt, and signedIn stores a session so launch goes straight to the listing. The helpers
 * read Main's rows through its adapter and act through its ListView. Each test then checks both
 * the screen and the files the server holds under home.
 */
package com.evlalix.sync.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.service.FileService;
import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/** Main's jobs, driven from the Main tab against the stand-in server with a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {
	/**
	 * The account's folder on the server side; tests write to it directly and check what the jobs
	 * left there.
	 */
	Path home;

	@Before
	public void start() throws Exception {
		// Added before signedIn stores USER, so the stored sign-in names an account the server
		// knows.
		server.addAccount(USER, PASSWORD);
		home = data.resolve("files").resolve(USER);
		Files.createDirectories(home.resolve("Docs"));
		Files.write(home.resolve("notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
		signedIn();
	}

	/** Starts the app as a user does, and waits for the home listing. */
	void launch() {
		app.launch();
		// notes.txt is in home from the start, so its row marks the first listing.
		waitForRow("notes.txt");
	}

	Main main() {
		// MainTab hosts Main as its current activity; on any other screen this cast throws
		// ClassCastException.
		return (Main) ((MainTab) app.current()).getCurrentActivity();
	}

	List<String> rows() {
		List<String> names = new ArrayList<>();
		// Returns no rows while another screen is on top, so waits on rows just keep polling.
		if (!(app.current() instanceof MainTab) || !(main() instanceof Main))
			return names;
		ListView list = main().listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((FileEntry) list.getAdapter().getItem(i)).getName());
		return names;
	}

	void waitForRow(String name) {
		app.waitFor(() -> rows().contains(name), 20000);
	}

	void tap(String name) {
		ListView list = main().listView;
		// Clicks by adapter position with a null view; settle runs what the click posted.
		list.performItemClick(null, rows().indexOf(name), 0);
		app.settle();
	}

	/** Long-presses the row and picks the item of its menu. */
	void longPress(String name, int item) {
		ListView list = main().listView;
		// Converts the adapter position to a child index, because getChildAt counts only the rows
		// on screen.
		longPress(list, rows().indexOf(name) - list.getFirstVisiblePosition(), item);
	}

	void longPress(android.widget.AbsListView list, int child, int item) {
		list.showContextMenuForChild(list.getChildAt(child));
		app.settle();
		pick(item);
	}

	/** Picks the item of the row menu on screen. */
	void pick(int item) {
		ListView menu = ((AlertDialog) app.dialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(app.app.getString(item))) {
				menu.performItemClick(null, i, 0);
				app.settle();
				return;
			}
		throw new AssertionError("no menu item " + app.app.getString(item));
	}

	/** A small picture in this format (png, jpg). */
	static void picture(File file, String format) throws Exception {
		// A 400x300 all-black image written with javax.imageio on the JVM.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), format, file);
	}

	void ok() {
		app.button(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Runs the app (main looper only, so the driver does not take it) until it starts another
	 * app's screen with this action.
	 */
	Intent otherApp(String action) {
		long end = System.currentTimeMillis() + 20000;
		// Idles in 50 ms steps for up to 20 seconds of wall time; getNextStartedActivity then
		// takes the intent it returns off Robolectric's queue.
		while (shadowOf(app.app).peekNextStartedActivity() == null && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent started = shadowOf(app.app).getNextStartedActivity();
		assertEquals(action, started.getAction());
		app.settle();
		return started;
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listsHomeOpensFolderAndGoesBack() throws Exception {
		Files.write(home.resolve("Docs").resolve("plan.txt"), new byte[3]);
		launch();
		// The listing holds exactly the two entries made in start, in this order.
		assertEquals(List.of("Docs", "notes.txt"), rows());
		tap("Docs");
		waitForRow("plan.txt");
		app.click(R.id.back_btn);
		waitForRow("notes.txt");
	}

	@Test
	public void emptyFolderShowsEmptyText() throws Exception {
		launch();
		tap("Docs");
		app.waitFor(() -> rows().isEmpty(), 20000);
		// An empty folder puts no_data in the empty view; a folder gone from the server shows
		// err_list_dir_tip instead, as the next test checks.
		assertEquals(app.app.getString(R.string.no_data), ((TextView) main().findViewById(R.id.empty)).getText().toString());
	}

	@Test
	public void folderGoneShowsErrorText() throws Exception {
		launch();
		// Deleted after the listing shows, so the row is still there to tap while the server no
		// longer has the folder.
		Files.delete(home.resolve("Docs"));
		tap("Docs");
		app.waitFor(() -> app.app.getString(R.string.err_list_dir_tip).equals(((TextView) main().findViewById(R.id.empty)).getText().toString()), 20000);
	}

	@Test
	public void galleryOpensPictureAndFlingsToNext() throws Exception {
		for (String name : List.of("a.png", "b.png"))
			picture(home.resolve(name).toFile(), "png");
		launch();
		Main main = main();
		app.menu(R.id.menu_image_list);
		ImageList gallery = (ImageList) app.current();
		assertEquals(2, gallery.gridView.getAdapter().getCount());
		gallery.gridView.performItemClick(null, 0, 0);
		app.waitFor(() -> app.current() instanceof ImageBrowser, 20000);
		ImageBrowser browser = (ImageBrowser) app.current();
		// A swipe to the left, from x 300 to 20 at y 200, over 40 ms of event time.
		long t = android.os.SystemClock.uptimeMillis();
		browser.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 300, 200, 0));
		browser.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 150, 200, 0));
		browser.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 20, 200, 0));
		// The result is checked on Main: its selected entry becomes b.png and its currentAction
		// goes back to NULL.
		app.waitFor(() -> "b.png".equals(main.selectedEntry.getDisplayName()) && main.currentAction == Main.ActionType.NULL, 20000);
	}

	@Test
	public void galleryDeletesPicture() throws Exception {
		picture(home.resolve("a.png").toFile(), "png");
		launch();
		app.menu(R.id.menu_image_list);
		ImageList gallery = (ImageList) app.current();
		// The grid's first cell is long-pressed and Delete picked from its menu.
		longPress(gallery.gridView, 0, R.string.delete);
		ok();
		app.waitFor(() -> gallery.gridView.getAdapter().getCount() == 0, 20000);
		assertFalse(Files.exists(home.resolve("a.png")));
		// the deleting dialog closes with the new listing
		app.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d instanceof ProgressDialog
				&& app.app.getString(R.string.deleting_file).contentEquals(shadowOf((ProgressDialog) d).getMessage())), 20000);
	}

	@Test
	public void loadsNextPageAtTheLastRow() throws Exception {
		// 150 files with zero-padded names; the test expects a first page of 100 rows, f000 to
		// f099, and the other 50 once the list is scrolled.
		for (int i = 0; i < 150; i++)
			Files.write(home.resolve("Docs").resolve(String.format("f%03d.txt", i)), new byte[1]);
		launch();
		tap("Docs");
		waitForRow("f099.txt");
		assertEquals(100, rows().size());
		// Selecting index 99, the last row loaded, makes Main fetch the next page.
		main().listView.setSelection(99);
		waitForRow("f149.txt");
		assertEquals(150, rows().size());
	}

	@Test
	public void createsFolderAndRefusesTakenName() throws Exception {
		launch();
		app.click(R.id.create_folder_btn);
		app.type(R.id.download_name, "Music");
		ok();
		waitForRow("Music");
		assertTrue(Files.isDirectory(home.resolve("Music")));
		app.click(R.id.create_folder_btn);
		app.type(R.id.download_name, "Music");
		ok();
		// The second Music is refused with the name_taken toast.
		app.waitFor(() -> app.app.getString(R.string.name_taken).equals(toast()), 20000);
		// the folder's row has a button for its menu
		ListView list = main().listView;
		// The button is searched for in the on-screen child of the Music row.
		android.view.View button = list.getChildAt(rows().indexOf("Music") - list.getFirstVisiblePosition()).findViewById(R.id.item_action);
		assertEquals(android.view.View.VISIBLE, button.getVisibility());
		button.performClick();
		app.settle();
		pick(R.string.delete);
		ok();
		app.waitFor(() -> !rows().contains("Music"), 20000);
		assertFalse(Files.exists(home.resolve("Music")));
	}

	@Test
	public void renamesAndDeletesFile() throws Exception {
		launch();
		longPress("notes.txt", R.string.rename);
		// The rename field shows the name without its extension, and typing memo keeps .txt.
		assertEquals("notes", ((TextView) app.view(R.id.download_name)).getText().toString());
		app.type(R.id.download_name, "memo");
		ok();
		waitForRow("memo.txt");
		assertTrue(Files.exists(home.resolve("memo.txt")));
		longPress("memo.txt", R.string.delete);
		ok();
		app.waitFor(() -> !rows().contains("memo.txt"), 20000);
		assertFalse(Files.exists(home.resolve("memo.txt")));
		// a file without extension, in a folder whose name has a dot
		Files.createDirectories(home.resolve("Release.v1"));
		Files.write(home.resolve("Release.v1").resolve("README"), new byte[1]);
		// These were written on the server after the listing loaded, so the menu's refresh is
		// needed to show them.
		app.menu(R.id.menu_refresh);
		waitForRow("Release.v1");
		tap("Release.v1");
		waitForRow("README");
		// README has no dot and lies in a folder with one, so nothing may be cut off as an
		// extension.
		longPress("README", R.string.rename);
		app.type(R.id.download_name, "CHANGES");
		ok();
		waitForRow("CHANGES");
		assertTrue(Files.exists(home.resolve("Release.v1").resolve("CHANGES")));
	}

	@Test
	public void searchesAndBacksOut() throws Exception {
		Files.write(home.resolve("Docs").resolve("note-2.txt"), new byte[1]);
		launch();
		app.menu(R.id.menu_search);
		app.type(R.id.download_name, "note");
		ok();
		// The search results mix home and Docs; back returns to the home listing.
		app.waitFor(() -> rows().equals(List.of("note-2.txt", "notes.txt")), 20000);
		app.click(R.id.back_btn);
		app.waitFor(() -> rows().equals(List.of("Docs", "notes.txt")), 20000);
	}

	@Test
	public void sharesLinkWithPasswordAndExpiryThenUnshares() throws Exception {
		launch();
		longPress("notes.txt", R.string.share);
		app.waitFor(() -> app.dialog() != null, 20000);
		// a past date is refused and the dialog stays
		Calendar day = Calendar.getInstance();
		// Two days back, which must be refused; adding 9 later gives seven days ahead.
		day.add(Calendar.DAY_OF_MONTH, -2);
		DatePicker picker = app.view(R.id.pk_share_expires);
		app.click(R.id.cb_share_expires);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		ok();
		// The toast appears at once and the dialog stays open, so the same picker is used again.
		assertEquals(app.app.getString(R.string.share_expires_invalid), toast());
		day.add(Calendar.DAY_OF_MONTH, 9);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		app.click(R.id.cb_share_password);
		// The password holds +, & and a space, which have meanings in URL queries, to check it
		// reaches the server as typed.
		app.type(R.id.share_password, "a+b&c d");
		((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the link goes out with a send intent
		String text = otherApp(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
		Properties links = new Properties();
		links.load(Files.newInputStream(data.resolve("links.properties")));
		// The server keeps each link in links.properties under the id after "/s/", as a
		// tab-separated user, path, password and expiry.
		String[] link = links.getProperty(text.substring(text.lastIndexOf("/s/") + 3)).split("\t");
		assertEquals(List.of(USER, "notes.txt", "a+b&c d"), List.of(link).subList(0, 3));
		// The expiry is in seconds, so it is scaled by 1000; six days in ms is one less than the
		// seven chosen, leaving a day of slack.
		assertTrue(Long.parseLong(link[3]) * 1000 > System.currentTimeMillis() + 6 * 86400000L);
		// the shared file gets Unshare in its menu
		app.waitFor(() -> main().getEntryAt(rows().indexOf("notes.txt")).isShared(), 20000);
		longPress("notes.txt", R.string.unshare);
		app.waitFor(() -> !main().getEntryAt(rows().indexOf("notes.txt")).isShared(), 20000);
	}

	@Test
	public void uploadsPickedFileThroughFileService() throws Exception {
		// a photo at the top of the phone's storage, sent at Medium quality: a smaller copy goes
		File picked = new File(Environment.getExternalStorageDirectory(), "root.jpg");
		// The bytes are kept in photo to show, at the end, that the upload left the local file as
		// it was.
		picture(picked, "jpg");
		byte[] photo = Files.readAllBytes(picked.toPath());
		// and one that no decoder reads, which goes as it is
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File scan = new File(Environment.getExternalStorageDirectory(), "scan.jpg");
		Files.write(scan.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		// Picture quality 2 is set before launch.
		PrefsStore.setPictureQuality(2);
		launch();
		app.click(R.id.upload_btn);
		ok(); // device storage
		assertTrue(app.current() instanceof LocalFileList);
		ListView files = ((LocalFileList) app.current()).getListView();
		for (int i = 0; i < files.getCount(); i++)
			if (((LocalFileItem) files.getItemAtPosition(i)).getName().matches("root.jpg|scan.jpg"))
				app.row(android.R.id.list, i);
		app.click(R.id.upload_multi_ok);
		ok(); // add to the transfer list
		waitForRow("root.jpg");
		// Upload index 2 shows that both files were handled; root.jpg's row can appear before
		// scan.jpg is done.
		app.waitFor(() -> FileService.instance.getUploadIndex() == 2, 20000);
		// Only a non-zero size is checked for root.jpg, since the bytes of the smaller copy depend
		// on the encoder.
		assertTrue(Files.size(home.resolve("root.jpg")) > 0);
		assertEquals("not a picture", new String(Files.readAllBytes(home.resolve("scan.jpg")), StandardCharsets.UTF_8));
		assertArrayEquals(photo, Files.readAllBytes(picked.toPath()));
	}

	@Test
	public void resumesInterruptedUpload() throws Exception {
		File local = new File(Environment.getExternalStorageDirectory(), "big.bin");
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		Files.write(local.toPath(), bytes);
		// an upload cut off after 2000 bytes: the partial file on the server (marked, to see that
		// only the rest is sent), the record in the app
		Path partial = home.resolve("big.bin");
		// The server holds 2000 zero bytes with modification time 0, while the local file has the
		// pattern i mod 256.
		Files.write(partial, new byte[2000]);
		Files.setLastModifiedTime(partial, FileTime.fromMillis(0));
		DataManager.getInstance().init(app.app);
		// Upload keys for the home URL and the saved upload record are set before launch, so Main
		// finds the record at start.
		DataManager.setUploadKeys(PrefsStore.getMyFilesUrl());
		DataManager.getInstance().saveUploadTask(local.getPath(), "https://www.storage.example/api/v1/nobinroot/big.bin", false);
		launch();
		// the offer to continue shows under the listing's progress
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && app.app.getString(R.string.resume_upload).equals(shadowOf((AlertDialog) d).getMessage().toString()))
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRow("big.bin");
		// Expected result: the first 2000 bytes stay zero and only bytes 2000 to 4999 came from
		// the phone.
		java.util.Arrays.fill(bytes, 0, 2000, (byte) 0);
		assertArrayEquals(bytes, Files.readAllBytes(partial));
	}

	@Test
	public void downloadsToDownloadFolder() throws Exception {
		launch();
		longPress("notes.txt", R.string.download);
		// The saved copy is looked for under the sync root's download folder named in
		// ProductConfig.
		File saved = new File(SDLocalFileList.getSyncRootPath(ProductConfig.downloadFolder), "notes.txt");
		app.waitFor(() -> app.app.getString(R.string.download_finish).equals(toast()), 20000);
		assertEquals("5 B", FileService.instance.getDownloadItems().get(0).sizeText); // the transfer row's size
		assertEquals("notes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void restoresDeletesAndEmptiesRecycleBin() throws Exception {
		Files.write(home.resolve("old.txt"), new byte[2]);
		Files.write(home.resolve("older.txt"), new byte[2]);
		launch();
		// Each delete waits for its row to go, so the next long-press sees the updated rows.
		for (String name : List.of("notes.txt", "old.txt", "older.txt")) {
			longPress(name, R.string.delete);
			ok();
			app.waitFor(() -> !rows().contains(name), 20000);
		}
		app.menu(R.id.menu_recycle_bin);
		// The bin lists the three deleted files.
		app.waitFor(() -> rows().equals(List.of("notes.txt", "old.txt", "older.txt")), 20000);
		longPress("notes.txt", R.string.restore);
		app.waitFor(() -> rows().equals(List.of("old.txt", "older.txt")), 20000);
		assertTrue(Files.exists(home.resolve("notes.txt")));
		longPress("old.txt", R.string.delete);
		ok();
		app.waitFor(() -> rows().equals(List.of("older.txt")), 20000);
		app.menu(R.id.menu_empty_recycle_bin);
		app.waitFor(() -> rows().isEmpty(), 20000);
		// After emptying, the account's bin folder on the server has no entries left.
		try (Stream<Path> bin = Files.list(data.resolve("bin").resolve(USER))) {
			assertEquals(0, bin.count());
		}
	}

	@Test
	public void opensImageInBrowser() throws Exception {
		// a photo taken with the phone turned a quarter
		File sky = home.resolve("sky.jpg").toFile();
		picture(sky, "jpg");
		ExifInterface exif = new ExifInterface(sky.getPath());
		// The JPEG is tagged as turned 90 degrees and must still open in ImageBrowser with a
		// drawable.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		launch();
		tap("sky.jpg");
		app.waitFor(() -> app.current() instanceof ImageBrowser, 20000);
		TouchImageView photo = ((ImageBrowser) app.current()).photoView;
		assertTrue(photo.getDrawable() != null);
		// two fingers spread to twice their distance: twice the size
		float fit = scale(photo);
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// The second finger goes down at index 1, put into the action by shifting it: fingers at x
		// 100 and 200, 100 apart.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		// The move puts them at x 50 and 250, 200 apart, which is twice the distance, so the scale
		// must double.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
		assertEquals(2 * fit, scale(photo), 0.01f);
	}

	static float scale(TouchImageView view) {
		float[] m = new float[9];
		view.getImageMatrix().getValues(m);
		// The length of the matrix's first column, hypot(scaleX, skewY), gives the scale even when
		// the image is rotated.
		return (float) Math.hypot(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y]);
	}

	/** A touch of one finger, or two, at these x (y 200). */
	static MotionEvent touch(int action, float... x) {
		int[] ids = new int[x.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			ids[i] = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = x[i];
			at[i].y = 200;
		}
		// Event and down times are 0, pointer ids run 0 to n-1, x and y precision are 1, and meta
		// state, device, edge flags, source and flags are 0.
		return MotionEvent.obtain(0, 0, action, x.length, ids, at, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void opensFileInViewerAndClearsCache() throws Exception {
		PrefsStore.setCacheSize(0); // "No cache", chosen before this start
		launch();
		main().listView.performItemClick(null, rows().indexOf("notes.txt"), 0);
		// The file is handed to another app with ACTION_VIEW and the text/plain type.
		assertEquals("text/plain", otherApp(Intent.ACTION_VIEW).getType());
		String url = "https://www.storage.example/api/v1/nobinroot/notes.txt";
		// With no cache chosen, the opened file is still in CacheManager until the menu's clear
		// removes it.
		assertTrue(CacheManager.getInstance(app.app).getCacheFile(url, 0, CacheManager.typeFile) != null);
		app.menu(R.id.menu_clear_cache);
		ok();
		assertEquals(null, CacheManager.getInstance(app.app).getCacheFile(url, 0, CacheManager.typeFile));
	}

	@Test
	public void logsOutFromMenu() throws Exception {
		launch();
		app.menu(R.id.menu_log_out);
		assertTrue(app.current() instanceof Welcome);
		// Logout clears both the stored flag and the session flag.
		assertFalse(PrefsStore.isLoggedIn() || Main.sessionLoggedIn);
	}

	@Test
	public void uploadsFileSharedIntoTheApp() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "beach.jpg");
		Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
		File other = new File(Environment.getExternalStorageDirectory(), "Download/beach.jpg");
		other.getParentFile().mkdirs();
		Files.write(other.toPath(), "list".getBytes(StandardCharsets.UTF_8));
		// sent as content:// URIs, under the names that their provider gives: two of one name keep their own bytes
		app.share(photo.getPath(), other.getPath());
		// The second beach.jpg is saved as beach(1).jpg; the checks below show that each name
		// holds its own file's bytes.
		waitForRow("beach(1).jpg");
		assertArrayEquals("jpeg".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(home.resolve("beach.jpg")));
		assertArrayEquals("list".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(home.resolve("beach(1).jpg")));
	}
}
