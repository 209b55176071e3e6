package com.quanovia.myxoandroid;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Edit text behind the GL view that takes keyboard input for the engine.
 */
public class MEditText extends EditText {

    public MEditText(Context context) {
        super(context);
        // The soft keyboard's action key is Done, which MTextInputListener.onEditorAction handles.
        this.setSingleLine();
        this.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
