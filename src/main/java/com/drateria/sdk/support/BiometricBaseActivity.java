/*
 * Resolves, when the activity is created, the SDK instance and the biometric component named by
 * the launching intent. It also gives subclasses predicates that tell which flow the intent action
 * asks for. Any failure during resolution closes the activity.
 */
package com.drateria.sdk.support;

import android.content.Intent;
import android.os.Bundle;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.support.base.VeridiumBaseActivity;

public class BiometricBaseActivity extends VeridiumBaseActivity {
	protected IVeridiumSDK mBiometricSDK;
	protected MetaBiometricComponent meta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		// The instance is looked up by the com.drateria.sdk.INSTANCEUID extra and the component by
		// the uid extra; a null component is turned into an exception so it reaches the same
		// finish() path as a license or lookup failure.
		try {
			mBiometricSDK = VeridiumSDK.getMultiton(i
					.getStringExtra("com.drateria.sdk.INSTANCEUID"));
			String uid = i.getStringExtra("uid");
			meta = mBiometricSDK.resolveComponent(uid);
			if (meta == null) {
				throw new IllegalStateException(
						"Could not resolve biometric component for UID " + uid);
			}
		} catch (LicenseException e) {
			finish();
		} catch (Exception e) {
			finish();
		}

	}

	/**
	 * Each predicate compares the intent action with one exact string, so a null action makes
	 * every one of them return false.
	 */
	protected boolean isAuthentication() {
		return "com.drateria.sdk.AUTHENTICATE".equals(getIntent().getAction());
	}

	protected boolean isAuthenticationExport() {
		return "com.drateria.sdk.AUTHENTICATE_EXPORT".equals(getIntent().getAction());
	}

	protected boolean isEnrollExport() {
		return "com.drateria.sdk.ENROLL_EXPORT".equals(getIntent().getAction());
	}

	protected boolean isEnrollment() {
		return "com.drateria.sdk.ENROLL".equals(getIntent().getAction());
	}

	protected boolean isExport() {
		return "com.drateria.sdk.EXPORT".equals(getIntent().getAction());
	}
}
