/*
 * Shows bundled HTML help in a WebView, opening the page named by the "topic" extra or the index
 * page when there is none. The options menu starts the licence and info activities directly
 * through intents attached to the items, and web links open in an external viewer.
 */
package com.zalsara.money;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActHelp extends Activity
{
	private static final int	MENU_LICENSE = 1;
	private static final int	MENU_VERSION = 2;

	@Override
	public void onCreate (final Bundle icicle)
	{
		super.onCreate(icicle);
		Main.setTheme(this);
	}

	@Override
	public void onStart ()
	{
		super.onStart();
		Main.setTheme(this);
		Intent i = getIntent();
	    Resources res = getResources();
		String helpDir = res.getString(R.string.helpDir);
	    String topic = i.getStringExtra("topic");
		setTitle(Main.title + res.getString(R.string.help));
		// The asset path comes from the helpDir string resource, so the resources chosen for the
		// current configuration decide which help folder is read.
		String url = "file:///android_asset/" + helpDir + "/" + ((topic == null) ? "index.html" : topic + ".html");
	    // A new WebView is created and set as the content view on every onStart, so each start
	    // reloads the page.
	    WebView webview = new WebView(this);
	    webview.setWebViewClient(new ViewClient());
	    webview.loadUrl(url);
	    setContentView(webview);
	}

	@Override
	public boolean onCreateOptionsMenu (final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
	    // Each menu item carries its own intent, so selecting it starts the named activity without
	    // any onOptionsItemSelected code.
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setClassName(getBaseContext(), "com.zalsara.money.ActLicense");
		menu.add(Menu.NONE, MENU_LICENSE, Menu.NONE, R.string.licenseAgreement).setIntent(i).setIcon(android.R.drawable.ic_menu_help);
	    i = new Intent(Intent.ACTION_VIEW);
	    i.setClassName(getBaseContext(), "com.zalsara.money.ActIntro");
		menu.add(Menu.NONE, MENU_VERSION, Menu.NONE, R.string.info).setIntent(i).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	private class ViewClient extends WebViewClient
	{
		@Override
		// Open web links in the browser, load other URLs in place
		public boolean shouldOverrideUrlLoading (final WebView view, final String url)
		{
			if (url.startsWith("http:") || url.startsWith("https:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
			// Returning true stops the WebView from loading on its own, so non-web URLs such as
			// other asset pages are loaded here explicitly.
			view.loadUrl(url);
			return true;
		}
	}
}
