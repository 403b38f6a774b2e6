/*
 * Wraps FlurryAgent event logging in static methods that catch and log any exception the agent
 * throws. mforceDebug turns on extra debug logs. The stored activity appears only in log messages
 * and in the null check in init.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class GameFlurry {
	private static String TAG = "Flurry";
	private static Activity mActivity = null;
	/**
	 * Starts false and nothing here sets it, so the gated debug logs stay off.
	 */
	static boolean mforceDebug = false;

	public GameFlurry()
	{
		if(mforceDebug)	Log.d(TAG, "Create, mActivity=" + mActivity);
	}

	public static void init() {
		if(mforceDebug)	Log.d(TAG, "init(), mActivity="+mActivity);
		// init only logs when no activity is set; it starts nothing.
		if( mActivity == null ) Log.d(TAG, "init(), mActivity is null, can't init flurry");
	}

	public static void exit()
	{

	}

	public static void setActivity(Activity activity)
	{
		mActivity = activity;
		if(mforceDebug) Log.d(TAG, "setActivity() = " + mActivity);
	}

	public static void Flurry_LogEvent(String event)
	{
		if ( mforceDebug) Log.d(TAG, "LogEvent " + event);
		try{
			FlurryAgent.logEvent(event);
		}catch (Exception e) {  Log.d(TAG, "**FLURRY EXCEPTION CAUGHT: Flurry_LogEvent()."); }
	}

	/**
	 * Sends one key/value pair; paramName becomes the key and paramValue the value.
	 */
	public static void Flurry_LogEventParam1(String event, String paramValue, String paramName)
	{
		if ( mforceDebug) Log.d(TAG, "LogEventParam1 " + event +" "+paramValue+" "+paramName);
		// For example, Flurry_LogEventParam1("LevelEnd", "3", "level") sends the map {level=3}.
		Map<String, String> param = new HashMap<String, String>();
		param.put(paramName, paramValue);
		try{
			FlurryAgent.logEvent(event, param);
		}catch (Exception e) {  Log.d(TAG, "**FLURRY EXCEPTION CAUGHT: Flurry_LogEventParam1()."); }
	}
}
