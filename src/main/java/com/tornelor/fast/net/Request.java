/*
 * Holds the listener that CallHandler answers on the main thread.
 */
package com.tornelor.fast.net;

import com.tornelor.fast.callback.ResponseListener;

public class Request {

	public ResponseListener listener;

}
