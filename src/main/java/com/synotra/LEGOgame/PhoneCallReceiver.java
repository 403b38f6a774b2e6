/*
 * Reacts to phone state broadcasts: a ringing or off-hook call stops the video player and pauses
 * the native game, and returning to idle resumes it.
 */
package com.synotra.LEGOgame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneCallReceiver  extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Any state other than ringing, off-hook or idle triggers neither branch.
		if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING) || intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
		{              
	    	GameGLSurfaceView.GameVideoPlayer.backButtonPressed();
		    nativePause();
	    }
		else if(intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))
		{
			nativeResume();
		}
	}
	
    private static native void nativePause();
    private static native void nativeResume();

}
