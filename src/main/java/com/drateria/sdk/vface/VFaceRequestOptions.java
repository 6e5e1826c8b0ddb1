/*
 * Carries the liveness settings of a face request and converts them to and from a Bundle under two
 * fixed keys.
 */
package com.drateria.sdk.vface;

import android.os.Bundle;

public class VFaceRequestOptions {

	private final boolean enableLiveness;
	private final Integer livenessFactor;

	public VFaceRequestOptions(boolean enableLiveness, Integer livenessFactor) {
		this.enableLiveness = enableLiveness;
		this.livenessFactor = livenessFactor;
	}

	/**
	 * A null bundle gives null. Missing keys default to liveness enabled and a liveness factor of
	 * 50.
	 */
	public static VFaceRequestOptions fromBundle(Bundle options) {
		if (options == null) {
			return null;
		}
		return new VFaceRequestOptions(
				options.getBoolean("com.drateria.sdk.LIVENESS", true),
				options.getInt("com.drateria.sdk.LIVENESS_FACTOR", 50));
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putBoolean("com.drateria.sdk.LIVENESS", enableLiveness);
		b.putInt("com.drateria.sdk.LIVENESS_FACTOR", livenessFactor);
		return b;
	}

	public Integer getLivenessFactor() {
		return livenessFactor;
	}

	public boolean isEnableLiveness() {
		return enableLiveness;
	}
}
