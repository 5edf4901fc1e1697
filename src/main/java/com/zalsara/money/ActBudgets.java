package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the budgets, each with the date it starts, its class,
 * category and subcategory, and its amount.</p>
 */
public class ActBudgets extends ListActivity
{
	/**
	 * The entry point to this activity
	 */
	@Override
	public void onCreate(Bundle savBundle)
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);
		setTitle(Main.title + getString(R.string.budgets));
		// Without a class, getBudgets returns every budget
		Vector<String> rows = new Vector<String>();
		for (DatBudget datBudget : Main.db.getBudgets(null, null, null))
		{
			// A start date divisible by 10000 is a yearly budget, which shows its year alone
			String fromDate = datBudget.fromDate % 10000 == 0 ? String.valueOf(datBudget.fromDate / 10000) : Format.formatDate(datBudget.fromDate);
			// The budget is of a class, or of a category or subcategory within it
			String name = datBudget.target;
			if (datBudget.category.length() > 0)
			{
				name += " / " + datBudget.category;
			}
			if (datBudget.subcategory.length() > 0)
			{
				name += " / " + datBudget.subcategory;
			}
			String currency = Main.getCurrencyTarget(datBudget.target);
			rows.add(fromDate + "  " + name + "  " + Format.formatAmount(datBudget.amount, Main.datCurrencyTarget.scale) + " " + currency);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
