package com.zalsara.money;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * <p>The dialog that picks a date and reports it to its listener. The month counts from 0, as
 * in DatePicker.</p>
 */
public class DlgDatePicker extends DatePickerDialog
{
	public DlgDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day)
	{
		super(context, listener, year, month, day);
	}
}
