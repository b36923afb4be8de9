package com.pribedex.popups.standard;

import android.content.Intent;
import android.provider.Telephony;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.pribedex.shreG.Activity.PrefsFragment;

/**
 * Runs each incoming SMS/MMS broadcast that MsgReciever hands on, and opens the popup when it is
 * enabled in the settings.
 */
public class SmsReceiverService extends WakefulIntentService {

	public SmsReceiverService() {
		super(SmsReceiverService.class.getSimpleName());
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		if (!PrefsFragment.getPrefs(this).getBoolean(PrefsFragment.KEY_ENABLE, true)) {
			return;
		}

		Intent popup = new Intent(this, PopupActivity.class);
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A WAP push carries an MMS.
		popup.putExtra("IS_MMS_TYPE", Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction()));
		startActivity(popup);
	}
}
