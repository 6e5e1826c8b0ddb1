/*
 * Requests the bank accounts screen makes of its presenter. BankingPresenter implements them, and
 * it needs getAccountInfo to have loaded a profile before any other call.
 */
package banking.presenter;

import com.drateria.sdk.DrateRiaPendingIntent;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;

/**
 * What the bank accounts screen asks of its presenter.
 */
public interface BankingPresenterContract {

    void getAccountInfo(String profileId);

    void transfer(float amount, String payeeAccount, String payerAccount);

    void handleAuthenticationResponse(DrateRiaAuthenticationResponse response);

    void resetAuthentication(Callback<DrateRiaPendingIntent> callback);
}
