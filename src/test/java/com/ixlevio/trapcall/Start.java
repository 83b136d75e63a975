/*
 * Runs the app under Robolectric the way a phone would and reports what the user and the page see.
 * launch grants permissions, sets up contacts, telephony and connectivity, starts the activity and
 * the service it asks for, then waits for the page. tap, ring and text each drive one kind of
 * input and then settle the loopers. show prints only what changed, keeping its counters and
 * last-seen values in fields. The tests share launch, tap, ring, text, settle and await, while the
 * start test reads its steps from system properties.
 */
package com.ixlevio.trapcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevio.trapcall.host.CallerIDServer;
import com.ixlevio.trapcall.host.ContactsProvider;
import com.ixlevio.trapcall.host.PhoneRunner;
import com.ixlevio.trapcall.host.ShadowPhone;
import com.ixlevio.trapcall.host.WebappServer;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start (see README): TrapCall launched under Robolectric as Android would, against the
 * stand-in servers of stubs/host, printing what the user and the page get. Run with
 * mvn test -Dtest=Start and these settings:
 *   -Dbuild=N -Dminimum=M  the web app server's build settings (1 and 1)
 *   -Dpage="STEP ..."      the page's taps and the user's input, in order: a command:// link,
 *                          type:TEXT, press:BUTTON, header:0|1, menu, menu:INDEX, pick:NAME, back, resume
 *   -Dring=NUMBER          a ring for the BootService that TrapCall started (empty: a hidden number)
 *   -Dsms=NUMBER           a text from that number
 *   -Dstate=DIR            keeps the app's files, database and settings from one start to the next
 */
@RunWith(PhoneRunner.class)
public class Start {

	/**
	 * Robolectric's application for the running test; the services and shadows below are all
	 * looked up from it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<TrapCall> controller;
	TrapCall activity;
	WebView webView;
	BootService bootService;
	/**
	 * The last page handed to onPageFinished; loaded compares against it by identity so each page
	 * is finished once.
	 */
	ShadowWebView.LoadDataWithBaseURL page;
	/**
	 * These fields are show's memory: what it last printed, and how many dialogs, toasts and log
	 * items it has already reported.
	 */
	ShadowWebView.LoadDataWithBaseURL shownPage;
	String lastScreen;
	String lastJs;
	int dialogs;
	int toasts;
	int logs;
	RoboMenu menu;

	@Test
	public void start() throws Exception {
		// The state folder is copied into the app's data directory before launch and back after,
		// so settings carry over from one run to the next.
		Path state = Paths.get(System.getProperty("state", "target/start-state"));
		Path data = app.getFilesDir().getParentFile().toPath();
		copy(state, data);
		WebappServer server = new WebappServer(0, Integer.getInteger("build", 1), Integer.getInteger("minimum", 1));
		CallerIDServer callerID = new CallerIDServer();
		launch(server.url(), callerID.lookupURL());
		show();
		// Steps are split on whitespace, so a step holds no space; the decoded kinds can carry one
		// as %20.
		for (String step : System.getProperty("page", "").trim().split("\\s+")) {
			if (step.length() > 0) {
				System.out.println("> " + step);
				tap(step);
				show();
			}
		}
		// A ring runs only when the property is set, so -Dring= with no value rings with an empty,
		// hidden number.
		if (System.getProperty("ring") != null) {
			System.out.println("> ring from '" + System.getProperty("ring") + "'");
			ring(System.getProperty("ring"));
			show();
		}
		if (System.getProperty("sms") != null) {
			System.out.println("> text from " + System.getProperty("sms") + ": " + (text(System.getProperty("sms")) ? "aborted" : "delivered"));
		}
		copy(data, state);
		server.stop();
		callerID.stop();
	}

	/** Starts TrapCall as the launcher would, and the BootService it asks for. */
	TrapCall launch(String webappUrl, String lookupURL) throws Exception {
		// Granting every requested permission up front lets the app take its permission-checked
		// paths.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// Registering the contacts provider under the real authority makes ContactsContract
		// queries reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setLine1Number("+1 (212) 555-0100");
		phone.setVoiceMailNumber("+1 212 555 0199");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setBackgroundDataSetting(true);
		controller = Robolectric.buildActivity(TrapCall.class);
		activity = controller.get();
		// The web app URL is set between build and setup, so it is in place when setup runs the
		// activity's lifecycle.
		activity._urlWebapp = webappUrl;
		controller.setup();
		// webvBrowser is static on TrapCall and is read only after setup has filled it.
		webView = TrapCall.webvBrowser;
		// The phone's data connection comes up once BootService has started, with the caller-ID setting pointed at the stub
		shadowOf(connectivity).setActiveNetworkInfo(null);
		bootService = Robolectric.buildService(BootService.class, shadowOf(app).getNextStartedService()).create().get();
		// callerIDSocket is private, so reflection reaches it to replace the lookup URL.
		Field socket = BootService.class.getDeclaredField("callerIDSocket");
		socket.setAccessible(true);
		((CallerIDSocket) socket.get(bootService)).socketAddressLookupURL = lookupURL;
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Waits, for ten seconds at the most, until the status shows an Unable message or a page
		// has been given and finished.
		await(() -> status().startsWith("Unable") || loaded());
		settle(500);
		// A second loaded call finishes a page given during the settle, such as one that replaced
		// the first.
		loaded();
		return activity;
	}

	/** Lets the app's threads and main looper run for a while. */
	void settle(long millis) throws InterruptedException {
		// The loop runs at least once even for zero. The final idle runs work posted just before
		// the deadline.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app run until it is done, for ten seconds at the most. */
	void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms make the ten-second ceiling. Running out of time returns quietly, so
		// callers assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			settle(50);
		}
	}

	/** The WebView engine's part: when the WebView has been given a page, it finishes loading it. */
	boolean loaded() {
		ShadowWebView.LoadDataWithBaseURL given = shadowOf(webView).getLastLoadDataWithBaseURL();
		// Comparing by identity means the same page object is finished only once, so repeated
		// calls do nothing more.
		if (given == null || given == page) {
			return false;
		}
		page = given;
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
		// Idling after the callback runs the work it posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	String status() {
		return ((TextView) activity.findViewById(R.id.txt_status)).getText().toString();
	}

	String visible(int id) {
		int visibility = activity.findViewById(id).getVisibility();
		// Any visibility other than VISIBLE or GONE is reported as invisible.
		return visibility == View.VISIBLE ? "visible" : visibility == View.GONE ? "gone" : "invisible";
	}

	/** One of the page's taps or the user's input. */
	void tap(String step) throws Exception {
		// For every step but a command link, the text after the first colon is URL-decoded:
		// pick:A%20B gives A B.
		String value = step.startsWith("command:") ? step : URLDecoder.decode(step.substring(step.indexOf(':') + 1), "UTF-8");
		if (step.startsWith("command:")) {
			String before = shadowOf(webView).getLastLoadedUrl();
			// The command link goes to the WebViewClient as a navigation for the app to intercept.
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, step);
			if (step.startsWith("command://executeajax")) {
				// An ajax answer comes from another thread, so this waits until the last loaded
				// URL is a different object; != compares references.
				await(() -> shadowOf(webView).getLastLoadedUrl() != before);
			}
		} else if (step.startsWith("type:")) {
			ViewGroup box = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
			((EditText) box.getChildAt(0)).setText(value);
		} else if (step.startsWith("press:")) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// -3 to -1 are the neutral, negative and positive button ids, so every button of the
			// dialog is checked against the label.
			for (int which = -3; which <= -1; which++) {
				Button button = dialog.getButton(which);
				if (button != null && button.getText().toString().equals(value)) {
					button.performClick();
				}
			}
		} else if (step.startsWith("header:")) {
			activity.findViewById(value.equals("0") ? R.id.btnHeaderLeft : R.id.btnHeaderRight).performClick();
		} else if (step.equals("menu")) {
			// menu builds a fresh menu through onPrepareOptionsMenu and keeps it for menu:INDEX,
			// so menu must come first.
			menu = new RoboMenu(activity);
			activity.onPrepareOptionsMenu(menu);
			System.out.println(menu.size() == 0 ? "  menu: empty" : "  menu:");
			for (int x = 0; x < menu.size(); x++) {
				MenuItem item = menu.getItem(x);
				int icon = item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
				System.out.println("    " + item.getItemId() + ": " + item.getTitle() + (icon == 0 ? "" : " [" + app.getResources().getResourceEntryName(icon) + "]"));
			}
		} else if (step.startsWith("menu:")) {
			// INDEX is looked up as an item id with findItem, which matches the ids that menu
			// prints.
			activity.onOptionsItemSelected(menu.findItem(Integer.parseInt(value)));
		} else if (step.startsWith("pick:")) {
			// Lists the provider's phone rows with ids and display names. Every row whose name
			// matches sends a picker result with that row's URI.
			Cursor phones = app.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "phones"),
					new String[] { Phone._ID, Phone.DISPLAY_NAME }, null, null, null);
			while (phones.moveToNext()) {
				if (value.equals(phones.getString(1))) {
					shadowOf(activity).receiveResult(ContactAccessor.getInstance().getPickContactIntent(), TrapCall.RESULT_OK,
							new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, phones.getLong(0))));
				}
			}
			phones.close();
		} else if (step.equals("back")) {
			// onBackPressed runs only when onKeyDown doesn't consume the key.
			if (!activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
				activity.onBackPressed();
			}
		} else if (step.equals("resume")) {
			// Pausing and resuming makes the activity's resume run again.
			controller.pause().resume();
		}
		// Every step ends with 300 ms of settle so its effects are in place for the next step.
		settle(300);
	}

	/** The phone rings for the BootService; prints whether the call was ended. */
	void ring(String number) throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// ShadowPhone.endedCalls is a static count; comparing it with the value before the ring
		// tells whether this ring ended a call.
		int ended = ShadowPhone.endedCalls;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// 1.5 seconds gives the service time to react to the ringing state before the outcome is
		// read.
		settle(1500);
		System.out.println("  call " + (ShadowPhone.endedCalls > ended ? "ended (ringer mode " + ShadowPhone.ringerAtEnd + " then)" : "rings on")
				+ ", ringer mode now " + audio.getRingerMode());
	}

	/** The phone delivers a text as an ordered broadcast; answers whether a receiver aborted it. */
	boolean text(String number) throws InterruptedException {
		// The flag is an array so the anonymous receiver can set it.
		final boolean[] passed = { false };
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// In an ordered broadcast higher priorities run first, so at -1000 this receiver is
		// reached only if no receiver before it aborted.
		filter.setPriority(-1000);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passed[0] = true;
			}
		}, filter);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { ShadowPhone.smsPdu(number, "hello") });
		app.sendOrderedBroadcast(sms, null);
		settle(200);
		// True means aborted: the low-priority receiver never ran.
		return !passed[0];
	}

	/** Prints what changed on the screen and what the page was given since the last call. */
	void show() {
		loaded();
		// The screen line is printed only when it differs from the one printed last.
		String screen = "  status: " + status() + "; splash " + visible(R.id.view_Splash) + ", progress " + visible(R.id.view_Progress)
				+ ", browser " + visible(R.id.webv_Browser) + ", header " + visible(R.id.layout_header);
		if (!screen.equals(lastScreen)) {
			System.out.println(screen);
		}
		lastScreen = screen;
		// Pages and scripts are compared by identity, and dialogs, toasts and logs are counted, so
		// each is printed once.
		if (page != shownPage) {
			System.out.println("  page: " + (page == null ? "none" : page.baseUrl + "\n" + page.data));
		}
		shownPage = page;
		String js = shadowOf(webView).getLastLoadedUrl();
		if (js != null && js != lastJs) {
			System.out.println("  page gets: " + js);
		}
		lastJs = js;
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			AlertDialog dialog = (AlertDialog) shown.get(dialogs);
			StringBuilder buttons = new StringBuilder();
			for (int which = -3; which <= -1; which++) {
				Button button = dialog.getButton(which);
				buttons.append(button == null || button.getVisibility() != View.VISIBLE ? "" : " [" + button.getText() + "]");
			}
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + buttons);
		}
		List<Toast> shownToasts = shadowOf(app).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++) {
			Toast toast = shownToasts.get(toasts);
			System.out.println("  toast: " + text(toast));
		}
		Intent started;
		// Draining both queues leaves them empty for anyone reading them after show.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("  activity started: " + describe(started));
		}
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("  service started: " + started.getComponent().getShortClassName());
		}
		List<ShadowLog.LogItem> logged = ShadowLog.getLogs();
		for (; logs < logged.size(); logs++) {
			ShadowLog.LogItem item = logged.get(logs);
			// Only the two analytics tags, invalid commands and ajax aborts are echoed from the
			// log.
			if (item.tag.equals("FlurryAgent") || item.tag.equals("FiksuTrackingManager") || item.msg.startsWith("INVALID COMMAND") || item.msg.startsWith("ABORT")) {
				System.out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		if (activity.isFinishing()) {
			System.out.println("  app finished");
		}
	}

	static String describe(Intent intent) {
		// The text is the action, data, type and short class name, then each extra as key=value. A
		// nested Intent is described in parentheses and a string array is expanded. A dial to
		// 212-555-0100 gives android.intent.action.DIAL tel:2125550100.
		StringBuilder text = new StringBuilder(intent.getAction());
		text.append(intent.getDataString() == null ? "" : " " + intent.getDataString());
		text.append(intent.getType() == null ? "" : " " + intent.getType());
		if (intent.getComponent() != null) {
			text.append(" ").append(intent.getComponent().getShortClassName());
		}
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				text.append(", ").append(key).append("=").append(value instanceof Intent ? "(" + describe((Intent) value) + ")"
						: value instanceof String[] ? Arrays.toString((String[]) value) : value);
			}
		}
		return text.toString();
	}

	/** A toast's text: its own view's, or the text it was made with. */
	static CharSequence text(Toast toast) {
		try {
			// ShadowToast keeps a toast's text in a private field, so reflection reads it for
			// toasts made from text alone.
			Field text = ShadowToast.class.getDeclaredField("text");
			text.setAccessible(true);
			return toast.getView() == null ? (CharSequence) text.get(shadowOf(toast)) : text(toast.getView());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static CharSequence text(View view) {
		// Searches children depth-first and returns the first subtree with non-empty text.
		// Otherwise it gives the view's own text if it is a TextView, else an empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (text(((ViewGroup) view).getChildAt(i)).length() > 0) {
				return text(((ViewGroup) view).getChildAt(i));
			}
		}
		return view instanceof TextView ? ((TextView) view).getText() : "";
	}

	static void copy(Path from, Path to) throws Exception {
		// A missing source, as on a first run, copies nothing.
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets from and to sit on different file
				// systems.
				Path target = to.resolve(from.relativize(path).toString());
				// Files.walk lists a directory before what it holds, so each target directory
				// exists before files are copied into it.
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

}
