package com.zalsara.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * <p>This is the Activity that displays a payee or payer that can be created/edited or deleted.<br>
 * It is possible to invoke this activity by using <b>Intent.ACTION_INSERT</b> to create
 * a new entry; any other action edits the given one.</p>
 */
public class ActPayee extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
	private DialogInterface		dlgDelete;					// Delete dialog
	private Resources			res;						// Resources needed if translation is necessary
	// Calling intent
	private Intent				intent;
	// The Payee Data element that contains all the information of the payee
	private DatPayee			datPayee;
	private EditText			txtPayee;					// Payee
	private EditText			txtNote;					// Description: Optional
	private Spinner				cboType;					// Payes or Payer
	private Button				cmdOk;
	private Button				cmdCancel;
	// Menu options
	private static final int	MENU_HELP   = 1;
	private static final int	MENU_DELETE = 2;
	// Types of accounts that may be loaded
	private static String[]		tabTypes = {"Expense", "Income"};

	/**
	 * The entry point to this activity
	 */
	@Override
	public void onCreate(Bundle savBundle) 
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);        
		// Save the current invoking intent
		this.intent = getIntent();
		// The resources if required
		res = getResources();
		String action = intent.getAction();
		// Translate the type names
		tabTypes[0] = res.getString(R.string.payee);
		tabTypes[1] = res.getString(R.string.payer);
		// The record is mandatory. Without it the screen closes with result 2 before any view is
		// created.
		datPayee = (DatPayee)intent.getSerializableExtra("datPayee");
		// Set the current activity result
		if (datPayee == null)
		{
			setResult(2);
			finish();
			return;
		}
		else
		{
			// Set the title
			if (Intent.ACTION_INSERT.equals(action))
			{
				int idRes = R.string.newPayeePayer;
				// Types 1 and 2 get their own titles; any other type keeps the generic one.
				switch (this.datPayee.type)
				{
					case 1:
						idRes = R.string.newPayee;
						break;
					case 2:
						idRes = R.string.newPayer;
						break;
				}
				setTitle(Main.title + res.getString(idRes));
			}
			else
			{
				setTitle(Main.title + res.getString(R.string.editPayer));
			}
		}
		// Find the locations of all the properties in the layout
		setContentView(R.layout.edit_payee);
		// Set the screen title depending of the type of Payee/Payer
		if (this.datPayee.type == 2)
		{
			TextView lblPayee = (TextView)findViewById(R.id.labelPayee);
			lblPayee.setText(res.getString(R.string.payer));
		}
		//
		// Initialize the controls based on the existing values in the record
		//
		// Payee
		txtPayee = (EditText)findViewById(R.id.textPayee);
		txtPayee.setText(this.datPayee.payee);
		// Note
		txtNote = (EditText)findViewById(R.id.textNote);
		txtNote.setText(this.datPayee.note);
		// Types
		cboType = (Spinner)findViewById(R.id.spinnerType);
		ArrayAdapter<String> adapterTypes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tabTypes);
		adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboType.setAdapter(adapterTypes);
		// Any type other than 2 is shown as a payee and, if saved, is stored as type 1.
		if (this.datPayee.type == 2)
		{
			cboType.setSelection(1);
		}
		else
		{
			cboType.setSelection(0);
		}
		// Handle the buttons events
		cmdOk = (Button)findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);
		cmdCancel = (Button)findViewById(R.id.buttonCancel);
		cmdCancel.setOnClickListener(this);
	}

	
	/**
	 * Defined the options for this menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_DELETE, 0, this.datPayee.type == 2 ? R.string.removePayer : R.string.removePayee).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	
	/**
	 * Execute the required action depending of the menu item that was pressed
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case MENU_HELP:
				Main.showHelp(this, "ActPayee");
				break;
			
			case MENU_DELETE:
				dlgDelete = new AlertDialog.Builder(this).
										setTitle(res.getString(R.string.deleteConfirmationTitle) + " " + this.datPayee.payee).
										setIcon(android.R.drawable.ic_dialog_alert).
										setMessage(this.datPayee.type == 2 ? R.string.deleteConfirmationPayer : R.string.deleteConfirmationPayee).
										setNegativeButton(R.string.noButton, null).
										setPositiveButton(R.string.yesButton, this).
										setCancelable(false).
										show();
				break;
		}
		return (super.onOptionsItemSelected(item));
	}

	
	/**
	 * If the back button has been pressed, save the data 
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) 
	{
		switch(keycode) 
		{
			case KeyEvent.KEYCODE_BACK:
				// Back runs the same validation and save as OK, so a blank name keeps the user on
				// this screen. Only Cancel leaves without saving.
				onClick(cmdOk);
				return true;
		}
		return super.onKeyDown(keycode, e);
	}


	/**
	 * This event is fired when the user has confirmed the deletion of the current payee
	 */			
	@Override
	public void onClick(DialogInterface dlg, int buttonPressed) 
	{
		// Only the positive button reaches this listener, since the negative button has none.
		// deletePayee returns 0 on success, and result 0 tells the caller the entry is gone.
		if (dlg == this.dlgDelete)
		{
			// Delete the current payee
			if (Main.db.deletePayee(this.datPayee) != 0)
			{
				Main.showMessage(this, R.string.errorDb, this.datPayee.type == 2 ? R.string.msgRemovePayer : R.string.msgRemovePayee);
			}
			else
			{
				// Transaction successful
				setResult(0);
				finish();
			}
		}
	}

	
	/**
	 * This is the main function where all the field information is validated and 
	 * if any errors arise, they are reported to the user.
	 */
	public void onClick(View v) 
	{
		if (v == cmdOk)
		{
			// This is the save button
			String payee  = txtPayee.getText().toString().trim();
			String note   = txtNote.getText().toString().trim();
			int messageId = 0;
			// Get the type out the drop down
			int type = cboType.getSelectedItemPosition() == 1 ? 2 : 1;
			// Validate the payee
			if (payee.length() == 0)
			{
				// Payee is blank.  All payee must have a description
				Toast.makeText(this, R.string.msgPayee, Toast.LENGTH_LONG).show();
				txtPayee.requestFocus();
				return;
			}
			int opt = 0;
			// Update the current payee
			if (this.datPayee.rowid < 0)
			{
				// Adding a new payee
				this.datPayee.payee = payee;
				this.datPayee.note  = note;
				this.datPayee.type  = type;
				// Insert the Payee into the database
				opt = Main.db.insertPayee(datPayee);
				// The message is chosen after the type is assigned, so it follows the type just
				// selected.
				messageId = this.datPayee.type == 2 ? R.string.msgPayerInserted : R.string.msgPayeeInserted;
			}
			else if (this.datPayee.payee.equals(payee) == false ||
					 this.datPayee.note.equals(note) == false || 
					 this.datPayee.type != type)
			{
				// Something was modified in the payee
				this.datPayee.payee = payee;
				this.datPayee.note  = note;
				this.datPayee.type  = type;
				// Update the Payee information in the database
				opt = Main.db.updatePayee(this.datPayee);
				messageId = this.datPayee.type == 2 ? R.string.msgPayerUpdated : R.string.msgPayeeUpdated;
			}
			// Database codes are 0 for success, 1 for a general error and 2 for a full database.
			// Any other code shows Database.lastError.
			switch (opt)
			{
				case 0:		// Transaction successful
					if (messageId > 0)
					{
						Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
					}
					// Store the Payee information
					this.intent.putExtra("datPayee", this.datPayee);
					setResult(Activity.RESULT_OK, this.intent);
					finish();
					break;

				case 1:		// General error
					Main.showMessage(this, R.string.errorDb, this.datPayee.type == 2 ? R.string.msgSavePayer : R.string.msgSavePayee);
					break;

				case 2:		// Database Full
					Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
					break;
					
				default:	// Any other type of error
					Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError) + Database.lastError);
					break;
			}
		}
		else if (v == cmdCancel)
		{
			// This is the cancel button
			setResult(3);
			finish();
		}
	}
}
