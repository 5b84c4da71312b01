/*
 * Performs one HTTP GET on a new thread and hands the status code and body to the request's
 * listener on the main thread. It does this through a Handler bound to the main looper. The read
 * helper drains a stream into a UTF-8 string and closes it.
 */
package com.tornelor.fast.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CallHandler {

	// GETs urls[0] off the main thread and answers once on the main thread; "-1" and "" when no HTTP answer comes
	public static void execute(final Request request, final String[] urls) {
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// These defaults survive any failure, such as a bad URL, a refused connection or a
				// read error, leaving "-1" and "", and the listener is still called.
				String code = "-1", body = "";

				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();

					try {
						int status = connection.getResponseCode();
						// getInputStream throws for error statuses, so a status of 400 or more
						// reads the error stream instead, and that stream can be null.
						InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
						body = stream == null ? "" : read(stream);
						code = String.valueOf(status);
					} finally {
						connection.disconnect();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// Final copies, so that the posted runnable can capture them.
				final String responseCode = code, responseBody = body;

				handler.post(new Runnable() {
					@Override
					public void run() {
						request.listener.onResponse(responseCode, responseBody);
					}
				});
			}
		}).start();
	}

	private static String read(InputStream stream) throws Exception {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];

			for (int n; (n = stream.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);

			return bytes.toString("UTF-8");
		} finally {
			stream.close();
		}
	}

}
