/*
 * Stand-in for the balance model's value (kd.bos.ext.tmc.balancemodel.BalanceValue): one account's
 * balance in one currency on one date, with the account, org and currency details the reports show.
 */
package kd.bos.ext.tmc.balancemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BalanceValue {

    private final long acctId;
    private final String acctNumber;
    private final String acctStyle;
    private final String acctType;
    private final String acctPurpose;
    private final String bankType;
    private final long orgId;
    private final String orgName;
    private final long currencyId;
    private final String currencyName;
    private final BigDecimal balance;
    private final Date date;

    /** Takes the values of a bank journal balance record (cas_accountbalance). */
    public BalanceValue(DynamicObject journal) {
        acctId = journal.getLong("bankaccount.id");
        acctNumber = journal.getString("bankaccount.bankaccountnumber");
        acctStyle = journal.getString("bankaccount.acctstyle");
        acctType = journal.getString("bankaccount.accttype");
        acctPurpose = journal.getString("bankaccount.acctproperty.name");
        bankType = journal.getString("bankaccount.bank.bank_cate.name");
        orgId = journal.getLong("org.id");
        orgName = journal.getString("org.name");
        currencyId = journal.getLong("currency.id");
        currencyName = journal.getString("currency.name");
        balance = (BigDecimal)journal.get("amount");
        date = (Date)journal.get("bookdate");
    }

    public long getAcctId() {
        return acctId;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public String getAcctStyle() {
        return acctStyle;
    }

    public String getAcctType() {
        return acctType;
    }

    public String getAcctPurpose() {
        return acctPurpose;
    }

    public String getBankType() {
        return bankType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public Date getDate() {
        return date;
    }
}
