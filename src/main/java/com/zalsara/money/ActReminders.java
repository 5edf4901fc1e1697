package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the reminders by date, each with its payee, reason and
 * amount. Only the reminders that match the search of the main screen are listed.</p>
 */
public class ActReminders extends ListActivity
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
		setTitle(Main.title + getString(R.string.reminders) + Main.searchTitle);
		// getReminders(false) leaves out the split children and keeps those that match Main.searchText
		Vector<String> rows = new Vector<String>();
		for (DatReminder datReminder : Main.db.getReminders(false))
		{
			// An income (type 2) adds to the account, any other type takes off
			long amount = datReminder.type == 2 ? datReminder.amountAccount : -datReminder.amountAccount;
			rows.add(Format.formatDate(datReminder.date) + "  " + datReminder.payee + "  " + datReminder.reason + "  "
				+ Format.formatAmount(amount, Main.db.getCurrency(datReminder.currency).scale) + " " + datReminder.currency);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
