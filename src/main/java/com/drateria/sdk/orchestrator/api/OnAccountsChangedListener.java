/*
 * Callback handed a list of accounts when accounts change.
 */
package com.drateria.sdk.orchestrator.api;

import com.drateria.sdk.orchestrator.api.response.DrateRiaAccount;

import java.util.List;

public interface OnAccountsChangedListener {

    void onAccountsChanged(List<DrateRiaAccount> accounts);

}
