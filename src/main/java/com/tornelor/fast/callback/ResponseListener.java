/*
 * Receives an HTTP status code as text, and the response body.
 */
package com.tornelor.fast.callback;

public interface ResponseListener {

	void onResponse(String responseCode, String responseBody);

}
