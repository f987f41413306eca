package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Overrides the onKeyPreIme method and fire a listener for receiving key events if you want
 * to be informed on a back button click when the keyboard is open.
 */
public class SearchToolbarEditText extends AppCompatEditText {

    private KeyPreImeListener keyPreImeListener;

    public SearchToolbarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // A listener returning true consumes the key; otherwise normal pre-IME handling runs,
        // which closes the keyboard on back.
        if (keyPreImeListener != null && keyPreImeListener.onKeyPreIme(keyCode, keyEvent)) {
            return true;
        }

        return super.onKeyPreIme(keyCode, keyEvent);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface KeyPreImeListener {

        /**
         * @return True to prevent sending key event further to the views.
         */
        boolean onKeyPreIme(int keyCode, KeyEvent keyEvent);
    }
}
