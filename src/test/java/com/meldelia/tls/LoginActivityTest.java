/*
 * Robolectric tests for LoginActivity that start StandInServer and a fresh activity before each
 * test. typeAndLogIn fills both fields and clicks button1; the activity then checks the three
 * permissions in PERMISSIONS, asking with request code 2 if any is missing, and only after that
 * contacts the server. A successful login stores the truck id, full name and user id in the
 * MainActivity.PREFERENCES file and starts MainActivity, while failures show a toast and store
 * nothing.
 */
package com.meldelia.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The permissions the login checks for; tests that grant all three up front let the login go
     * straight to the server.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private void typeAndLogIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.usernameText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        activity.findViewById(R.id.button1).performClick();
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the same file MainActivity reads.
        return activity.getSharedPreferences(MainActivity.PREFERENCES, 0);
    }

    @Test
    public void grantedLoginStoresTheServersTruckAndOpensMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        typeAndLogIn("jens", "lastbil1");

        // peek leaves the started intent in place so getNextStartedActivity can still read it on
        // the next line.
        StandInServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // All three stored values come from the server's login reply for this user.
        assertEquals("101", prefs().getString(MainActivity.PREFERENCES_TRUCK_ID, null));
        assertEquals("Jens Kristensen", prefs().getString(MainActivity.PREFERENCES_USERFULLNAME, null));
        assertEquals("501", prefs().getString(MainActivity.PREFERENCES_USER_ID, null));
    }

    @Test
    public void loginGoesOnOnceTheAskedPermissionsAreGranted() throws Exception {
        typeAndLogIn("jens", "lastbil1");
        // With no permissions granted, clicking login asks for them under request code 2, which
        // the result call below has to reuse.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The shadow grants the permissions before the callback, so any check the activity makes
        // inside it sees them as granted; the result array has one entry per permission, in the
        // same order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(2, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Reaching a stored truck id shows that the login resumed and finished after the grant.
        StandInServer.await(() -> prefs().getString(MainActivity.PREFERENCES_TRUCK_ID, null) != null);
    }

    @Test
    public void emptyFieldsShowTheNoCredentialsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // An empty password alone triggers the toast; no server call is made, so the toast is
        // checked at once without waiting.
        typeAndLogIn("jens", "");

        assertEquals(activity.getString(R.string.login_error_no_credentials_typed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndClearsTheFields() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The server rejects this password: the error toast appears, both fields are emptied and
        // no truck id is stored.
        typeAndLogIn("jens", "wrong");

        StandInServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.usernameText)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.passwordText)).getText().toString());
        assertNull(prefs().getString(MainActivity.PREFERENCES_TRUCK_ID, null));
    }
}
