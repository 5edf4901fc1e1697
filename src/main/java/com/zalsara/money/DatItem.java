package com.zalsara.money;

//transaction record (table ITEM): TYPE holds type in its last digit and status above it
public class DatItem {
  public static final int STATUS_EXPORTED = 1;
  public String account;
  public int date;                 //yyyymmdd
  public int type;                 //1 expense, 2 income
  public int status;               //STATUS_EXPORTED once written by an export
  public long amountAccount;       //in the account currency, 0 for a split child
  public long amountIncome;        //in the class currency
  public long amountExpense;       //in the class currency
  public String payee;
  public String reason;
  public String target;
  public String category;
  public String subcategory;
  public String note;
  public long rowid;               //below 0 for a new record
  public long balance;             //day balance, first item of a day
  public long totalIncome;         //day totals, first item of a day
  public long totalExpense;
  public long totalAccount;
  public boolean noTotalItem;

  public DatItem() {
    account = "";
    payee = "";
    reason = "";
    target = "";
    category = "";
    subcategory = "";
    note = "";
    rowid = -1;
  }

  //value of column TYPE
  public int getType() {
    return status * 10 + type;
  }

  public void setType(int value) {
    type = value % 10;
    status = value / 10;
  }
} //class DatItem
