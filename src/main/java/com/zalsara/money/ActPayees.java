package com.zalsara.money;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Vector;

/**
 * <p>This is the Activity that lists the payees or the payers, as the intent extra <b>type</b>
 * says (1 payees, 2 payers), with a fast scroll by first letter. Only those that match the
 * search of the main screen are listed. A row opens the payee in ActPayee, and the menu adds
 * a new one.</p>
 */
public class ActPayees extends ListActivity
{
	private int					type;						// 1 payees, 2 payers
	private Vector<DatPayee>	vecPayees;					// The payees in the order of the rows
	private Vector<DatSection>	sectionList;				// First letters and their first rows
	// Menu options
	private static final int	MENU_NEW = 1;

	/**
	 * The entry point to this activity
	 */
	@Override
	public void onCreate(Bundle savBundle)
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);
		type = getIntent().getIntExtra("type", 1);
		// The title shows the search that narrows the list
		setTitle(Main.title + getString(type == 2 ? R.string.payers : R.string.payees) + Main.searchTitle);
		refresh();
		getListView().setFastScrollEnabled(true);
	}


	/**
	 * Read the payees of the type again and show them
	 */
	private void refresh()
	{
		Vector<String> rows = new Vector<String>();
		vecPayees = Main.db.getPayees(type, Main.searchText);
		// getPayees builds the sections of this list; the next call replaces them
		sectionList = Main.db.sectionList;
		for (DatPayee datPayee : vecPayees)
		{
			rows.add(datPayee.payee + "  " + datPayee.note);
		}
		setListAdapter(new SectionAdapter(rows));
	}


	/**
	 * Defined the options for this menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_NEW, 0, type == 2 ? R.string.newPayer : R.string.newPayee).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}


	/**
	 * Add a new payee of the type of this list
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_NEW)
		{
			DatPayee datPayee = new DatPayee();
			datPayee.type = type;
			edit(Intent.ACTION_INSERT, datPayee);
		}
		return (super.onOptionsItemSelected(item));
	}


	/**
	 * Edit the payee of the row
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		edit(Intent.ACTION_EDIT, vecPayees.elementAt(position));
	}


	/**
	 * Open the payee in ActPayee with the action given
	 */
	private void edit(String action, DatPayee datPayee)
	{
		Intent intent = new Intent(action);
		intent.setClassName(getBaseContext(), "com.zalsara.money.ActPayee");
		intent.putExtra("datPayee", datPayee);
		startActivityForResult(intent, 1);
	}


	/**
	 * ActPayee has saved, removed or left the payee: show the list as it is now
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		refresh();
	}


	/**
	 * The rows with the first letters of the payees as the sections of the fast scroll
	 */
	private class SectionAdapter extends ArrayAdapter<String> implements SectionIndexer
	{
		public SectionAdapter(Vector<String> rows)
		{
			super(ActPayees.this, android.R.layout.simple_list_item_1, rows);
		}

		public Object[] getSections()
		{
			Object[] letters = new Object[sectionList.size()];
			for (int i = 0; i < letters.length; i++)
			{
				letters[i] = String.valueOf(sectionList.elementAt(i).letter);
			}
			return letters;
		}

		public int getPositionForSection(int section)
		{
			return sectionList.elementAt(section).position;
		}

		public int getSectionForPosition(int position)
		{
			// The last section that starts at or before the row
			int section = 0;
			while (section + 1 < sectionList.size() && sectionList.elementAt(section + 1).position <= position)
			{
				section++;
			}
			return section;
		}
	}
}
