/*
 * Main menu screen: it opens each money module and keeps a shared search filter. onCreate wires
 * every button to this listener and restores the last search text from Main.searchText. onClick
 * stores the trimmed, lowercased filter in Main.searchText and Main.searchTitle, then starts the
 * chosen sub activity for a result. onActivityResult reacts to what the child returns: result code
 * 4 ends the process, request code 17 refreshes, and result code 5 reapplies colors and rebuilds
 * the screen. Settings are saved through Main.main whenever the screen pauses or stops, and
 * setSizes fits the buttons to the display.
 */
package com.zalsara.money;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * <p>This is the main Activity that is executed when the application runs
 * and offers buttons to access several of the modules within the application.
 *
 */
public class ActMain extends Activity implements View.OnClickListener 
{
	private Resources 	res;
	private EditText 	txtSearch;
	
	/**
	 * These ids are returned by item.getItemId() in onOptionsItemSelected and pick the switch case
	 * there, so each one must stay distinct.
	 */
	private static final int MENU_HELP   = 1;
	private static final int MENU_EXPORT = 2;
	private static final int MENU_IMPORT = 3;
	private static final int MENU_SETTINGS = 4;
	private static final int MENU_SYNC = 6;

	// Some Buttons to access various portions of the application
	private Button 		btnTransactions;
	private Button 		btnAccounts;
	private Button 		btnReminders;
	private Button 		btnTotals;
	private Button 		btnPayees;
	private Button 		btnPayers;
	private Button 		btnClasses;
	private Button 		btnCategories;
	private Button 		btnBudgets;
	private Button		btnCurrencies;
	
	@Override
	public void onCreate(Bundle savBundle) 
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);        
		// res must be set before the title is built from a string resource just below.
		res = getResources();
		// Set the layout
		setContentView(R.layout.main);
		// Update the title
		setTitle(Main.title + res.getString(R.string.main));
		// findViewById only finds these buttons after setContentView has inflated R.layout.main,
		// so this lookup must stay after it.
		btnTransactions = (Button)findViewById(R.id.btnTransactions);
		btnTransactions.setOnClickListener(this);
		btnAccounts = (Button)findViewById(R.id.btnAccounts);
		btnAccounts.setOnClickListener(this);
		btnReminders = (Button)findViewById(R.id.btnReminders);
		btnReminders.setOnClickListener(this);
		btnTotals = (Button)findViewById(R.id.btnTotals);
		btnTotals.setOnClickListener(this);
		btnPayees = (Button)findViewById(R.id.btnPayees);
		btnPayees.setOnClickListener(this);
		btnPayers = (Button)findViewById(R.id.btnPayers);
		btnPayers.setOnClickListener(this);
		btnClasses = (Button)findViewById(R.id.btnClasses);
		btnClasses.setOnClickListener(this);
		btnCategories = (Button)findViewById(R.id.btnCategories);
		btnCategories.setOnClickListener(this);
		btnBudgets = (Button)findViewById(R.id.btnBudgets);
		btnBudgets.setOnClickListener(this);
		btnCurrencies = (Button)findViewById(R.id.btnCurrencies);
		// The currencies button is looked up but may be missing from the inflated layout, so it is
		// null checked here and again in setSizes.
		if (btnCurrencies != null)
		{
			btnCurrencies.setOnClickListener(this);
		}
		// The variables that are used when searching on either name or description
		txtSearch = (EditText)findViewById(R.id.searchText);
		// Restoring Main.searchText keeps the last filter on screen when the activity is
		// recreated, for example after a settings change.
		txtSearch.setText(Main.searchText);
		// Populate the screen fields
		refresh();
		// Handle the visual layout according to device screen properties
		setSizes();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// cancelAll removes every notification this app has posted, each time the main screen
		// becomes visible.
		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		notificationManager.cancelAll();
	}

	
	@Override
	protected void onStop()
	{
		super.onStop();
		// onPause always runs before onStop, so leaving this screen calls setSettings in both
		// callbacks.
		Main.main.setSettings();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		Main.main.setSettings();
	}


	/**
	 * Defined the menu options and shortcut keys
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_preferences);
		// The sync entry is added only if sync is available when the menu is built, so a later
		// change in availability does not show up in a menu that has already been created.
		if (Main.sync.isAvailable())
		{
			menu.add(0, MENU_SYNC, 0, R.string.sync).setShortcut('5', 'y').setIcon(android.R.drawable.ic_menu_manage);
		}
		menu.add(0, MENU_IMPORT, 0, R.string.importItems).setShortcut('3', 'i').setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_EXPORT, 0, R.string.exportItems).setShortcut('4', 'e').setIcon(android.R.drawable.ic_menu_save);
		return true;
	}

	
	/**
	 * Perform the required action for the selected menu option
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		
		switch (item.getItemId()) 
		{
			case MENU_HELP:
		      	Main.showHelp(this, "ActMain");
		        break;
			case MENU_SETTINGS:
				intent = new Intent();
				intent.setClassName(getBaseContext(), "com.zalsara.money.ActSettings");
				// Settings, export and import all use request code 1; only the result code they
				// return matters in onActivityResult.
				startActivityForResult(intent, 1);
		        break;
			case MENU_EXPORT:
				intent = new Intent();
				intent.setClassName(getBaseContext(), "com.zalsara.money.ActExport");
				startActivityForResult(intent, 1);
		        break;
			case MENU_IMPORT:
				intent = new Intent();
				intent.setClassName(getBaseContext(), "com.zalsara.money.ActImport");
				startActivityForResult(intent, 1);
		        break;
			case MENU_SYNC:
				// Disable the synchronization
				Main.sync.setEnabled(false);
				Main.sync.isAvailable();
				// Execute the synchronization
				Main.sync.synchronize(this);
				break;
		}

		// The switch performs the action itself and then hands the item to the superclass, whose
		// result is returned.
		return (super.onOptionsItemSelected(item));
	}

	
	/**
	 * Determine which button was fired and start the appropriate activity
	 */
	@Override
	public void onClick(View v) 
	{
		Intent intent;
		
		// Create the selection
		Main.searchText = txtSearch.getText().toString().trim().toLowerCase();
		if (Main.searchText.length() > 0)
		{
			Main.searchTitle = " [" + Main.searchText + "]"; 
		}
		else
		{
			Main.searchTitle = "";
		}
		// --------------------------
		// MAIN PORTION: TRANSACTIONS
		// --------------------------
		if (v == btnTransactions)
		{
			// Transactions and accounts are opened with ACTION_MAIN and the other modules with
			// ACTION_VIEW; the action is passed to the target activity.
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActTransactions");
			startActivityForResult(intent, 4);
		}
		// -----------------------
		// MAIN PORTION: ACCOUNTS
		// -----------------------
		else if (v == btnAccounts)
		{
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActAccounts");
			// Request code 5 is unrelated to result code 5; onActivityResult compares the request
			// code only against 17.
			startActivityForResult(intent, 5);
		}
		// ---------------------
		// MAIN PORTION: TOTALS
		// ---------------------
		else if (v == btnTotals)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActTotals");
			startActivityForResult(intent, 4);
		}
		// ------------------------
		// MAIN PORTION: REMINDERS
		// ------------------------
		else if (v == btnReminders)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActReminders");
			// Request code 17 is the only one onActivityResult tests, so returning from reminders
			// is what triggers refresh().
			startActivityForResult(intent, 17);
		}
		// ---------------------
		// MAIN PORTION: PAYEES
		// ---------------------
		else if (v == btnPayees)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			// Payees and payers share ActPayees, and only this "type" extra tells them apart: 1
			// for payees here, 2 for payers below.
			intent.putExtra("type", 1);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActPayees");
			startActivityForResult(intent, 4);
		}
		// --------------------------
		// MAIN PORTION: PAYERS 
		// (INCOME SOURCES: EMPLOYER)
		// --------------------------
		else if (v == btnPayers)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("type", 2);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActPayees");
			startActivityForResult(intent, 4);
		}
		// ----------------------------
		// MAIN PORTION: CLASSES 
		// ----------------------------
		else if (v == btnClasses)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActTargets");
			startActivityForResult(intent, 4);
		}
		// ----------------------------
		// MAIN PORTION: CATEGORIES
		// ----------------------------
		else if (v == btnCategories)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActCategories");
			startActivityForResult(intent, 4);
		}
		// --------------------------
		// MAIN PORTION: BUDGETS
		// --------------------------
		else if (v == btnBudgets)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActBudgets");
			startActivityForResult(intent, 4);
		}
		// --------------------------
		// MAIN PORTION: CURRENCIES
		// --------------------------
		else if (v == btnCurrencies)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getBaseContext(), "com.zalsara.money.ActCurrencies");
			startActivityForResult(intent, 4);
		}
	}
		
	
	/**
	 * This is executed any time a sub activity finishes
	 * Update the screen fields 
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		// Result code 4 from any child is handled first, so it overrides the request code checks
		// below.
		super.onActivityResult(requestCode, resultCode, data);
		// Check if we need to close the application
	    if (resultCode == 4)
	    {
	    	finish();
	    	// finish alone would only close this screen; System.exit(0) then ends the whole
	    	// process, so nothing after it in this method runs.
	    	System.exit(0);
	    }
	    // Check the type of activity that finished
	    if (requestCode == 17)
	    {
	    	// Refresh the totals
	    	refresh();
	    }
	    else if (resultCode == 5) 
		{
	    	// Update the colors that were used before coming to the Settings activity
	    	Main.setColors();
	    	// Recreate the Main Activity
	    	recreate();
		}
	}

	
	public void refresh()
	{
	}
	

	/**
	 * Handle the visual layout according to device screen properties
	 */
	public void setSizes()
	{
	    // Sizes are recomputed from the current display each time this runs, and the screen size
	    // is stored in Main.screenWidth and Main.screenHeight for other code to read.
	    Display display = getWindowManager().getDefaultDisplay(); 
	    int buttonHeight;
	    int buttonWidth;
	    Main.screenWidth = display.getWidth(); 
	    Main.screenHeight = display.getHeight();
	    // A square screen is not wider than tall, so it takes the portrait branch.
	    if (Main.screenWidth > Main.screenHeight)
	    {
	      // Landscape uses a three by four grid. On a 1920 by 1080 display each button is 640
	      // minus Main.dip5 wide and 270 minus Main.dip5 tall.
	      buttonWidth = Main.screenWidth / 3 - Main.dip5;
	      buttonHeight = Main.screenHeight / 4 - Main.dip5;
	   }
	    else 
	    {
	      // Portrait uses a two by six grid. On a 1080 by 1920 display each button is 540 minus
	      // Main.dip5 wide and 320 minus Main.dip5 tall.
	      buttonWidth = Main.screenWidth / 2 - Main.dip5;
	      buttonHeight = Main.screenHeight / 6 - Main.dip5;
	   }
	    // The existing layout params are edited in place, and every button gets the same size.
	    btnTransactions.getLayoutParams().height = buttonHeight;
	    btnTransactions.getLayoutParams().width = buttonWidth;
	    btnAccounts.getLayoutParams().height = buttonHeight;
	    btnAccounts.getLayoutParams().width = buttonWidth;
	    btnReminders.getLayoutParams().height = buttonHeight;
	    btnReminders.getLayoutParams().width = buttonWidth;
	    btnTotals.getLayoutParams().height = buttonHeight;
	    btnTotals.getLayoutParams().width = buttonWidth;
	    btnPayees.getLayoutParams().height = buttonHeight;
	    btnPayees.getLayoutParams().width = buttonWidth;
	    btnPayers.getLayoutParams().height = buttonHeight;
	    btnPayers.getLayoutParams().width = buttonWidth;
	    btnClasses.getLayoutParams().height = buttonHeight;
	    btnClasses.getLayoutParams().width = buttonWidth;
	    btnCategories.getLayoutParams().height = buttonHeight;
	    btnCategories.getLayoutParams().width = buttonWidth;
	    btnBudgets.getLayoutParams().height = buttonHeight;
	    btnBudgets.getLayoutParams().width = buttonWidth;
		// This is the same null check as in onCreate, for a layout that has no currencies button.
		if (btnCurrencies != null)
		{
			btnCurrencies.getLayoutParams().height = buttonHeight;
			btnCurrencies.getLayoutParams().width = buttonWidth;
		}
	}
}
