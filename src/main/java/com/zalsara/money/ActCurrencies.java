package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the currencies, each with its symbol and decimals, and
 * then the exchange rates with the date from which each applies.</p>
 */
public class ActCurrencies extends ListActivity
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
		setTitle(Main.title + getString(R.string.currencies));
		Vector<String> rows = new Vector<String>();
		for (DatCurrency datCurrency : Main.db.getCurrencies())
		{
			rows.add(datCurrency.currency + "  " + datCurrency.symbol + "  " + datCurrency.scale + "  " + datCurrency.note);
		}
		// A rate is the number of units of the second currency for one of the first
		for (DatCurrencyRate datRate : Main.db.getCurrencyRates(null))
		{
			rows.add(datRate.fromCurrency + " > " + datRate.toCurrency + "  " + Format.formatDate(datRate.fromDate) + "  "
				+ Format.formatAmount(datRate.rate, datRate.scale));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
