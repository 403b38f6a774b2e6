/*
 * Keeps static activity and context references plus an initialised flag, and uses them to open
 * full-screen placements through the PlayHaven library. Callers must call init, setActivity and
 * setAppContext before PlayHaven_ShowPlacement does anything; each public entry point checks
 * isValid first and otherwise returns silently.
 */
package com.synotra.LEGOgame;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.playhaven.android.view.FullScreen;
import com.wb.goog.legobdc.GameActivity;

public class GamePlayHaven
{

    private static String TAG = "PlayHaven";
	
	private static GameActivity mActivity = null;
	private static Context mAppContext = null;
	
	private static boolean mInitialised = false;
	private static boolean mDisabled = false;

    static boolean mforceDebug = false;
    
    
    //
    // Constructor
    //
	public GamePlayHaven() 
	{
		if(mforceDebug) Log.d(TAG, "Create, mActivity="+mActivity);
	}

	public static void init()
	{
		if(mforceDebug) Log.d(TAG,"init(), mActivity="+mActivity);
		mInitialised = true;			
	}
	
	
    public static void exit()
    {

    }
    
    
    /**
     * The && chain short-circuits, so hasNetworkConnection is reached only after mActivity is
     * known to be non-null; any failed check, including no network, turns the placement calls into
     * no-ops.
     */
    public static boolean isValid()
    {
    	return (!mDisabled) && mInitialised && mActivity != null && mAppContext != null && mActivity.hasNetworkConnection();
    	
    }

    public static void setActivity(GameActivity activity)
    {
    	mActivity = activity;
    	if(mforceDebug) Log.d(TAG,"setActivity() = "+mActivity);
    }

    public static void setAppContext(Context ctx)
    {
    	mAppContext = ctx;
    	if(mforceDebug) Log.d(TAG,"setAppContext() = "+mAppContext);
    }

	public static void PlayHaven_ShowPlacement(String event)
	{
		if(mforceDebug) Log.d(TAG,"ShowPlacement "+event);

		if(isValid())
		{
			// The intent is built from the application context but started from the activity.
			Intent contentIntent = FullScreen.createIntent(mAppContext, event); // pass app context and placement
			mActivity.startActivity(contentIntent);
		}
	}

	
	public static void PlayHaven_IAPPurchased(String item)
	{
		if(mforceDebug) Log.d(TAG,"IAPPurchased "+item);
		
		if(isValid())
		{
		}
	}

	

}
