package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the accounts, each with its balance and currency.</p>
 */
public class ActAccounts extends ListActivity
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
		setTitle(Main.title + getString(R.string.accounts));
		// Every account, closed ones too, with its balance in the decimals of its currency
		Vector<String> rows = new Vector<String>();
		for (DatAccount datAccount : Main.db.getAccounts(true))
		{
			int scale = Main.db.getCurrency(datAccount.currency).scale;
			rows.add(datAccount.account + "  " + Format.formatAmount(datAccount.balance, scale) + " " + datAccount.currency);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
