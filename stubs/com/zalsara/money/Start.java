package com.zalsara.money;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zalsara.sync.SyncShadow;

/**
 * Stands in for the device that starts the app: Robolectric plays Android, the real Main
 * application and ActMain are created from the real manifest and resources, and what the main
 * screen shows is printed (title, field hint, buttons and menu entries). With the environment
 * variable SYNC set, the stand-in of the sync app is installed first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncShadow.class)
public class Start
{
	public static void main(String[] args)
	{
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start()
	{
		if (System.getenv("SYNC") != null)
		{
			SyncShadow.install();
		}
		ActMain activity = Robolectric.buildActivity(ActMain.class).setup().get();
		System.out.println("Title: " + activity.getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
	}

	private static void print(View view)
	{
		if (view instanceof Button)
		{
			System.out.println("Button: " + ((Button) view).getText());
		}
		else if (view instanceof TextView)
		{
			System.out.println("Field: " + ((TextView) view).getHint());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
