/*
 * Callback for a two-button choice, onPositive or onNegative.
 */
package com.tornelor.fast.callback;

public interface DialogListener {

	void onPositive();

	void onNegative();

}
