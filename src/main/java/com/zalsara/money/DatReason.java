package com.zalsara.money;

//reason record of a payee (table REASON)
public class DatReason {
  public String payee;
  public int type;
  public String reason;
  public String note;
  public long total;
  public long rowid;

  public DatReason() {
    payee = "";
    reason = "";
    note = "";
    rowid = -1;
  }
} //class DatReason
