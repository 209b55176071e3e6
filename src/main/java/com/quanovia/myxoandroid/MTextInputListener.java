/*
 * Watches the keyboard edit field. Before each change it keeps the old text, and after it sends
 * the whole new text to MKeyboard.updateInputText. When the input method's done action fires, it
 * calls MKeyboard.finishInputTextNative.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class MTextInputListener implements TextWatcher,
                                           TextView.OnEditorActionListener {

    private static String TAG = "MYXO";
    private MGLView mGLView;
    private String mText;
    private String mOriginText;

    /**
     * @desc   Initialize global text input listener
     * @param  pGLView a valid view
     */
    public MTextInputListener(MGLView pGLView) {
        super();
        this.mGLView = pGLView;
    }
    
    private boolean isFullScreenEdit() {
        
        TextView textField = this.mGLView.getMEditText();
        // Asks the input method service whether the keyboard is in fullscreen extract mode.
        InputMethodManager imm = (InputMethodManager)textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isFullscreenMode();
      }

    /**
     * @desc   Set input field default text
     * @param  pOriginText
     * @return void
     */
    public void setOriginText(String pOriginText) {
        this.mOriginText = pOriginText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.w(TAG, "MTextInputListener::afterTextChanged '"+s.toString()+"'");

        isFullScreenEdit();

        // Relies on beforeTextChanged having stored mText for this edit. A positive value means
        // characters were added and a negative one means they were removed; 'abc' to 'ab' gives
        // -1.
        int modifiedLength = s.length() - mText.length();
        if (modifiedLength > 0) {
            for (int i = mText.length(); i < s.length(); i++) {
                
            }
        } else if (modifiedLength < 0) {
            for (int i = mText.length() - 1; i >= s.length(); i--) {
                
            }
        }
        // Stored so the next edit compares against this text.
        mText = s.toString();
        MKeyboard.updateInputText(mText);
    }

    @Override
    public void beforeTextChanged(CharSequence pCharSequence, int start,
            int count, int after) {
        // Android calls this before each change, so mText holds the text as it was.
        this.mText = pCharSequence.toString();
    }

    @Override
    public void onTextChanged(CharSequence pCharSequence, int start,
            int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView pTextView, int pActionID,
            KeyEvent pKeyEvent) {
        Log.d(TAG, "MTextInputListener::onEditorAction()" + pActionID + " "
                + pKeyEvent);

        boolean isDone = false;

        // Only the done action is handled, and returning true consumes it. Any other action
        // returns false and keeps default handling.
        if (pActionID == EditorInfo.IME_ACTION_DONE) {
            // the user is done typing.
            MKeyboard.finishInputTextNative();
            isDone = true;
        }

        return isDone;
    }
}
