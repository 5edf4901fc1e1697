/*
 * One budget record for a class, or for a category and subcategory within it.
 */
package com.zalsara.money;

//budget record (table BUDGET)
public class DatBudget {
  public String target;
  public String category;
  public String subcategory;
  /**
   * A value divisible by 10000 marks a yearly budget.
   */
  public int fromDate;
  public long amount;
  public String note;
  public long rowid;

  public DatBudget() {
    target = "";
    category = "";
    subcategory = "";
    note = "";
    rowid = -1;
  }
} //class DatBudget
