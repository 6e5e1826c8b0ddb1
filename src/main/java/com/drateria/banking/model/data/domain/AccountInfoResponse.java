package com.drateria.banking.model.data.domain;

import java.util.HashMap;

/**
 * Accounts keyed by string plus an error; the activity reads only the values.
 */
public class AccountInfoResponse {

    public com.drateria.mobilesdk.model.data.domain.ErrorResponse error;
    public HashMap<String, AccountInfo> accounts;
}
