package com.evlalix.sync.ui;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListView;

import com.evlalix.sync.AppDriver;
import com.evlalix.sync.jni.ObscureData;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.StandInServer;

/** The app as SafeSync prepares it, a signed-in account as Login stores it, the stand-in server. */
abstract class TabsTestBase {
	static final String USER = "ann@example.com", PASSWORD = "secret12";
	AppDriver app;
	StandInServer server;
	Path data;

	@Before
	public void prepare() throws Exception {
		app = new AppDriver();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PrefsStore.init(app.app);
		PrefsStore.setCachedKey(new ObscureData().sharedFileKeyFromJNI());
		HttpManager.init(app.app);
		ProductConfig.loadProductConfig(app.app);
	}

	@After
	public void stopServer() throws Exception {
		if (server == null)
			return;
		server.stop();
		try (Stream<Path> files = Files.walk(data)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** The stand-in server on a fresh data folder, holding the account. */
	void server() throws Exception {
		server = StandInServer.start(data = Files.createTempDirectory("standin"), 443);
		server.addAccount(USER, PASSWORD, false);
	}

	/** What Login stores after a remembered sign-in. */
	void signIn() {
		PrefsStore.setRememberMe(true);
		PrefsStore.setAccount(USER);
		PrefsStore.setEncryptedAccountId(PASSWORD);
		PrefsStore.setLoggedIn(true);
		Main.sessionLoggedIn = true;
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
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		app.settle();
	}
}
