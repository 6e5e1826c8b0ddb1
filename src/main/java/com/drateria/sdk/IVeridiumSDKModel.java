package com.drateria.sdk;

import android.content.Context;

/**
 * The biometric SDK's model: what the SDK and the models built on it need from the host.
 */
public interface IVeridiumSDKModel {

    Context getContext();
}
