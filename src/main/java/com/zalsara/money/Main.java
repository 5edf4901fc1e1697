package com.zalsara.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * <p>This is the Application of the money manager. It opens the database and the sync client,
 * keeps the settings that the screens share and saves them, and offers the dialogs, the help and
 * the currency look-ups that every screen uses.</p>
 */
public class Main extends Application
{
	public static Main					main;						// The running application
	public static Resources				res;
	public static Database				db;
	public static SyncClient			sync;
	public static String				title = "";					// Prefix of every screen title
	public static String				dbName = "";				// Empty for the default database
	public static String				dirName = "";				// Folder of exported and imported files
	public static boolean				newDb;						// Set when the database was created
	public static int					updateVersion;
	public static int					unlimitedDays = 1000;		// Day count that lists without a row limit
	public static long					totalSplit;					// Sum of the last split items read
	// Screen properties and chart paints
	public static int					screenWidth, screenHeight, dip5, dip10, dip20, dip30;
	public static boolean				smallScreen;
	public static int					theme;						// 0 dark, 1 light
	public static Paint					paintRectIncome, paintRectTotal, paintRectBudget, paintTextIncome,
										paintTextTotal, paintTextBudget, paintTextName, paintTextHeader,
										paintTextFooter;
	// Search on name or description
	public static String				searchText = "", searchTitle = "";
	// Currency of the last account and class looked up
	public static DatCurrency			datCurrencyAccount, datCurrencyTarget;
	public static Vector<DatCurrencyRate> listCurrencyRates;
	// Values last used when entering items
	public static String				recentAccount = "", recentAccount2 = "", recentAccountFrom = "", recentAccountTo = "",
										recentTarget = "", recentTarget2 = "", recentCategory = "", recentCategory2 = "",
										recentSubcategory = "", recentSubcategory2 = "", recentPayee = "", recentPayee2 = "",
										recentReason = "", recentReason2 = "", recentReasonTo = "";
	public static int					recentDate;
	// Export and import choices; the order of exportFileTypes is the one ActExport relies on
	public static Vector<String>		exportFileTypes = new Vector<String>(Arrays.asList("DAT", "CSV", "QIF"));
	public static List<String>			listCharsets = Arrays.asList("UTF-8", "ISO-8859-1", "windows-1252", "UTF-16");
	public static String[]				tabDateFormat = {"dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "dd.MM.yyyy"};
	public static String[]				tabDecimalPoint = {".", ","};
	public static String				exportFileType = "", exportAccount = "", importTarget = "", exportFile = "",
										exportPath = "", clearedChar = "", emailTo = "", emailCC = "";
	public static int					importCharset, importDateFormat, importDecimalPoint;
	public static boolean				sendEmail, deleteItems, onlyNew, adjustBalance, withoutClass, qifPayeeDescr,
										toSync, syncPhotos;
	// Error of the last export or import
	public static String				errorMessage;
	public static Throwable				errorThrowable;

	/**
	 * The entry point of the application
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		main = this;
		res = getResources();
		title = res.getString(R.string.app_name) + " - ";
		exportFileType = exportFileTypes.elementAt(0);
		exportAccount = res.getString(R.string.allAccounts1);
		getSettings();
		dirName = getExternalFilesDir(null).getAbsolutePath();
		db = new Database(this);
		sync = new SyncClient(this);
		listCurrencyRates = db.getCurrencyRates(null);
		// Sizes in pixels of 5, 10, 20 and 30 density independent pixels
		DisplayMetrics metrics = res.getDisplayMetrics();
		dip5 = (int) (5 * metrics.density + 0.5f);
		dip10 = (int) (10 * metrics.density + 0.5f);
		dip20 = (int) (20 * metrics.density + 0.5f);
		dip30 = (int) (30 * metrics.density + 0.5f);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		setColors();
	}

	/**
	 * Read the settings saved by setSettings
	 */
	private void getSettings()
	{
		SharedPreferences p = getSharedPreferences("gbaMoney", MODE_PRIVATE);
		theme = p.getInt("theme", theme);
		searchText = p.getString("searchText", searchText);
		exportFileType = p.getString("exportFileType", exportFileType);
		exportAccount = p.getString("exportAccount", exportAccount);
		importTarget = p.getString("importTarget", importTarget);
		exportFile = p.getString("exportFile", exportFile);
		clearedChar = p.getString("clearedChar", clearedChar);
		emailTo = p.getString("emailTo", emailTo);
		emailCC = p.getString("emailCC", emailCC);
		importCharset = p.getInt("importCharset", importCharset);
		importDateFormat = p.getInt("importDateFormat", importDateFormat);
		importDecimalPoint = p.getInt("importDecimalPoint", importDecimalPoint);
		sendEmail = p.getBoolean("sendEmail", sendEmail);
		deleteItems = p.getBoolean("deleteItems", deleteItems);
		onlyNew = p.getBoolean("onlyNew", onlyNew);
		adjustBalance = p.getBoolean("adjustBalance", adjustBalance);
		withoutClass = p.getBoolean("withoutClass", withoutClass);
		qifPayeeDescr = p.getBoolean("qifPayeeDescr", qifPayeeDescr);
		toSync = p.getBoolean("toSync", toSync);
		syncPhotos = p.getBoolean("syncPhotos", syncPhotos);
		recentAccount = p.getString("recentAccount", recentAccount);
		recentAccount2 = p.getString("recentAccount2", recentAccount2);
		recentAccountFrom = p.getString("recentAccountFrom", recentAccountFrom);
		recentAccountTo = p.getString("recentAccountTo", recentAccountTo);
		recentTarget = p.getString("recentTarget", recentTarget);
		recentTarget2 = p.getString("recentTarget2", recentTarget2);
		recentCategory = p.getString("recentCategory", recentCategory);
		recentCategory2 = p.getString("recentCategory2", recentCategory2);
		recentSubcategory = p.getString("recentSubcategory", recentSubcategory);
		recentSubcategory2 = p.getString("recentSubcategory2", recentSubcategory2);
		recentPayee = p.getString("recentPayee", recentPayee);
		recentPayee2 = p.getString("recentPayee2", recentPayee2);
		recentReason = p.getString("recentReason", recentReason);
		recentReason2 = p.getString("recentReason2", recentReason2);
		recentReasonTo = p.getString("recentReasonTo", recentReasonTo);
		recentDate = p.getInt("recentDate", recentDate);
	}

	/**
	 * Save the settings that the screens change, so that they are there after a restart
	 */
	public void setSettings()
	{
		getSharedPreferences("gbaMoney", MODE_PRIVATE).edit()
			.putInt("theme", theme)
			.putString("searchText", searchText)
			.putString("exportFileType", exportFileType)
			.putString("exportAccount", exportAccount)
			.putString("importTarget", importTarget)
			.putString("exportFile", exportFile)
			.putString("clearedChar", clearedChar)
			.putString("emailTo", emailTo)
			.putString("emailCC", emailCC)
			.putInt("importCharset", importCharset)
			.putInt("importDateFormat", importDateFormat)
			.putInt("importDecimalPoint", importDecimalPoint)
			.putBoolean("sendEmail", sendEmail)
			.putBoolean("deleteItems", deleteItems)
			.putBoolean("onlyNew", onlyNew)
			.putBoolean("adjustBalance", adjustBalance)
			.putBoolean("withoutClass", withoutClass)
			.putBoolean("qifPayeeDescr", qifPayeeDescr)
			.putBoolean("toSync", toSync)
			.putBoolean("syncPhotos", syncPhotos)
			.putString("recentAccount", recentAccount)
			.putString("recentAccount2", recentAccount2)
			.putString("recentAccountFrom", recentAccountFrom)
			.putString("recentAccountTo", recentAccountTo)
			.putString("recentTarget", recentTarget)
			.putString("recentTarget2", recentTarget2)
			.putString("recentCategory", recentCategory)
			.putString("recentCategory2", recentCategory2)
			.putString("recentSubcategory", recentSubcategory)
			.putString("recentSubcategory2", recentSubcategory2)
			.putString("recentPayee", recentPayee)
			.putString("recentPayee2", recentPayee2)
			.putString("recentReason", recentReason)
			.putString("recentReason2", recentReason2)
			.putString("recentReasonTo", recentReasonTo)
			.putInt("recentDate", recentDate)
			.apply();
	}

	/**
	 * Apply the chosen theme to a screen; called before its content is set
	 */
	public static void setTheme(Activity activity)
	{
		activity.setTheme(theme == 1 ? android.R.style.Theme_DeviceDefault_Light_DarkActionBar : android.R.style.Theme_DeviceDefault);
	}

	/**
	 * Build the chart paints in the colours of the chosen theme
	 */
	public static void setColors()
	{
		int text = theme == 1 ? Color.BLACK : Color.WHITE;
		paintRectIncome = newPaint(Color.rgb(0, 150, 0), 0, false);
		paintRectTotal = newPaint(Color.rgb(200, 0, 0), 0, false);
		paintRectBudget = newPaint(Color.argb(128, 0, 0, 255), 0, false);
		paintTextIncome = newPaint(text, dip10 * 3 / 2, false);
		paintTextTotal = newPaint(text, dip10 * 3 / 2, false);
		paintTextBudget = newPaint(Color.rgb(100, 100, 255), dip10 * 3 / 2, false);
		paintTextName = newPaint(text, dip10 * 3 / 2, false);
		paintTextHeader = newPaint(text, dip20, true);
		paintTextFooter = newPaint(text, dip10 * 3 / 2, true);
	}

	private static Paint newPaint(int color, int textSize, boolean center)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		if (center)
		{
			paint.setTextAlign(Paint.Align.CENTER);
		}
		return paint;
	}

	/**
	 * Open the help page of a topic, the name of a screen
	 */
	public static void showHelp(Activity activity, String topic)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(activity, "com.zalsara.money.ActHelp");
		intent.putExtra("topic", topic);
		activity.startActivity(intent);
	}

	/**
	 * Show an error to the user
	 */
	public static void showMessage(Context context, int idTitle, int idMessage)
	{
		showMessage(context, res.getString(idTitle), res.getString(idMessage));
	}

	public static void showMessage(Context context, String title, String message)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Show an information to the user
	 */
	public static void showInfo(Context context, String title, String message)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
	}

	public static String getStackMessage(Throwable e)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static void resetError()
	{
		errorMessage = null;
		errorThrowable = null;
	}

	/**
	 * Currency of an account; its record is left in datCurrencyAccount
	 */
	public static String getCurrencyAccount(String account)
	{
		DatAccount datAccount = db.getAccount(account);
		datCurrencyAccount = db.getCurrency(datAccount == null ? "" : datAccount.currency);
		return datCurrencyAccount.currency;
	}

	/**
	 * Currency of a class; its record is left in datCurrencyTarget
	 */
	public static String getCurrencyTarget(String target)
	{
		DatTarget datTarget = db.getTarget(target);
		datCurrencyTarget = db.getCurrency(datTarget == null ? "" : datTarget.currency);
		return datCurrencyTarget.currency;
	}

	/**
	 * The channel of the notifications that the sync posts
	 */
	public void createNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("gbaMoney", getString(R.string.channel_name),
				NotificationManager.IMPORTANCE_HIGH);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
}
