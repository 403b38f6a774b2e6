/*
 * Signs in to Google Play Games through one static GoogleApiClient with the Plus and Games APIs,
 * then unlocks achievements by index and opens the achievements screen. The constructor must run
 * before any static method that touches the client. setActivity must come before onStart, onShow
 * or a failed connection that needs resolving, since those use the static activity. Connection
 * callbacks arrive on the instance that built the client, and onActivityResult disconnects when
 * the achievements screen returns the reconnect code. The FromNative_ methods do nothing, and
 * FromNative_IsGPlusConnected returns false whatever the client state.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.wb.goog.legobdc.R;

public class GPlusLogin
  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
  private static String TAG = "GameGPS";
  /**
   * Last result passed to onConnectionFailed.
   */
  private static ConnectionResult mConnectionResult;
  private static Context mContext = null;
  private static Activity mActivity = null;
  private static View mPopupView = null;
  private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
  /**
   * Request code for the achievements screen, matched again in onActivityResult.
   */
  public static final int RC_UNUSED = 9002;
  static GoogleApiClient mGoogleApiClient;

  /**
   * Each construction replaces the static client, and the new instance receives its connection
   * callbacks.
   */
  public GPlusLogin(Context context)
  {
    mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
  }

  public static void setActivity(Activity activity)
  {
    mActivity = activity;
  }

  public static void setPopUpView(View v)
  {
    mPopupView = v;
  }

  public static void onStart()
  {
    Log.d(TAG,"onStart()");
    // A failed setup check only logs a warning; the connect below still runs.
    if (!BaseGameUtils.verifySampleSetup(mActivity, R.string.app_name,R.string.victory))
      Log.w(TAG, "*** Warning: setup problems detected. Sign in may not work!");
    Log.d(TAG,"Sign-in button clicked");

    mGoogleApiClient.connect();
  }

  public static void onUnlock(int achievementInd)
  {
    // The table below holds 28 IDs, so indexes 0 to 27 select one; 28 or more is logged and
    // nothing is unlocked.
    if(achievementInd >= 28) {
      Log.e(TAG,"Achievement out of range" +achievementInd);
    }
    else
    {

      // Play Games achievement IDs, indexed by achievementInd
      String[] str_achievements = {
              "CgkIgbqtlIodEAIQAA",
              "CgkIgbqtlIodEAIQAQ",
              "CgkIgbqtlIodEAIQAg",
              "CgkI6Nq3-eYYEAIQAA",
              "CgkI6Nq3-eYYEAIQAQ",
              "CgkI6Nq3-eYYEAIQAg",
              "CgkIgbqtlIodEAIQBw",
              "CgkIgbqtlIodEAIQCA",

              "CgkI6Nq3-eYYEAIQAw",
              "CgkI6Nq3-eYYEAIQBA",
              "CgkI6Nq3-eYYEAIQBQ",
              "CgkI6Nq3-eYYEAIQBg",
              "CgkI6Nq3-eYYEAIQBw",
              "CgkIgbqtlIodEAIQDg",
              "CgkI6Nq3-eYYEAIQCA",
              "CgkI6Nq3-eYYEAIQCQ",
              "CgkI6Nq3-eYYEAIQCg",
              "CgkI6Nq3-eYYEAIQCw",
              "CgkI6Nq3-eYYEAIQDA",
              "CgkI6Nq3-eYYEAIQDQ",
              "CgkI6Nq3-eYYEAIQDg",
              "CgkI6Nq3-eYYEAIQDw",
              "CgkIgbqtlIodEAIQFw",

              "CgkIgbqtlIodEAIQGA",
              "CgkI6Nq3-eYYEAIQEA",
              "CgkI6Nq3-eYYEAIQEQ",
              "CgkI6Nq3-eYYEAIQEg",
              "CgkI6Nq3-eYYEAIQEw"


      };

      String achievementIDString = str_achievements[achievementInd];
      Log.d(TAG,"unlockAchievement index="+achievementInd+",ID="+achievementIDString);
      // Unlocking is attempted only while connected; otherwise it is logged and dropped, with no
      // retry here.
      if(mGoogleApiClient.isConnected()) {
        try {
          Log.d(TAG, "onUnlock()...setting View for pop-up..");
          // Registers mPopupView from setPopUpView as the view for Play Games popups before
          // unlocking, so exceptions from either call land in the same handler.
          Games.setViewForPopups(mGoogleApiClient, mPopupView);
          Log.d(TAG,"onUnlock()...unlocking achievement.."+achievementIDString);
          Games.Achievements.unlock(mGoogleApiClient,achievementIDString);
        }
        catch(Exception e)
        {
          Log.d(TAG,"onUnlock() setViewForPopups() exception has occured :- "+e.getMessage());
        }
      }
      else
      {
        Log.w(TAG,"Cant unlock achievement:"+achievementInd+",not connected");
      }
    }
  }

  public static void onShow()
  {
    Log.d(TAG,"onShow");

    // Does nothing unless connected; the activity is started with RC_UNUSED so its result reaches
    // onActivityResult.
    if(mGoogleApiClient.isConnected()) {
      Log.d(TAG,"onShow()...");
      try {
        mGoogleApiClient.connect();
        mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
      }
      catch(Exception e)
      {
        Log.d(TAG,"onShow() exception has occured :- "+e.getMessage());
      }

    }

  }

  public static void FromNative_OnStart()
  {
  }

  public static void FromNative_OnStop()
  {
  }

  public static void FromNative_OnUnlock(int achievementInd)
  {
  }

  public static void FromNative_OnShow()
  {
  }

  /**
   * Always false, whatever the client's real connection state.
   */
  public static boolean FromNative_IsGPlusConnected()
  {
    Log.d("GameGPS","Not FromNative_IsGPlusConnected");
    return false;
  }

  public static void onStop()
  {
    Log.d(TAG,"onStop()");

    // Disconnects only a connected client, so calling it twice does nothing the second time.
    if (mGoogleApiClient.isConnected())
      mGoogleApiClient.disconnect();
  }

  public static boolean onActivityResult(int requestCode, int responseCode, Intent intent)
  {
    // True only when the reconnect case below was handled.
    boolean ret = false;
    Log.d(TAG,"onActivityResult ");
    // 10001 is the result code for a reconnect request from the achievements screen
    if(responseCode == 10001 && requestCode == RC_UNUSED )
    {

      Log.d(TAG,"Inconsistent GPS state - force disconnect client");
      onStop();
      ret = true;
    }
    return ret;

  }

  @Override
  public void onConnected(Bundle connectionHint)
  {
      Log.d("GameGPS","onConnected");
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {

      Log.d("GameGPS","onConnectionFailed:" + result);


      // Only failures with a resolution start the resolution activity, using mActivity; if sending
      // that intent fails, the client simply tries to connect again.
      if (result.hasResolution()) {
          Log.d("GameGPS", "onConnectionFailed 1:");
          try {
              Log.d("GameGPS", "onConnectionFailed 2:");
              result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
          } catch (IntentSender.SendIntentException e) {
              Log.d("GameGPS","onConnectionFailed 3:" + e);
              mGoogleApiClient.connect();
          }
      }


      // Stored whether or not a resolution was started.
      mConnectionResult = result;
  }

  @Override
  public void onConnectionSuspended(int i){
       Log.d("GameGPS","onConnectionSuspended ");
  }
}
