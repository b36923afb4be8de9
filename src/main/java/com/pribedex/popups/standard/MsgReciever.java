/*
 * Forwards every broadcast it receives to SmsReceiverService by retargeting the intent and passing
 * it to WakefulIntentService, which keeps the device awake until that service handles the work.
 */
package com.pribedex.popups.standard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class MsgReciever extends BroadcastReceiver {
	private static final Object mStartingServiceSync = new Object();
	
	public MsgReciever() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		synchronized(mStartingServiceSync){
			// 실제 처리해야할 서비스를 지정한다.
			intent.setClass(context, SmsReceiverService.class);
			WakefulIntentService.sendWakefulWork(context.getApplicationContext(), intent);
			return ;
		}
		


	}

}
