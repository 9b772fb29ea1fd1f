package com.ralrinix.fps.model;

import com.ralrinix.fps.model.event.PaymentRequest;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holder for one account choice: the payee, a preset payment request, the receiving bank and the
 * payee's accounts; each field stays null until its setter runs. getAccounts returns the stored
 * list itself, so changes made through it show here. Because it is Serializable, the held types
 * must be serializable too.
 */
public class AccountSelection implements Serializable {
    private Payee payee;
    private PaymentRequest paymentRequest;
    private ReceiverAccount bankAccount;
    private ArrayList<PayeeAccount> accounts;

    public Payee getPayee() {
        return payee;
    }

    public void setPaymentRequest(PaymentRequest paymentRequest) {
        this.paymentRequest = paymentRequest;
    }

    public void setBankAccount(ReceiverAccount bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setPayee(Payee payee) {
        this.payee = payee;
    }

    public void setAccounts(ArrayList<PayeeAccount> accounts) {
        this.accounts = accounts;
    }

    public ArrayList<PayeeAccount> getAccounts() {
        return accounts;
    }

    public ReceiverAccount getBankAccount() {
        return bankAccount;
    }

    public PaymentRequest getPaymentRequest() {
        return paymentRequest;
    }
}
