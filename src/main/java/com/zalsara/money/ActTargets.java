package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the classes, each with its currency and description.</p>
 */
public class ActTargets extends ListActivity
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
		setTitle(Main.title + getString(R.string.classes));
		// Every class, closed ones too
		Vector<String> rows = new Vector<String>();
		for (DatTarget datTarget : Main.db.getTargets(true))
		{
			rows.add(datTarget.target + "  " + datTarget.currency + "  " + datTarget.note);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
