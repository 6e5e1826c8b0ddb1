package com.drateria.sdk.defaults.veridiumiddefaultui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders the registration form of the server's login definition into a container: the login data
 * the form registers, then one text input per field of the registration mode. A registration mode
 * is a map with its "identifier", an optional "title" and a list of "fields", each with a "name"
 * (the key of its value), a "label" and "required"; the login definition's options may carry the
 * form's "styles". The values typed go to the registration as a JSON object by field name.
 */
public class VeridiumIDUIRenderer {

    /**
     * Only the listener is required: render calls it with no null check. The other values may be
     * null, and inputActivation stays false unless set.
     */
    private final List<Map<String, Object>> mRegistrationModes;
    private final Map<String, Object> mOptions;
    private final String mLoginData;
    private final boolean mInputActivation;
    private final OnRenderListener mOnRenderListener;

    /**
     * Insertion order keeps the JSON values in form order. Every name in mRequiredFields is also a
     * key of mFields.
     */
    private final Map<String, EditText> mFields = new LinkedHashMap<>();
    private final Set<String> mRequiredFields = new HashSet<>();

    private VeridiumIDUIRenderer(Builder builder) {
        mRegistrationModes = builder.mRegistrationModes;
        mOptions = builder.mOptions;
        mLoginData = builder.mLoginData;
        mInputActivation = builder.mInputActivation;
        mOnRenderListener = builder.mOnRenderListener;
    }

    /**
     * Renders the form of the registration mode the input status names, or of the first mode when
     * it is null. No registration mode at all leaves a form without fields.
     */
    @SuppressWarnings("unchecked")
    public void render(String inputStatus, ViewGroup container) {
        Map<String, Object> mode = null;
        // Lists the identifier of every mode, not only the rendered one, in list order. A mode
        // without an identifier adds null.
        List<String> outputStatus = new ArrayList<>();
        if (mRegistrationModes != null) {
            for (Map<String, Object> registrationMode : mRegistrationModes) {
                String identifier = (String) registrationMode.get("identifier");
                outputStatus.add(identifier);
                // The first match wins, so of two modes with the same identifier only the first is
                // ever rendered.
                if (mode == null && (inputStatus == null || inputStatus.equals(identifier))) {
                    mode = registrationMode;
                }
            }
        }
        // A null inputStatus with no modes is not an error. This early return leaves the container
        // and the tracked fields of the previous render as they were.
        if (inputStatus != null && mode == null) {
            mOnRenderListener.onRenderError(inputStatus, "No registration mode " + inputStatus);
            return;
        }

        Context context = container.getContext();
        // Clearing first means validation and value reading see only this render's inputs.
        container.removeAllViews();
        mFields.clear();
        mRequiredFields.clear();
        if (!Strings.isEmpty(mLoginData)) {
            TextView loginData = new TextView(context);
            loginData.setText(mLoginData);
            container.addView(loginData);
        }
        List<Map<String, Object>> fields = mode != null ? (List<Map<String, Object>>) mode.get("fields") : null;
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                String name = (String) field.get("name");
                // Stops midway: the fields before this one stay in the container and in mFields,
                // and onRenderSuccess is not called.
                if (Strings.isEmpty(name)) {
                    mOnRenderListener.onRenderError(inputStatus, "A field of the form has no name");
                    return;
                }
                EditText input = new EditText(context);
                input.setTag(name);
                input.setHint((String) field.get("label"));
                // With inputActivation false every field is shown but disabled.
                input.setEnabled(mInputActivation);
                container.addView(input);
                // With a duplicate name the later input replaces the earlier one here, though both
                // stay on screen. Only the last one is read.
                mFields.put(name, input);
                // Only a Boolean true counts; a missing value or the string "true" makes the field
                // optional.
                if (Boolean.TRUE.equals(field.get("required"))) {
                    mRequiredFields.add(name);
                }
            }
        }
        mOnRenderListener.onRenderSuccess(inputStatus, outputStatus,
                mode != null ? (String) mode.get("title") : null,
                mOptions != null ? (String) mOptions.get("styles") : null);
    }

    /**
     * Marks every empty required field.
     *
     * @return false when a required field is empty
     */
    public boolean validateExtraFieldValues() {
        boolean valid = true;
        for (String name : mRequiredFields) {
            EditText input = mFields.get(name);
            // Whitespace-only text counts as empty. The loop does not stop early, so every empty
            // required field gets its error mark.
            if (input.getText().toString().trim().isEmpty()) {
                input.setError(input.getContext().getString(R.string.drateria_error_required_field));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * @return the JSON object of the values typed, by field name, or null for a form without fields
     */
    public String getExtraFieldValues() {
        // A form without fields gives null, not "{}".
        if (mFields.isEmpty()) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, EditText> field : mFields.entrySet()) {
            values.put(field.getKey(), field.getValue().getText().toString().trim());
        }
        return new Gson().toJson(values);
    }

    public static class Builder {

        private List<Map<String, Object>> mRegistrationModes;
        private Map<String, Object> mOptions;
        private String mLoginData;
        private boolean mInputActivation;
        private OnRenderListener mOnRenderListener;

        public Builder setRegistrationModes(List<Map<String, Object>> registrationModes) {
            mRegistrationModes = registrationModes;
            return this;
        }

        public Builder setOptions(Map<String, Object> options) {
            mOptions = options;
            return this;
        }

        public Builder setLoginData(String loginData) {
            mLoginData = loginData;
            return this;
        }

        /**
         * @param inputActivation whether the fields take input
         */
        public Builder setInputActivation(boolean inputActivation) {
            mInputActivation = inputActivation;
            return this;
        }

        public Builder setOnRenderListener(OnRenderListener onRenderListener) {
            mOnRenderListener = onRenderListener;
            return this;
        }

        public VeridiumIDUIRenderer create() {
            return new VeridiumIDUIRenderer(this);
        }
    }
}
