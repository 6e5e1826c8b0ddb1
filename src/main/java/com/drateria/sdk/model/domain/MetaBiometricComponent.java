/*
 * Describes one biometric component: its UID, whether it is optional, a dependency name, a
 * validator class name and an Intent template, built either from explicit values or by parsing a
 * comma-separated key=value config string. The validate methods load the named validator by
 * reflection to check enrollment or platform support, throwing only when a required component is
 * unsupported, and createIntent hands out copies of the template with a chosen action. Only
 * optional components may be disabled.
 */
package com.drateria.sdk.model.domain;

import android.content.Intent;

import com.drateria.sdk.model.biometrics.validation.IBiometricsValidator;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.ArrayHelper;
import com.drateria.sdk.model.help.StringHelper;

public class MetaBiometricComponent {

    private static final String DEFAULT_PARAM_DELIMITER = "=";
    private static final String EMPTY_STRING = "";

    private final String uid;
    private final boolean optional;
    private final String dependency;
    private final String validatorClassName;
    private final Intent intent;

    private boolean enabled = true;

    /**
     * Copies the five configured fields and shares the same Intent object; enabled is not copied,
     * so the copy starts enabled.
     */
    public MetaBiometricComponent(MetaBiometricComponent proto) {
        this(proto.uid, proto.intent, proto.optional, proto.dependency, proto.validatorClassName);
    }

    public MetaBiometricComponent(String uid, Intent intent, boolean optional, String dependency, String validatorClassName) {
        this.uid = uid;
        this.intent = intent;
        this.optional = optional;
        this.dependency = dependency;
        this.validatorClassName = validatorClassName;
    }

    /**
     * Entries are split on commas and trimmed, then looked up by key: "uid=face, optional=true,
     * validator=a.B" gives uid "face", optional true, validator "a.B" and a null dependency. A
     * missing or blank uid throws IllegalStateException.
     */
    public MetaBiometricComponent(String config, Intent intent) {
        if (config == null)
            throw new IllegalArgumentException("config is null");

        this.intent = intent;
        if (intent == null)
            throw new IllegalArgumentException("intent is null");

        String[] paramsArr = config.split(",");
        for (int i = 0; i < paramsArr.length; i++) {
            paramsArr[i] = paramsArr[i].trim();
        }
        this.uid = extractParamValue("uid", paramsArr, DEFAULT_PARAM_DELIMITER);
        if (StringHelper.isNullOrWhiteSpace(this.uid))
            throw new IllegalStateException("Could not extract UID");

        String tmp = extractParamValue("optional", paramsArr, DEFAULT_PARAM_DELIMITER);
        // A missing value gives false; otherwise Boolean.parseBoolean yields true only for "true"
        // in any letter case.
        this.optional = !StringHelper.isNullOrWhiteSpace(tmp) && Boolean.parseBoolean(tmp);
        this.validatorClassName = extractParamValue("validator", paramsArr, DEFAULT_PARAM_DELIMITER);
        this.dependency = extractParamValue("dependency", paramsArr, DEFAULT_PARAM_DELIMITER);
    }

    public String getUID() {
        return uid;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getDependency() {
        return dependency;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private String extractParamValue(String paramPrefix, String[] paramsArr, String delim) {
        if (paramsArr == null ||
                StringHelper.isNullOrWhiteSpace(paramPrefix) ||
                StringHelper.isNullOrWhiteSpace(delim)) {
            throw new IllegalArgumentException("ERR");
        }

        String param = ArrayHelper.findFirstPrefixInStrArr(paramPrefix, paramsArr);

        // No matching entry is treated as an empty string, so the checks below return null.
        param = param != null
                ? param.trim()
                : EMPTY_STRING;

        // An entry without a delimiter, or with nothing after it, has no value.
        if ("".equals(param) || param.indexOf(delim) < 0 || param.indexOf(delim) == param.length() - 1){
            return null;
        }

        // Only the text between the first and second delimiter is kept.
        return param.split(delim)[1].trim();
    }

    /**
     * With no validator class name the component counts as supported. Otherwise a fresh validator
     * is created through its no-argument constructor on each call; an unsupported required
     * component throws, an unsupported optional one returns false, and reflection failures return
     * false for both.
     */
    public boolean validateEnrollmentSupport() throws SDKInitializationException {
        if (!StringHelper.isNullOrWhiteSpace(validatorClassName ) ){
            try {
                IBiometricsValidator validator = (IBiometricsValidator) Class.forName(validatorClassName).newInstance();
                boolean validatorSupportsEnrollment = validator.isEnrollmentSupported();

                if (!this.isOptional() && !validatorSupportsEnrollment) {
                    throw new SDKInitializationException("Required biometric component ["
                            + this.getUID() + "] not supported !");
                }
                return validatorSupportsEnrollment;
            } catch (InstantiationException e) {
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Same flow as validateEnrollmentSupport, but asks the validator whether the platform makes
     * the component available.
     */
    public boolean validatePlatformSupport() throws SDKInitializationException {
        if (!StringHelper.isNullOrWhiteSpace(validatorClassName )){
            try {
                IBiometricsValidator validator = (IBiometricsValidator) Class.forName(validatorClassName).newInstance();
                boolean platformSupported = validator.isAvailable();

                if (!this.isOptional() && !platformSupported) {
                    throw new SDKInitializationException("Required biometric component ["
                            + this.getUID() + "] not supported !");
                }
                return platformSupported;
            } catch (InstantiationException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void setEnabled(boolean enabled) {
        // Enabling is always allowed; disabling a required component throws IllegalAccessError, an
        // Error rather than an Exception.
        if (!enabled && !this.optional)
            throw new IllegalAccessError("Attempting to disable non-optional component.");

        this.enabled = enabled;
    }

    public Intent createIntent(String extraAction) {
        // Works on a copy of the template so the stored Intent keeps its original action across
        // calls.
        Intent ret = new Intent(intent);
        ret.setAction(extraAction);

        return ret;
    }

    @Override
    public String toString() {
        return "MetaBiometricComponent{" +
                " uid='" + uid + '\'' +
                ", optional=" + optional +
                ", enabled=" + enabled +
                ", dependency=" + dependency +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes on the UID alone, so components with the same UID share a hash whatever their
        // other fields.
        return uid.hashCode();
    }

}
