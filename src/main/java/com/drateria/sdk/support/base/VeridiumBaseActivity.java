/*
 * Base activity that prepares a UI Handler and window flags before the platform creation step, and
 * swaps fragments into a fixed container.
 */
package com.drateria.sdk.support.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.support.R;

public abstract class VeridiumBaseActivity extends AppCompatActivity {

    private final String LOG_TAG = getClass().getSimpleName();

    protected Handler mUiHandler;

    protected void initWindow(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (VeridiumSDK.isSecureEnabled()) {
            // FLAG_SECURE is added only when the SDK reports it enabled; it keeps the window out
            // of screenshots and non-secure displays.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both steps run before super.onCreate, so mUiHandler, bound to the creating thread's
        // looper, exists for subclass onCreate code, and the window flags are set before any
        // content is attached.
        mUiHandler = new Handler();
        initWindow(this.getWindow());
        super.onCreate(savedInstanceState);
    }

    protected void showFragment(Fragment fragment) {
        // The layout set by the subclass must contain R.id.fragment_container; replace removes any
        // fragment already shown there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
