/*
 * Shared setup for the screen tests. Before each test, a new temporary data folder gets its own
 * StandInServer, statics that outlive a Robolectric test are reset, and PrefsStore, HttpManager
 * and ProductConfig are initialised in that order on the AppDriver's application. After each test
 * the server stops and the folder is deleted. The helpers prepare accounts or a stored sign-in and
 * then drive Welcome, Login, MainTab and the settings list through AppDriver.
 */
package com.evlalix.sync.ui;

import android.app.AlertDialog;
import android.preference.Preference;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.AppDriver;
import com.evlalix.sync.R;
import com.evlalix.sync.cache.CacheManager;
import com.evlalix.sync.jni.ObscureData;
import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * The stand-in server on a fresh data folder, the app as a new process begins (as SafeSync prepares
 * it), and the steps the tests of its screens share.
 */
abstract class AppTestBase {
	static final String USER = "ann@example.com", PASSWORD = "secret12";
	AppDriver app;
	StandInServer server;
	Path data;

	@Before
	public void startApp() throws Exception {
		// A new folder per test keeps one test's accounts and files out of the next.
		data = Files.createTempDirectory("standin");
		server = StandInServer.start(data, 443);
		app = new AppDriver();
		// Statics are reset before PrefsStore and the others are set up, so none of the previous
		// test's objects are reused.
		freshProcess();
		PrefsStore.init(app.app);
		// The key is cached right after PrefsStore.init and before HttpManager.init, in the same
		// order as DataManagerHttpTest.
		PrefsStore.setCachedKey(new ObscureData().sharedFileKeyFromJNI());
		HttpManager.init(app.app);
		ProductConfig.loadProductConfig(app.app);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		try (Stream<Path> files = Files.walk(data)) {
			// Reverse order puts every file before its folder, so each folder is empty by the time
			// it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** The static state a new process begins without (Robolectric keeps statics between tests). */
	static void freshProcess() throws Exception {
		// Each pair names a class and one of its static fields; a Map is emptied in place, and any
		// other value is set to null.
		Object[][] singletons = { { CacheManager.class, "instance" }, { DataManager.class, "cache" }, { FileProvider.class, "sCache" } };
		for (Object[] s : singletons) {
			// getDeclaredField throws NoSuchFieldException if such a field is renamed, which fails
			// every test at setup.
			Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
			f.setAccessible(true);
			if (f.get(null) instanceof Map)
				((Map<?, ?>) f.get(null)).clear();
			else
				f.set(null, null);
		}
		// UI flags kept in statics are put back to their starting values as well.
		ImageBrowser.active = false;
		Main.imageListShown = false;
		Main.sessionLoggedIn = false;
		SDLocalFileList.currentPath = "";
	}

	/** A folder "Photos" in the home of {@code email} (files/<account>/ in the data folder). */
	void homeFolder(String email) throws Exception {
		// createDirectories also makes files/ and the account folder, and does nothing if they
		// already exist.
		Files.createDirectories(data.resolve("files").resolve(email).resolve("Photos"));
	}

	void account(String email, boolean otp) throws Exception {
		// The account always gets PASSWORD, and its home gets Photos so that waitForHome can find
		// it.
		server.addAccount(email, PASSWORD, otp);
		homeFolder(email);
	}

	/** What Login stores after a remembered sign-in of USER. */
	void signedIn() {
		// Only stored values are set, with no call to the server; MainTest adds USER to the server
		// itself.
		PrefsStore.setRememberMe(true);
		PrefsStore.setAccount(USER);
		PrefsStore.setPassword(PASSWORD);
		PrefsStore.setLoggedIn(true);
		PrefsStore.setHomeName("/api/v1/nobinroot/");
		Main.sessionLoggedIn = true;
	}

	/** Starts the app signed out and takes Welcome's log-in button to Login. */
	void openLogin() {
		app.launch();
		app.click(R.id.enter);
		// Welcome's enter button opens a dialog, and its positive button leads to Login.
		app.button(AlertDialog.BUTTON_POSITIVE);
	}

	/** Fills Login's form (server, user, password, captcha: the server's when null) and taps OK. */
	void signIn(String user, String password, String captcha) {
		// Waits up to 10000 for Login's captcha image, because the server's code is known only
		// after it has made one.
		app.waitFor(() -> ((Login) app.current()).captchaBitmap != null, 10000);
		app.type(R.id.server, "www.storage.example");
		app.type(R.id.username, user);
		app.type(R.id.password, password);
		// A null captcha means the server's last code; an empty string is typed as it is.
		app.type(R.id.captcha_code, captcha == null ? server.lastCaptchaCode() : captcha);
		app.click(R.id.ok);
	}

	/** Waits for MainTab with the home listing (its folder "Photos") in tab 0. */
	void waitForHome() {
		// Reads rows through the adapter's getView rather than the ListView's children, so a
		// Photos row counts even when it is off screen.
		app.waitFor(() -> {
			if (!(app.current() instanceof MainTab))
				return false;
			ListView list = ((MainTab) app.current()).getCurrentActivity().findViewById(R.id.list);
			// The adapter can be null before the first listing; the loop condition checks it on
			// every pass.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.item_name);
				if (name != null && "Photos".equals(name.getText().toString()))
					return true;
			}
			return false;
		}, 20000);
	}

	/** Taps the settings row of the preference with this key. */
	void preference(String key) {
		ListView list = app.view(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				app.row(android.R.id.list, i);
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	/** Picks an item of the list dialog on top (a list preference's, a context menu). */
	void choose(int which) {
		ListView list = ((AlertDialog) app.dialog()).getListView();
		// Clicks with the item's own view, its position and that position as the id; settle then
		// runs what the click posted.
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		app.settle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String text(int id) {
		return app.app.getString(id);
	}
}
