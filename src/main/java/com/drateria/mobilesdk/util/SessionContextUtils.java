/*
 * Collects device, app, clock and location facts and assembles them into a DeviceContext. The
 * static helpers work out the timezone offset, the app name and version, and a location object
 * trimmed to a list of allowed keys. The DeviceContextBuilder constructor fills most fields from
 * these helpers and from platform Build values, and sets ip, raw user agent, location and the
 * service fields to null. Callers may override any field through the chained setters before
 * calling buildContextInfo.
 */
package com.drateria.mobilesdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Build;

import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.model.util.network.NetworkUtil;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.orchestrator.internal.device.integrity.LocalIntegrityService;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@Deprecated
public class SessionContextUtils {

	/**
	 * Public numeric codes for location failure cases, numbered consecutively from 1053 to 1057.
	 */
	public static final int LOCATION_ERROR_GEOCODE_FAILED = 1053;
	public static final int LOCATION_ERROR_SERVICE_NOT_AVAILABLE = 1054;
	public static final int LOCATION_ERROR_PERMISSION_NOT_GRANTED = 1055;
	public static final int LOCATION_ERROR_LOCATION_TIMEMOUT = 1056;
	public static final int LOCATION_ERROR_MOCKED_LOCATION = 1057;


	/**
	 * Returns minutes with the sign flipped, so zones east of UTC give negative values: UTC+2 with
	 * no daylight saving is 7,200,000 ms, which is 120 minutes, so the method returns -120; UTC-5
	 * returns 300.
	 */
	public static int getCurrentTimezoneOffset() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

		// The daylight-saving offset is added so the result reflects the offset in force now, not
		// just the zone's standard offset.
		int total = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
		// toMinutes truncates toward zero before the negation is applied.
		return (int)-TimeUnit.MILLISECONDS.toMinutes(total);
	}

	/**
	 * Returns the package identifier, not the user-visible app label.
	 */
	public static String getApplicationName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Yields an empty string when the package lookup fails, because pInfo stays null.
	 */
	public static String getApplicationVersionName(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String versionName = "";
		if (pInfo != null) {
			versionName = pInfo.versionName;
		}
		return versionName;
	}

	/**
	 * A fixed value that does not depend on the device's form factor.
	 */
	public static String getUserAgentDevice() {
		return "Phone";
	}

	/**
	 * When allowedPaths is null, every field is filled. Otherwise only the listed keys are filled,
	 * and unknown keys are ignored. Repeated keys simply reassign the same value, and an empty
	 * list leaves every field null. Any field that is read needs a non-null address or location.
	 * For example, ["city", "accuracy"] fills only city and accuracy.
	 */
	public static VeridiumBopsLocation getLocationFromAddress(Address address, Location location, List<String> allowedPaths) {
		VeridiumBopsLocation.LatLng coordinates = null;
		String country = null;
		Double accuracy = null;
		String district = null;
		String city = null;
		String street = null;
		String streetNumber = null;
		if(allowedPaths != null){
			for(String path: allowedPaths){
				switch (path) {
					case "coordinates":
						coordinates = new VeridiumBopsLocation.LatLng(location.getLatitude(), location.getLongitude());
						break;
					case "countryCode":
						country = address.getCountryCode();
						break;
					case "accuracy":
						// The float accuracy is widened to double and boxed, so it stays null
						// unless requested.
						accuracy = (double) location.getAccuracy();
						break;
					case "district":
						district = address.getAdminArea();
						break;
					case "city":
						city = address.getLocality();
						break;
					case "street":
						street = address.getThoroughfare();
						break;
					case "streetNumber":
						streetNumber = address.getSubThoroughfare();
						break;
				}
			}
		}else{
			coordinates = new VeridiumBopsLocation.LatLng(location.getLatitude(), location.getLongitude());
			country = address.getCountryCode();
			accuracy = (double) location.getAccuracy();
			district = address.getAdminArea();
			city = address.getLocality();
			street = address.getThoroughfare();
			streetNumber = address.getSubThoroughfare();
		}

		// Accuracy is passed last in the constructor, after streetNumber, which differs from the
		// order of the locals.
		return new VeridiumBopsLocation(coordinates, country, district, city, street, streetNumber, accuracy);
	}

	/**
	 * Mutable builder whose constructor takes a snapshot of the current device state. Each setter
	 * returns this so calls can be chained before buildContextInfo.
	 */
	public static class DeviceContextBuilder{
		private long localDateTime;
		private int timezoneOffset;
		private String ip;
		private VeridiumBopsLocation location;
		private String userAgentRaw;
		private String userAgentName;
		private String userAgentVersion;
		private String userAgentDevice;
		private String language;
		private String internetConnectionType;
		private String deviceMake;
		private String deviceModel;
		private String osName;
		private String osVersion;
		private boolean isRooted;
		private boolean hasHardwareCryptoSupport;
		private String serviceIdentifier;
		private String serviceFriendlyName;

		/**
		 * Needs the VeridiumMobileSDK singleton to already hold an SDK provider with context
		 * storage, because the hardware-key flag is read through that chain here.
		 */
		public DeviceContextBuilder(Context context){
			// The timestamp is captured at construction, so a DeviceContext built later still
			// carries this time unless setLocalDateTime is called again.
			setLocalDateTime(System.currentTimeMillis());
			setTimezoneOffset(getCurrentTimezoneOffset());
			setUserAgentName(getApplicationName(context));
			setUserAgentVersion(getApplicationVersionName(context));
			setUserAgentDevice(getUserAgentDevice());
			setLanguage(Locale.getDefault().getLanguage());
			setInternetConnectionType(NetworkUtil.getConnectivityStatusString(context));
			setDeviceMake(Build.MANUFACTURER);
			setDeviceModel(Build.MODEL);
			setOsName("Android");
			setOsVersion(Build.VERSION.RELEASE);
			// Runs a fresh integrity check every time a builder is constructed.
			setRooted(new LocalIntegrityService(context).isDeviceIntegrityCompromised());
			setHasHardwareCryptoSupport(VeridiumMobileSDK.getInstance().getSDKProvider().getSdkContextStorage().isUsingHardwareKeys());
			// The remaining fields are nulled explicitly; callers must set them if the
			// DeviceContext needs them.
			setServiceIdentifier(null);
			setServiceFriendlyName(null);
			setIp(null);
			setUserAgentRaw(null);
			setLocation(null);
		}

		/**
		 * Each call creates a new DeviceContext from the current field values, so the builder can
		 * be reused after further setter calls.
		 */
		public DeviceContext buildContextInfo(){
			return new DeviceContext(
					localDateTime,
					timezoneOffset,
					ip,
					location,
					userAgentRaw,
					userAgentName,
					userAgentVersion,
					userAgentDevice,
					language,
					internetConnectionType,
					deviceMake,
					deviceModel,
					osName,
					osVersion,
					isRooted,
					hasHardwareCryptoSupport,
					serviceIdentifier,
					serviceFriendlyName
			);
		}

		public DeviceContextBuilder setDeviceMake(String deviceMake) {
			this.deviceMake = deviceMake;
			return this;
		}

		public DeviceContextBuilder setDeviceModel(String deviceModel) {
			this.deviceModel = deviceModel;
			return this;
		}

		public DeviceContextBuilder setHasHardwareCryptoSupport(boolean hasHardwareCryptoSupport) {
			this.hasHardwareCryptoSupport = hasHardwareCryptoSupport;
			return this;
		}

		public DeviceContextBuilder setInternetConnectionType(String internetConnectionType) {
			this.internetConnectionType = internetConnectionType;
			return this;
		}

		public DeviceContextBuilder setIp(String ip) {
			this.ip = ip;
			return this;
		}

		public DeviceContextBuilder setLanguage(String language) {
			this.language = language;
			return this;
		}

		public DeviceContextBuilder setLocalDateTime(long localDateTime) {
			this.localDateTime = localDateTime;
			return this;
		}

		public DeviceContextBuilder setLocation(VeridiumBopsLocation location) {
			this.location = location;
			return this;
		}

		public DeviceContextBuilder setOsName(String osName) {
			this.osName = osName;
			return this;
		}

		public DeviceContextBuilder setOsVersion(String osVersion) {
			this.osVersion = osVersion;
			return this;
		}

		public DeviceContextBuilder setRooted(boolean rooted) {
			isRooted = rooted;
			return this;
		}

		public DeviceContextBuilder setServiceFriendlyName(String serviceFriendlyName) {
			this.serviceFriendlyName = serviceFriendlyName;
			return this;
		}

		public DeviceContextBuilder setServiceIdentifier(String serviceIdentifier) {
			this.serviceIdentifier = serviceIdentifier;
			return this;
		}

		public DeviceContextBuilder setTimezoneOffset(int timezoneOffset) {
			this.timezoneOffset = timezoneOffset;
			return this;
		}

		public DeviceContextBuilder setUserAgentDevice(String userAgentDevice) {
			this.userAgentDevice = userAgentDevice;
			return this;
		}

		public DeviceContextBuilder setUserAgentName(String userAgentName) {
			this.userAgentName = userAgentName;
			return this;
		}

		public DeviceContextBuilder setUserAgentRaw(String userAgentRaw) {
			this.userAgentRaw = userAgentRaw;
			return this;
		}

		public DeviceContextBuilder setUserAgentVersion(String userAgentVersion) {
			this.userAgentVersion = userAgentVersion;
			return this;
		}
	}

	/** Prevent instantiation */
	private SessionContextUtils() {
	}
}
