package com.zalsara.money;

import java.io.Serializable;

//payee or payer record (table PAYEE), handed between screens as the "datPayee" extra
public class DatPayee implements Serializable {
  private static final long serialVersionUID = 1L;
  public String payee;
  public int type;                 //1 payee, 2 payer, 3 transfer
  public String recentTarget;
  public String recentCategory;
  public String recentSubcategory;
  public String recentReason;
  public String note;
  public long rowid;               //below 0 for a new record

  public DatPayee() {
    payee = "";
    recentTarget = "";
    recentCategory = "";
    recentSubcategory = "";
    recentReason = "";
    note = "";
    rowid = -1;
  }
} //class DatPayee
