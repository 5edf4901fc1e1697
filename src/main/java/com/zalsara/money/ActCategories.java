package com.zalsara.money;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the categories, each followed by its subcategories.</p>
 */
public class ActCategories extends ListActivity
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
		setTitle(Main.title + getString(R.string.categories));
		// Every category, closed ones too, with its subcategories indented below it
		Vector<String> rows = new Vector<String>();
		for (DatCategory datCategory : Main.db.getCategories(true))
		{
			rows.add(datCategory.category + "  " + datCategory.note);
			for (DatSubcategory datSubcategory : Main.db.getSubcategories(datCategory.category, true))
			{
				rows.add("      " + datSubcategory.subcategory + "  " + datSubcategory.note);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
