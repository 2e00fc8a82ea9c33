/*
 * Reports a released Back key while this field has the keyboard up: onKeyPreIme calls the
 * mOnImeBack hook, when one is set, before the keyboard handles the key, and it still passes the
 * key on, so the keyboard closes as usual.
 */
package es.beltelor.elgolico.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells mOnImeBack when Back closes the keyboard.
 */
public class EditTextWithBackEvent extends EditText {

    public interface OnBackKey {
        void onBackKey();
    }

    public OnBackKey mOnImeBack;

    public EditTextWithBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
            mOnImeBack.onBackKey();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
