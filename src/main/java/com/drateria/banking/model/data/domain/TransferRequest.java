package com.drateria.banking.model.data.domain;

/**
 * Moves a float amount from payer to payee account, with username and device data.
 */
public class TransferRequest {
    public String username;
    public String deviceData;
    public String payerAccount;
    public String payeeAccount;
    public float amount;
}
