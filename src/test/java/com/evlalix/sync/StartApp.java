/*
 * Runs the whole app under Robolectric from the command line. It starts StandInServer on the
 * folder named by -Ddata and adds the accounts from -Dusers. It launches the app through
 * AppDriver, then reads -Dsteps one at a time, calling the matching AppDriver method for each. A
 * screenshot is saved after the launch and after every step. The server's last captcha and
 * one-time codes are filled into typed text, so a step that uses them must come after the screen
 * that made the server write them.
 */
package com.evlalix.sync;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;

import standin.StandInServer;

/**
 * Starts the app as a phone would: the stand-in server, then the manifest's launcher activity, and
 * drives it with the steps in -Dsteps (separated by ';'), writing a PNG of the screen after each
 * step to target/screens/. Not a test: surefire runs it only when asked (-Dtest=StartApp).
 *
 * Steps: type ID TEXT | click ID | menu ID | row ID N | hold ID N | ok | cancel | back | wait ACTIVITY |
 * pause MS | share PATH... | network off|on | relaunch | broadcast ACTION [KEY=VALUE...]. IDs are the
 * layouts' R.id names, else Android's (tabs, select_dialog_listview, android:list); row N of a view
 * group that is no list taps its child N (a tab); hold long-presses a row; share sends files of this
 * machine to the app as another app does; network, relaunch and broadcast are the system's part (the
 * connection, closing every screen and tapping the icon again, a broadcast with string extras).
 * {captcha} and {otp} in a text stand for the last code the server wrote to its log. -Dusers takes
 * EMAIL:PASSWORD, or EMAIL:PASSWORD:otp for an account that asks for a one-time password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's screen (Robolectric's own is 320x470 at mdpi)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The data folder defaults to target/standin-data, so runs share it unless -Ddata names
		// another.
		StandInServer server = StandInServer.start(Paths.get(System.getProperty("data", "target/standin-data")), 443);
		// An empty -Dusers splits to one empty string, which has no ':' and adds no account.
		// Example: "a@x:pw:otp" loses its four-character ":otp" to become "a@x:pw", then splits at
		// the first ':' into email and password, so a password may itself contain ':'.
		for (String user : System.getProperty("users", "").split(",")) {
			boolean otp = user.endsWith(":otp");
			user = otp ? user.substring(0, user.length() - 4) : user;
			if (user.contains(":"))
				server.addAccount(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1), otp);
		}
		AppDriver app = new AppDriver();
		app.launch();
		// n numbers the screenshots: 00 for the launch, then one per step, including steps that
		// change nothing on screen.
		int n = 0;
		shot(app, n);
		for (String step : System.getProperty("steps", "").split(";")) {
			// Split into at most three words so the text of a type step keeps its spaces: "type
			// username a b" gives w = [type, username, "a b"].
			String[] w = step.trim().split(" ", 3);
			// Empty steps, from a trailing or doubled ';', are skipped without a screenshot and
			// without advancing n.
			if (w[0].isEmpty())
				continue;
			System.out.println("step: " + step.trim());
			switch (w[0]) {
			case "type":
				// A type step with no text types an empty string; the placeholders are replaced
				// only in the text, after the split.
				app.type(id(app, w[1]), w.length < 3 ? "" : w[2].replace("{captcha}", String.valueOf(server.lastCaptchaCode()))
						.replace("{otp}", String.valueOf(server.lastOtp())));
				break;
			case "click":
				app.click(id(app, w[1]));
				break;
			case "menu":
				app.menu(id(app, w[1]));
				break;
			case "row":
				app.row(id(app, w[1]), Integer.parseInt(w[2]));
				break;
			case "hold":
				app.hold(id(app, w[1]), Integer.parseInt(w[2]));
				break;
			case "share":
				// Takes the whole trimmed step minus the six characters of "share " so every path
				// is passed, not just the words of w; a path therefore cannot contain a space.
				app.share(step.trim().substring(6).split(" "));
				break;
			case "network":
				app.network(w[1].equals("on"));
				break;
			case "relaunch":
				app.relaunch();
				break;
			case "broadcast":
				// Extras come from w[2] split on runs of spaces, and each is cut at its first '=',
				// so "k=a=b" puts "a=b" under k; an extra with no '=' makes substring throw.
				Intent intent = new Intent(w[1]);
				for (String extra : w.length < 3 ? new String[0] : w[2].trim().split(" +"))
					intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
				app.broadcast(intent);
				break;
			case "ok":
				app.button(AlertDialog.BUTTON_POSITIVE);
				break;
			case "cancel":
				app.button(AlertDialog.BUTTON_NEGATIVE);
				break;
			case "back":
				app.back();
				break;
			case "wait":
				// Compares only the simple class name, so "wait Main" matches an activity called
				// Main in any package; the limit handed to waitFor is 30000.
				app.waitFor(() -> app.current() != null && app.current().getClass().getSimpleName().equals(w[1]), 30000);
				break;
			case "pause":
				// The argument must parse as a long, else the step throws NumberFormatException.
				app.advance(Long.parseLong(w[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			// Pre-increment, so the first step's picture is 01, after the launch's 00.
			shot(app, ++n);
		}
		server.stop();
	}

	/**
	 * Looks the name up among the app's own ids first, then Android's, so an app id wins when both
	 * define the name; getIdentifier returns 0 for an unknown name.
	 */
	static int id(AppDriver app, String name) {
		int id = app.app.getResources().getIdentifier(name, "id", app.app.getPackageName());
		if (id == 0)
			id = app.app.getResources().getIdentifier(name, "id", "android");
		if (id == 0)
			throw new IllegalArgumentException("no view id " + name);
		return id;
	}

	/**
	 * Count of toasts already printed, kept across calls so that each toast is reported once; if
	 * several appear during one step, only the latest is printed.
	 */
	static int toasts;

	static void shot(AppDriver app, int n) throws Exception {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		String name = app.current() == null ? "none" : app.current().getClass().getSimpleName();
		// The file name joins the two-digit step number and the screen's class, e.g. step 3 on
		// Login gives 03-Login.png.
		File file = new File("target/screens", String.format("%02d-%s.png", n, name));
		if (app.current() != null) // none once the app has closed its last screen
			app.screenshot(file);
		System.out.println("screen: " + name + (app.dialog() != null ? " with a dialog" : "") + " -> " + file);
		// The message is printed only when the dialog has a view with android.R.id.message.
		if (app.dialog() != null) {
			TextView message = app.dialog().findViewById(android.R.id.message);
			if (message != null)
				System.out.println("dialog: " + message.getText());
		}
	}
}
