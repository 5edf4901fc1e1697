package com.zalsara.money;

import android.app.Activity;

public class ActChartHist extends Activity
{
	public void refresh(int shift)
	{
	}
}
