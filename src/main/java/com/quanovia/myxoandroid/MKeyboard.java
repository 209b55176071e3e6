/*
 * Lets native code open and close text input on MainActivity's view and passes typed text back.
 * showKeyboard and hideKeyboard post to the UI thread; updateInputText forwards to native code on
 * the caller's thread.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.util.Log;

public class MKeyboard {
	private static String TAG = "MYXO";
	private static Context sContext;
	private static String mDefaultText;

	public static void  init(Context c){
		sContext =c ;
	}
	public static void showKeyboard(String defaultText){
		Log.w(TAG, "MKeyboard::showKeyboard '"+defaultText + "'");
		// Kept in a static field that is read when the Runnable runs, so two quick calls both show
		// the second text.
		mDefaultText = defaultText;
		MainActivity.mMainAct.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.mMainAct.mView.initialTextInput(mDefaultText);
            }
        });
    }
    public static void hideKeyboard(){
    	Log.w(TAG, "MKeyboard::hideKeyboard");
    	MainActivity.mMainAct.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.mMainAct.mView.closeTextInput();
            }
        });
    }
    public static void updateInputText(String inputText){
    	 Log.w(TAG, "MKeyboard::updateInputText '"+inputText + "'");
    	 updateInputTextNative(inputText);
    }
    
    public static native void updateInputTextNative(String inputText);
    public static native void finishInputTextNative();
}
