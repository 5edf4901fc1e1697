package com.zalsara.money;

//currency record (table CURRENCY)
public class DatCurrency {
  public String currency;
  public String symbol;
  public int scale;
  public String note;
  public long rowid;

  public DatCurrency() {
    currency = "";
    symbol = "";
    note = "";
    rowid = -1;
  }
} //class DatCurrency
