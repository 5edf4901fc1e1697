package com.zalsara.money;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * <p>This is the Activity that sets the theme and the e-mail addresses that exports are sent
 * to. OK saves them; when the theme changed, the result is 5, so that the main screen applies
 * the new theme and colours.</p>
 */
public class ActSettings extends Activity implements View.OnClickListener
{
	private Spinner				cboTheme;					// Dark or light, as Main.theme
	private EditText			txtEmailTo;					// Export e-mail: To
	private EditText			txtEmailCC;					// Export e-mail: CC
	private Button				cmdOk;

	/**
	 * The entry point to this activity
	 */
	@Override
	public void onCreate(Bundle savBundle)
	{
		super.onCreate(savBundle);
		// Set the theme of this activity
		Main.setTheme(this);
		setTitle(Main.title + getString(R.string.settings));
		setContentView(R.layout.settings);
		// The positions of the theme names are the values of Main.theme
		cboTheme = (Spinner)findViewById(R.id.spinnerTheme);
		cboTheme.setSelection(Main.theme);
		txtEmailTo = (EditText)findViewById(R.id.textEmailTo);
		txtEmailTo.setText(Main.emailTo);
		txtEmailCC = (EditText)findViewById(R.id.textEmailCC);
		txtEmailCC.setText(Main.emailCC);
		cmdOk = (Button)findViewById(R.id.buttonOk);
		cmdOk.setOnClickListener(this);
	}


	/**
	 * Save the settings and close; Back closes without saving
	 */
	public void onClick(View v)
	{
		if (v == cmdOk)
		{
			int theme = cboTheme.getSelectedItemPosition();
			// Result 5 makes ActMain apply the colours of the new theme and recreate itself
			setResult(theme != Main.theme ? 5 : RESULT_OK);
			Main.theme = theme;
			Main.emailTo = txtEmailTo.getText().toString().trim();
			Main.emailCC = txtEmailCC.getText().toString().trim();
			Main.main.setSettings();
			finish();
		}
	}
}
