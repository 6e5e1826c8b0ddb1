/*
 * Module initializer for VFace: it stores a licence, then initializeModule loads the engine
 * through VFaceLoader and passes the VFace UID to MetaBiometricsOrderHelper.next. Every throwable
 * raised inside initializeModule leaves it as an SDKInitializationException.
 */
package com.drateria.sdk.vface;

import android.content.Context;
import android.text.TextUtils;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;

public class VeridiumSDKVFaceInitializer implements IVeridiumSDKModuleInitializer {

	private static final String LOG_TAG = "VeridiumSDKVFaceInitializer";

	private String licence;

	public VeridiumSDKVFaceInitializer() {
	}

	public VeridiumSDKVFaceInitializer(String tempToken) {
		this.licence = tempToken;
	}

	@Override
	public void setLicense(String licence) {
		this.licence = licence;
	}

	@Override
	public String getId() {
		return VFaceInterface.UID;
	}

	public VFaceIntegrationWrapper.InitResult getVFaceLicenseStatus() {
		return VFaceLoader.getInstance().getVFaceLicenseStatus();
	}

	@Override
	public String getVersion() {
		return VFaceInterface.PUBLIC_VERSION;
	}

	@Override
	public void initializeModule(Context context) throws SDKInitializationException {
		try {
			// TextUtils.isEmpty treats null and empty the same way, so both stop here before the
			// engine is touched.
			if (TextUtils.isEmpty(licence)) {
				throw new SDKInitializationException("VFace Licence is null or empty");
			}
			// The elapsed nanoseconds are divided by 1,000,000 to give whole milliseconds; for
			// example, 3,400,000 ns becomes 3 ms.
			long before = System.nanoTime();
			VFaceLoader.safeStaticLoading(context, licence);
			long after = System.nanoTime();
			String loadTime = "Native lib load time: " + ((after-before)/1000000L)+"ms";
			MetaBiometricsOrderHelper.next(VFaceInterface.UID);
		} catch (Throwable t) {
			// Errors, such as the one VFaceLoader throws on a failed init, keep only their
			// message. Any other throwable is wrapped as the cause.
			if (t instanceof SDKInitializationException) {
				throw (SDKInitializationException) t;
			} else if (t instanceof Error) {
				throw new SDKInitializationException(t.getMessage());
			} else {
				throw new SDKInitializationException(t);
			}
		}
	}
}
