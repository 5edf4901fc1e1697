package com.zalsara.money;

import android.app.Activity;
import android.os.Bundle;

/**
 * <p>This is the Activity that charts the income and expense of a run of months, the months of
 * the Totals screen with all its classes added together. A swipe on the chart moves the months
 * by the columns swiped over.</p>
 */
public class ActChartHist extends Activity
{
	private static final int	MONTHS = 6;					// Months shown at once
	private ViewChartBar		viewChart;
	private int					lastMonth;					// Day 1 of the last month shown

	/**
	 * The entry point to this activity
	 */
	@Override
	public void onCreate(Bundle savBundle)
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);
		// The run of months ends with the current month
		lastMonth = Format.getDateNow() / 100 * 100 + 1;
		viewChart = new ViewChartBar(this);
		setContentView(viewChart);
		refresh(0);
	}


	/**
	 * Move the months by shift, to later months when it is positive, and hand their totals to
	 * the chart; the chart redraws itself after a swipe
	 */
	public void refresh(int shift)
	{
		lastMonth = Format.getNextDate(lastMonth, Format.UNIT_MONTH, shift);
		DatTotal datTotal = new DatTotal();
		for (int i = MONTHS - 1; i >= 0; i--)
		{
			// Dates are yyyymmdd, so each month runs from day 1 to day 31
			int fromDate = Format.getNextDate(lastMonth, Format.UNIT_MONTH, -i);
			DatTotal datMonth = new DatTotal();
			datMonth.period = Format.formatDate(fromDate).substring(0, 7);
			for (DatTotal datClass : Main.db.getTotals(fromDate, fromDate + 30, ""))
			{
				datMonth.totalIncome += datClass.totalIncome;
				datMonth.totalExpense += datClass.totalExpense;
				// The chart shows its figures in the decimals of the currency of this class
				datTotal.target = datClass.target;
			}
			datTotal.list.add(datMonth);
			// The largest month is drawn at the full height of the chart
			datTotal.totalIncome = Math.max(datTotal.totalIncome, datMonth.totalIncome);
			datTotal.totalExpense = Math.max(datTotal.totalExpense, datMonth.totalExpense);
		}
		setTitle(Main.title + getString(R.string.history) + " " + datTotal.list.firstElement().period + " - "
			+ datTotal.list.lastElement().period);
		viewChart.setTotal(datTotal, ViewChartBar.CHART_TYPE_HISTORY, 0);
	}
}
