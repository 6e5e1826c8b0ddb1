/*
 * Drives the bank accounts screen for one profile through a chain of asynchronous calls.
 * getAccountInfo loads the profile and its account, builds the HTTP session and bank endpoints,
 * then posts for the accounts. transfer records the transfer and asks the bank to authenticate it,
 * keeping the session id the bank returns. handleAuthenticationResponse sends that id with the
 * authentication code for verification, posts the recorded transfer once it is approved, then
 * shows the behaviour scores and reloads the accounts. The methods share state through fields, so
 * getAccountInfo must finish before transfer, and transfer before handleAuthenticationResponse.
 * Every failure ends in the screen's error dialog.
 */
package banking.presenter;

import com.google.gson.Gson;
import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.model.data.domain.AccountInfoRequest;
import com.drateria.banking.model.data.domain.AccountInfoResponse;
import com.drateria.banking.model.data.domain.AuthenticationBankingResponse;
import com.drateria.banking.model.data.domain.AuthenticationRequestMobile;
import com.drateria.banking.model.data.domain.DeviceData;
import com.drateria.banking.model.data.domain.MobileAuthenticationResponse;
import com.drateria.banking.model.data.domain.TransferRequest;
import com.drateria.banking.model.data.domain.ValidateAuthenticationRequest;
import com.drateria.mobilesdk.VeridiumMobileSDK;
import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

import accounts.BankAccountsContract;
import app.banking.BankEndpoints;
import app.banking.presenter.BaseAuthPresenter;
import auth.HttpAuthenticationService;
import view.BaseView;

/**
 * Talks to the demo bank for one profile: its accounts, transfers, and the authentication the
 * bank may ask for before a transfer goes through.
 */
public class BankingPresenter extends BaseAuthPresenter<BaseView> implements BankingPresenterContract {
    /**
     * The screen receives every result and error, and the presenter keeps it for its whole
     * lifetime.
     */
    private final BankAccountsContract screen;

    /**
     * These fields are set by getAccountInfo's callbacks, and every later request reads them.
     */
    private DrateRiaProfile profile;
    private HttpAuthenticationService session;
    private BankEndpoints endpoints;
    /**
     * This is the bank's session id from the transfer's authentication step. The verify request
     * needs it.
     */
    private String sessionId;
    /**
     * This is the transfer kept from transfer(), and it is only posted after the bank approves the
     * authentication.
     */
    private TransferRequest pendingTransfer;

    public BankingPresenter(BankAccountsContract screen) {
        super(VeridiumMobileSDK.getInstance(), VeridiumApplication.getInstance().getNotificationListener());
        this.screen = screen;
    }

    @Override
    public void getAccountInfo(String profileId) {
        // The account lookup runs only after the profile lookup succeeds, and the accounts load
        // only after both. A failure at either step goes straight to fail and stops the chain.
        sdk.getProfile(profileId, new Callback<DrateRiaProfile>() {
            @Override
            public void onSuccess(DrateRiaProfile result) {
                profile = result;
                sdk.getAccount(result, new Callback<DrateRiaAccount>() {
                    @Override
                    public void onSuccess(DrateRiaAccount account) {
                        // The cast requires createSession to return an HttpAuthenticationService.
                        // Any other implementation throws a ClassCastException here.
                        session = (HttpAuthenticationService) VeridiumApplication.getInstance().createSession(account);
                        endpoints = BankEndpoints.create(account);
                        loadAccounts();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        fail(t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                fail(t);
            }
        });
    }

    private void loadAccounts() {
        AccountInfoRequest request = new AccountInfoRequest();
        // The bank identifies the user by the profile's external id, not by the SDK profile id.
        request.username = profile.getProfileExternalId();
        session.post(endpoints.getAccountInfoUrl(), request, AccountInfoResponse.class,
                new Callback<AccountInfoResponse>() {
                    @Override
                    public void onSuccess(AccountInfoResponse result) {
                        screen.onAccountInfoLoaded(profile, result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        fail(t);
                    }
                });
    }

    /**
     * The bank has the transfer approved first: it opens a session for the profile and hands out
     * the message the user signs with an authentication.
     */
    @Override
    public void transfer(float amount, String payeeAccount, String payerAccount) {
        // The transfer is only stored here. It is sent later, from handleAuthenticationResponse,
        // once the bank verifies the authentication.
        pendingTransfer = new TransferRequest();
        pendingTransfer.username = profile.getProfileExternalId();
        pendingTransfer.payeeAccount = payeeAccount;
        pendingTransfer.payerAccount = payerAccount;
        pendingTransfer.amount = amount;
        DeviceData deviceData = new DeviceData();
        deviceData.setProfileExternalId(profile.getProfileExternalId());
        AuthenticationRequestMobile request = new AuthenticationRequestMobile();
        // The device data is sent as a JSON string inside the JSON request, so it is encoded
        // twice: once by this Gson and again by the session's Gson.
        request.deviceData = new Gson().toJson(deviceData);
        session.post(endpoints.getAuthenticateUrl(), request, MobileAuthenticationResponse.class,
                new Callback<MobileAuthenticationResponse>() {
                    @Override
                    public void onSuccess(MobileAuthenticationResponse result) {
                        // The session id is kept for the verify request, and the bank's message is
                        // handed to the screen for the user to authenticate.
                        sessionId = result.sessionId;
                        screen.onAuthenticationRequired(profile, result.bopsSessionResponse);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        fail(t);
                    }
                });
    }

    /**
     * Has the bank verify the authentication code of the signed message; once it approves, the
     * transfer goes through and the screen gets the behaviour scores.
     */
    @Override
    public void handleAuthenticationResponse(DrateRiaAuthenticationResponse response) {
        // The request pairs the session id saved by transfer() with the code from the user's
        // authentication.
        ValidateAuthenticationRequest request = new ValidateAuthenticationRequest(sessionId, response.getAuthenticationCode());
        session.post(endpoints.getVerifyUrl(), request, AuthenticationBankingResponse.class,
                new Callback<AuthenticationBankingResponse>() {
                    @Override
                    public void onSuccess(AuthenticationBankingResponse result) {
                        // Any status other than AUTHENTICATED shows the bank's error description
                        // and stops, so the pending transfer is never posted.
                        if (result.status != AuthenticationBankingResponse.AuthenticationStatus.AUTHENTICATED) {
                            screen.showErrorDialog(getResourceString(R.string.error_title_transfer_failed),
                                    result.error.errorDescription);
                            return;
                        }
                        // The transfer reply body is not used, which is why it is parsed as
                        // Object.
                        session.post(endpoints.getTransferUrl(), pendingTransfer, Object.class, new Callback<Object>() {
                            @Override
                            public void onSuccess(Object transferred) {
                                // The scores come from the verify reply's identity token, captured
                                // as result, and not from the transfer reply.
                                screen.onBehaviourResult(result.identityToken.ubaOutput, result.identityToken.ubaContextOutput);
                                // The accounts are reloaded so the screen shows balances that
                                // reflect the transfer.
                                loadAccounts();
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                fail(t);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        fail(t);
                    }
                });
    }

    @Override
    public void resetAuthentication(Callback<DrateRiaPendingIntent> callback) {
        // The method is always reset under the name "TOUCHID" for the loaded profile. The callback
        // receives the pending intent that starts the reset.
        sdk.resetAuthenticationMethod(profile, "TOUCHID", callback);
    }

    /**
     * Every error uses the transfer-failed title, whichever step failed, with the throwable's
     * message as the text.
     */
    private void fail(Throwable t) {
        screen.showErrorDialog(getResourceString(R.string.error_title_transfer_failed), t.getMessage());
    }
}
