package com.zalsara.money;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the income and expense of each class in the current month.
 * Its menu opens the chart of the monthly totals.</p>
 */
public class ActTotals extends ListActivity
{
	// Menu options
	private static final int	MENU_CHART = 1;

	/**
	 * The entry point to this activity
	 */
	@Override
	public void onCreate(Bundle savBundle)
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);
		// Dates are yyyymmdd, so the month runs from day 1 to day 31
		int fromDate = Format.getDateNow() / 100 * 100 + 1;
		setTitle(Main.title + getString(R.string.totals) + " " + Format.formatDate(fromDate).substring(0, 7));
		// With an empty class, getTotals gives one total for each open class
		Vector<String> rows = new Vector<String>();
		for (DatTotal datTotal : Main.db.getTotals(fromDate, fromDate + 30, ""))
		{
			String currency = Main.getCurrencyTarget(datTotal.target);
			int scale = Main.datCurrencyTarget.scale;
			rows.add(datTotal.target + "  +" + Format.formatAmount(datTotal.totalIncome, scale) + "  -"
				+ Format.formatAmount(datTotal.totalExpense, scale) + " " + currency);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}


	/**
	 * Defined the options for this menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CHART, 0, R.string.history).setIcon(android.R.drawable.ic_menu_gallery);
		return true;
	}


	/**
	 * Open the chart of the monthly totals
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_CHART)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActChartHist");
			startActivity(intent);
		}
		return (super.onOptionsItemSelected(item));
	}
}
