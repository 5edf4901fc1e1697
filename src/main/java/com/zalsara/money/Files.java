package com.zalsara.money;

import android.app.Activity;

import java.io.File;

/**
 * <p>Export and import of the user's data in files of the app's folder, Main.dirName.</p>
 */
public class Files
{
	public static final String	DEFAULT_EXTENSION = ".dat";
	public static int			count;						// Items of the last export or import

	/**
	 * A file of the export folder, which is created when missing
	 */
	public static File getExportFile(String name)
	{
		File dir = new File(Main.dirName);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * A file of the import folder
	 */
	public static File getImportFile(String name)
	{
		return new File(Main.dirName, name);
	}

	public static int exportDAT(Activity activity, String fileName)
	{
		return -1;
	}

	public static int exportCSV(Activity activity, String fileName, String account, int fromDate, int toDate, boolean onlyNew, boolean delete, boolean adjustBalance)
	{
		return -1;
	}

	public static int exportQIF(Activity activity, String fileName, String account, int fromDate, int toDate, boolean withoutClass, boolean onlyNew, boolean delete, boolean adjustBalance)
	{
		return -1;
	}
}
