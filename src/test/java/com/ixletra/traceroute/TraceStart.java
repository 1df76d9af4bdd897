package com.ixletra.traceroute;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches TraceActivity as Android would, stores -Dmethod (ICMP or UDP) as the method
 * when given, types -Dhost when given (else the saved host stays), taps Trace and prints each row
 * and the closing toast. A plain "mvn test" leaves it out: mvn test -Dtest=TraceStart -Dhost=...
 */
@RunWith(RobolectricTestRunner.class)
public class TraceStart {
	@Test
	public void start() throws InterruptedException {
		String method = System.getProperty("method");
		if (method != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("pingmethodPref", method).commit();
		}
		TraceActivity activity = Robolectric.buildActivity(TraceActivity.class).setup().get();
		String toast = trace(activity, System.getProperty("host"));
		for (String row : rows(activity)) {
			System.out.println(row);
		}
		System.out.println(toast);
	}

	/** Types host when given, taps the button and returns the toast that ends the trace. */
	static String trace(TraceActivity activity, String host) throws InterruptedException {
		return waitForToast(tap(activity, host));
	}

	/** Types host when given and taps the button; returns the count of toasts shown before. */
	static int tap(TraceActivity activity, String host) {
		if (host != null) {
			((EditText) activity.findViewById(R.id.edittext)).setText(host);
		}
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.button).performClick();
		return toasts;
	}

	/** Runs the main looper until a toast comes after the given count of shown toasts. */
	static String waitForToast(int toasts) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Each table row as its columns' texts joined by " | ". */
	static List<String> rows(TraceActivity activity) {
		TableLayout table = activity.findViewById(R.id.tableLayout);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			List<String> columns = new ArrayList<>();
			for (int j = 0; j < row.getChildCount(); j++) {
				columns.add(((TextView) row.getChildAt(j)).getText().toString().replace('\u00a0', ' ').replace('\n', ' ').trim());
			}
			rows.add(String.join(" | ", columns));
		}
		return rows;
	}
}
