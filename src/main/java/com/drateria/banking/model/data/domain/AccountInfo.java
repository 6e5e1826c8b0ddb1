package com.drateria.banking.model.data.domain;

/**
 * Holds one account's id, number, name, currency and balance; only balance, name and number have
 * getters.
 */
public class AccountInfo {

    private String ID;
    private String Number;
    private String Name;
    private String Currency;
    private String Ballance;

    public String getBalance() {
        return Ballance;
    }

    public String getName() {
        return Name;
    }

    public String getNumber() {
        return Number;
    }
}
