/*
 * One category record, whose name getSubcategories takes to find the subcategories listed under
 * it.
 */
package com.zalsara.money;

//category record (table CATEGORY)
public class DatCategory {
  public String category;
  public int state;
  public String recentSubcategory;
  public String note;
  public long rowid;

  public DatCategory() {
    category = "";
    recentSubcategory = "";
    note = "";
    rowid = -1;
  }
} //class DatCategory
