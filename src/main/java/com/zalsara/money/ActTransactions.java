package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the transactions of all accounts, newest first, each with
 * its date, payee, reason and amount. Only the transactions that match the search of the main
 * screen are listed.</p>
 */
public class ActTransactions extends ListActivity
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
		// The title shows the search that narrows the list
		setTitle(Main.title + getString(R.string.transactions) + Main.searchTitle);
		// Without an account or payee and with both dates 0, getItemsAccount reads every item,
		// newest first, and keeps those that match Main.searchText.
		Vector<String> rows = new Vector<String>();
		for (DatItem datItem : Main.db.getItemsAccount(null, null, 0, 0))
		{
			// The amount moves the account: an income (type 2) adds it, any other type takes it off
			String currency = Main.getCurrencyAccount(datItem.account);
			long amount = datItem.type == 2 ? datItem.amountAccount : -datItem.amountAccount;
			rows.add(Format.formatDate(datItem.date) + "  " + datItem.payee + "  " + datItem.reason + "  "
				+ Format.formatAmount(amount, Main.datCurrencyAccount.scale) + " " + currency);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
