package com.drateria.authenticator;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the application's start needs of Firebase: the values the google-services plugin would
 * write are in the resources, so Firebase starts from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VeridiumApplicationTest {

    @Test
    public void firebaseStartsFromTheResources() {
        FirebaseApp firebase = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());

        assertEquals("security-app-placeholder", firebase.getOptions().getProjectId());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
}
