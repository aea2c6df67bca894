package com.evlalix.sync.ui;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalix.sync.AppDriver;
import com.evlalix.sync.R;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.StandInServer;

/** The stand-in server on a fresh data folder, the app's product config, and the sign-in form. */
abstract class EntryTestBase {
	static final String PASSWORD = "secret12";
	AppDriver app;
	StandInServer server;
	Path data;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("standin");
		server = StandInServer.start(data, 443);
		app = new AppDriver();
		PrefsStore.init(app.app);
		ProductConfig.loadProductConfig(app.app);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		try (Stream<Path> files = Files.walk(data)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** A folder "Photos" in the home of {@code email} (files/<account>/ in the data folder). */
	void homeFolder(String email) throws Exception {
		Files.createDirectories(data.resolve("files").resolve(email).resolve("Photos"));
	}

	void account(String email, boolean otp) throws Exception {
		server.addAccount(email, PASSWORD, otp);
		homeFolder(email);
	}

	/** Starts the app signed out and takes Welcome's log-in button to Login. */
	void openLogin() {
		app.launch();
		app.click(R.id.enter);
		app.button(AlertDialog.BUTTON_POSITIVE);
	}

	/** Fills Login's form (server, user, password, captcha) and taps OK. */
	void signIn(String user, String password, String captcha) {
		app.waitFor(() -> ((Login) app.current()).cBitmap != null, 10000);
		app.type(R.id.server, "https://127.0.0.1");
		app.type(R.id.username, user);
		app.type(R.id.password, password);
		app.type(R.id.captcha_code, captcha == null ? server.lastCaptchaCode() : captcha);
		app.click(R.id.ok);
	}

	/** Waits for MainTab with the home listing (its folder "Photos") in tab 0. */
	void waitForHome() {
		app.waitFor(() -> {
			if (!(app.current() instanceof MainTab))
				return false;
			ListView list = ((MainTab) app.current()).getCurrentActivity().findViewById(R.id.list);
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.item_name);
				if (name != null && "Photos".equals(name.getText().toString()))
					return true;
			}
			return false;
		}, 20000);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String text(int id) {
		return app.app.getString(id);
	}
}
