package com.zalsara.money;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * <p>This is the Activity that imports a file of the import folder: a DAT backup restores the
 * whole database, and the items of a CSV or QIF file are added to the chosen account. When the
 * sync app is there, the file is first asked of it.</p>
 */
public class ActImport extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Runnable
{
	private Activity				context;
	private Resources				res;
	private Spinner					cboCharset, cboDecimalPoint, cboDateFormat;
	private Button					cmdFileType, cmdAccount, cmdImport;
	private EditText				txtFileName;
	private View					lblCharset, lblDecimalPoint, lblDateFormat, lblAccount;
	private Dialog					selectionDialog;
	private Button					selectionButton;
	private List<String>			selectionValues;
	private int						rc;
	private String					fileName;				// Name with its extension
	private ProgressDialog			dlgProgress;

	/**
	 * The entry point to this activity; the choices are those of the export screen
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Main.setTheme(this);
		context = this;
		res = getResources();
		setTitle(Main.title + res.getString(R.string.importItems));
		setContentView(R.layout.import_items);
		cboCharset = newSpinner(R.id.spinnerCharset, Main.listCharsets, Main.importCharset);
		cboDateFormat = newSpinner(R.id.spinnerDateFormat, Arrays.asList(Main.tabDateFormat), Main.importDateFormat);
		cboDecimalPoint = newSpinner(R.id.spinnerDecimalPoint, Arrays.asList(Main.tabDecimalPoint), Main.importDecimalPoint);
		cmdFileType = (Button) findViewById(R.id.textFileType);
		cmdFileType.setText(Main.exportFileType);
		cmdFileType.setOnClickListener(this);
		cmdAccount = (Button) findViewById(R.id.textAccount);
		cmdAccount.setText(Main.exportAccount);
		cmdAccount.setOnClickListener(this);
		txtFileName = (EditText) findViewById(R.id.textFileName);
		txtFileName.setText(Main.exportFile);
		lblCharset = findViewById(R.id.labelCharset);
		lblDateFormat = findViewById(R.id.labelDateFormat);
		lblDecimalPoint = findViewById(R.id.labelDecimalPoint);
		lblAccount = findViewById(R.id.labelAccount);
		cmdImport = (Button) findViewById(R.id.buttonImport);
		cmdImport.setOnClickListener(this);
		setVisibilityViews(Main.exportFileTypes.indexOf(Main.exportFileType));
	}

	private Spinner newSpinner(int id, List<String> values, int position)
	{
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(position);
		return spinner;
	}

	// View.OnClickListener method implementation
	@Override
	public void onClick(View v)
	{
		if (v == cmdFileType)
		{
			showSelection(cmdFileType, Main.exportFileTypes, R.string.selectFileType);
		}
		else if (v == cmdAccount)
		{
			// With all accounts, the items go to the accounts that the file names
			showSelection(cmdAccount, Main.db.getAccountStrings(true), R.string.selectAccount);
		}
		else if (v == cmdImport)
		{
			Main.importCharset = cboCharset.getSelectedItemPosition();
			Main.importDateFormat = cboDateFormat.getSelectedItemPosition();
			Main.importDecimalPoint = cboDecimalPoint.getSelectedItemPosition();
			Main.exportFileType = cmdFileType.getText().toString();
			Main.exportAccount = cmdAccount.getText().toString();
			Main.exportFile = txtFileName.getText().toString().trim();
			// An empty file name returns the focus to the field
			if (Main.exportFile.length() == 0)
			{
				txtFileName.requestFocus();
				return;
			}
			Main.main.setSettings();
			fileName = Files.getFileName(Main.exportFile, Main.exportFileTypes.indexOf(Main.exportFileType));
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setTitle(R.string.importItems);
			dlgProgress.setMessage(res.getString(R.string.waitImport));
			dlgProgress.show();
			new Thread(this).start();
		}
	}

	private void showSelection(Button button, List<String> values, int idTitle)
	{
		selectionValues = values;
		selectionButton = button;
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, R.layout.list_dialog, R.id.list_dialog_TextView, values));
		list.setOnItemClickListener(this);
		selectionDialog = new Dialog(this);
		selectionDialog.setContentView(list);
		selectionDialog.setTitle(idTitle);
		selectionDialog.setCanceledOnTouchOutside(true);
		selectionDialog.show();
	}

	// AdapterView.OnItemClickListener method implementation
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int p, long i)
	{
		selectionButton.setText(selectionValues.get(p));
		selectionDialog.cancel();
		if (selectionButton == cmdFileType)
		{
			setVisibilityViews(p);
		}
	}

	/**
	 * The index is the position in Main.exportFileTypes: DAT needs no options, CSV its charset
	 * and account, QIF also the date format and decimal point
	 */
	private void setVisibilityViews(int index)
	{
		int visible = index > 0 ? View.VISIBLE : View.GONE;
		int visibleQIF = index == 2 ? View.VISIBLE : View.GONE;
		cboCharset.setVisibility(visible);
		lblCharset.setVisibility(visible);
		cmdAccount.setVisibility(visible);
		lblAccount.setVisibility(visible);
		cboDateFormat.setVisibility(visibleQIF);
		lblDateFormat.setVisibility(visibleQIF);
		cboDecimalPoint.setVisibility(visibleQIF);
		lblDecimalPoint.setVisibility(visibleQIF);
	}

	/**
	 * Reports the result on the thread that created the activity
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// dismiss can throw if the window is already gone
			try
			{
				dlgProgress.dismiss();
			}
			catch (Throwable ignored) {}
			if (rc < 0)
			{
				String errorString = Main.errorMessage == null ? "" : "\n" + Main.errorMessage;
				if (Main.errorThrowable != null) errorString += "\n" + Main.errorThrowable.toString();
				Main.showMessage(context, res.getString(R.string.importItems), res.getString(R.string.msgFileRead) + errorString);
			}
			else
			{
				Main.showInfo(context, res.getString(R.string.importItems), Files.count + " " + res.getString(R.string.itemsImported));
			}
		}
	};

	// Runnable.run() method implementation
	@Override
	public void run()
	{
		Main.resetError();
		int type = Main.exportFileTypes.indexOf(Main.exportFileType);
		// The sync app hands over a backup it holds, or a file that is not here
		if (Main.sync.available)
		{
			Main.sync.getFile(fileName, type == 0 ? SyncData.TYPE_BACKUP : SyncData.TYPE_FILE);
		}
		switch (type)
		{
			case 0:
				rc = Files.importDAT(fileName);
				break;
			case 1:
				rc = Files.importCSV(fileName, Main.exportAccount);
				break;
			case 2:
				rc = Files.importQIF(fileName, Main.exportAccount);
				break;
		}
		handler.sendEmptyMessage(0);
	}
}
