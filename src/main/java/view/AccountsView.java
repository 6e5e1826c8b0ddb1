package view;

import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;

import java.util.List;

/**
 * The About screen as AccountsPresenter drives it: the paired accounts and whether any has agreements to show.
 */
public interface AccountsView extends BaseView {

    void showAccounts(List<DrateRiaAccount> accounts);

    /**
     * Set from the accounts' agreements; false when none has any to show.
     */
    void setEulasAvailable(boolean available);
}
