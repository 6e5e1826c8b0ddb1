/*
 * Handles deep-link VIEW intents and routes them by their first path segment. A "pairing" link
 * hands its token to the pairing screen. An "authenticate" link records a session id, an optional
 * profile id and extra values, then loads profiles through the SDK. It picks one profile directly,
 * by matching id, or through a chooser dialog, and launches the SDK's authentication pending
 * intent with request code 1. The outcome returns through onActivityResult. The fields are filled
 * during parsing or selection and read later by those asynchronous steps, so handleUri must run
 * first.
 */
package com.drateria.authenticator.deeplink;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.drateria.authenticator.R;
import com.drateria.authenticator.utils.FCMTokenRegistrationService;
import com.drateria.authenticator.view.ui.screen.impl.PairServerViaTokenActivity;
import com.drateria.authenticator.view.ui.screen.impl.SplashActivity;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.mobilesdk.view.ui.screen.ProgressActivity;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeepLinkHandlerActivity extends ProgressActivity {

	/**
	 * Set by handleUri before the profile fetch and read when the chosen profile is authenticated.
	 */
	private String sessionId;
	private String profileId;
	/**
	 * Kept so that the revalidation action in onActivityResult resets the method on the same
	 * profile that just failed.
	 */
	private DrateRiaProfile selectedProfile;
	/**
	 * Null, not an empty map, when the link carries no extra values at all.
	 */
	private Map<String, Object> extraValues;

	private void authenticateWithProfile(DrateRiaProfile profile) {
		selectedProfile = profile;
		DrateRiaPendingIntent pendingIntent = VeridiumMobileSDK.getInstance().authenticateSession(profile, sessionId, extraValues);

		// Request code 1 must match the check in onActivityResult; when no pending intent is
		// returned nothing is launched and the activity stays open.
		if (pendingIntent.hasPendingIntent()) {
			try {
				pendingIntent.launchPendingIntent(this, 1);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleDeepLink() {
		// Any launch other than a VIEW intent, such as from the launcher, is sent to the splash
		// screen instead.
		if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}

		FCMTokenRegistrationService.registerPushToken(this, false);
		try {
			// A false result means a null, empty or unknown path, and the activity closes
			// silently. InvalidParameterException extends IllegalArgumentException, so a missing
			// sessionId is also caught and shown as an error dialog.
			if (!handleUri(getIntent().getData())) {
				finish();
			}
		} catch(IllegalArgumentException e) {
			showError(getString(R.string.error_title_generic), e.getMessage(), getString(R.string.drateria_ok), this::finish);
		}
	}

	/**
	 * Handles the "authenticate" and "pairing" paths of a deep link.
	 */
	private boolean handleUri(Uri data) {
		Timber.d("Handling uri data=%s", data);
		if (data == null) {
			return false;
		}
		List<String> pathSegments = data.getPathSegments();
		if (pathSegments.isEmpty()) {
			return false;
		}
		// Only the first path segment decides the branch; for example /authenticate?sessionId=abc
		// takes the authenticate case.
		switch (pathSegments.get(0)) {
			case "authenticate":
				sessionId = data.getQueryParameter("sessionId");
				profileId = data.getQueryParameter("profileId");

				// Parsed before the sessionId check, so a malformed extraValues parameter is
				// reported even when sessionId is also missing.
				extraValues = parseExtraValues(data);
				if (TextUtils.isEmpty(sessionId)) {
					throw new InvalidParameterException("sessionId query parameter is missing!");
				}
				showProgress("Fetching profiles");
				// The fetch is asynchronous, so returning true below keeps the activity alive
				// until a callback shows a result or finishes it.
				VeridiumMobileSDK.getInstance().getProfiles(new Callback<List<DrateRiaProfile>>() {
					@Override
					public void onSuccess(List<DrateRiaProfile> content) {
						hideProgress();
						onProfilesLoaded(content);
					}

					@Override
					public void onFailure(Throwable e) {
						hideProgress();
						showError(getString(R.string.error_title_profile_not_found), e.getMessage(), getString(R.string.drateria_ok), DeepLinkHandlerActivity.this::finish);
					}
				});

				return true;
			case "pairing":
				String token = data.getQueryParameter("token");
				if (TextUtils.isEmpty(token)) {
					throw new IllegalArgumentException("token query parameter is missing!");
				}
				startActivity(new Intent(this, PairServerViaTokenActivity.class).putExtra("com.drateria.sdk.orchestrator.PAIRING_TOKEN", token));
				finish();

				return true;
			default:
				return false;

		}
	}

	private Map<String, Object> parseExtraValues(Uri data) {
		Map<String, Object> extraValuesMap;
		// The extraValues parameter is expected to be Base64 without line wrapping, wrapping a
		// JSON object.
		String paramExtraValues = data.getQueryParameter("extraValues");
		if (!TextUtils.isEmpty(paramExtraValues)) {
			Map<String, Object> parsedValues;
			try {
				parsedValues = new Gson()
						.fromJson(new String(Base64.decode(paramExtraValues, Base64.NO_WRAP)), new TypeToken<Map<String, Object>>() {
						}.getType());
			} catch (JsonParseException e) {
				throw new IllegalArgumentException("extraValues query parameter is invalid!", e);
			}
			// Gson yields null for input such as the JSON literal null, which is rejected like a
			// parse error.
			if (parsedValues == null) {
				throw new IllegalArgumentException("extraValues query parameter is invalid!");
			}
			extraValuesMap = new HashMap<>(parsedValues);
		} else {
			extraValuesMap = new HashMap<>();
		}
		// Every other query parameter is added as a string and overrides a same-named key from the
		// JSON; for example ?sessionId=s&lang=en without extraValues gives {lang=en}.
		for (String name: data.getQueryParameterNames()) {
			if (name.equals("sessionId")
					|| name.equals("extraValues")
					|| name.equals("profileId")) {
				continue;
			}
			extraValuesMap.put(name, data.getQueryParameter(name));
		}

		// An empty map is turned into null so the SDK receives no extra values.
		if(extraValuesMap.isEmpty())
			return null;

		return extraValuesMap;
	}

	private void showProfileSelectionDialog(final List<DrateRiaProfile> profiles) {
		// getView is overridden so each row shows the profile alias rather than the object's
		// toString.
		final ArrayAdapter<DrateRiaProfile> adapter = new ArrayAdapter<DrateRiaProfile>(this,
				android.R.layout.simple_list_item_single_choice, profiles) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getAlias());
				return view;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_link_profile_select_message);
		// A checked item of -1 means nothing is selected; choosing a row enables the positive
		// button.
		builder.setSingleChoiceItems(adapter, -1, (dialog, position) -> ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(position >= 0));
		builder.setPositiveButton(R.string.app_link_profile_select_button, (dialog, btn) -> {
			ListView list = ((AlertDialog) dialog).getListView();
			authenticateWithProfile(profiles.get(list.getCheckedItemPosition()));
			dialog.dismiss();
		});
		builder.setNegativeButton(R.string.cancel, (dialog, btn) -> {
			dialog.dismiss();
			finish();
		});

		AlertDialog dialog = builder.create();
		// Tapping outside does not dismiss the dialog, so the user must confirm a profile or press
		// Cancel, which also finishes the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The buttons only exist after show(), and keeping OK disabled until a row is chosen stops
		// getCheckedItemPosition returning -1 in the click handler.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	public void onProfilesLoaded(List<DrateRiaProfile> profiles) {
		Timber.i("Profiles count=%s", profiles.size());
		if (profiles.isEmpty()) {
			showError(getString(R.string.error_title_profile_not_found), getString(R.string.error_message_profiles_empty), getString(R.string.drateria_ok), this::finish);
			return;
		}
		// Without a profileId, a single profile is used directly and several profiles open the
		// chooser.
		if (profileId == null) {
			if (profiles.size() > 1) {
				// show profile chooser dialog
				runOnUiThread(() -> showProfileSelectionDialog(profiles));
			} else {
				// use the only profile to authenticate
				authenticateWithProfile(profiles.get(0));
			}
		} else {
			// The first profile whose external id equals profileId is used; if none matches, an
			// error naming the id is shown.
			for (DrateRiaProfile profile : profiles) {
				if (profileId.equals(profile.getProfileExternalId())) {
					authenticateWithProfile(profile);
					return;
				}
			}
			showError(getString(R.string.error_title_profile_not_found), getString(R.string.error_message_profile_not_found, profileId), getString(R.string.drateria_ok), this::finish);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 1, null data finishes, an error extra shows a dialog, and anything else
		// shows a completion dialog that closes the activity after 2000 ms.
		if (requestCode == 1) {
			if (data == null) {
				finish();
			} else if (data.hasExtra("com.drateria.orchestrator.DRATERIA_ERROR")) {
				DrateRiaErrorResponse drateRiaError = data.getParcelableExtra("com.drateria.orchestrator.DRATERIA_ERROR");
				// Error code 1050 offers a revalidate action that resets the "TOUCHID" method of
				// selectedProfile; every other code only offers OK and finishes.
				if(drateRiaError.getCode() == 1050) {
					showError(getString(R.string.error_title_authentication_failed), drateRiaError.getDescription(), getString(R.string.error_action_revalidate_biometry),
							() -> VeridiumMobileSDK.getInstance().resetAuthenticationMethod(selectedProfile, "TOUCHID", new ResetAuthenticationMethodCallback(this)));
				} else {
					showError(getString(R.string.error_title_authentication_failed), drateRiaError.getDescription(), getString(R.string.drateria_ok), this::finish);
				}
			} else {
				showCustomDelayedDialog(R.layout.dialog_authentication_complete, 2000, this::finish);
			}
		} else if (requestCode == 2) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleDeepLink();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it; handleDeepLink itself runs only
		// from onCreate.
		setIntent(intent);
	}

}
