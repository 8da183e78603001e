// Stand-in for Google's +1 button, which no longer exists anywhere: a button showing "+1" that, once
// initialised, opens the given URL for the given request code when pressed.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	public void initialize(final String url, final int activityRequestCode) {
		// Pressing starts an ACTION_VIEW on the URL for a result; the real button instead started
		// the Google Play services +1 flow. Before initialize is called, pressing does nothing
		// here.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Activity) getContext()).startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)), activityRequestCode);
			}
		});
	}
}
