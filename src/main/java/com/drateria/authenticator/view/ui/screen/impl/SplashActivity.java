package com.drateria.authenticator.view.ui.screen.impl;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.drateria.authenticator.VeridiumApplication;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaPendingIntent;

import splash.SplashContract;
import app.banking.presenter.StartupPresenter;

/**
 * Mobile Application's Startup Activity.
 * Used to load profiles or navigate the user to the activity where he gets started.
 */
public class SplashActivity extends ProgressActivity implements SplashContract {

    /**
     * Drives the startup flow; the presenter calls back into this activity through SplashContract.
     */
    private StartupPresenter authenticatorService;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The action bar is hidden before super.onCreate, and only when one exists.
        if( getSupportActionBar() != null ) {
            getSupportActionBar().hide();
        }

        super.onCreate( savedInstanceState );

        // The presenter is given its view before loadAccounts, so any callback from loading can
        // already reach this activity.
        this.authenticatorService = new StartupPresenter( VeridiumApplication.getInstance().getPreferences() );
        this.authenticatorService.setView( this );
        this.authenticatorService.loadAccounts();
    }

    @Override
    public boolean hasConnection() {
        return super.hasConnection();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        //opens the profiles with the result from the child activity.
        Bundle activityResultData = resultCode == RESULT_OK ? data.getExtras() : null;
        // Any result code opens the profiles; only RESULT_OK passes the returned extras along, and
        // then data must be non-null.
        openProfiles(activityResultData);
    }

    @Override
    public void openSetupDrateRia() {
        //Open the activity where the user can setup DrateRia.
        startActivity( new Intent( this, SetupDrateRiaActivity.class ) );
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish();
    }

    @Override
    public void launchAuthentication( DrateRiaPendingIntent pendingIntentData ) {
        //launch authentication
        try {
            // Request code 100 marks this launch; onActivityResult here ignores the code and opens
            // the profiles for every result.
            pendingIntentData.launchPendingIntent( this, 100 );
        } catch( IntentSender.SendIntentException e ) {
            // If the intent cannot be sent, startup still goes on to the profiles, with no result
            // extras.
            openProfiles(null);
        }
    }

    /**
     * Finishes the activity with result and transfers control to the Profile selection activity.
     */
    @Override
    public void openProfiles( Bundle activityResultData ) {
        Intent launchProfileActivity = new Intent( SplashActivity.this,
            ProfilesActivity.class );

        // Result extras are copied only when present, so a failed or cancelled authentication
        // opens a plain profile list.
        if(activityResultData != null){
            launchProfileActivity.putExtras( activityResultData );
        }
        startActivity( launchProfileActivity );
        finish();
    }

}
