/*
 * Shows an export form whose visible fields depend on the chosen file type, copies the form into
 * static settings on Main, and writes the file on a background thread. The export button gathers
 * the settings, asks for confirmation when items are to be deleted, then startThread shows a
 * progress dialog and starts run(). run() picks the DAT, CSV or QIF writer, stores its result in
 * rc and posts an empty message. The handler then reports rc on the UI thread and may pass the
 * file to an email chooser and to Main.sync.
 */
package com.zalsara.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class ActExport extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener, Runnable, DialogInterface.OnClickListener
{

	private Activity				context;
	private Resources				res;
	private Spinner					cboCharset, cboDecimalPoint, cboDateFormat;
	private Button					cmdFileType, cmdAccount, cmdTarget, cmdFromDate,
									cmdToDate, cmdExport;
	private EditText				txtFileName, txtClearedChar;
	private CheckBox				chkSendEmail, chkDelete, chkOnlyNew, chkWithoutClass,
									chkPayeeDescr, chkSync, chkPhotos, chkAdjustBalance;
	private View					viewPeriod, lblCharset, lblDecimalPoint, lblDateFormat,
									lblAccount, lblTarget, lblClearedChar;
	/**
	 * Static, so the period outlives a recreated activity; each is stored as year*10000 +
	 * month*100 + day, with month counted from 1.
	 */
	private static int				fromDate, toDate;
	/**
	 * Set just before a picker opens so onDateSet knows which of the two dates it is editing.
	 */
	private static boolean			fromDatePicked;
	/**
	 * State of the most recently opened list dialog, shared between onClick, which fills it, and
	 * onItemClick, which reads the choice back.
	 */
	private Dialog 					selectionDialog;
	private Button					selectionButton;
	private ListView 				selectionList;
	private List<String>			selectionValues;
	private ArrayAdapter<String>	selectionAdapter;
	/**
	 * Result of the export method, written on the worker thread and read in the handler; a
	 * negative value is reported as a write failure.
	 */
	private int						rc;
	/**
	 * Trimmed file name taken when the export is started; the handler may append a default
	 * extension to it before syncing.
	 */
	private String					fileName;
	private ProgressDialog			dlgProgress;
	/**
	 * Kept so the dialog click callback can tell the delete confirmation apart from other dialogs.
	 */
	private DialogInterface			dlgDelete;

	private static final int	MENU_HELP = 1;

	@Override
	public void onCreate (final Bundle icicle)
	{
		super.onCreate(icicle);
		Main.setTheme(this);
		context = this;
		res = getResources();
		setTitle(Main.title + res.getString(R.string.exportItems));
		setContentView(R.layout.export);
		cboCharset = (Spinner) findViewById(R.id.spinnerCharset);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Main.listCharsets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboCharset.setAdapter(adapter);
		cboCharset.setSelection(Main.importCharset);
		cboDateFormat = (Spinner) findViewById(R.id.spinnerDateFormat);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Main.tabDateFormat);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboDateFormat.setAdapter(adapter);
		cboDateFormat.setSelection(Main.importDateFormat);
		cboDecimalPoint = (Spinner) findViewById(R.id.spinnerDecimalPoint);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Main.tabDecimalPoint);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cboDecimalPoint.setAdapter(adapter);
		cboDecimalPoint.setSelection(Main.importDecimalPoint);
		cmdFileType = (Button) findViewById(R.id.textFileType);
		cmdFileType.setText(Main.exportFileType);
		cmdFileType.setOnClickListener(this);
		cmdAccount = (Button) findViewById(R.id.textAccount);
		cmdAccount.setText(Main.exportAccount);
		cmdAccount.setOnClickListener(this);
		cmdTarget = (Button) findViewById(R.id.textTarget);
		cmdTarget.setText(Main.importTarget);
		cmdTarget.setOnClickListener(this);
		txtFileName = (EditText) findViewById(R.id.textFileName);
		txtFileName.setText(Main.exportFile);
		txtClearedChar = (EditText) findViewById(R.id.textClearedChar);
		txtClearedChar.setText(Main.clearedChar);
		chkSendEmail = (CheckBox) findViewById(R.id.checkEmail);
		chkSendEmail.setChecked(Main.sendEmail);
		chkDelete = (CheckBox) findViewById(R.id.checkDelete);
		chkDelete.setChecked(Main.deleteItems);
		chkOnlyNew = (CheckBox) findViewById(R.id.checkOnlyNew);
		chkOnlyNew.setChecked(Main.onlyNew);
		chkAdjustBalance = (CheckBox) findViewById(R.id.checkAdjustBalance);
		chkAdjustBalance.setChecked(Main.adjustBalance);
		chkWithoutClass = (CheckBox) findViewById(R.id.checkClass);
		chkWithoutClass.setChecked(Main.withoutClass);
		chkPayeeDescr = (CheckBox) findViewById(R.id.checkPayeeDescr);
		chkPayeeDescr.setChecked(Main.qifPayeeDescr);
		chkSync = (CheckBox) findViewById(R.id.checkSync);
		chkSync.setChecked(Main.toSync);
		chkPhotos = (CheckBox) findViewById(R.id.checkPhotos);
		chkPhotos.setChecked(Main.syncPhotos);
		viewPeriod = findViewById(R.id.period);
		lblCharset = findViewById(R.id.labelCharset);
		lblDecimalPoint = findViewById(R.id.labelDecimalPoint);
		lblDateFormat = findViewById(R.id.labelDateFormat);
		lblAccount = findViewById(R.id.labelAccount);
		lblTarget = findViewById(R.id.labelTarget);
		lblClearedChar = findViewById(R.id.labelClearedChar);
		cmdFromDate = (Button) findViewById(R.id.textFrom);
		cmdFromDate.setOnClickListener(this);
		cmdToDate = (Button) findViewById(R.id.textTo);
		cmdToDate.setOnClickListener(this);
		cmdExport = (Button) findViewById(R.id.buttonExport);
		cmdExport.setOnClickListener(this);
		// The period is recomputed on a fresh start, or when no from date has been set yet. On
		// recreation with saved state, the static dates are kept.
		if (fromDate == 0 || icicle == null)
		{
			// toDate becomes the value from getMaxDate, or Format.getDateNow() when that returns
			// 0. Dividing by 100 and multiplying by 100 zeroes the day digits, and adding 1 gives
			// day 1 of the same month as the from date.
			toDate = Main.db.getMaxDate(null, null, null, 0, null, null);
			if (toDate == 0) toDate = Format.getDateNow();
			fromDate = ((toDate / 100) * 100) + 1;
		}
		cmdFromDate.setText(Format.formatDate(fromDate));
		cmdToDate.setText(Format.formatDate(toDate));
		// If the stored type is not in the list, indexOf gives -1. No case then matches, so only
		// the charset controls stay visible.
		setVisibilityViews(Main.exportFileTypes.indexOf(Main.exportFileType));
	}

	@Override
	protected void onSaveInstanceState (final Bundle saved)
	{
		super.onSaveInstanceState(saved);
		// Form state goes into Main's statics, not into the Bundle. The file name, cleared
		// character, sync and photo boxes are not copied here and keep whatever an earlier export
		// stored.
		Main.exportFileType = cmdFileType.getText().toString();
		Main.exportAccount = cmdAccount.getText().toString();
		Main.importTarget = cmdTarget.getText().toString();
		Main.importCharset = cboCharset.getSelectedItemPosition();
		Main.importDateFormat = cboDateFormat.getSelectedItemPosition();
		Main.importDecimalPoint = cboDecimalPoint.getSelectedItemPosition();
		Main.sendEmail = chkSendEmail.isChecked();
		Main.deleteItems = chkDelete.isChecked();
		Main.onlyNew = chkOnlyNew.isChecked();
		Main.adjustBalance = chkAdjustBalance.isChecked();
		Main.withoutClass = chkWithoutClass.isChecked();
		Main.qifPayeeDescr = chkPayeeDescr.isChecked();
	}

	@Override
	public void onStart ()
	{
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.help).setShortcut('1', 'h')
			.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_HELP:
				// There is no break or return, so the call still reaches the superclass, whose
				// result is returned.
				Main.showHelp(this, "ActExport");
		}
		return super.onOptionsItemSelected(item);
	}

	// DialogInterface.OnClickListener method implementation
	@Override
	public void onClick (final DialogInterface dialog, final int which)
	{
		// Only the positive button is wired to this listener, because the negative button has
		// none. Reaching here therefore means the deletion was confirmed.
		if (dialog == dlgDelete)
		{
			Main.main.setSettings();
			startThread();
		}
	}

	// View.OnClickListener method implementation
	@Override
	public void onClick (final View v)
	{
		if (v == cmdToDate)
		{
			int year, month, day;
			// Splits the stored date into its parts. The picker counts months from 0, so the month
			// is decremented before it is passed on.
			year = toDate / 10000;
			month = (toDate / 100) % 100;
			day = toDate % 100;
			fromDatePicked = false;
			new DlgDatePicker(this, this, year, --month, day).show();
		}
		else if (v == cmdFromDate)
		{
			int year, month, day;
			year = fromDate / 10000;
			month = (fromDate / 100) % 100;
			day = fromDate % 100;
			fromDatePicked = true;
			new DlgDatePicker(this, this, year, --month, day).show();
		}
		else if (v == cmdFileType)
		{
			// Each selection button builds a fresh ListView, adapter and dialog. It records its
			// list and button so that onItemClick can write the chosen string back.
			selectionValues = Main.exportFileTypes;
			selectionButton = cmdFileType;
			selectionList = new ListView(this);
			selectionAdapter = new ArrayAdapter<>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
			selectionList.setAdapter(selectionAdapter);
			selectionList.setOnItemClickListener(this);
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectFileType);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}
		else if (v == cmdAccount)
		{
			selectionValues = Main.db.getAccountStrings(true);
			selectionButton = cmdAccount;
			selectionList = new ListView(this);
			selectionAdapter = new ArrayAdapter<>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
			selectionList.setAdapter(selectionAdapter);
			selectionList.setOnItemClickListener(this);
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectAccount);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}
		else if (v == cmdTarget)
		{
			selectionValues = Main.db.getTargetStrings(false);
			selectionButton = cmdTarget;
			selectionList = new ListView(this);
			selectionAdapter = new ArrayAdapter<>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
			selectionList.setAdapter(selectionAdapter);
			selectionList.setOnItemClickListener(this);
			selectionDialog = new Dialog(this);
			selectionDialog.setContentView(selectionList);
			selectionDialog.setTitle(R.string.selectTarget);
			selectionDialog.setCanceledOnTouchOutside(true);
			selectionDialog.show();
		}
		else if (v == cmdExport)
		{
			// All form values are copied into Main before the file name is checked, so they are
			// kept even if the export stops there.
			Main.importCharset = cboCharset.getSelectedItemPosition();
			Main.importDateFormat = cboDateFormat.getSelectedItemPosition();
			Main.importDecimalPoint = cboDecimalPoint.getSelectedItemPosition();
			Main.exportFileType = cmdFileType.getText().toString();
			Main.exportAccount = cmdAccount.getText().toString();
			Main.importTarget = cmdTarget.getText().toString();
			Main.sendEmail = chkSendEmail.isChecked();
			Main.clearedChar = txtClearedChar.getText().toString().trim();
			fileName = Main.exportFile = txtFileName.getText().toString().trim();
			Main.deleteItems = chkDelete.isChecked();
			Main.onlyNew = chkOnlyNew.isChecked();
			Main.adjustBalance = chkAdjustBalance.isChecked();
			Main.withoutClass = chkWithoutClass.isChecked();
			Main.qifPayeeDescr = chkPayeeDescr.isChecked();
			Main.toSync = chkSync.isChecked();
			Main.syncPhotos = chkPhotos.isChecked();
			// An empty name stops the export silently and moves focus to the file name field.
			if (fileName.length() == 0)
			{
				txtFileName.requestFocus();
				return;
			}
			if (Main.deleteItems)
			{
				// The dialog cannot be cancelled, so the user must pick a button. Yes leads to
				// onClick(DialogInterface, int), which saves the settings and starts the thread.
				dlgDelete = new AlertDialog.Builder(this)
				.setTitle(R.string.deleteConfirmationTitle)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.deleteConfirmationExport)
				.setNegativeButton(R.string.noButton, null)
				.setPositiveButton(R.string.yesButton, this)
				.setCancelable(false)
				.show();
			}
			else
			{
				// Settings are saved before the worker thread starts, the same order used after a
				// delete confirmation.
				Main.main.setSettings();
				startThread();
			}
		}
	}

	// AdapterView.OnItemClickListener method implementation
	@Override
	public void onItemClick (final AdapterView<?> parent, final View v, final int position, final long id)
	{
		// The position indexes selectionValues, the same list the adapter shows. For the file type
		// list it also matches the case numbers in setVisibilityViews.
		String value = selectionValues.get(position);
		selectionButton.setText(value);
		selectionDialog.cancel();
		if (selectionButton == cmdFileType)
		{
			setVisibilityViews(position);
		}
	}

	// DatePickerDialog.OnDateSetListener method implementation
	@Override
	public void onDateSet (final DatePicker view, final int year0, final int month0, final int day)
	{
		int month;
		// The picker's month starts at 0. Adding 1 restores the stored form, so a picked month0 of
		// 2 is stored as month 3.
		month = month0 + 1;
		if (fromDatePicked)
		{
			cmdFromDate.setText(Format.formatDate(year0, month, day));
			fromDate = year0 * 10000 + month * 100 + day;
		}
		else
		{
			cmdToDate.setText(Format.formatDate(year0, month, day));
			toDate = year0 * 10000 + month * 100 + day;
		}
	}

	/**
	 * Hides every optional control except the charset, then the case for the index shows the ones
	 * that type uses. DAT also hides the charset and shows the sync boxes only when
	 * Main.sync.available is set. CSV adds account, period and the delete, only-new and balance
	 * boxes. QIF adds to those the decimal point, date format, target, class, payee and
	 * cleared-character fields.
	 */
	public void setVisibilityViews (final int index)
	{
		cboCharset.setVisibility(View.VISIBLE);
		lblCharset.setVisibility(View.VISIBLE);
		cboDecimalPoint.setVisibility(View.GONE);
		lblDecimalPoint.setVisibility(View.GONE);
		cboDateFormat.setVisibility(View.GONE);
		lblDateFormat.setVisibility(View.GONE);
		cmdAccount.setVisibility(View.GONE);
		lblAccount.setVisibility(View.GONE);
		cmdTarget.setVisibility(View.GONE);
		lblTarget.setVisibility(View.GONE);
		viewPeriod.setVisibility(View.GONE);
		chkDelete.setVisibility(View.GONE);
		chkOnlyNew.setVisibility(View.GONE);
		chkWithoutClass.setVisibility(View.GONE);
		chkPayeeDescr.setVisibility(View.GONE);
		chkSync.setVisibility(View.GONE);
		chkPhotos.setVisibility(View.GONE);
		chkAdjustBalance.setVisibility(View.GONE);
		lblClearedChar.setVisibility(View.GONE);
		txtClearedChar.setVisibility(View.GONE);
		switch (index)
		{
			case 0:		// DAT
				cboCharset.setVisibility(View.GONE);
				lblCharset.setVisibility(View.GONE);
				if (Main.sync.available)
				{
					chkSync.setVisibility(View.VISIBLE);
					chkPhotos.setVisibility(View.VISIBLE);
				}
				break;
			case 1:		// CSV
				cmdAccount.setVisibility(View.VISIBLE);
				lblAccount.setVisibility(View.VISIBLE);
				viewPeriod.setVisibility(View.VISIBLE);
				chkDelete.setVisibility(View.VISIBLE);
				chkOnlyNew.setVisibility(View.VISIBLE);
				chkAdjustBalance.setVisibility(View.VISIBLE);
				break;
			case 2:		// QIF
				cboDecimalPoint.setVisibility(View.VISIBLE);
				lblDecimalPoint.setVisibility(View.VISIBLE);
				cboDateFormat.setVisibility(View.VISIBLE);
				lblDateFormat.setVisibility(View.VISIBLE);
				cmdAccount.setVisibility(View.VISIBLE);
				lblAccount.setVisibility(View.VISIBLE);
				cmdTarget.setVisibility(View.VISIBLE);
				lblTarget.setVisibility(View.VISIBLE);
				viewPeriod.setVisibility(View.VISIBLE);
				chkWithoutClass.setVisibility(View.VISIBLE);
				chkDelete.setVisibility(View.VISIBLE);
				chkOnlyNew.setVisibility(View.VISIBLE);
				chkAdjustBalance.setVisibility(View.VISIBLE);
				chkPayeeDescr.setVisibility(View.VISIBLE);
				lblClearedChar.setVisibility(View.VISIBLE);
				txtClearedChar.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates it. This field is
	 * set up while the activity is constructed, so handleMessage runs on the UI thread and may
	 * touch views and dialogs.
	 */
	private Handler	handler = new Handler()
	{
		@Override
		public void handleMessage (final Message msg)
		{
			try
			{
				// Any Throwable from dismissing the progress dialog is ignored, so the result is
				// still reported.
				dlgProgress.dismiss();
			}
			catch (Throwable ignored) {}
			// Builds the error suffix from Main.errorMessage and Main.errorThrowable, each on its
			// own line, for use only when rc is negative.
			String errorString = "";
			if (Main.errorMessage != null) errorString = "\n" + Main.errorMessage;
			if (Main.errorThrowable != null)
			{
				errorString += "\n" + Main.errorThrowable.toString() +
							   "\n>>> Please check App Storage Permission";
			}
			if (rc < 0)
			{
				Main.showMessage(context, res.getString(R.string.exportItems), res.getString(R.string.msgFileWrite) + errorString);
			}
			else
			{
				// Files.count is read as the number of items written by this run.
				Main.showInfo(context, res.getString(R.string.exportItems), String.valueOf(Files.count) + " " +
					res.getString(R.string.itemsExported));
				if (Main.sendEmail)
				{
					// Shares Main.exportPath through the FileProvider authority and uses the file
					// name as the subject. To and CC are comma-split lists, added only when
					// non-empty.
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.zalsara.money.provider", new File(Main.exportPath)));
					intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
					if (Main.emailTo.length() > 0) intent.putExtra(Intent.EXTRA_EMAIL, Main.emailTo.split(","));
					if (Main.emailCC.length() > 0) intent.putExtra(Intent.EXTRA_CC, Main.emailCC.split(","));
					startActivity(Intent.createChooser(intent, res.getString(R.string.titleSendFile)));
				}
				if (Main.toSync && Main.sync.available)
				{
					// A name without a dot gets Files.DEFAULT_EXTENSION before it is sent. This
					// changes the fileName field itself.
					if (fileName.indexOf('.') < 0) fileName += Files.DEFAULT_EXTENSION;
					Main.sync.sendFile(Main.exportPath, fileName, SyncData.TYPE_BACKUP);
					if (Main.syncPhotos)
					{
						// Every item's note is searched for the "Photo: " marker. The text after
						// it, from offset 7 (the marker's length) to the end of the note, is taken
						// as the photo name and sent from the export folder.
						for (DatItem item : Main.db.getItems(null, null, null, null, 0, 0))
						{
							int p = item.note.indexOf("Photo: ");
							if (p >= 0)
							{
								String photoName = item.note.substring(p + 7);
								Main.sync.sendFile(Files.getExportFile(photoName).getAbsolutePath(), photoName, SyncData.TYPE_FILE_EXPORT);
							}
						}
					}
				}
			}
		}
	};

	public void startThread ()
	{
		// The progress dialog is shown before the thread starts, and the handler dismisses it once
		// the thread posts its message.
		dlgProgress = new ProgressDialog(this);
		dlgProgress.setTitle(R.string.exportItems);
		dlgProgress.setMessage(res.getString(R.string.waitExport));
		dlgProgress.show();
		new Thread(this).start();
	}

	// Runnable.run() method implementation
	@Override
	public void run ()
	{
		// Clears the error state so the handler reports only errors from this run.
		Main.resetError();
		// The chosen type is compared as a string with the first three entries of
		// Main.exportFileTypes. If it matches none of them, rc keeps its previous value.
		if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(0)))
		{
			rc = Files.exportDAT(this, fileName);
		}
		else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(1)))
		{
			rc = Files.exportCSV(this, fileName, Main.exportAccount, fromDate, toDate, Main.onlyNew, Main.deleteItems, Main.adjustBalance);
		}
		else if (Main.exportFileType.equals(Main.exportFileTypes.elementAt(2)))
		{
			rc = Files.exportQIF(this, fileName, Main.exportAccount, fromDate, toDate, Main.withoutClass, Main.onlyNew, Main.deleteItems, Main.adjustBalance);
		}
		// The message carries no data. It only tells the handler, on the UI thread, that rc is
		// ready.
		handler.sendEmptyMessage(0);
	}
}
