// Stand-in for the Google Mobile Ads SDK (not served here): loads no ads and shows a grey placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, not ViewGroup like the SDK's AdView; holds no child views.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	/** A request is taken and never answered: the placeholder stays. */
	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
