package com.zalsara.money;

//currency rate record (table CURRENCY_RATE): RATE / scaleFactor units of toCurrency for one fromCurrency
public class DatCurrencyRate {
  public String fromCurrency;
  public String toCurrency;
  public int fromDate;             //yyyymmdd
  public long rate;
  public int scale;                //number of decimals of rate
  public long scaleFactor;         //10 to the power of scale
  public long rowid;

  public DatCurrencyRate() {
    fromCurrency = "";
    toCurrency = "";
    rowid = -1;
  }
} //class DatCurrencyRate
