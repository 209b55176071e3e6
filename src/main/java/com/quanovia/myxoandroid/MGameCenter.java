/*
 * Keeps Play Games sign-in state and receives the Google API client's connection callbacks, each
 * of which logs its event. init stores the context and publishes the instance in the static
 * sGameCenter field, so it must run before anything reads that field. The static methods reach the
 * UI through MainActivity.mMainAct, which must be set before they are called. isConnected returns
 * false, so showLeaderboard and reportScore return without logging or posting anything.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.zenlemex.gsw.R;

public class MGameCenter implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	private static String TAG = "MYXO";
	
    /**
     * Null until init runs; a later init call replaces it.
     */
    public static MGameCenter sGameCenter;
    private Context mContext;
    public GoogleApiClient mGoogleApiClient;
    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;
    private boolean mSignInClicked = false;
    
    public static int RC_SIGN_IN = 9001;
    private static String LEADERBOARD_ID = "CgkIqufAkIQEEAIQAA";
    private static int REQUEST_LEADERBOARD = 123;
    
    public void init(Context c){ 
    	Log.d(TAG, "MGameCenter::init()");
    	sGameCenter = this;
    	mContext = c;
    }
    public void connectGameServices(){
    	Log.d(TAG, "MGameCenter::connectGameServices");
    }
    public void connectGameServicesFailed(int requestCode, int resultCode){
    	Log.d(TAG, "MGameCenter::connectGameServicesFailed");
    	// Both flags are cleared before the error dialog is shown, so a later attempt does not see
    	// a sign-in or resolution still in progress.
    	mSignInClicked = false;
        mResolvingConnectionFailure = false;
    	// Passes the request and result codes of the failed activity to BaseGameUtils along with
    	// the signin_failure string resource.
    	BaseGameUtils.showActivityResultError(MainActivity.mMainAct,
    			requestCode,resultCode,R.string.signin_failure);
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){
    	Log.d(TAG, "play games services onConnectionFailedy");
    	if (mResolvingConnectionFailure) { }
    }

    @Override
    public void onConnected(Bundle connectionHint){
    	Log.d(TAG, "play games services onConnected");
    }
    @Override
    public void onConnectionSuspended(int cause){
    	Log.d(TAG, "play games services onConnectionSuspended");
    }
    
    public static void connectGPGS(){
    	// runOnUiThread runs the Runnable at once when already on the UI thread and queues it
    	// otherwise.
    	MainActivity.mMainAct.runOnUiThread(new Runnable() {
            public void run() {
            }
        });  
    }
    public static void disConnectGPGS(){
    	MainActivity.mMainAct.runOnUiThread(new Runnable() {
            public void run() {
            }
        });  
    }
    public static boolean isConnected(){
    	return false;
    }
    public static void showLeaderboard(){
    	if(isConnected()){
    		Log.d(TAG, "MGameCenter::showLeaderboard");
    		MainActivity.mMainAct.runOnUiThread(new Runnable() {
                public void run() {
                }
            });  
    	}
    }
    public static void reportScore(int score){
    	if(isConnected()){
    		Log.d(TAG, "MGameCenter::reportScore :"+ score);
    		MainActivity.mMainAct.runOnUiThread(new Runnable() {
                public void run() {
                }
            });  
    	}
    }
}
