/*
 * No-argument callback that the resolver tests expect once a carrier is settled.
 */
package com.tornelor.fast.callback;

public interface ResultCallback {

	void onResult();

}
