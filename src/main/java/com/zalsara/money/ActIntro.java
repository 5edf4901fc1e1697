package com.zalsara.money;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * <p>This is the Activity that shows the name and the version of the application.</p>
 */
public class ActIntro extends Activity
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
		setTitle(Main.title + getString(R.string.info));
		String version;
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The running application always finds itself
			version = "";
		}
		TextView txtIntro = new TextView(this);
		txtIntro.setText(getString(R.string.app_name) + "\n" + getString(R.string.version) + " " + version);
		setContentView(txtIntro);
	}
}
