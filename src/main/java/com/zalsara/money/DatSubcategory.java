/*
 * Holds one subcategory with its category as public fields; the constructor starts the text fields
 * empty and rowid at -1.
 */
package com.zalsara.money;

//subcategory record (table SUBCATEGORY)
public class DatSubcategory {
  public String category;
  public String subcategory;
  public int state;
  public String note;
  public long rowid;

  public DatSubcategory() {
    category = "";
    subcategory = "";
    note = "";
    rowid = -1;
  }
} //class DatSubcategory
