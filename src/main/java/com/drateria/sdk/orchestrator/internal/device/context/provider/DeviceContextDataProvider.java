/*
 * Fills in the device part of the context data. On a device challenge it reads app, locale,
 * network, hardware and key-storage facts into a DeviceContextData builder, then blocks on the
 * local integrity check to set the rooted flag, and stores the built result in the shared
 * ContextData builder. Other challenge types are declined so that another provider can take them.
 * It keeps no state between calls and has no worker, so start and stop do nothing.
 */
package com.drateria.sdk.orchestrator.internal.device.context.provider;

import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.internal.SdkContextStorage;
import com.drateria.sdk.orchestrator.internal.device.context.ContextData;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceContextData;
import com.drateria.sdk.orchestrator.internal.device.context.DeviceRuntimeService;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.ContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.context.challenge.DeviceContextChallenge;
import com.drateria.sdk.orchestrator.internal.device.integrity.DeviceIntegrityProvider;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class DeviceContextDataProvider implements ContextDataProvider {
    private static final String OS_NAME_ANDROID = "Android";
    private static final String USER_AGENT_DEVICE_PHONE = "Phone";

    private final DeviceRuntimeService mDeviceRuntimeService;
    private final DeviceIntegrityProvider mIntegrityProvider;
    private final SdkContextStorage mContextStorage;

    public DeviceContextDataProvider(DeviceRuntimeService deviceRuntimeService,
                                     DeviceIntegrityProvider integrityProvider,
                                     SdkContextStorage contextStorage) {
        this.mDeviceRuntimeService = deviceRuntimeService;
        this.mIntegrityProvider = integrityProvider;
        this.mContextStorage = contextStorage;
    }

    @Override
    public boolean resolveChallenge(ContextChallenge<?> challenge, ContextData.Builder builder) {
        if (!(challenge instanceof DeviceContextChallenge)) {
            return false;
        }

        // The raw user agent, IP and service identifier are always set to null here, and the
        // device type is always the fixed "Phone" label.
        DeviceContextData.Builder deviceBuilder = new DeviceContextData.Builder()
                .setLocalDateTime(System.currentTimeMillis())
                .setTimezoneOffset(getTimezoneOffset())
                .setUserAgentName(mDeviceRuntimeService.getApplicationName())
                .setUserAgentVersion(mDeviceRuntimeService.getApplicationVersion())
                .setUserAgentDevice(USER_AGENT_DEVICE_PHONE)
                .setUserAgentRaw(null)
                .setLanguage(Locale.getDefault().getLanguage())
                .setInternetConnectionType(mDeviceRuntimeService.getConnectivityStatus())
                .setIp(null)
                .setDeviceMake(mDeviceRuntimeService.getDeviceManufacturer())
                .setDeviceModel(mDeviceRuntimeService.getDeviceModel())
                .setOsName(mDeviceRuntimeService.getOperatingSystem())
                .setOsVersion(mDeviceRuntimeService.getOperatingSystemVersion())
                .setHasHardwareCryptoSupport(mContextStorage.isUsingHardwareKeys())
                .setServiceIdentifier(null);

        // Blocks the calling thread until the integrity task completes, so this should not run on
        // the main thread. A cancelled check (the remote service disconnected) gives null, which
        // counts as a check that could not run.
        try {
            // Boolean.TRUE.equals maps both false and null results to not rooted without unboxing
            // a null.
            deviceBuilder.setRooted(Boolean.TRUE.equals(mIntegrityProvider.getLocalIntegrityService()
                    .deviceIntegrityTask().await()));
        } catch (InterruptedException | ExecutionException e) {
            Timber.w(e, "Could not perform root detection");
            // A failed or interrupted integrity check is logged and reported as not rooted rather
            // than failing the challenge.
            deviceBuilder.setRooted(false);
        }
        builder.setDeviceAttributes(deviceBuilder.build());
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Returns the current offset from UTC in minutes, including daylight saving, with the sign
     * flipped so that zones east of UTC are negative; for example, a zone offset of 3,600,000 ms
     * plus a DST offset of 3,600,000 ms is 120 minutes, returned as -120.
     */
    private static int getTimezoneOffset() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int offsetInMillis = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        return (int) -TimeUnit.MILLISECONDS.toMinutes(offsetInMillis);
    }
}
