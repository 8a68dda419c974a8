/*
 * Starts a message with no set recipient, pre-filled with invite_friends_sms_message, through an
 * ACTION_SENDTO intent. It then finishes at once, so Back from the messaging app skips this empty
 * screen.
 */
package com.pridanor.selfie360.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pridanor.selfie360.R;

/**
 * Has no screen of its own: it hands the invite text to the SMS app and closes.
 */
public class InviteFriendsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		smsIntent.putExtra("sms_body", getString(R.string.invite_friends_sms_message));
		startActivity(smsIntent);
		finish();
	}
}
