/*
 * Builds the SDK entry object from a model: the license is validated first, and construction fails
 * unless the status is one of three success values; only then are the detected biometric
 * components loaded into a table keyed by UID. The enroll, authenticate, export and abort methods
 * start nothing themselves. They return an explicit intent for BiometricsAggregateActivity that
 * carries the action, the requested component IDs and this instance's tag. That activity then
 * calls getProvisionList, which filters the components by platform support, copies them and orders
 * each dependent component after its dependency. init(List) routes further licenses, either to the
 * SDK license status or to registered module initializers.
 */
package com.drateria.sdk;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.drateria.sdk.activities.BiometricsAggregateActivity;
import com.drateria.sdk.internal.licensing.domain.model.License;
import com.drateria.sdk.licensing.ILicensingListener;
import com.drateria.sdk.licensing.LicensingManager;
import com.drateria.sdk.licensing.LicensingService;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.biometrics.engine.processing.matching.IBiometricMatcher;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.domain.MetaBiometricComponent;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;
import com.drateria.sdk.model.help.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class VeridiumSDKImpl
        implements IVeridiumSDK {

    private static final String LOG_TAG = IVeridiumSDK.class.getName();

    private static final String VERSION_CODE = "5.16.4";

    private static final String VERSION_NAME = "VeridiumSDK v" + VERSION_CODE;

    private IVeridiumSDKModel mModel;

    private final Context mContext;

    /**
     * Put into every aggregate intent as INSTANCEUID, so the activity can look this instance up
     * again through VeridiumSDK.getMultiton.
     */
    private final String instanceTag;

    /**
     * Filled once in init(). getProvisionList and resolveComponent return new
     * MetaBiometricComponent objects built from these entries, so flow-level changes such as
     * setEnabled are made on those objects and not on the table entries.
     */
    private Hashtable<String, MetaBiometricComponent> mComponents;

    /**
     * Null until validateLicence or init(List) sets it.
     */
    private LicenseStatus licenseResult;

    private IBiometricMatcher mBiometricMatcher;

    /**
     * Rejects a null model or context before anything else, then runs init(), which throws
     * LicenseException when the license does not pass.
     */
    VeridiumSDKImpl(IVeridiumSDKModel model) throws LicenseException {
        if (model == null) {
            throw new IllegalArgumentException("Model is null");
        }
        mContext = model.getContext();
        if (mContext == null) {
            throw new IllegalArgumentException("Context is null");
        }
        instanceTag = model.getTag();
        mModel = model;
        init();
    }

    /**
     * Only SUCCESS, SUCCESS_WITH_GRACE and ALREADY_INITIALIZED pass; any other status throws with
     * that status's code in the message.
     */
    private void checkLicenceBeforeMethodCall() throws LicenseException {
        if (licenseResult != LicenseStatus.SUCCESS_WITH_GRACE && licenseResult != LicenseStatus.SUCCESS && licenseResult != LicenseStatus.ALREADY_INITIALIZED) {
            throw new LicenseException("VeridiumSDK failed to init. Code:" + licenseResult.getCode());
        }
    }

    /**
     * Looks only at the first entry whose UID equals the component's dependency. Example: a
     * mandatory component that depends on an optional one throws, because skipping the parent
     * would leave the child unreachable.
     */
    private boolean componentHasValidDependency(MetaBiometricComponent component, List<MetaBiometricComponent> componentList) throws SDKInitializationException {
        boolean dependencyFound = false;
        for (MetaBiometricComponent other : componentList) {
            if (component.getDependency().equals(other.getUID())) {
                dependencyFound = true;
                //check mandatory dependencies
                if (other.isOptional() && !component.isOptional()) {
                    String message = "Mandatory component '" + component.getUID() + "' requires root component '" + other.getUID() + "' to be mandatory also.";
                    throw new SDKInitializationException(message);
                }
                break;
            }
        }
        return dependencyFound;
    }

    /**
     * Repeats passes over dependencyList until it is empty, moving each component into rootList
     * once its dependency is already there, so every parent comes before its children. If the
     * dependency is not in rootList, the full detected table is used instead. Outside
     * subprovisioning the parent from the table is inserted right before the child, unless the
     * parent itself is still waiting in dependencyList. A dependency found nowhere throws.
     */
    private List<MetaBiometricComponent> getParsedProvisionList(List<MetaBiometricComponent> rootList, List<MetaBiometricComponent> dependencyList, boolean subprovisioning) throws SDKInitializationException {
        while (dependencyList.size() > 0) {
            boolean dependencyFound;
            for (int i = 0; i < dependencyList.size(); i++) {
                dependencyFound = false;
                MetaBiometricComponent component = dependencyList.get(i);
                if (componentHasValidDependency(component, rootList)) {
                    rootList.add(component);
                    dependencyList.remove(i);
                    dependencyFound = true;
                    // Subprovisioning keeps only the deepest component of each chain. Example:
                    // root A and B depending on A gives [A, B] after the add, then A is stripped,
                    // leaving [B].
                    if (subprovisioning) {
                        //strip list of parents for the managed component
                        for (int j = 0; j < rootList.size(); j++) {
                            MetaBiometricComponent previousElement = rootList.get(j);
                            String uid = previousElement.getUID();
                            if (component.getDependency().equals(uid)) {
                                rootList.remove(j);
                            }
                        }
                    }
                    // After remove(i), index i already holds the next element.
                    continue;
                }

                //link to domain dependency component
                String dependencyUID = component.getDependency();
                if (mComponents.containsKey(dependencyUID)) {
                    if (!subprovisioning && componentHasValidDependency(component, dependencyList)) {
                        // The parent is still waiting on its own dependency; it is placed on a
                        // later pass and this component follows it then.
                        continue;
                    }
                    if (!subprovisioning) {
                        // Example: only B is requested and B depends on A, which was not
                        // requested; the result becomes [A, B], with A taken from the shared
                        // table.
                        rootList.add(mComponents.get(dependencyUID));
                    }
                    rootList.add(component);
                    dependencyList.remove(i);
                    dependencyFound = true;
                }
                if (!dependencyFound) {
                    throw new SDKInitializationException("Required dependency '" + component.getDependency() + "' for '" + component.getUID() + "' biometric not found !");
                }
            }
        }
        return rootList;
    }

    /**
     * The ID and tag extras are only added when present. setClass makes the intent explicit for
     * the aggregate activity.
     */
    private Intent newAggregateIntent(final String action, final String[] biometricIds) {
        Intent intent = new Intent(action);
        if (biometricIds != null && biometricIds.length > 0) {
            intent.putExtra("com.drateria.sdk.BIOMETRICIDS", biometricIds);
        }
        if (instanceTag != null) {
            intent.putExtra("com.drateria.sdk.INSTANCEUID", instanceTag);
        }
        intent.setClass(mContext, BiometricsAggregateActivity.class);
        return intent;
    }

    /**
     * Components with a null or blank dependency are roots; all others must be placed by
     * getParsedProvisionList.
     */
    private List<MetaBiometricComponent> validateBiometricDependencies(List<MetaBiometricComponent> componentList, boolean provisioning) throws SDKInitializationException {
        List<MetaBiometricComponent> rootComponents = new ArrayList<MetaBiometricComponent>();
        List<MetaBiometricComponent> dependentComponents = new ArrayList<MetaBiometricComponent>();
        for (MetaBiometricComponent component : componentList) {
            if (StringHelper.isNullOrWhiteSpace(component.getDependency())) {
                rootComponents.add(component);
            } else {
                dependentComponents.add(component);
            }
        }
        return getParsedProvisionList(rootComponents, dependentComponents, provisioning);
    }

    /**
     * Blank or null text fails before the licensing call. The integer code returned by
     * LicensingWrapper is mapped to a status by LicenseStatus.resolve and kept for
     * checkLicenceBeforeMethodCall.
     */
    private void validateLicence(String licence) throws LicenseException {
        if (licence == null || "".equals(licence.trim())) {
            throw new LicenseException("License is null or empty");
        }
        int data = LicensingWrapper.validateLicence(mContext, licence, new ILicensingListener() {
            @Override
            public void onSuccess(String data, String outerData) {
                new StringBuilder().append("Received license validation data=").append(data);
                new StringBuilder().append("Received outer license validation data=").append(outerData);
            }
        });
        this.licenseResult = LicenseStatus.resolve(data);
    }

    @Override
    public Intent abort(String description) {
        // Carries no component IDs. CLEAR_TOP lets a running aggregate activity in the task
        // receive it; its onCreate ends the flow with RESULT_CANCELED.
        Intent intent = newAggregateIntent("com.drateria.sdk.ABORT", null);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public IBiometricMatcher getBiometricMatcher() {
        return mBiometricMatcher;
    }

    @Override
    public String[] getAvailableAuthenticatorIds(boolean checkEnrollmentPolicies) {
        // A component must support the platform. Its enrollment policy is checked only when
        // requested. A validation exception is printed, and that component is left out of the
        // result.
        List<String> uids = new ArrayList<>();
        for (MetaBiometricComponent comp : Collections.list(mComponents.elements())) {
            try {
                if (comp.validatePlatformSupport()) {
                    if (checkEnrollmentPolicies && !comp.validateEnrollmentSupport()) {
                        continue;
                    }
                    uids.add(comp.getUID());
                }
            } catch (SDKInitializationException sdkException) {
                sdkException.printStackTrace();
            }
        }
        return uids.toArray(new String[uids.size()]);
    }

    /**
     * Unknown or platform-unsupported IDs are dropped without error. When the caller names IDs,
     * the dependency-resolved order is returned without the helper sort; with no IDs, all
     * supported components are sorted by MetaBiometricsOrderHelper. The authentication flag
     * switches on subprovisioning.
     */
    public MetaBiometricComponent[] getProvisionList(String[] componentUIDs, boolean authentication) throws SDKInitializationException {
        boolean customOrder = false;
        List<MetaBiometricComponent> availableComponents = new ArrayList<MetaBiometricComponent>(mComponents.size());

        if (componentUIDs != null && componentUIDs.length > 0) {
            customOrder = true;
            //only consider the specified component UIDs;
            for (String componentUID : componentUIDs) {
                MetaBiometricComponent component = mComponents.get(componentUID);
                if (component != null && component.validatePlatformSupport()) {
                    availableComponents.add(new MetaBiometricComponent(component));
                }
            }
        } else {
            for (MetaBiometricComponent component : Collections.list(mComponents.elements())) {
                if (component.validatePlatformSupport()) {
                    availableComponents.add(new MetaBiometricComponent(component));
                }
            }
        }

        List<MetaBiometricComponent> ordered = validateBiometricDependencies(availableComponents, authentication);

        MetaBiometricComponent[] provisionList = new MetaBiometricComponent[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) {
            provisionList[i] = ordered.get(i);
        }
        if (!customOrder) {
            provisionList = MetaBiometricsOrderHelper.sortComponents(provisionList);
        }
        return provisionList;
    }

    @Override
    public synchronized void init(List<String> licences) {
        LicensingService licensingService = LicensingManager.getInstance(mContext);

        Map<String, IVeridiumSDKModuleInitializer> modules = VeridiumSDK.getModules();

        // Validate
        for (String licence : licences) {

            License license = new Gson().fromJson(licensingService.extractLicenceFeatures(licence), License.class);
            if ("SDK".equals(license.name)) {
                licenseResult = licensingService.validateLicence(licence).status;
            } else {
                IVeridiumSDKModuleInitializer module = modules.get(license.name);
                if (module != null) {
                    module.setLicense(licence);
                    try {
                        module.initializeModule(mContext);
                    } catch (SDKInitializationException e) {
                        Timber.w(e, "Initialization failed for module %s %s", module.getId(), module.getVersion());
                    }
                }
            }
        }
    }

    @Override
    public MetaBiometricComponent resolveComponent(String id) {
        // Returns a new object built from the stored entry, or null for an unknown id.
        if (mComponents.containsKey(id)) {
            return new MetaBiometricComponent(mComponents.get(id));
        }
        return null;
    }

    @Override
    public Intent authenticate(String... componentUIDs) {
        return newAggregateIntent("com.drateria.sdk.AUTHENTICATE", componentUIDs);
    }

    @Override
    public Intent authenticateExport(String... componentUIDs) {
        return newAggregateIntent("com.drateria.sdk.AUTHENTICATE_EXPORT", componentUIDs);
    }

    /**
     * The license is checked before components are detected, so a failed license throws out of the
     * constructor with mComponents never filled.
     */
    private void init() throws LicenseException {
        validateLicence(mModel.getLicense());
        checkLicenceBeforeMethodCall();

        //detect components and load them
        MetaBiometricComponent[] detectedComponents = mModel.getConfiguration().detectComponents();
        mComponents = new Hashtable<String, MetaBiometricComponent>(detectedComponents.length);
        for (MetaBiometricComponent component : detectedComponents) {
            mComponents.put(component.getUID(), component);
        }
    }

    @Override
    public Intent enroll(String... componentUIDs) {
        return newAggregateIntent("com.drateria.sdk.ENROLL", componentUIDs);
    }

    @Override
    public Intent enrollExport(String... componentUIDs) {
        return newAggregateIntent("com.drateria.sdk.ENROLL_EXPORT", componentUIDs);
    }

    @Override
    public Intent export(String... componentUIDs) {
        return newAggregateIntent("com.drateria.sdk.EXPORT", componentUIDs);
    }

    public static String getVersionCode() {
        return VERSION_CODE;
    }

    public IVeridiumSDKModel getModel() {
        return mModel;
    }

    @Override
    public String getVersionName() {
        return VERSION_NAME;
    }

    @Override
    public void setBiometricMatcher(IBiometricMatcher biometricMatcher) {
        mBiometricMatcher = biometricMatcher;
    }
}
