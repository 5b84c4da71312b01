/*
 * Drives the carrier lookup under Robolectric against a local CarrierCheckServer, whose base URL
 * goes into StaticHelper. Each device is picked through the ANDROID_ID setting. Tests record
 * callback tags in events, then check those tags, the ENGINE_CN and ENGINE_CH statics, the
 * remembered operator preferences and the views in the activity's content. Static fields are reset
 * before and after each test because they outlive it.
 */
package com.tornelor.fast.resonance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelor.fast.callback.DialogListener;
import com.tornelor.fast.callback.ResultCallback;
import com.tornelor.fast.stubs.CarrierCheckServer;
import com.tornelor.fast.utils.StaticHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarrierResolverTest {

	private static final String ERROR_MESSAGE = "No podemos identificarte";

	private CarrierCheckServer server;
	private Activity activity;
	private final StringBuilder events = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and getBaseUrl reports the chosen one.
		server = new CarrierCheckServer(0, "stubs/lines.txt");
		StaticHelper.BASE_URL = server.getBaseUrl();
		StaticHelper.ENGINE_CN = StaticHelper.ENGINE_CH = null;
		StaticHelper.DEBUG_RESONANCE = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		StaticHelper.BASE_URL = null;
		StaticHelper.ENGINE_CN = StaticHelper.ENGINE_CH = null;
		StaticHelper.DEBUG_RESONANCE = false;
	}

	@Test
	public void movistarLineByEitherHeader() {
		for (String secureId : new String[] { "movistar1", "movistar2" }) {
			resolveAndWait(secureId);

			assertCarrier("playon_spain_movistar", "Movistar");
		}
	}

	@Test
	public void identifiedLineGetsItsOperatorsChannel() {
		String[][] cases = { { "vodafone1", "playon_spain_vodafone", "Vodafone" },
				{ "yoigo1", "playon_spain_yoigo", "Yoigo" }, { "orange1", "playon_spain_orange", "Orange" },
				{ "other1", "playon_spain_orange", "Orange" } };

		for (String[] c : cases) {
			resolveAndWait(c[0]);

			assertCarrier(c[1], c[2]);
		}
	}

	@Test
	public void rememberedCarrierAnswersAtOnceWithoutServer() {
		// With the server down, only the remembered preference can give this answer. Events are
		// read without idling, so the result is expected synchronously and with no screen added.
		server.stop();
		preferences().edit().putBoolean("Yoigo", true).commit();

		resolve("yoigo1");

		assertEquals("result ", events.toString());
		assertEquals("playon_spain_yoigo", StaticHelper.ENGINE_CN);
		assertEquals("playon_spain_yoigo", StaticHelper.ENGINE_CH);
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void progressScreenWhileCheckingAndItsExitButton() {
		resolve("movistar1");

		assertNotNull(find(content(), "Verificaci\u00f3n en progreso"));
		// Index 1 relies on the progress layout order: title, progress bar, debug line, button.
		ProgressBar progressBar = (ProgressBar) ((ViewGroup) content().getChildAt(0)).getChildAt(1);
		assertTrue(progressBar.isIndeterminate());
		assertNotNull(activity.findViewById(9999));

		find(content(), "Salir").performClick();
		// The button labelled "Salir" goes to the exit listener's onNegative.
		assertEquals("exit- ", events.toString());

		// Lets the pending call finish within this test before tearDown stops the server.
		waitForAnswer();
	}

	@Test
	public void errorScreenWhenLineCannotBeIdentified() {
		for (String secureId : new String[] { "unknown", "other2", "stopped" }) {
			// A stopped server makes the connection fail, so this case covers getting no HTTP
			// answer at all.
			if (secureId.equals("stopped"))
				server.stop();

			resolveAndWait(secureId);

			assertNotNull(secureId, find(content(), ERROR_MESSAGE));
			assertNotNull(find(content(), "Info"));
			assertEquals("", events.toString());
			assertEquals(null, StaticHelper.ENGINE_CN);
		}

		// Events are not reset between these clicks, so the tags add up in order: "Atrás" is the
		// retry positive and "Salir" the retry negative.
		find(content(), "Atr\u00e1s").performClick();
		find(content(), "Salir").performClick();
		assertEquals("retry+ retry- ", events.toString());
	}

	@Test
	public void debugLineShowsLatestStep() {
		StaticHelper.DEBUG_RESONANCE = true;

		resolve("movistar1");
		TextView debugView = activity.findViewById(9999);
		// This is read before any idling, so the first text is set synchronously inside
		// resolveCarrier, and the answer must replace it.
		assertEquals("RESONANCE CALL (5)", debugView.getText().toString());

		waitForAnswer();
		assertEquals("RESONANCE ANSWER (9)", debugView.getText().toString());
	}

	private void resolve(String secureId) {
		events.setLength(0);
		// The stub keys its lines by secure id, so this picks which device row it answers for.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, secureId);

		// Each listener appends its own tag, + for positive and - for negative, so one string
		// records which callbacks ran and in what order.
		CarrierResolver.getInstance().resolveCarrier(activity, new ResultCallback() {
			@Override
			public void onResult() {
				events.append("result ");
			}
		}, new DialogListener() {
			@Override
			public void onPositive() {
				events.append("retry+ ");
			}

			@Override
			public void onNegative() {
				events.append("retry- ");
			}
		}, new DialogListener() {
			@Override
			public void onPositive() {
				events.append("exit+ ");
			}

			@Override
			public void onNegative() {
				events.append("exit- ");
			}
		});
	}

	private void resolveAndWait(String secureId) {
		// Clears what an earlier loop pass remembered, since a stored operator answers at once
		// without the server.
		preferences().edit().clear().commit();
		StaticHelper.ENGINE_CN = StaticHelper.ENGINE_CH = null;

		resolve(secureId);
		waitForAnswer();
	}

	// Idles the main looper until onResult or the error screen, for ten seconds at the most
	private void waitForAnswer() {
		long end = System.currentTimeMillis() + 10000;

		// The loop condition is checked after each idle, and idle runs what the background thread
		// posted to the main looper. The short sleep gives that thread time.
		while (!events.toString().contains("result") && find(content(), ERROR_MESSAGE) == null) {
			assertTrue("no answer in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void assertCarrier(String channel, String preference) {
		assertEquals("result ", events.toString());
		assertEquals(channel, StaticHelper.ENGINE_CN);
		assertEquals(channel, StaticHelper.ENGINE_CH);
		// The operator name is the preference key, set to true once that carrier is found.
		assertTrue(preference, preferences().getBoolean(preference, false));
	}

	private SharedPreferences preferences() {
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	private ViewGroup content() {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	private View find(View view, String text) {
		// Matches by prefix, depth first in child order, and returns the first hit; Buttons are
		// TextViews, so their labels match too.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
			return view;

		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);

			if (found != null)
				return found;
		}

		return null;
	}

}
