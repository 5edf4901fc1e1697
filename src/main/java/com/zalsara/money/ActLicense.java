package com.zalsara.money;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * <p>This is the Activity that shows the licence of the application.</p>
 */
public class ActLicense extends Activity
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
		setTitle(Main.title + getString(R.string.licenseAgreement));
		TextView txtLicense = new TextView(this);
		txtLicense.setText(R.string.licenseText);
		setContentView(txtLicense);
	}
}
