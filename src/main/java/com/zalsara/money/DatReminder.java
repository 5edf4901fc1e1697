package com.zalsara.money;

//reminder record (table REMINDER): repCycle holds the period above its last digit, the unit in it
public class DatReminder {
  public String account;
  public int date;                 //yyyymmdd
  public int repCycle;             //period * 10 + unit of Format.getNextDate
  public int repCount;
  public int type;                 //1 expense, 2 income
  public int status;               //1 posted
  public long amountAccount;       //0 for a split child
  public long amountIncome;
  public long amountExpense;
  public String payee;
  public String reason;
  public String target;
  public String category;
  public String subcategory;
  public String note;
  public long rowid;               //below 0 for a new record
  public String currency;
  public int titlePriority;        //1 to 5, see Format.getPriorityDates
  public long totalIncome;         //totals of a header
  public long totalExpense;
  public long totalAccount;

  public DatReminder() {
    account = "";
    payee = "";
    reason = "";
    target = "";
    category = "";
    subcategory = "";
    note = "";
    currency = "";
    rowid = -1;
  }

  public int getRepUnit() {
    return repCycle % 10;
  }

  public int getRepPeriod() {
    return repCycle / 10;
  }

  //header of split reminders: the amount without a class
  public boolean isSplitItemsHeader() {
    return amountAccount != 0 && target.length() == 0;
  }
} //class DatReminder
