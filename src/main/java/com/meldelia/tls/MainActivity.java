/*
 * Main menu shown after login. It sends the user to LoginActivity when no truck id is stored,
 * builds its title from the app version and stored full name, and offers the job list, the master
 * data download and log out. The download chains four REST calls through onRESTResult, and state
 * names the reply expected next: installs, states, notes, then products. Each reply is parsed as a
 * JSON array and stored through TLSStamdataHelper before the next call is made, and any failed
 * step closes the progress dialog and shows an error. The preference keys are shared with
 * LoginActivity, which writes them.
 */
package com.meldelia.tls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.meldelia.tls.data.TLSJobTableDataHelper;
import com.meldelia.tls.data.TLSStamdataHelper;
import com.meldelia.tls.data.UserDataHelper;
import com.meldelia.tls.rest.CallbackActivity;
import com.meldelia.tls.rest.TLSRESTService;
import com.meldelia.tls.utill.RessourceHelper;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends FragmentActivity implements CallbackActivity
{
    public static final String PREFERENCES = "TLSPrefs";
    public static final String PREFERENCES_TRUCK_ID = "TRUCK_ID";
    public static final String PREFERENCES_USERNAME = "USERNAME";
    public static final String PREFERENCES_PASSWORD = "PASSWORD";
    public static final String PREFERENCES_USERFULLNAME = "USERFULLNAME";
    public static final String PREFERENCES_USER_ID = "USER_ID";
    
    /**
     * Names the master data reply onRESTResult is waiting for; it advances INSTALL, STATE, NOTE,
     * PRODUCT.
     */
    private enum State
    {
        INSTALL, STATE, NOTE, PRODUCT;
    }
    
    private State state = State.INSTALL;
    private ProgressDialog dialog;
    private RessourceHelper rh;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        String truckId = prefs.getString(PREFERENCES_TRUCK_ID, null);
        
        // No truck id means no completed login, or a log out through logOut; the login screen
        // opens and this activity finishes.
        if (truckId == null)
        {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
        
        String username = prefs.getString(PREFERENCES_USERNAME, null);
        Crittercism.setUsername(username);
        
        String app_ver = "";
        try
        {
            // If the package lookup fails, the prefix stays empty and the title starts with the
            // activity's own title.
            app_ver = "V" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + " ";
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        String userFullName = prefs.getString(PREFERENCES_USERFULLNAME, null);
        // A missing full name is joined into the title as the text "null" by string concatenation.
        setTitle(app_ver + this.getTitle() + " - " + userFullName);
        
        final Button btnJobList = (Button) findViewById(R.id.btnJobList);
        btnJobList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                navToJobList();
            }
        });
        
        final Button btnStamdata = (Button) findViewById(R.id.btnStamdata);
        btnStamdata.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                getStamdata();
            }
        });
        
        final Button btnLogOut = (Button) findViewById(R.id.btnLogOut);
        btnLogOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                logOut();
            }
        });
        
        rh = new RessourceHelper(getApplicationContext());
    }
    
    private void navToJobList()
    {
        // Sets AppHelper's lastTimeRESTCalled to -1 before opening the job list; logOut does the
        // same.
        AppHelper.getInstance().lastTimeRESTCalled = -1;
        Intent intent = new Intent(MainActivity.this, JobListActivity.class);
        MainActivity.this.startActivity(intent);
    }
    
    private void getStamdata()
    {
        dialog = ProgressDialog.show(MainActivity.this, "", rh.get(R.string.mainmenu_stamdata), true);
        
        // Restarting at INSTALL makes a repeated download begin at the first step, even if an
        // earlier run stopped partway.
        state = State.INSTALL;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        String username = prefs.getString(PREFERENCES_USERNAME, null);
        String password = prefs.getString(PREFERENCES_PASSWORD, null);
        
        // The service is pointed back at this activity before each call, because LoginActivity
        // sets it to itself as well.
        TLSRESTService.getInstance().setCallbackActivity(MainActivity.this);
        TLSRESTService.getInstance().callREST_getInstalls(MainActivity.this, username, password);
    }
    
    @Override
    public void onRESTResult(final int code, final String result)
    {
        // A non-200 code or a null body at any step ends the chain; state keeps its value until
        // the next getStamdata resets it.
        if (code == HttpURLConnection.HTTP_OK && result != null)
        {
            try
            {
                JSONArray jsonArr = new JSONArray(result);
                SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
                String username = prefs.getString(PREFERENCES_USERNAME, null);
                String password = prefs.getString(PREFERENCES_PASSWORD, null);
                
                // Example: the installs reply is stored, state becomes STATE and the states call
                // goes out; after states and notes, the products reply is stored and only then
                // does the dialog close, so it stays up for the whole chain.
                switch (state)
                {
                    case INSTALL:
                        TLSStamdataHelper.insertInstallData(MainActivity.this, jsonArr);
                        state = State.STATE;
                        TLSRESTService.getInstance().setCallbackActivity(MainActivity.this);
                        TLSRESTService.getInstance().callREST_getStates(MainActivity.this, username, password);
                        break;
                    case STATE:
                        TLSStamdataHelper.insertStateData(MainActivity.this, jsonArr);
                        state = State.NOTE;
                        TLSRESTService.getInstance().setCallbackActivity(MainActivity.this);
                        TLSRESTService.getInstance().callREST_getNotes(MainActivity.this, username, password);
                        break;
                    case NOTE:
                        TLSStamdataHelper.insertNoteData(MainActivity.this, jsonArr);
                        state = State.PRODUCT;
                        TLSRESTService.getInstance().setCallbackActivity(MainActivity.this);
                        TLSRESTService.getInstance().callREST_getProducts(MainActivity.this, username, password);
                        break;
                    case PRODUCT:
                        TLSStamdataHelper.insertProductData(MainActivity.this, jsonArr);
                        dialog.dismiss();
                        break;
                }
            }
            catch (JSONException e)
            {
                // A parse failure stops the chain at this step; data stored by earlier steps
                // remains.
                e.printStackTrace();
                stamdataFailed();
            }
        }
        else
        {
            stamdataFailed();
        }
    }
    
    /** A step of the master data download failed: its dialog closes and the error shows. */
    private void stamdataFailed()
    {
        dialog.dismiss();
        Toast.makeText(MainActivity.this, rh.get(R.string.error_server), Toast.LENGTH_LONG).show();
    }
    
    private void logOut()
    {
        // Only the truck id and password are removed; username and full name stay stored. commit
        // writes synchronously, so the removal is on disk before the login screen reads the
        // preferences.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(PREFERENCES_TRUCK_ID);
        prefsEditor.remove(PREFERENCES_PASSWORD);
        prefsEditor.commit();
        
        AppHelper.getInstance().lastTimeRESTCalled = -1;
        
        // Job table data is deleted, so the next user does not see this user's jobs.
        TLSJobTableDataHelper.deleteAllData(this);
        
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        MainActivity.this.startActivity(intent);
        MainActivity.this.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Runs each time the menu comes back to the foreground, not only on first creation.
        UserDataHelper.deleteOldUserData(this);
    }
}
