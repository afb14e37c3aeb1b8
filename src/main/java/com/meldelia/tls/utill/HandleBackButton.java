/*
 * Hides the soft keyboard for a given view when the back key is pressed; onBackPressed reports
 * whether it handled the key code.
 */
package com.meldelia.tls.utill;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class HandleBackButton {
    private Context context;

    public HandleBackButton(Context context)
    {
        this.context = context;
    }

    private void backPressed(View editText)
    {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is active for this view; otherwise nothing
        // is done.
        if (imm.isActive(editText))
        {
            //Removes keyboard
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    //Handles back pressed on all keyboards
    public boolean onBackPressed(int keyCode, View editText)
    {
        boolean handled = false;

        // Handle key back
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                backPressed(editText);
                // Set for every back key, even when no keyboard was shown, so callers treat all
                // back presses as consumed.
                handled = true;
                break;
        }

        return handled;
    }
}
