/*
 * Callbacks through which BankingPresenter reports to the bank accounts screen: the loaded
 * accounts, the message the user must authenticate before a transfer, the behaviour scores once a
 * transfer has gone through, and any error as a title and message.
 */
package accounts;

import com.drateria.banking.model.data.domain.AccountInfoResponse;
import com.drateria.banking.model.data.domain.UserBehaviourOutput;
import com.drateria.sdk.orchestrator.api.response.DrateRiaProfile;

/**
 * The bank accounts screen as BankingPresenter drives it.
 */
public interface BankAccountsContract {

    void onAccountInfoLoaded(DrateRiaProfile profile, AccountInfoResponse accountsResponse);

    void onBehaviourResult(UserBehaviourOutput result, UserBehaviourOutput contextResult);

    /**
     * The message is the bank's reply to the transfer request, and the user authenticates against
     * it before the transfer is verified.
     */
    void onAuthenticationRequired(DrateRiaProfile profile, String authenticationMessage);

    void showErrorDialog(String title, String message);
}
