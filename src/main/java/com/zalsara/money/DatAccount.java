/*
 * Holds one account record; its constructor empties the text fields and sets rowid to -1.
 */
package com.zalsara.money;

//account record (table ACCOUNT)
public class DatAccount {
  public String account;
  public int state;
  /**
   * Formatted with the scale of its currency.
   */
  public long balance;
  public String currency;
  public String recentPayee;
  public String note;
  public long rowid;

  public DatAccount() {
    account = "";
    currency = "";
    recentPayee = "";
    note = "";
    rowid = -1;
  }
} //class DatAccount
