/*
 * Collects a username and password, has LoginActivityPermissionsDispatcher secure three runtime
 * permissions, then saves the credentials and asks TLSRESTService for the user's truck id. The
 * activity registers itself as the service's callback before the call, so the reply arrives in
 * onRESTResult. A reply that parses stores the truck id, full name and user id and opens
 * MainActivity. Any other reply shows an error toast and clears both fields. The progress dialog
 * is created in doLogin and dismissed in onRESTResult, so the result handler depends on doLogin
 * having started the request.
 */
package com.meldelia.tls;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.meldelia.tls.rest.CallbackActivity;
import com.meldelia.tls.rest.TLSRESTService;
import com.meldelia.tls.utill.AlertDialogHelper;
import com.meldelia.tls.utill.RessourceHelper;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LoginActivity extends Activity implements CallbackActivity
{
    private Button button1;
    /**
     * Created in doLogin just before the REST call and dismissed at the top of onRESTResult.
     */
    private ProgressDialog dialog;
    private RessourceHelper rHelper;
    /**
     * Both credential fields are refilled from the text fields on every doLogin run, even when the
     * text is empty.
     */
    private String usernameString;
    private String passwordString;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        final EditText usernameEditText = (EditText) findViewById(R.id.usernameText);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordText);
        
        // Next on the username keyboard moves focus to the password field; any other action
        // returns false so the system's default handling still runs.
        usernameEditText.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    passwordEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        
        // Done on the password keyboard starts the same login path as the button.
        passwordEditText.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    login();
                    handled = true;
                }
                return handled;
            }
        });
        
        button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                login();
            }
        });
        
        rHelper = new RessourceHelper(getApplicationContext());
        
        // The Swedish flag shows only when the default locale's ISO 639-2 language code equals
        // "swe", ignoring case; otherwise it is removed from the layout entirely, not just hidden.
        if (Locale.getDefault().getISO3Language().equalsIgnoreCase("SWE"))
        {
            findViewById(R.id.swe_flag).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.swe_flag).setVisibility(View.GONE);
        }
    }
    
    private void login()
    {
        // Login goes through the dispatcher so that doLogin runs only after the permission check;
        // calling doLogin directly would skip the runtime request.
        LoginActivityPermissionsDispatcher.doLoginWithCheck(this);
    }
    
    /**
     * Reached from the dispatcher only when all three permissions are granted, either at once or
     * after the system dialog. The fields are looked up again here because the references in
     * onCreate are local to that method.
     */
    @NeedsPermission({ Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA })
    void doLogin()
    {
        EditText usernameEditText = (EditText) findViewById(R.id.usernameText);
        EditText passwordEditText = (EditText) findViewById(R.id.passwordText);
        usernameString = usernameEditText.getText().toString();
        passwordString = passwordEditText.getText().toString();
        
        // Text is not trimmed, so a field holding only a space counts as filled; an empty field
        // shows a toast instead of a request.
        if (usernameString.length() != 0 && passwordString.length() != 0)
        {
            // Indeterminate dialog with an empty title; it stays up until onRESTResult dismisses
            // it.
            dialog = ProgressDialog.show(LoginActivity.this, "", rHelper.get(R.string.login_signing_in), true);
            
            // Credentials are written before the server answers, so they stay stored even if this
            // login then fails; MainActivity reads them later for its own REST calls.
            SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(MainActivity.PREFERENCES_USERNAME, usernameString);
            prefsEditor.putString(MainActivity.PREFERENCES_PASSWORD, passwordString);
            prefsEditor.apply();
            
            // The callback must be set before the call so the reply is delivered to this
            // activity's onRESTResult.
            TLSRESTService.getInstance().setCallbackActivity(LoginActivity.this);
            TLSRESTService.getInstance().callREST_getTruckId(LoginActivity.this, usernameString, passwordString);
        }
        else
        {
            Context context = getApplicationContext();
            CharSequence text = rHelper.get(R.string.login_error_no_credentials_typed);
            int duration = Toast.LENGTH_SHORT;
            
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's answer to the dispatcher, which then calls doLogin or
        // showDeniedForLogin.
        LoginActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    
    @OnShowRationale({ Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA })
    void showRationaleForLogin(PermissionRequest request)
    {
        // The dialog receives the PermissionRequest so the user's choice can either re-ask for the
        // permissions or report the denial.
        new AlertDialogHelper(this).showRationaleDialog(getString(R.string.grant_phone_state_permission), request);
    }
    
    @OnPermissionDenied({ Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA })
    void showDeniedForLogin()
    {
        // Shown when the user refuses any of the three permissions; no request is made.
        Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onRESTResult(int code, String result)
    {
        // dialog is non-null here only because doLogin created it before starting the request.
        dialog.dismiss();
        
        // loginOk holds the outcome. It starts at 2 (server error), becomes 0 on a parsed reply,
        // or 3 when the body is not the expected JSON.
        int loginOk = 2;
        // Example: code 200 with a body holding TruckId, UserRealName and UserId gives 0. Code 500
        // leaves 2. Code 200 with a body lacking UserId makes getString throw, giving 3.
        if (code == HttpURLConnection.HTTP_OK && result != null)
        {
            try
            {
                JSONObject resultJSON = new JSONObject(result);
                String jsonTruckId = resultJSON.getString("TruckId");
                String userFullName = resultJSON.getString("UserRealName");
                String userId = resultJSON.getString("UserId");
                
                SharedPreferences prefs = getSharedPreferences(MainActivity.PREFERENCES, MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // MainActivity checks for this truck id on start to decide whether the user is
                // logged in.
                prefsEditor.putString(MainActivity.PREFERENCES_TRUCK_ID, jsonTruckId);
                prefsEditor.putString(MainActivity.PREFERENCES_USERFULLNAME, userFullName);
                prefsEditor.putString(MainActivity.PREFERENCES_USER_ID, userId);
                
                prefsEditor.apply();
                
                loginOk = 0;
            }
            catch (JSONException e)
            {
                loginOk = 3;
                e.printStackTrace();
            }
        }
        Log.d("loginOk", loginOk + "");
        if (loginOk == 0)
        {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            LoginActivity.this.startActivity(intent);
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // does not return here.
            LoginActivity.this.finish();
        }
        else
        {
            // error_unknown is only the fallback text; outcomes 2 and 3 both show error_server.
            CharSequence text = rHelper.get(R.string.error_unknown);
            if (loginOk == 1)
            {
                text = rHelper.get(R.string.error_wrong_credentials);
            }
            else if (loginOk == 2)
            {
                text = rHelper.get(R.string.error_server);
            }
            else if (loginOk == 3)
            {
                text = rHelper.get(R.string.error_server);
            }
            
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_SHORT;
            
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            
            EditText usernameEditText = (EditText) findViewById(R.id.usernameText);
            EditText passwordEditText = (EditText) findViewById(R.id.passwordText);
            
            // Clear edit texts
            usernameEditText.setText("");
            // Focus returns to the username field for retyping; the credentials saved in doLogin
            // are not removed here.
            usernameEditText.requestFocus();
            passwordEditText.setText("");
        }
    }
    
}
