package com.ralrinix.fps.model;

import com.ralrinix.fps.model.event.PaymentRequest;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holder for one account choice; each field stays null until its setter runs. getAccounts returns
 * the stored list itself, so changes made through it show here. Because it is Serializable, the
 * held types must be serializable too.
 */
public class AccountSelection implements Serializable {
    private Payee accountType;
    private PaymentRequest selectedAccount;
    private ReceiverAccount bankAccount;
    private ArrayList<PayeeAccount> accounts;

    public Payee getAccountType() {
        return accountType;
    }

    public void setSelectedAccount(PaymentRequest selectedAccount) {
        this.selectedAccount = selectedAccount;
    }

    public void setBankAccount(ReceiverAccount bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setAccountType(Payee accountType) {
        this.accountType = accountType;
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

    public PaymentRequest getSelectedAccount() {
        return selectedAccount;
    }
}
