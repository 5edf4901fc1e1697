package com.zalsara.money;

import java.util.Vector;

//totals of a class, category, subcategory or payee; for a chart, list holds its columns
public class DatTotal {
  public String target;
  public String category;
  public String subcategory;
  public String payee;
  public long totalIncome;
  public long totalExpense;
  public long budgetMonth;         //below 0 without budget
  public long budgetYear;          //below 0 without budget
  public String period;            //label of a chart column or of the chart
  public Vector<DatTotal> list;    //chart columns

  public DatTotal() {
    target = "";
    category = "";
    subcategory = "";
    payee = "";
    budgetMonth = -1;
    budgetYear = -1;
    period = "";
    list = new Vector<DatTotal>();
  }
} //class DatTotal
