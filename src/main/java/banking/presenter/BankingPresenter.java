package banking.presenter;

import com.drateria.authenticator.R;
import com.drateria.authenticator.VeridiumApplication;
import com.drateria.banking.model.data.domain.AccountInfoRequest;
import com.drateria.banking.model.data.domain.AccountInfoResponse;
import com.drateria.banking.model.data.domain.AuthenticationBankingResponse;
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
    private final BankAccountsContract screen;

    private DrateRiaProfile profile;
    private HttpAuthenticationService session;
    private BankEndpoints endpoints;
    private String sessionId;

    public BankingPresenter(BankAccountsContract screen) {
        super(VeridiumMobileSDK.getInstance(), VeridiumApplication.getInstance().getNotificationListener());
        this.screen = screen;
    }

    @Override
    public void getAccountInfo(String profileId) {
        sdk.getProfile(profileId, new Callback<DrateRiaProfile>() {
            @Override
            public void onSuccess(DrateRiaProfile result) {
                profile = result;
                sdk.getAccount(result, new Callback<DrateRiaAccount>() {
                    @Override
                    public void onSuccess(DrateRiaAccount account) {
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
     * The bank either moves the amount at once or answers with a session the user must approve.
     */
    @Override
    public void transfer(float amount, String payeeAccount, String payerAccount) {
        TransferRequest request = new TransferRequest();
        request.username = profile.getProfileExternalId();
        request.payeeAccount = payeeAccount;
        request.payerAccount = payerAccount;
        request.amount = amount;
        session.post(endpoints.getTransferUrl(), request, MobileAuthenticationResponse.class,
                new Callback<MobileAuthenticationResponse>() {
                    @Override
                    public void onSuccess(MobileAuthenticationResponse result) {
                        if (result.sessionId != null) {
                            sessionId = result.sessionId;
                            screen.onAuthenticationRequired(profile, result.bopsSessionResponse);
                        } else {
                            loadAccounts();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        fail(t);
                    }
                });
    }

    /**
     * Asks the bank to verify the approved session; it then completes the transfer and returns
     * the behaviour scores.
     */
    @Override
    public void handleAuthenticationResponse(DrateRiaAuthenticationResponse response) {
        ValidateAuthenticationRequest request = new ValidateAuthenticationRequest(sessionId, response.getAuthenticationStatus().name());
        session.post(endpoints.getVerifyUrl(), request, AuthenticationBankingResponse.class,
                new Callback<AuthenticationBankingResponse>() {
                    @Override
                    public void onSuccess(AuthenticationBankingResponse result) {
                        screen.onBehaviourResult(result.identityToken.ubaOutput, result.identityToken.ubaContextOutput);
                        loadAccounts();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        fail(t);
                    }
                });
    }

    @Override
    public void resetAuthentication(Callback<DrateRiaPendingIntent> callback) {
        sdk.resetAuthenticationMethod(profile, "TOUCHID", callback);
    }

    private void fail(Throwable t) {
        screen.showErrorDialog(getResourceString(R.string.error_title_transfer_failed), t.getMessage());
    }
}
