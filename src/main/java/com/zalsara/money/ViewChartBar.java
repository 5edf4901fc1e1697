/*
 * Draws a bar chart of DatTotal entries, one column per entry, either as a history of periods or
 * as a breakdown by category, with optional monthly or yearly budget bars. setTotal has to run
 * before drawing to fix the column count, the value scale and the currency divisor. onMeasure then
 * derives the bar geometry from the measured size, and onDraw scales each amount against the
 * larger overall total. In the history activity, horizontal swipes become whole-column shifts that
 * are passed to the activity.
 */
package com.zalsara.money;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class ViewChartBar extends View {
  public final static int CHART_TYPE_HISTORY = 0;
  public final static int CHART_TYPE_CATEGORY = 1;
  private Context context;
  private DatTotal datTotal = null;
  private int columnWidth = 0;
  private int barWidth = 0;
  private int barOffset = 0;
  private int textOffset = 0;
  private int cols;
  private int chartType;
  private int budgetType;
  private float left;      //left side of big column
  private float right;     //with offset
  private float top;       //top point of bar
  private int viewWidth = 0;
  private int viewHeight = 0;
  private int barBottom = 0;
  private int barHeight = 0;
  private long maxTotal;
  private float posX;
  private int deciScale;
  private float budgetOffset;
  private String name;
  private Path path = new Path();

  public ViewChartBar(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * cols is at least 1 and maxTotal at least 1, which keeps the width division and the bar-height
   * division in onDraw away from zero. columnWidth uses the Main.screenWidth value current at call
   * time.
   */
  protected void setTotal(DatTotal datTotal, int type, int budgetType) {
    this.datTotal = datTotal;
    this.chartType = type;
    this.budgetType = budgetType;
    cols = datTotal.list.size();
    if (cols < 1) {
      cols = 1;
    }
    columnWidth = Main.screenWidth/cols; // column width
    maxTotal = Math.max(datTotal.totalIncome, datTotal.totalExpense);
    if (maxTotal == 0) {
      maxTotal = 1;
    }
    deciScale = 1;
    Main.getCurrencyTarget(datTotal.target);
    int numPla = Main.datCurrencyTarget.scale;
    // deciScale becomes 10 to the power of the currency scale: with scale 2 it is 100, so 12345 is
    // shown as 123 after integer division.
    while (numPla-- > 0) {
      deciScale = deciScale * 10;
    }
  } //setTotal

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measured size is written into Main's shared fields, which later measurements also read.
    Main.screenWidth = MeasureSpec.getSize(widthMeasureSpec);
    Main.screenHeight = MeasureSpec.getSize(heightMeasureSpec);
    Main.smallScreen = Main.screenWidth <= 320 && Main.screenHeight <= 320;
    // Each bar takes 4/5 of its column and is centred: a columnWidth of 100 gives a barWidth of 80
    // and a barOffset of 10.
    barWidth = columnWidth*4/5;
    barOffset = (columnWidth-barWidth)/2;
    viewWidth = Main.screenWidth;
    viewHeight = Main.screenHeight;
    // Leaves room at the bottom for labels (dip30 under category names, dip20 under period
    // footers) and dip10 of headroom at the top.
    barBottom = viewHeight-((chartType==CHART_TYPE_CATEGORY) ? Main.dip30 : Main.dip20);
    barHeight = barBottom-Main.dip10;
    Paint.FontMetrics fontMet = Main.paintTextTotal.getFontMetrics();
    // Font ascent is negative, so with barWidth 80, ascent -30 and barOffset 10 the text line sits
    // at 10 + (80 - 20) / 2 = 40.
    textOffset = barOffset + ((int) (barWidth + fontMet.ascent*2/3)) / 2;
    budgetOffset = -barHeight/4;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  } //onMeasure

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (datTotal == null) {
      return;
    }
    name = "";
    for (int i = 0; i < datTotal.list.size(); i++) {
      DatTotal dat = datTotal.list.elementAt(i);
      left = columnWidth*i; //left side of big column
      right = left+barOffset+barWidth; //with spacing
      // Amounts are written along a downward vertical line inside the bar; the hOffset arguments
      // slide each label along that line so several labels do not overlap.
      path.rewind(); //point for text
      path.moveTo(left + textOffset, barBottom-barHeight); //top
      path.lineTo(left + textOffset, barBottom - Main.dip5);    //barBottom
      if (chartType == CHART_TYPE_CATEGORY) { //for chart type can be name or subcategory
        if (dat.subcategory != null && dat.subcategory.length() > 0) {
          name = dat.subcategory;
        } else if (dat.category != null && dat.category.length() > 0) {
          name = dat.category;
        } else {
          name = dat.target;
        }
      }
      // xp is the offset for the income label, and it moves further along the line when an expense
      // or budget label was drawn first.
      float xp = 0;
      //expense
      if (dat.totalExpense > 0) {
        // The height is proportional to the larger total: an expense of 500 against a maxTotal of
        // 1000 with a barHeight of 400 gives a bar 200 high.
        top = (barBottom-dat.totalExpense*barHeight/maxTotal);
        canvas.drawRect(left+barOffset, top, right, barBottom, Main.paintRectTotal);
        canvas.drawTextOnPath(String.valueOf(dat.totalExpense/deciScale), path, 0, 0, Main.paintTextTotal);
        xp = -barHeight/4;
      }
      //budget month
      if (budgetType == 1 && dat.budgetMonth >= 0) {
        top = (barBottom-dat.budgetMonth*barHeight/maxTotal);
        canvas.drawRect(left+barOffset, top, right-1, barBottom, Main.paintRectBudget);
        canvas.drawTextOnPath(String.valueOf(dat.budgetMonth/deciScale), path, budgetOffset, 0, Main.paintTextBudget);
        xp = -barHeight/2;
      }
      //budget year
      if (budgetType == 2 && dat.budgetYear >= 0) {
        top = (barBottom-dat.budgetYear*barHeight/maxTotal);
        canvas.drawRect(left+barOffset, top, right-1, barBottom, Main.paintRectBudget);
        canvas.drawTextOnPath(String.valueOf(dat.budgetYear/deciScale), path, budgetOffset, 0, Main.paintTextBudget);
        xp = -barHeight/2;
      }
      //income
      if (dat.totalIncome > 0) {
        top = (barBottom-dat.totalIncome*barHeight/maxTotal);
        canvas.drawRect(left + barOffset, top, right, barBottom, Main.paintRectIncome);
        canvas.drawTextOnPath(String.valueOf(dat.totalIncome/deciScale), path, xp, 0, Main.paintTextIncome);
      }
      if (chartType == CHART_TYPE_HISTORY) {
        // The difference is labelled only when both sides are positive, coloured by whichever side
        // is larger.
        if (dat.totalExpense > dat.totalIncome && dat.totalIncome > 0) {
          canvas.drawTextOnPath(String.valueOf((dat.totalExpense-dat.totalIncome)/deciScale), path, -barHeight+barHeight/4, 0, Main.paintTextTotal);
        } else if (dat.totalExpense < dat.totalIncome && dat.totalExpense > 0) {
          canvas.drawTextOnPath(String.valueOf((dat.totalIncome-dat.totalExpense)/deciScale), path, -barHeight+barHeight/4, 0, Main.paintTextIncome);
        }
        canvas.drawText(dat.period, left + columnWidth/2, viewHeight-Main.dip5, Main.paintTextFooter);
      } else if (chartType == CHART_TYPE_CATEGORY) {
        canvas.drawTextOnPath(name, path, 0, 0, Main.paintTextName); //category or subcategory
      }
    }
    if (chartType == CHART_TYPE_CATEGORY) {
      canvas.drawText(datTotal.period, viewWidth/2, viewHeight-Main.dip10, Main.paintTextHeader);
    }
  } //onDraw

  public boolean onTouchEvent(MotionEvent event) {
    // Outside ActChartHist, touches are consumed without effect.
    if (!(context instanceof ActChartHist)) {
      return true;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        posX = event.getX();
        break;
      case MotionEvent.ACTION_UP:
        int shiftX = (int) (posX - event.getX());
        // Integer division counts whole columns: with a columnWidth of 100, a 250 px leftward
        // swipe gives 2, while an 80 px swipe gives 0 and does not refresh.
        int changePos = shiftX/columnWidth;
        if (changePos != 0) {
          ((ActChartHist) context).refresh(changePos);
          invalidate();
        }
        break;
    }
    return true;
  } //onTouchEvent
} //class ViewChartBar
