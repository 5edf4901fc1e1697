/*
 * Holds one class record as public fields; the constructor starts every text field empty, rowid at
 * -1 and state at 0.
 */
package com.zalsara.money;

//class record (table TARGET)
public class DatTarget {
  public String target;
  public int state;
  public String currency;
  public String recentCategory;
  public String note;
  public long rowid;

  public DatTarget() {
    target = "";
    currency = "";
    recentCategory = "";
    note = "";
    rowid = -1;
  }
} //class DatTarget
