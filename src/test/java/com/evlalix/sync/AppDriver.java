/*
 * Keeps its own back stack of activity controllers and pumps the app through step. Each step
 * advances the main looper by the wall time since the last one, starts the services and activities
 * the app asked Robolectric for, and closes screens that have finished. settle and waitFor repeat
 * step until nothing new happens or a condition holds. Every user action acts on the dialog or
 * screen on top and then settles, so a test always sees the app at rest. Results travel back
 * through the request code recorded when a screen opens, and the nested shadows, listed in
 * robolectric.properties, swap Robolectric's tab and dialog handling for Android's.
 */
package com.evlalix.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test host: does Android's part for the app under Robolectric and no more. It grants the runtime
 * permissions a user would allow, starts the activities and services the app asks for as the system
 * would (results, finish, clear-top), runs the main looper with the clock moving as real time does,
 * and drives the screen on top as a user does (click, type, menu, dialog buttons, list rows, back).
 */
public class AppDriver {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Ordered bottom to top, so the last element is the screen on top; only this list, not
	 * Robolectric's records, decides which screen is current.
	 */
	final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * The request code each screen was opened with, -1 when no result was asked for; close reads
	 * and removes it to pass the result down.
	 */
	final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
	/**
	 * One instance per service class name, reused on later starts as Android keeps a started
	 * service alive.
	 */
	final Map<String, Service> services = new HashMap<>();
	/**
	 * Wall-clock time of the last step. step moves the looper on by the time since then, so the
	 * app's clock keeps pace with the test's real time.
	 */
	long real = System.currentTimeMillis();
	/**
	 * Kept so network(true) restores the same connection the constructor made.
	 */
	NetworkInfo mobile;

	public AppDriver() throws Exception {
		// Grants exactly the permissions the manifest requests; requestedPermissions is null when
		// it requests none.
		String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (wanted != null)
			shadowOf(app).grantPermissions(wanted);
		// the phone is on mobile data (Robolectric's network has no type name, a phone's has one)
		mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		connectivity().setActiveNetworkInfo(mobile);
		// a phone's shared storage is mounted, with the room of the disk under it
		File storage = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The host disk's sizes in bytes become counts of ShadowStatFs.BLOCK_SIZE blocks (total,
		// free, then available), so StatFs on the storage path reports the host's space rounded
		// down to whole blocks.
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		// LocalActivityManager (TabActivity) launches through the SDK-sandbox branch of ActivityThread,
		// which needs system services Robolectric does not have; a phone without that module skips it.
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		// Wraps the current flags and overrides that one flag, then stores the wrapper in the
		// static field, so every later read in this run sees it.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl((FeatureFlags) field.get(null));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		field.set(null, flags);
	}

	/** Starts the manifest's launcher activity with the MAIN intent. */
	public Activity launch() {
		// Goes through start, so the launcher screen and anything it starts at once are open and
		// settled when this returns.
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Every screen of the app closes (the user leaves it) and its launcher icon is tapped again. */
	public Activity relaunch() {
		// close(0) removes the bottom screen, which is never the top while others remain. No
		// result is delivered and no screen is resumed during this teardown.
		while (!stack.isEmpty())
			close(0);
		return launch();
	}

	/** The phone loses (false) or regains (true) its mobile connection, and says so in a broadcast. */
	public void network(boolean on) {
		connectivity().setActiveNetworkInfo(on ? mobile : null);
		// broadcast settles, so the receivers have run and any screens they started are open on
		// return.
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
	}

	ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/** The system sends this broadcast: to the receivers the app registered and those its manifest declares for it. */
	public void broadcast(Intent intent) {
		// Sent through the application, then settled so the receivers' work and anything they post
		// has run.
		app.sendBroadcast(intent);
		settle();
	}

	/**
	 * Another app shares these files of this machine with the app (the user picked it in the chooser),
	 * as content:// URIs of its own provider, as a file manager does.
	 */
	public Activity share(String... paths) {
		ArrayList<Uri> uris = new ArrayList<>();
		// The provider is registered on each call. The file list is static, so numbering continues
		// across calls: share("a","b") gives /1 and /2, and a later share("c") gives /3.
		Robolectric.setupContentProvider(SharedFiles.class, SharedFiles.AUTHORITY);
		for (String path : paths) {
			SharedFiles.files.add(new File(path).getAbsoluteFile());
			uris.add(Uri.parse("content://" + SharedFiles.AUTHORITY + "/" + SharedFiles.files.size()));
		}
		// One path sends a single URI in EXTRA_STREAM with ACTION_SEND, and several send a list
		// with ACTION_SEND_MULTIPLE. A call with no paths fails at uris.get(0).
		Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("*/*");
		if (uris.size() > 1)
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		else
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		// Resolving to an explicit component makes open treat the target as the app's own screen.
		// If no activity of the app matches, the component is null and open only logs the intent.
		intent.setComponent(intent.resolveActivity(app.getPackageManager()));
		return start(intent);
	}

	public Activity start(Intent intent) {
		// The code is -1 because the starter is the test, so no screen gets a result when this one
		// closes.
		open(intent, -1);
		settle();
		return current();
	}

	public Activity current() {
		// null once every screen has closed.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the looper until the app has been quiet for a while (no message, no new screen). */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		// The quiet window is 400 ms of wall time, polled every 20 ms. It restarts only when a
		// step starts a service, opens a screen or closes one. Looper messages run in every step
		// but don't extend it, and an app that keeps starting screens keeps this loop going.
		while (System.currentTimeMillis() - quietSince < 400) {
			if (step())
				quietSince = System.currentTimeMillis();
			else
				sleep(20);
		}
	}

	/** Runs the looper until the condition holds, still once the app has settled; fails after the time-out. */
	public void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			// The time-out is checked only here, between steps; the settle below is not bounded by
			// millis.
			while (!condition.getAsBoolean()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting; on screen: " + current());
				if (!step())
					sleep(20);
			}
			// Settling can undo the condition, for example when a screen opens over the one
			// checked, so the condition is tested again and the wait resumes if it no longer
			// holds.
			settle();
		} while (!condition.getAsBoolean());
	}

	/** Moves the app's clock on, as if that much time had passed. */
	public void advance(long millis) {
		// Runs the tasks due within that span on the looper's clock. real is untouched, so the
		// next step adds the elapsed wall time on top of this jump.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	boolean step() {
		boolean busy = false;
		long now = System.currentTimeMillis();
		long lag = now - real;
		real = now;
		// With no wall time passed, idle still runs the tasks already due.
		if (lag > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag));
		else
			shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Drains every queued service start, including ones a service queues while it handles its
		// own start.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			startService(service);
			busy = true;
		}
		// Robolectric gives the last started first: screens started in one go open in the order started
		ArrayList<Intent> started = new ArrayList<>();
		ArrayList<Integer> codes = new ArrayList<>();
		Intent next;
		// Opening is deferred until the queue is drained, so current() stays the screen that
		// started them while request codes are matched.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			int code = -1;
			ShadowActivity top = current() == null ? null : shadowOf(current());
			ShadowActivity.IntentForResult forResult = top == null ? null : top.peekNextStartedActivityForResult();
			// A start for a result is recognized by the very Intent object the top screen queued;
			// any other start opens with -1.
			if (forResult != null && forResult.intent == next) {
				top.getNextStartedActivityForResult();
				code = forResult.requestCode;
			}
			// Inserting at index 0 reverses Robolectric's order: A then B started together come
			// back as B, A, so they are opened A then B, leaving B on top.
			started.add(0, next);
			codes.add(0, code);
			busy = true;
		}
		for (int k = 0; k < started.size(); k++)
			open(started.get(k), codes.get(k));
		// Walks top down so that removing an entry doesn't shift the ones still to visit.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() || c.get().isDestroyed()) {
				close(i);
				busy = true;
			}
		}
		return busy;
	}

	void open(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			// another app's screen (viewer, browser, mail): the app starts its own screens by name, and
			// from a chooser the user picks another app than this one (whose share filter takes any type)
			System.out.println("to another app: " + intent.getAction() + " data " + intent.getData() + " type " + intent.getType()
					+ " flags 0x" + Integer.toHexString(intent.getFlags()) + " " + intent.getExtras());
			return;
		}
		String name = intent.getComponent().getClassName();
		int flags = intent.getFlags();
		// CLEAR_TASK closes every screen before the new one opens, and each close resumes the
		// screen under it in turn.
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			while (!stack.isEmpty())
				close(stack.size() - 1);
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			// Read from the manifest; a name the manifest lacks fails the test with an
			// AssertionError, but only while some screen is open.
			boolean singleTask = activityInfo(name).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
			if (a.getClass().getName().equals(name)
					&& ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask)) {
				// Each close of a screen above resumes the one below it, so the reused screen is
				// restarted and resumed before onNewIntent and resumed again after it.
				while (stack.size() > i + 1)
					close(stack.size() - 1);
				stack.get(i).newIntent(intent).resume();
				return;
			}
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), intent);
			stack.add(c);
			// Stored before create, so a screen that finishes in onCreate with a result still
			// delivers it through close.
			requestCodes.put(c, requestCode);
			// one that finishes in onCreate is never started or shown, as on Android
			if (c.create().get().isFinishing()) {
				// Destroyed here so that close skips pause and stop on a screen that was never
				// started.
				c.destroy();
				close(stack.size() - 1);
			} else
				c.start().postCreate(null).resume().visible();
		} catch (ClassNotFoundException e) {
			// A component naming a class that isn't on the classpath fails the test.
			throw new AssertionError(e);
		}
	}

	void close(int index) {
		ActivityController<? extends Activity> c = stack.remove(index);
		Activity a = c.get();
		// A screen already destroyed, by the app or in open, is only unlinked here.
		if (!a.isDestroyed())
			c.pause().stop().destroy();
		Integer code = requestCodes.remove(c);
		// Results are delivered, and the screen below resumed, only when the removed screen was
		// the top and another remains under it.
		if (index == stack.size() && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			// a tab host passes the result on to its tab's activity, which asked for it (Robolectric
			// loses the tab's id)
			if (code != null && code >= 0 && below.get() instanceof ActivityGroup)
				shadowOf(((ActivityGroup) below.get()).getLocalActivityManager().getCurrentActivity())
						.callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			else if (code != null && code >= 0)
				shadowOf(below.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(),
						shadowOf(a).getResultIntent());
			// restart then resume brings the screen below back from stopped, as Android does when
			// the screen over it goes away.
			below.restart().resume();
		}
	}

	android.content.pm.ActivityInfo activityInfo(String name) {
		try {
			return app.getPackageManager().getActivityInfo(
					new android.content.ComponentName(app, name), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		// A service the app bound before starting it is reused here, so binding and starting share
		// one instance. That instance already exists, so create is not called on it again.
		Service s = services.containsKey(name) ? services.get(name) : boundService(intent);
		if (s == null) {
			try {
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, s);
		}
		// Called directly with flags 0 and start id 1 on every start, so the id never counts up,
		// and the returned restart mode is ignored.
		s.onStartCommand(intent, 0, 1);
	}

	/** The instance a bindService call created (robolectric.bindRealServices), as Android keeps one. */
	static Service boundService(Intent intent) {
		try {
			// Reaches into Robolectric's private records by field name. If those fields are
			// renamed, the reflection fails and the test stops with an AssertionError rather than
			// building a second instance.
			Object shadow = Shadow.extract(InstrumentationRegistry.getInstrumentation());
			Field bound = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
			bound.setAccessible(true);
			Object services = bound.get(shadow);
			Field records = services.getClass().getDeclaredField("records");
			records.setAccessible(true);
			// Records are looked up by the intent's component; null means no service of that class
			// is bound.
			Object record = ((Map<?, ?>) records.get(services)).get(intent.getComponent());
			if (record == null)
				return null;
			Field service = record.getClass().getDeclaredField("service");
			service.setAccessible(true);
			return (Service) service.get(record);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The dialog on top of the current screen, if one shows. */
	public Dialog dialog() {
		// the last one shown that still shows: a dialog shown and closed later leaves an earlier one up
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** A view of the window on top: the showing dialog, else the current screen. */
	public <T extends View> T view(int id) {
		View v = null;
		// A showing dialog covers the screen, so its views are searched first.
		if (dialog() != null)
			v = dialog().findViewById(id);
		// the current tab's screen first: the tab host's own search can find a view of a hidden tab, and
		// a tab's activity has a window of its own, which it skips
		if (v == null && current() instanceof ActivityGroup)
			v = ((ActivityGroup) current()).getLocalActivityManager().getCurrentActivity().findViewById(id);
		if (v == null && current() != null)
			v = current().findViewById(id);
		// The cast to T is unchecked, so asking for the wrong view type fails at the caller's
		// assignment with a ClassCastException.
		if (v == null)
			throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + current());
		@SuppressWarnings("unchecked")
		T t = (T) v;
		return t;
	}

	public void click(int id) {
		// performClick runs the view's click listener as a tap would, and settle then lets the
		// work it posts finish.
		view(id).performClick();
		settle();
	}

	/**
	 * setText fires the field's text watchers but sends no key events, and nothing settles
	 * afterwards, so work the text triggers runs at the next action.
	 */
	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	public void menu(int id) {
		shadowOf(current()).clickMenuItem(id);
		settle();
	}

	/** Presses a dialog button: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
	public void button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	/** Taps row {@code position} of the list view {@code id} (of another view group: its child, as a tab). */
	public void row(int id, int position) {
		View v = view(id);
		// A view group that is no adapter view, such as a tab bar, gets its child at that index
		// clicked directly.
		if (!(v instanceof AdapterView)) {
			((ViewGroup) v).getChildAt(position).performClick();
			settle();
			return;
		}
		AdapterView<?> list = (AdapterView<?>) v;
		// The row's view is scrolled into sight first, and its id comes from the adapter, since a
		// real tap passes both to the listener.
		list.performItemClick(shown(list, position), position, list.getAdapter().getItemId(position));
		settle();
	}

	/** Long-presses row {@code position} of the list view {@code id}: its listener, else its context menu. */
	public void hold(int id, int position) {
		AbsListView list = view(id);
		View child = shown(list, position);
		AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		// Falls back to the context menu only when no listener is set or the listener returns
		// false, as Android does with an unconsumed long press.
		if (l == null || !l.onItemLongClick(list, child, position, list.getItemIdAtPosition(position)))
			list.showContextMenuForChild(child);
		settle();
	}

	/** The view of the row, scrolled into sight first as a user does (again if the app moved the list, as on loading more). */
	View shown(AdapterView<?> list, int position) {
		// Positions run from 0 to getCount() - 1; any other position fails at once.
		if (position < 0 || position >= list.getCount())
			throw new IllegalArgumentException("no row " + position + ": the list has " + list.getCount() + " rows");
		// At most three tries. If the row still isn't in sight, getChildAt gets an index outside
		// the shown children and returns null.
		for (int k = 0; k < 3 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); k++) {
			list.setSelection(position);
			settle();
		}
		// Children are only the rows in sight, so the index is relative: with rows 10 to 15 shown,
		// row 12 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The back key, to the window on top (a dialog, else the screen and its focused tab). */
	public void back() {
		Window window = dialog() != null ? dialog().getWindow() : current().getWindow();
		// Both halves are sent because Android acts on back when the key comes up, after it has
		// tracked the key going down.
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Writes a PNG of what is on the screen (and a dialog over it) to {@code file}. */
	public void screenshot(File file) throws Exception {
		View decor = current().getWindow().getDecorView();
		// The size is at least 1 by 1, since createBitmap rejects a zero width or height, as a
		// window not yet laid out has.
		int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawNow(decor);
		decor.draw(canvas);
		if (dialog() != null) {
			View top = dialog().getWindow().getDecorView();
			drawNow(top);
			// Dims the screen with black at alpha 120 of 255, then centers the dialog's window
			// over it.
			canvas.drawARGB(120, 0, 0, 0);
			canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		// Creates any missing folders of the path. Quality 100 is passed, but PNG is lossless and
		// ignores it.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A frame drawn now: animations are at the clock's time, as the phone's frame time would have them. */
	static void drawNow(View window) {
		Object info = ReflectionHelpers.getField(window, "mAttachInfo");
		// A view not attached to a window has no attach info, so it is drawn at its old time.
		if (info != null)
			ReflectionHelpers.setField(info, "mDrawingTime", SystemClock.uptimeMillis());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns early, so the caller's loop goes on and a
			// later blocking call sees the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/** The sharing app's provider: content://AUTHORITY/N is the Nth file shared, with its name and size. */
	public static class SharedFiles extends ContentProvider {
		static final String AUTHORITY = "com.example.files";
		/**
		 * Static and kept in the order shared, so it serves every provider instance and call
		 * alike; entry N-1 serves URI N.
		 */
		static final List<File> files = new ArrayList<>();

		static File file(Uri uri) {
			// A last segment that isn't a number, or is out of range, throws, so only URIs made by
			// share resolve.
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With no projection, the name and size columns are returned. Any other requested
			// column is null in the single row.
			String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
			MatrixCursor cursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				row[i] = columns[i].equals(OpenableColumns.SIZE) ? (Object) file(uri).length()
						: columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file(uri).getName() : null;
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file is opened read-only whatever mode is asked for.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/*
	 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep a fake tab
	 * list and start no tab activity; these empty ones (robolectric.properties) let the real classes
	 * run, so a tab's activity runs through LocalActivityManager as on a phone.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealRemoveDialog {
	}

	/**
	 * Both tab shadows extend RealRemoveDialog, so tab hosts, which are activities too, keep the
	 * dialog handling below.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealRemoveDialog {
	}

	/**
	 * Robolectric's removeDialog forgets the dialog but leaves it showing; Android dismisses it. And
	 * Android prepares a managed dialog each time it shows it, Robolectric only when it makes it.
	 */
	@Implements(Activity.class)
	public static class RealRemoveDialog extends ShadowActivity {
		@Implementation
		protected void removeDialog(int id) {
			// Dismissed first as on Android; otherwise a removed dialog stays showing and dialog()
			// would still return it.
			if (getDialogById(id) != null)
				getDialogById(id).dismiss();
			super.removeDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Calls Activity's three-argument onPrepareDialog, which on Android calls the
			// two-argument one, so a screen overriding either form sees every show. A dialog not
			// yet made is left to super, which creates and prepares it.
			if (getDialogById(id) != null)
				ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, getDialogById(id)), ClassParameter.from(Bundle.class, args));
			return super.showDialog(id, args);
		}
	}

	/**
	 * Empty, so the real TabHost code runs instead of Robolectric's fake tab list.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty as well, so TabSpec's own code builds the tabs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
