/*
 * Starts StandInServer, then runs MainActivity through Robolectric's setup. If MainActivity
 * started another activity, that activity is built from the same intent, so it gets its extras.
 * The title and the visible texts of whichever screen ends up in front go to standard output.
 */
package com.meldelia.tls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=AppLauncher): starts the stand-in server, launches
 * MainActivity, the launcher, follows the screen it opens and prints that screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            // The class is looked up by reflection from the intent's component name, and only one
            // forward hop is followed.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("== " + shown.getTitle() + " ==");
        print(shown.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped with all its
     * children, and views that are neither TextView nor ViewGroup print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, while an empty label prints nothing.
            CharSequence shown = text.getText().length() > 0 || !(text instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println((text instanceof EditText ? "[" + shown + "]" : shown));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
