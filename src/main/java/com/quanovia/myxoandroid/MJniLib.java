/*
 * Static bridge between Java and the native library MYXOJNILib, which the static initializer loads
 * on first use of the class. init must run first: it stores the Context, hands the AssetManager to
 * native code and creates the MMusic player, and most other methods dereference those fields.
 * Around that it offers app and device info, file reading and writing on external storage, private
 * internal storage and the APK assets, typed values in one SharedPreferences file, music calls
 * passed through to MMusic, and one-shot notifications scheduled with AlarmManager for
 * MAlarmReceiver. The native declarations at the end are entry points into the library for touch,
 * GL drawing and app lifecycle events.
 */
package com.quanovia.myxoandroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MJniLib {
	
	static {
		// Runs once when the class is first initialized, before any native method here can be
		// called; if the library cannot be found, UnsatisfiedLinkError is thrown and the class
		// cannot be used.
		System.loadLibrary("MYXOJNILib");
    }
    private  static AssetManager mAssetManager;
    private  static Context mContext;
    private  static String TAG = "MYXO";
    /**
     * Nothing in this class sets it to true, so showInterstitialAD returns false.
     */
    private  static boolean sAdLoadResult = false;
    /**
     * Holds the last PendingIntent created by pushNotification or found by cancelNotifications.
     */
    private  static PendingIntent sPendingIntent = null;
    private  static String PREFERENCE = "MYXO";
    
    private static MMusic sMyxoMusic;
            
    public static void init(Context c){
    	Log.d(TAG, "MJniLib::init()");
    	mContext = c;
    	mAssetManager = c.getAssets();
    	// Native code receives the same AssetManager that readfileAssetAPK uses.
    	setAssetManagerNative(mAssetManager);
    	sMyxoMusic = new MMusic(c);
    }
    public static String getAppName(){ 
    	final PackageManager pm = mContext.getPackageManager();
    	final String packageName = mContext.getPackageName();
    	ApplicationInfo ai = null;
    	try {
    		ai = pm.getApplicationInfo(packageName, 0);
    	} catch (final PackageManager.NameNotFoundException ignored) {}
    	// Returns "???" when the package lookup fails.
    	return (String) (ai != null ? pm.getApplicationLabel(ai) : "???");
    }
    public static int getAppVersion() {
    	int version ;
    	try {
    		PackageManager manager = mContext.getPackageManager();
    		PackageInfo info = manager.getPackageInfo(
                mContext.getPackageName(), 0);
    		version = info.versionCode; 
    	} catch (PackageManager.NameNotFoundException e) {
    		// 0 marks a failed lookup.
    		version = 0;
    	}
    	return version;
    }
    public static float getSYSVersion() {
    	// The regex keeps the leading major or major.minor part: "4.4.2" becomes "4.4" and parses
    	// to 4.4, and "9" parses to 9.0. "4.10" parses to 4.1, the same as "4.1". If RELEASE does
    	// not begin with a digit the string is left unchanged and parseFloat throws
    	// NumberFormatException.
    	return Float.parseFloat(Build.VERSION.RELEASE.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1"));
    }
    public static String getDeviceID(){
    	TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	String id = tMgr.getDeviceId();
    	// The telephony id can be null, empty or the literal text "null"; each case falls back to
    	// the Secure ANDROID_ID.
    	if(id == null || id.length() == 0 || "null".equals(id)) {
    		id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);  
    	}
    	return  id;
    }
    
    public static boolean isStorageAvailable(){
    	String state = Environment.getExternalStorageState();
        // Read-only media counts as available, so writefileAssetSD may still attempt a write that
        // fails and only logs a warning.
        return Environment.MEDIA_MOUNTED.equals(state) || 
        		Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
    public static void writefileAssetSD(String filename,byte[] data){
    	if(isStorageAvailable()){
    		try {
    			// The filename is used as a full path as given, unlike isAssetSDFileExist, which
    			// resolves it under the external storage root.
    			final File f = new File(filename);
    			final FileOutputStream o = new FileOutputStream(f);
    			o.write(data);
    			o.close();
    			Log.d(TAG,String.format(
    					"MJniLib::writefileAssetSD file:'%s' size:%d",
    					filename,data.length));
    		} catch (IOException e) {
    			// Write errors are only logged; the caller has no return value to check.
    			Log.w(TAG,String.format(
    					"MJniLib::writefileAssetSD Error! Can not write file:'%s'",
    					filename));
    		}
    	}
    }
    public static byte[] readfileAssetSD(String filename){
    	byte[] buffer = null;
    	if(!isStorageAvailable())return buffer;
    	
    	InputStream fIn = null;
    	File file = null;
    	try {
    		file = new File(filename);
    		fIn = new FileInputStream(file);
    		// The buffer is sized from available() and filled by one read() call whose count is
    		// not checked.
    		int size = fIn.available();
    		buffer = new byte[size];
    		fIn.read(buffer);
    		fIn.close();
    	} catch (IOException e) {
    		Log.w(TAG,String.format(
    				"MJniLib::readfileAssetSD Error! Can not read file:'%s'",
    				file.getPath()));
    		// Callers get null both when storage is unavailable and when reading fails.
    		buffer = null;
    	}
    	return buffer;
    }
    public static boolean isAssetSDFileExist(String filename){
    	// Unlike the read and write methods, the name here is relative to the external storage
    	// root.
    	File file = new File(Environment.getExternalStorageDirectory(),filename);
    	return (file != null && file.exists());
    }
    public static String getExternalStorageDirectory(){
    	// Callers get "" when storage is neither mounted nor mounted read-only.
    	if(!isStorageAvailable())return "";
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Example: a root of /storage/emulated/0 and the app label Game give
        // /storage/emulated/0/Game.
        path += "/" + getAppName();
        
        File appDir = new File(path);
        if (!appDir.exists()) {
            // mkdir creates only that last level and its result is ignored, so the path is
            // returned even if creation fails.
            appDir.mkdir();
        }
        return path; 
    }
    
    /**
     * Reads from the APK's packaged assets through the AssetManager set by init; a missing asset
     * gives null.
     */
    public static byte[] readfileAssetAPK(String filename){
    	
    	byte[] buffer = null;
		try {
			InputStream fin = mAssetManager.open(filename);
			int size = fin.available();
			buffer = new byte[size];
			fin.read(buffer);
			fin.close();
		} catch (IOException e) {
			Log.w(TAG,String.format(
					"MJniLib::readfileAsset Error! Can not read file:'%s'",
					filename));
			buffer = null;
		}
		return buffer; 
   } 
   
   public static boolean isInternalFileExist(String filename){
    	// getFileStreamPath resolves the name inside the app's private files directory, the same
    	// place writeFileInternal and readFileInternal use.
    	File file = mContext.getFileStreamPath(filename);
    	return (file != null && file.exists());
   }
   
   public static void writeFileInternal(String filename,byte[] data){
   	Log.d(TAG, "MJniLib::writeFileInternal");
	   	FileOutputStream fOut = null;
	    try {
	    	// MODE_PRIVATE replaces any existing content of the file rather than appending.
	    	fOut = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
	    	fOut.write(data);
	    	fOut.close();
	      } catch (IOException e) {
	    	  Log.w(TAG, String.format(
						"MJniLib::writeFileInternal Error! Can not read file:'%s'", filename));
	      }

   }
   
   public static byte[] readFileInternal(String filename){
	   Log.d(TAG, "MJniLib::readFileInternal");
	   byte[] buffer = null;
	   InputStream fIn = null;
	    try {
	    	// A missing file raises FileNotFoundException, an IOException, so it also returns
	    	// null.
	    	fIn = mContext.openFileInput(filename);
	    	int size = fIn.available();
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {
			Log.w(TAG,String.format(
					"MJniLib::readfileInternal Error! Can not read file:'%s'",
					filename));
			buffer = null;
		}
		return buffer; 
   }
   
   public static boolean makeDir(String dir){
	   Log.d(TAG, String.format("MJniLib::makeDir(%s)",dir));
	   File destDir = new File(dir);
       // Returns true when the path already exists, even if it is a plain file; otherwise mkdirs
       // also creates missing parents.
       return !destDir.exists() ? destDir.mkdirs() : true;
   }
   
   public static boolean isFileExist(String file){
	   File destDir = new File(file);
       return destDir.exists();
   }
   
   public static String getDownloadDir(){
	   // Same directory as getExternalStorageDirectory, which has already tried to create it;
	   // mkdirs here also creates missing parents.
	   String appDir = getExternalStorageDirectory();
	   Log.d(TAG, String.format("MJniLib::getDownloadDir(%s)",appDir));
	   File destDir = new File(appDir);
       if (!destDir.exists()) {
           destDir.mkdirs();
       }
       return appDir;
   }
   public static boolean isDownloadFileExist(String file){
	   // With storage unavailable the directory is "", so a file "a.zip" is looked up at "/a.zip".
	   String path = getDownloadDir() + "/" + file;
	   return isFileExist(path);
   }
   public static boolean deleteDownloadFile(String file){
	   String path = getDownloadDir() + "/" + file;
	   File f = new File(path);
	   // False both when the file is missing and when deletion fails.
	   return f.exists() ? f.delete() : false;
   }
   public static void setGLViewVisible(boolean onOff){
	   Log.d(TAG, "MJniLib::setGLViewVisible()");
	   // Changes a View directly, so it must be called on the UI thread.
	   if(onOff){
		   MGLView.getInstance().setVisibility(View.VISIBLE);
	   }else{
		   MGLView.getInstance().setVisibility(View.GONE);
	   }
   }
   
   public static boolean getBoolForKey(String key, boolean defaultVal){
	   // All key-value methods share the private "MYXO" preferences file.
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   return settings.getBoolean(key, defaultVal);
   }
   public static int getIntegerForKey(String key, int defaultVal){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   return settings.getInt(key, defaultVal);
   }
   public static float getFloatForKey(String key, float defaultVal){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   return settings.getFloat(key, defaultVal);
   }
   public static String getStringForKey(String key, String defaultVal){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   return settings.getString(key, defaultVal);
   }
   
   public static void setBoolForKey(String key, boolean val){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   editor.putBoolean(key, val);
	   // commit writes the change to storage before returning and blocks the calling thread until
	   // then.
	   editor.commit();
   }
   public static void setIntegerForKey(String key, int val){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   editor.putInt(key, val);
	   editor.commit();
   }
   public static void setFloatForKey(String key, float val){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   editor.putFloat(key, val);
	   editor.commit();
   }
   public static void setStringForKey(String key, String val){
	   SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   editor.putString(key, val);
	   editor.commit();
   }
   //music
    public static void playBackgroundMusic(String pPath, boolean isLoop ){
    	// All music methods use the MMusic made in init and throw NullPointerException if called
    	// before it.
    	sMyxoMusic.playBackgroundMusic(pPath,isLoop);
    }
    public static void resumeBackgroundMusic() {
    	sMyxoMusic.resumeBackgroundMusic();
    }
    public static void pauseBackgroundMusic() {
    	sMyxoMusic.pauseBackgroundMusic();
    }
    public static void stopBackgroundMusic() {
    	sMyxoMusic.stopBackgroundMusic();
    }
    public static void rewindBackgroundMusic() {
    	sMyxoMusic.rewindBackgroundMusic();
    }
    public static boolean isBackgroundMusicPlaying() {
    	return sMyxoMusic.isBackgroundMusicPlaying();
    }
    public static float getBackgroundMusicVolume() {
    	return sMyxoMusic.getBackgroundVolume();
    }
    public static void setBackgroundMusicVolume(float volume) {
    	sMyxoMusic.setBackgroundVolume(volume);
    }
    public static void setBackgroundMusicFade(float fade) {
    	sMyxoMusic.setBackgroundFade(fade);
    }
    public static boolean loadInterstitialAD() {
    	return true;
    }
    public static boolean showInterstitialAD(){
    	return sAdLoadResult;
    }
    public static void showVideoAD(){
    }
    public static void pushNotification(int second, String title, String content){
    	Log.e(TAG, "MJniLib::pushNotification() '"+title+"'  '" + content+ "'" + second);
    	Intent myIntent = new Intent(MainActivity.mMainAct, MAlarmReceiver.class);
        myIntent.putExtra("Title", title);
        myIntent.putExtra("Content", content);
		// Extras do not count when PendingIntents are matched. With request code 0, FLAG_UPDATE_CURRENT
		// refreshes the extras of a still-existing one, and set() replaces the earlier alarm for it.
		sPendingIntent =  
        		PendingIntent.getBroadcast(MainActivity.mMainAct, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
        AlarmManager alarmManager = (AlarmManager)MainActivity.mMainAct.getSystemService(Context.ALARM_SERVICE);
        // second * 1000L is computed as a long: 30 days is 2,592,000 s, or 2,592,000,000 ms,
        // beyond the int maximum of 2,147,483,647. RTC uses wall-clock time and does not wake a
        // sleeping device; the alarm is delivered at the next wake.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + second * 1000L , sPendingIntent);
    }
    public static void cancelNotifications(){
    	Log.e(TAG, "MJniLib::cancelNotifications()");
    	AlarmManager alarmManager = (AlarmManager)MainActivity.mMainAct.getSystemService(Context.ALARM_SERVICE);
    	Intent myIntent = new Intent(MainActivity.mMainAct, MAlarmReceiver.class);
        // The intent matches the one from pushNotification (same receiver class, request code 0),
        // so this finds it; FLAG_NO_CREATE yields null when none exists, and then nothing is
        // cancelled. A notification already shown is left as it is.
        sPendingIntent =  PendingIntent.getBroadcast(MainActivity.mMainAct,0,myIntent,PendingIntent.FLAG_NO_CREATE);
        if(sPendingIntent != null){
        	Log.e(TAG, "MJniLib alarmManager cancel");
        	alarmManager.cancel(sPendingIntent);
        }
    }
    public static void lockMainThread() throws InterruptedException{
    	// Each lockMainThread call needs a matching unlockMainThread on MainActivity's
    	// mMainThreadLock.
    	MainActivity.mMainAct.mMainThreadLock.lock();
    }
    public static void unlockMainThread(){
    	MainActivity.mMainAct.mMainThreadLock.unlock();
    }
    public static void startReview(){
       // The market scheme opens the app's store page; without an app to handle it,
       // ActivityNotFoundException is caught and a toast is shown.
       Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
	   Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
	   try {
		   mContext.startActivity(myAppLinkToMarket);
	   } catch (ActivityNotFoundException e) {
		   Toast.makeText(mContext, " unable to find market app", Toast.LENGTH_LONG).show();
	   }
    }
    public static String getCurrentLanguage(){
    	 // Lowercase language code of the default locale, such as "en".
    	 return Locale.getDefault().getLanguage();
    }
    
   public static native void setAssetManagerNative(final AssetManager pAssetManager);
   public static native void touchBeginNative(final int pID, final float pX, final float pY);
   /**
    * Move and cancel pass parallel arrays, one entry per pointer, while begin and end pass a
    * single pointer id and position.
    */
   public static native void touchMoveNative(final int[] pID, final float[] pX, final float[] pY); 
   public static native void touchEndNative(final int pID, final float pX, final float pY);
   public static native void touchCancelNative(final int[] pID, final float[] pX, final float[] pY);
   public static native void glViewInitNative(int width, int height);
   public static native void glViewDrawNative(double delta);
   public static native int canvasSizeWidth();
   public static native int canvasSizeHeight();
   public static native void appInitNative();
   public static native void appOnPauseNative();
   public static native void appOnResumeNative();
   public static native void appWillTerminateNative();
 
}
