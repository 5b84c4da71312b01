/*
 * Works out which mobile operator the device is on, using a chain of HTTP calls to a carrier-check
 * service, then sets the engine identifiers in StaticHelper and calls the result callback.
 * resolveCarrier is the entry point: a flag cached in SharedPreferences ends it at once; otherwise
 * it shows a progress view and starts an index request. That request either yields a subscriber
 * identifier, which goes to a one-step number check, or falls back to a longer chain (first,
 * identify URL, third, fourth) whose listeners pass each response to the next handler. The
 * singleton shares secureId, msisdn, operator and the views across these asynchronous callbacks.
 * Any failure on the longer chain ends in showScreen, which swaps in the error view.
 */
package com.tornelor.fast.resonance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.tornelor.fast.callback.DialogListener;
import com.tornelor.fast.callback.ResponseListener;
import com.tornelor.fast.callback.ResultCallback;
import com.tornelor.fast.net.CallHandler;
import com.tornelor.fast.net.Request;
import com.tornelor.fast.utils.StaticHelper;
import com.tornelor.fast.utils.StreamParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one object is meant to exist; getInstance returns it, and every callback reads and writes
 * its fields.
 */
public class CarrierResolver {

	private DialogListener retryListener, exitListener;
	private View progressView, errorView;
	private ResultCallback resultCallback;
	/**
	 * Created on the first getInstance call, with no locking around the null check.
	 */
	private static CarrierResolver instance;
	/**
	 * Set together with msisdn by handleUserIdentification; read later by
	 * handleSubscriptionResponse and finishWithCarrier.
	 */
	private String operator;
	/**
	 * secureId is the device's ANDROID_ID, set by resolveCarrier before the first request and
	 * appended to every service URL built from getBaseUrl.
	 */
	String secureId, msisdn;
	TextView debugView;
	ScreenBuilder dialogBuilder;

	public static CarrierResolver getInstance() {

		if (instance == null)
			instance = new CarrierResolver();

		return instance;
	}

	/**
	 * Maps the operator name from the fourth-step response to an engine name and a preference
	 * flag, then hides the progress view and calls back. resolveCarrier checks that flag on its
	 * next run.
	 */
	private void finishWithCarrier(final Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(),
				Context.MODE_PRIVATE);

		// The operator is compared in lower case, so "VODAFONE" matches the first branch. A null
		// or unrecognised operator falls through to the last branch.
		if (operator != null && operator.toLowerCase().equals("vodafone")) {
			// commit() writes synchronously, so the flag is stored before the callback runs.
			sharedPrefs.edit().putBoolean("Vodafone", true).commit();

			StaticHelper.ENGINE_CN = "playon_spain_vodafone";
			StaticHelper.ENGINE_CH = "playon_spain_vodafone";
		} else if (operator != null && operator.toLowerCase().equals("yoigo")) {
			StaticHelper.ENGINE_CN = "playon_spain_yoigo";
			StaticHelper.ENGINE_CH = "playon_spain_yoigo";

			sharedPrefs.edit().putBoolean("Yoigo", true).commit();
		} else {
			StaticHelper.ENGINE_CN = "playon_spain_orange";
			StaticHelper.ENGINE_CH = "playon_spain_orange";

			sharedPrefs.edit().putBoolean("Orange", true).commit();
		}

		// Exceptions here are swallowed so that resultCallback is still reached.
		try {
			if (progressView != null)
				progressView.setVisibility(View.INVISIBLE);
		} catch (Throwable e) {
		}

		if (resultCallback != null) {
			resultCallback.onResult();
		}
	}

	/**
	 * Only screen 1, the error view, is handled; any other number does nothing. The view swap is
	 * posted to the UI thread because callers run inside network listeners. A context that is not
	 * an Activity throws a ClassCastException, which is swallowed.
	 */
	private void showScreen(final Context context, final int number) {
		if (number == 1) {
			try {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((Activity) context).setContentView(errorView);
					}
				});
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Parses the number-check reply as a JSON object with a "status" array. Every path, including
	 * an empty array and a parse failure, stores the same flag, sets the same engine names and
	 * calls back.
	 */
	private void handleMovistarStatus(final Context context, String responseBody) {

		if (StaticHelper.DEBUG_RESONANCE) {
			debugView.setText("RESONANCE ANSWER (9)");
			System.out.println("FAST RESONANCE ANSWER (9) " + responseBody);
		}

		try {
			JSONObject json = new JSONObject(responseBody);
			JSONArray status = json.getJSONArray("status");

			if (status.length() != 0) {
				boolean isActive = false;

				// Stops at the first entry whose packid is 18 or 19 and whose status is "active"
				// in any letter case; isActive does not change what happens next.
				for (int k = 0; k < status.length(); k++) {
					JSONObject object = status.getJSONObject(k);

					if (object.getInt("packid") == 18 || object.getInt("packid") == 19) {
						if (object.getString("status").toLowerCase().equals("active")) {
							isActive = true;
							break;
						}
					}
				}

				if (isActive) {
					context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit()
							.putBoolean("Movistar", true).commit();

					StaticHelper.ENGINE_CN = "playon_spain_movistar";
					StaticHelper.ENGINE_CH = "playon_spain_movistar";

					try {
						if (progressView != null)
							progressView.setVisibility(View.INVISIBLE);
					} catch (Throwable e) {
					}

					if (resultCallback != null) {
						resultCallback.onResult();
					}
				} else {
					context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit()
							.putBoolean("Movistar", true).commit();

					StaticHelper.ENGINE_CN = "playon_spain_movistar";
					StaticHelper.ENGINE_CH = "playon_spain_movistar";

					try {
						if (progressView != null)
							progressView.setVisibility(View.INVISIBLE);
					} catch (Throwable e) {
					}

					if (resultCallback != null) {
						resultCallback.onResult();
					}
				}
			} else {
				context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit()
						.putBoolean("Movistar", true).commit();

				StaticHelper.ENGINE_CN = "playon_spain_movistar";
				StaticHelper.ENGINE_CH = "playon_spain_movistar";

				try {
					if (progressView != null)
						progressView.setVisibility(View.INVISIBLE);
				} catch (Throwable e) {
				}

				if (resultCallback != null) {
					resultCallback.onResult();
				}
			}
		} catch (Throwable e) {
			// A missing "status" key, a non-JSON body or a null body all land here and finish
			// exactly like a successful parse.
			e.printStackTrace();

			context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit()
					.putBoolean("Movistar", true).commit();

			StaticHelper.ENGINE_CN = "playon_spain_movistar";
			StaticHelper.ENGINE_CH = "playon_spain_movistar";

			try {
				if (progressView != null)
					progressView.setVisibility(View.INVISIBLE);
			} catch (Throwable f) {
			}

			if (resultCallback != null) {
				resultCallback.onResult();
			}
		}
	}

	/**
	 * Parses the fourth-step reply with StreamParser and decides between finishWithCarrier and the
	 * error screen. It relies on msisdn and operator having been set by handleUserIdentification.
	 */
	private void handleSubscriptionResponse(final Context context, String code, String body) {
		try {
			if (StaticHelper.DEBUG_RESONANCE) {
				debugView.setText("RESONANCE ANSWER (8)");
				System.out.println("FAST RESONANCE ANSWER (8) " + body);
			}

			// Tab characters are removed before the body is encoded as UTF-8 and parsed.
			body = body.replaceAll("\t", "");
			ByteArrayInputStream stream = new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8")));
			JSONObject response = StreamParser.getInstance().parse(stream);

			String status = null, subStatus = null;

			try {
				JSONObject checkSubscription = response.getJSONObject("checkSubscription");
				status = checkSubscription.getString("status");
				subStatus = checkSubscription.getJSONObject("subscription").getString("status");

				// Finishes when both statuses are "OK", or when the msisdn has more than three
				// characters and the operator is one of the three names. Example: status "KO",
				// msisdn "600123456", operator "Orange" still reaches finishWithCarrier.
				if ((status.equals("OK") && subStatus.equals("OK"))
						|| ((msisdn.length() > 3) && (operator.toLowerCase().equals("vodafone")
								|| operator.toLowerCase().equals("orange") || operator.toLowerCase().equals("yoigo")))) {
					finishWithCarrier(context);
				} else
					showScreen(context, 1);
			} catch (Throwable e) {
				// Reached when checkSubscription or its nested subscription object is missing; the
				// same msisdn and operator test then decides on its own.
				e.printStackTrace();

				if ((msisdn.length() > 3) && (operator.toLowerCase().equals("vodafone")
						|| operator.toLowerCase().equals("orange") || operator.toLowerCase().equals("yoigo")))
					finishWithCarrier(context);
				else
					showScreen(context, 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			if ((msisdn.length() > 3) && (operator.toLowerCase().equals("vodafone")
					|| operator.toLowerCase().equals("orange") || operator.toLowerCase().equals("yoigo")))
				finishWithCarrier(context);
			else
				showScreen(context, 1);
		}
	}

	/**
	 * Sends the third request, carrying the token from the identify response. A 200 reply goes to
	 * handleUserIdentification; any other code shows the error screen.
	 */
	private void requestThirdPartyCheck(final Context context, JSONObject response) {
		try {
			Request request = new Request();
			request.listener = new ResponseListener() {
				@Override
				public void onResponse(String responseCode, String responseBody) {
					if (StaticHelper.DEBUG_RESONANCE) {
						debugView.setText("RESONANCE ANSWER (6)");
						System.out.println("FAST RESONANCE ANSWER (6) " + responseBody);
					}

					// Response codes arrive as strings, so the comparison is with "200" and not
					// with a number.
					if (!responseCode.equals("200")) {
						showScreen(context, 1);
						return;
					}

					handleUserIdentification(context, responseCode, responseBody);
				}
			};

			if (StaticHelper.DEBUG_RESONANCE) {
				debugView.setText("RESONANCE CALL (2)");
				System.out.println("FAST RESONANCE CALL (2)");
			}

			// getString throws when "token" is absent; the catch below then shows the error screen
			// and no request is sent.
			CallHandler.execute(request, new String[] { getBaseUrl() + "/DRM/resonance.php?type=third&token="
					+ response.getString("token") + "&secureId=" + secureId });
		} catch (Throwable e) {
			e.printStackTrace();

			showScreen(context, 1);
		}
	}

	// The service host is assembled piece by piece
	private String getBaseUrl() {
		// A non-null StaticHelper.BASE_URL overrides the built-in host; otherwise the default
		// string is built by concatenation.
		if (StaticHelper.BASE_URL != null)
			return StaticHelper.BASE_URL;

		String url = "";
		url += "https://";
		url += "drm";
		url += ".";
		url += "carrier";
		url += "-";
		url += "check";
		url += ".example";
		return url;
	}

	/**
	 * Starts the longer chain by delegating to requestFirstCheck with an empty string.
	 */
	private void startIndexCheck(final Context context) {

		requestFirstCheck(context, "");
	}

	/**
	 * Requires a JSON object whose "status" is exactly "OK" (case-sensitive) to continue to the
	 * third request. Any other value, or a missing key, shows the error screen.
	 */
	private void handleIdentifyResponse(final Context context, String body) {
		try {
			if (StaticHelper.DEBUG_RESONANCE) {
				debugView.setText("RESONANCE ANSWER (10)");
				System.out.println("FAST RESONANCE ANSWER (10) " + body);
			}

			JSONObject result = new JSONObject(body);

			if (result.getString("status").equals("OK")) {
				requestThirdPartyCheck(context, result);
			} else {
				showScreen(context, 1);
			}

		} catch (Throwable e) {
			e.printStackTrace();

			showScreen(context, 1);
		}
	}

	/**
	 * Parses the third-step reply, stores the subscriber number and operator, and sends the fourth
	 * request, whose 200 reply goes to handleSubscriptionResponse.
	 */
	private void handleUserIdentification(final Context context, String code, String body) {
		try {
			body = body.replaceAll("\t", "");
			ByteArrayInputStream stream = new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8")));
			JSONObject response = StreamParser.getInstance().parse(stream);

			Request request = new Request();
			request.listener = new ResponseListener() {
				@Override
				public void onResponse(String responseCode, String responseBody) {
					if (StaticHelper.DEBUG_RESONANCE) {
						debugView.setText("RESONANCE ANSWER (7)");
						System.out.println("FAST RESONANCE ANSWER (7) " + responseBody);
					}

					if (!responseCode.equals("200")) {
						showScreen(context, 1);
						return;
					}

					handleSubscriptionResponse(context, responseCode, responseBody);
				}
			};

			try {
				// Both values are stored in fields before the request goes out, because
				// handleSubscriptionResponse and finishWithCarrier read them later from another
				// callback.
				msisdn = response.getJSONObject("checkIdentifyUser").getString("msisdn");
				operator = response.getJSONObject("checkIdentifyUser").getString("operator");

				if (StaticHelper.DEBUG_RESONANCE) {
					debugView.setText("RESONANCE CALL (1)");
					System.out.println("FAST RESONANCE CALL (1)");
				}

				CallHandler.execute(request, new String[] { getBaseUrl() + "/DRM/resonance.php?type=fourth&msisdn="
						+ msisdn + "&secureId=" + secureId });
			} catch (Throwable e) {
				e.printStackTrace();

				showScreen(context, 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			showScreen(context, 1);
		}
	}

	/**
	 * Reads "identifyUrl.url" from the first-step reply and requests that URL. A 200 reply goes to
	 * handleIdentifyResponse.
	 */
	private void handleIdentifyUrlResponse(final Context context, String responseBody) {
		try {
			responseBody = responseBody.replaceAll("\t", "");
			ByteArrayInputStream stream = new ByteArrayInputStream(responseBody.getBytes(Charset.forName("UTF-8")));
			JSONObject response = StreamParser.getInstance().parse(stream);

			Request request = new Request();
			request.listener = new ResponseListener() {
				@Override
				public void onResponse(String responseCode, String responseBody) {
					if (StaticHelper.DEBUG_RESONANCE) {
						debugView.setText("RESONANCE ANSWER (5)");
						System.out.println("FAST RESONANCE ANSWER (5) " + responseBody);
					}

					if (!responseCode.equals("200")) {
						showScreen(context, 1);
						return;
					}

					handleIdentifyResponse(context, responseBody);
				}
			};

			try {
				String url = response.getJSONObject("identifyUrl").getString("url");

				if (StaticHelper.DEBUG_RESONANCE) {
					debugView.setText("RESONANCE CALL (3)");
					System.out.println("FAST RESONANCE CALL (3)");
				}

				// The URL is used exactly as the server returned it, without getBaseUrl or
				// secureId.
				CallHandler.execute(request, new String[] { url });
			} catch (Throwable e) {
				e.printStackTrace();

				showScreen(context, 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			showScreen(context, 1);
		}
	}

	/**
	 * Checks the subscriber identifier taken from the index reply. The listener skips the
	 * status-code check, so any body, including an error page, goes to handleMovistarStatus.
	 */
	private void requestMsisdnCheck(final Context context, String msisdn) {
		try {
			Request request = new Request();
			request.listener = new ResponseListener() {
				@Override
				public void onResponse(String responseCode, String responseBody) {
					if (StaticHelper.DEBUG_RESONANCE) {
						debugView.setText("RESONANCE ANSWER (12)");
						System.out.println("FAST RESONANCE ANSWER (12) " + responseBody);
					}

					handleMovistarStatus(context, responseBody);
				}
			};

			if (StaticHelper.DEBUG_RESONANCE) {
				debugView.setText("RESONANCE CALL (4)");
				System.out.println("FAST RESONANCE CALL (4)");
			}

			CallHandler.execute(request,
					new String[] { getBaseUrl() + "/DRM/movistar.php?type=first&msisdn=" + msisdn + "&secureId=" + secureId });
		} catch (Throwable e) {
			e.printStackTrace();

			showScreen(context, 1);
		}
	}

	/**
	 * Sends the first request of the longer chain. Its 200 reply goes to
	 * handleIdentifyUrlResponse; any other code or an exception shows the error screen.
	 */
	private void requestFirstCheck(final Context context, String url) {

		try {
			Request request = new Request();

			try {
				request.listener = new ResponseListener() {
					@Override
					public void onResponse(String responseCode, String responseBody) {

						if (StaticHelper.DEBUG_RESONANCE) {
							debugView.setText("RESONANCE ANSWER (4)");
							System.out.println("FAST RESONANCE ANSWER (4) " + responseBody);
						}

						if (!responseCode.equals("200")) {
							showScreen(context, 1);
							return;
						}

						handleIdentifyUrlResponse(context, responseBody);
					}
				};

				if (StaticHelper.DEBUG_RESONANCE) {
					debugView.setText("RESONANCE CALL (6)");
					System.out.println("FAST RESONANCE CALL (6) ");
				}

				CallHandler.execute(request, new String[] { getBaseUrl() + "/DRM/resonance.php?type=first"
																+ "&secureId=" + secureId });
			} catch (Throwable e) {
				e.printStackTrace();

				showScreen(context, 1);
			}
		} catch (Throwable e) {
			e.printStackTrace();

			showScreen(context, 1);
		}
	}

	/**
	 * Needs an Activity as context, because it casts it to set the content view. A cached operator
	 * flag ends the call with a synchronous callback and no network traffic.
	 */
	public void resolveCarrier(final Context context, ResultCallback callback, DialogListener retryListener,
							   DialogListener exitListener) {
		// The callback is written through the static instance, so getInstance must have run first
		// or this line throws a NullPointerException.
		instance.resultCallback = callback;

		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		// Flags are checked in a fixed order, and the first true one wins. If more than one is
		// stored, the earlier branch decides.
		if (sharedPrefs.getBoolean("Movistar", false)) {
			StaticHelper.ENGINE_CN = "playon_spain_movistar";
			StaticHelper.ENGINE_CH = "playon_spain_movistar";

			if (resultCallback != null) {
				resultCallback.onResult();
			}

			return;
		} else if (sharedPrefs.getBoolean("Orange", false)) {
			StaticHelper.ENGINE_CN = "playon_spain_orange";
			StaticHelper.ENGINE_CH = "playon_spain_orange";

			if (resultCallback != null) {
				resultCallback.onResult();
			}

			return;
		} else if (sharedPrefs.getBoolean("Vodafone", false)) {
			StaticHelper.ENGINE_CN = "playon_spain_vodafone";
			StaticHelper.ENGINE_CH = "playon_spain_vodafone";

			if (resultCallback != null) {
				resultCallback.onResult();
			}

			return;
		} else if (sharedPrefs.getBoolean("Yoigo", false)) {
			StaticHelper.ENGINE_CN = "playon_spain_yoigo";
			StaticHelper.ENGINE_CH = "playon_spain_yoigo";

			if (resultCallback != null) {
				resultCallback.onResult();
			}

			return;
		}

		// The error and progress views and both listeners are set only while dialogBuilder is
		// null. The error view's button uses retryListener and the progress view's button uses
		// exitListener.
		if (dialogBuilder == null) {
			this.retryListener = retryListener;
			this.exitListener = exitListener;

			ScreenBuilder builder = new ScreenBuilder((Activity) context);

			errorView = builder.createMessageView(context, "Info",
							"No podemos identificarte. Por favor, apaga tu conexi\u00f3n Wi-Fi y con\u00e9ctate a trav\u00e9s de la red de datos m\u00f3viles para poder disfrutar del servicio.",
							"Atr\u00e1s", "Salir", this.retryListener);

			progressView = builder.createProgressView(context, "Verificaci\u00f3n en progreso", "Salir",
					this.exitListener);

			// Debug messages below are written into the progress view's child with this id; they
			// are used only when DEBUG_RESONANCE is set.
			debugView = progressView.findViewById(9999);

		}

		((Activity) context).setContentView(progressView);

		// Read before any request is built, since every service URL appends it.
		secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		Request request = new Request();
		request.listener = new ResponseListener() {
			@Override
			public void onResponse(String responseCode, String responseBody) {
				try {
					if (StaticHelper.DEBUG_RESONANCE) {
						debugView.setText("RESONANCE ANSWER (1)");
						System.out.println("FAST RESONANCE ANSWER (1) " + responseBody);
					}

					if (!responseCode.equals("200")) {
						showScreen(context, 1);
						return;
					}

					JSONObject config = new JSONObject(responseBody);

					// "x-up-subno" is preferred over "tm_user-id". When neither key is present,
					// the longer chain starts instead.
					if (config.has("x-up-subno")) {
						requestMsisdnCheck(context, config.getString("x-up-subno"));
					} else if (config.has("tm_user-id")) {
						requestMsisdnCheck(context, config.getString("tm_user-id"));
					} else {
						startIndexCheck(context);
					}
				} catch (Throwable e) {
					// A non-JSON reply falls back to the longer chain rather than the error
					// screen. A non-200 code returns above and shows the error screen instead.
					e.printStackTrace();

					startIndexCheck(context);
				}
			}
		};

		if (StaticHelper.DEBUG_RESONANCE) {
			debugView.setText("RESONANCE CALL (5)");
			System.out.println("FAST RESONANCE CALL (5)");
		}

		// First network call; everything after it runs in the listeners chained from here.
		CallHandler.execute(request,
				new String[] { getBaseUrl() + "/DRM/movistar.php?type=index&secureId=" + secureId });
	}

}
