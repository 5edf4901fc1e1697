/*
 * Holds one split item as plain public fields that callers read and set directly.
 */
package com.zalsara.money;

//split item record (table SPLIT_ITEM)
public class DatSplitItem {
  public String payee;
  public int type;
  public String reason;
  public String reasonItem;
  public String target;
  public String category;
  public String subcategory;
  public long amount;
  public String note;
  public long rowid;

  /**
   * Every text field starts empty, never null, and rowid starts at -1; type and amount stay 0.
   */
  public DatSplitItem() {
    payee = "";
    reason = "";
    reasonItem = "";
    target = "";
    category = "";
    subcategory = "";
    note = "";
    rowid = -1;
  }
} //class DatSplitItem
