package com.dorrivan.Beardcons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.mobile.Analytics;

/**
 * Install referrer broadcast: the referrer goes to Analytics before acquisition targeting runs.
 */
public class GPBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		//Process the referrer sent with the install broadcast
		Analytics.processReferrer(context, intent);
		
		//Run acquisition targeting for this user
		runAcquisitionTargeting();
	}
	
	public void runAcquisitionTargeting(){
		MainMenuActivity.runAcquisitionTargeting();
	}

}
