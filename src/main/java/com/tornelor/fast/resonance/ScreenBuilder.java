/*
 * Builds dialog-like screens in code as vertical LinearLayouts: a title TextView, a body, then
 * buttons whose clicks call a DialogListener. Both public methods start from createLayout, so the
 * title is always child 0. Both add their buttons through createButton.
 */
package com.tornelor.fast.resonance;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelor.fast.callback.DialogListener;

public class ScreenBuilder {

	private Activity activity;

	public ScreenBuilder(Activity activity) {
		this.activity = activity;
	}

	public View createMessageView(Context context, String title, String message, String positive, String negative,
			final DialogListener listener) {
		LinearLayout layout = createLayout(context, title);

		TextView messageView = new TextView(context);
		messageView.setText(message);
		layout.addView(messageView);

		// The positive button is added before the negative one, so it sits above it, and each
		// click calls the listener anew.
		layout.addView(createButton(context, positive, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onPositive();
			}
		}));

		layout.addView(createButton(context, negative, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onNegative();
			}
		}));

		return layout;
	}

	public View createProgressView(Context context, String title, String button, final DialogListener listener) {
		LinearLayout layout = createLayout(context, title);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);

		TextView debugView = new TextView(context);
		// A fixed id lets callers reach this line with findViewById, as the tests do for debug
		// text; it starts empty.
		debugView.setId(9999);
		layout.addView(debugView);

		// The single button here reports only onNegative; nothing on this screen ever calls
		// onPositive.
		layout.addView(createButton(context, button, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onNegative();
			}
		}));

		return layout;
	}

	private LinearLayout createLayout(Context context, String title) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		layout.addView(titleView);

		return layout;
	}

	private Button createButton(Context context, String label, View.OnClickListener clickListener) {
		Button button = new Button(context);
		button.setText(label);
		button.setOnClickListener(clickListener);

		return button;
	}

}
