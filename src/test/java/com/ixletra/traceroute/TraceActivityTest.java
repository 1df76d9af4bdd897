/*
 * Robolectric tests that drive TraceActivity through its button, menu, table rows and preferences,
 * using the helpers of TraceStart to type a host, tap Trace and run the main looper until the
 * closing toast arrives. Each test writes its preferences through prefs() and commits them before
 * start() builds the activity, so the activity reads them when it loads. Traces, pings and the ASN
 * column depend on the addresses below being reachable. Tests that wait use wall-clock deadlines
 * and fail on the assertion that follows rather than hanging.
 */
package com.ixletra.traceroute;

import static com.ixletra.traceroute.TraceStart.rows;
import static com.ixletra.traceroute.TraceStart.tap;
import static com.ixletra.traceroute.TraceStart.trace;
import static com.ixletra.traceroute.TraceStart.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs through TraceActivity as Robolectric starts it; traces go to stubs/testnet.sh's network. */
@RunWith(RobolectricTestRunner.class)
public class TraceActivityTest {
	private static final String ROUTER = "10.77.1.2";
	private static final String TARGET = "10.77.2.2";
	/**
	 * Matches a row holding three decimal numbers separated by ", ", anywhere in it, such as
	 * "1.23, 0.98, 1.05".
	 */
	private static final String TIMES = ".*\\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+.*";

	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static TraceActivity start() {
		// setup() runs create, start, resume and visible, so the views and the menu are ready when
		// this returns.
		return Robolectric.buildActivity(TraceActivity.class).setup().get();
	}

	/**
	 * Rows come from TraceStart.rows, with columns joined by " | ", so the first column is the hop
	 * number and the second the address. The list must hold exactly two hops, router then target,
	 * each with three times.
	 */
	private static void assertHops(List<String> rows) {
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("1 | " + ROUTER) && rows.get(0).matches(TIMES));
		assertTrue(rows.get(1), rows.get(1).startsWith("2 | " + TARGET) && rows.get(1).matches(TIMES));
	}

	@Test
	public void icmpTraceListsHopsAndRemembersHost() throws Exception {
		prefs().putString("pingmethodPref", "ICMP").commit();
		TraceActivity activity = start();
		assertEquals("Trace complete", trace(activity, TARGET));
		assertHops(rows(activity));
		// A second, fresh activity showing TARGET in the host field proves that the host of the
		// last trace is saved.
		assertEquals(TARGET, ((EditText) start().findViewById(R.id.edittext)).getText().toString());
	}

	@Test
	public void icmpTraceStopsAtMaxHops() throws Exception {
		prefs().putString("pingmethodPref", "ICMP").putString("maxhopsPref", "1").commit();
		TraceActivity activity = start();
		assertEquals("Trace stop, 1 hops limit reached", trace(activity, TARGET));
		assertEquals(1, rows(activity).size());
	}

	@Test
	public void udpTraceListsHopsWithTheirAsn() throws Exception {
		// With no pingmethodPref stored, this runs the default method.
		TraceActivity activity = start();
		assertEquals("Trace complete", trace(activity, TARGET));
		assertHops(rows(activity));
		assertTrue(rows(activity).get(0).endsWith(" | AS64498"));
		assertTrue(rows(activity).get(1).endsWith(" | AS64499"));

		prefs().putBoolean("enableAsnLookup", false).commit();
		activity = start();
		assertEquals("Trace complete", trace(activity, TARGET));
		assertHops(rows(activity));
		// With the lookup off, the first row has only two columns, so the ASN column is left out
		// instead of being left blank.
		assertEquals(2, ((TableRow) ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildAt(0)).getChildCount());
	}

	@Test
	public void stopTraceCancels() throws Exception {
		prefs().putString("pingmethodPref", "ICMP").commit();
		TraceActivity activity = start();
		// tap returns the count of toasts shown so far, so waitForToast below waits only for a
		// toast that comes after the cancel.
		int toasts = tap(activity, TARGET);
		Button button = activity.findViewById(R.id.button);
		assertEquals("Stop trace", button.getText().toString());
		button.performClick();
		assertEquals("Trace", button.getText().toString());
		assertEquals("Trace canceled", waitForToast(toasts));
	}

	@Test
	public void inputErrorsEndWithTheirToast() throws Exception {
		TraceActivity activity = start();
		TableLayout table = activity.findViewById(R.id.tableLayout);
		// The extra row checks that a rejected host still clears the table: afterwards it must
		// hold no rows.
		table.addView(new TableRow(activity));
		assertEquals("enter host for traceroute", trace(activity, " "));
		assertEquals(0, table.getChildCount());

		// The reserved .invalid domain never resolves.
		assertEquals("Couldn't resolve nosuchhost.invalid", trace(activity, "nosuchhost.invalid"));

		File traceroute = new File(TracerouteInstaller.getTraceroutePath());
		// Clearing execute permission for every user breaks the traceroute binary, so the UDP path
		// reports the install failure. The finally block restores the permission so that later
		// tests can still run UDP traces.
		traceroute.setExecutable(false, false);
		try {
			assertEquals("Couldn't install traceroute. Sorry, UDP mode is unavailable", trace(activity, TARGET));
			Config config = new Config(activity);
			config.loadConfig();
			String[] end = new String[1];
			// run() executes on the test thread. The handler keeps the text of the message and
			// returns true once it holds text, marking the message handled, and idle() delivers
			// it.
			new TraceThread(new Handler(Looper.getMainLooper(), msg -> (end[0] = (String) msg.obj) != null), config, TARGET).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(end[0], end[0].startsWith("Trace failed: "));
		} finally {
			traceroute.setExecutable(true, false);
		}
	}

	@Test
	public void tappingRowPingsHopUntilOk() throws Exception {
		TraceActivity activity = start();
		assertEquals("Trace complete", trace(activity, TARGET));
		// Child 1 is the second hop, the target. Clicking its second column opens the ping dialog.
		TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildAt(1);
		row.getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TextView text = dialog.findViewById(R.id.ping_view);
		// (?s) lets ".*" span the dialog's lines. The ping count must be at least 1.
		String received = "(?s)Ping: " + TARGET + ".*Recv = [1-9].*";
		// One 20-second deadline covers both waits: the reply and the end of the ping process.
		long end = System.currentTimeMillis() + 20000;
		while (!text.getText().toString().matches(received) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(text.getText().toString(), text.getText().toString().matches(received));

		// The positive button must both close the dialog and end the ping process.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		while (pinging() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(pinging());
	}

	private static boolean pinging() {
		return ProcessHandle.current().descendants()
				.anyMatch(p -> p.info().commandLine().orElse("").endsWith("ping " + TARGET));
	}

	@Test
	public void shareSendsTraceText() throws Exception {
		TraceActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.share);
		// Before any trace, sharing shows a toast and starts nothing.
		assertEquals("Start trace first", ShadowToast.getTextOfLatestToast());

		trace(activity, TARGET);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share this trace", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Trace to " + TARGET, share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// Each hop is numbered and ended by "; ", and hops are separated by a blank line.
		assertTrue(text, text.startsWith("1. " + ROUTER + "; ") && text.contains("\n\n2. " + TARGET + "; "));
	}

	@Test
	public void rotationKeepsActivityAndRows() throws Exception {
		ActivityController<TraceActivity> controller = Robolectric.buildActivity(TraceActivity.class).setup();
		TraceActivity activity = controller.get();
		int toasts = tap(activity, TARGET);
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The same instance after the change shows the activity was not recreated, so the trace
		// tapped before rotating still finishes into the same table.
		assertSame(activity, controller.get());
		assertEquals("Trace complete", waitForToast(toasts));
		assertHops(rows(activity));
	}

	@Test
	public void optionsOpenPreferencesAndBadNumbersFallBack() {
		// "many" is not a number, so Config must fall back to 30 hops.
		prefs().putString("pingmethodPref", "ICMP").putString("maxhopsPref", "many").commit();
		TraceActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.options);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		Preference port = preferences.findPreference("portPref");
		// The port only matters for UDP, so it is disabled while ICMP is stored and enabled once
		// the listener accepts "UDP".
		assertFalse(port.isEnabled());
		Preference method = preferences.findPreference("pingmethodPref");
		assertTrue(method.getOnPreferenceChangeListener().onPreferenceChange(method, "UDP"));
		assertTrue(port.isEnabled());

		Config config = new Config(activity);
		config.loadConfig();
		assertEquals(30, config.getMaxhops());
	}

	@Test
	public void quitFinishes() {
		TraceActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.quit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharesFinderCallsStartPlacesWithExtras() {
		TraceActivity activity = start();
		IntentSender sender = new IntentSender(activity);
		// False at first because the package is not yet in the shadow package manager. The intents
		// are still started, and they are checked below.
		assertFalse(sender.isSharesFinderInstalled());
		sender.sharesFinderScanHost(TARGET);
		assertPlacesScan(activity, "255.255.255.255", "TCP");
		sender.sharesFinderScanSubnet(TARGET);
		assertPlacesScan(activity, "255.255.255.0", "ICMP");

		PackageInfo info = new PackageInfo();
		info.packageName = "com.ixletra.places";
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(sender.isSharesFinderInstalled());
	}

	private static void assertPlacesScan(TraceActivity activity, String netmask, String mode) {
		// getNextStartedActivity consumes intents in the order they were started, so each call
		// checks the intent of the call just before it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.ixletra.places", "com.ixletra.places.MainPlacesActivity"), intent.getComponent());
		assertTrue(intent.getBooleanExtra("NP_AUTOSTART", false));
		assertEquals(TARGET, intent.getStringExtra("NP_IP"));
		assertEquals(netmask, intent.getStringExtra("NP_NETMASK"));
		assertEquals(mode, intent.getStringExtra("NP_MODE"));
	}
}
