package com.zensarix.waves.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.store.kwconstants.MyContants;

/**
 * Feedback: opens a mail to the store's address and closes.
 */
public class FankuiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + MyContants.EMAIL));
		startActivity(intent);
		finish();
	}
}
