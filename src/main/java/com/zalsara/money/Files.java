package com.zalsara.money;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

/**
 * <p>Export and import of the user's data in files of the app's folder, Main.dirName.</p>
 * <p>DAT is a copy of the whole database. CSV holds one line per item with every field of it, so
 * that it is read back as it was. QIF is the Quicken interchange format: each account begins with
 * an !Account block that names it, then every item is a transaction of its own with the amount
 * that it moves in the account.</p>
 */
public class Files
{
	public static final String	DEFAULT_EXTENSION = ".dat";
	public static int			count;						// Items of the last export or import
	// Extension of a name without a dot, in the order of Main.exportFileTypes
	private static final String[]	EXTENSIONS = {DEFAULT_EXTENSION, ".csv", ".qif"};
	// The tables that a backup restores
	private static final String[]	TABLES = {"ACCOUNT", "TARGET", "CATEGORY", "SUBCATEGORY", "ITEM", "PAYEE", "REASON",
										"SPLIT_ITEM", "CURRENCY", "CURRENCY_RATE", "BUDGET", "REMINDER"};
	private static final String		CSV_HEADER = "Account,Date,Type,Payee,Reason,Class,Category,Subcategory,Amount,Income,Expense,Note\n";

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

	/**
	 * A name without a dot gets the extension of its file type, the index in Main.exportFileTypes
	 */
	public static String getFileName(String name, int type)
	{
		return name.indexOf('.') < 0 ? name + EXTENSIONS[type] : name;
	}

	/**
	 * Writes the whole database as a backup, which importDAT restores
	 */
	public static int exportDAT(Activity activity, String fileName)
	{
		count = 0;
		File file = getExportFile(getFileName(fileName, 0));
		Main.exportPath = file.getAbsolutePath();
		try
		{
			// VACUUM INTO does not overwrite a file
			file.delete();
			Database.db.execSQL("VACUUM INTO ?", new Object[] {Main.exportPath});
			count = Main.db.getCountItems();
		}
		catch (Throwable e)
		{
			Main.errorThrowable = e;
			return -1;
		}
		return 0;
	}

	/**
	 * Replaces every table by the one of a backup that exportDAT wrote, rows and ROWIDs as they were
	 */
	public static int importDAT(String fileName)
	{
		count = 0;
		File file = getImportFile(fileName);
		try
		{
			// ATTACH would create a missing file
			if (!file.exists()) throw new FileNotFoundException(file.getPath());
			Database.db.execSQL("ATTACH ? AS backup", new Object[] {file.getPath()});
			try
			{
				Database.db.beginTransaction();
				for (String table : TABLES)
				{
					Cursor c = Database.db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
					String columns = "ROWID," + TextUtils.join(",", c.getColumnNames());
					c.close();
					Database.db.execSQL("DELETE FROM " + table);
					Database.db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + columns + " FROM backup." + table);
				}
				Database.db.setTransactionSuccessful();
			}
			finally
			{
				Database.db.endTransaction();
				Database.db.execSQL("DETACH backup");
			}
			count = Main.db.getCountItems();
			Main.listCurrencyRates = Main.db.getCurrencyRates(null);
		}
		catch (Throwable e)
		{
			Main.errorThrowable = e;
			return -1;
		}
		return 0;
	}

	/**
	 * Writes the items of an account, or of all accounts, in the period: a header line, then one
	 * line per item, the amounts at the scale of their currencies
	 */
	public static int exportCSV(Activity activity, String fileName, String account, int fromDate, int toDate, boolean onlyNew, boolean delete, boolean adjustBalance)
	{
		count = 0;
		File file = getExportFile(getFileName(fileName, 1));
		Main.exportPath = file.getAbsolutePath();
		Vector<DatItem> items = new Vector<DatItem>();
		try
		{
			Writer out = new OutputStreamWriter(new FileOutputStream(file), Main.listCharsets.get(Main.importCharset));
			out.write(CSV_HEADER);
			for (DatItem item : getItems(account, fromDate, toDate))
			{
				if (onlyNew && item.status == DatItem.STATUS_EXPORTED) continue;
				int scaleTarget = getScaleTarget(item);
				out.write(csv(item.account) + "," + Format.formatDate(item.date) + "," + item.type + "," + csv(item.payee) + ","
					+ csv(item.reason) + "," + csv(item.target) + "," + csv(item.category) + "," + csv(item.subcategory) + ","
					+ Format.formatAmount(item.amountAccount, getScale(item.account)) + ","
					+ Format.formatAmount(item.amountIncome, scaleTarget) + "," + Format.formatAmount(item.amountExpense, scaleTarget)
					+ "," + csv(item.note) + "\n");
				items.add(item);
			}
			out.close();
		}
		catch (Throwable e)
		{
			Main.errorThrowable = e;
			return -1;
		}
		return endExport(items, onlyNew, delete, adjustBalance);
	}

	/**
	 * Writes the items of an account, or of all accounts, in the period, of the class Main.importTarget when one
	 * is chosen, with the chosen date format and decimal point
	 */
	public static int exportQIF(Activity activity, String fileName, String account, int fromDate, int toDate, boolean withoutClass, boolean onlyNew, boolean delete, boolean adjustBalance)
	{
		count = 0;
		File file = getExportFile(getFileName(fileName, 2));
		Main.exportPath = file.getAbsolutePath();
		Vector<DatItem> items = new Vector<DatItem>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(Main.tabDateFormat[Main.importDateFormat], Locale.US);
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String accountWritten = null;
		try
		{
			Writer out = new OutputStreamWriter(new FileOutputStream(file), Main.listCharsets.get(Main.importCharset));
			for (DatItem item : getItems(account, fromDate, toDate))
			{
				if ((onlyNew && item.status == DatItem.STATUS_EXPORTED)
					|| (Main.importTarget.length() > 0 && !item.target.equals(Main.importTarget))) continue;
				// The items come sorted by account; each account begins with its name
				if (!item.account.equals(accountWritten))
				{
					accountWritten = item.account;
					out.write("!Account\nN" + item.account + "\nTBank\n^\n!Type:Bank\n");
				}
				// L is category:subcategory/class
				String category = item.category;
				if (item.subcategory.length() > 0) category += ":" + item.subcategory;
				if (!withoutClass && item.target.length() > 0) category += "/" + item.target;
				out.write("D" + dateFormat.format(dayFormat.parse(String.valueOf(item.date)))
					+ "\nT" + Format.formatAmount(item.type == 2 ? item.amountAccount : -item.amountAccount, getScale(item.account))
						.replace(".", Main.tabDecimalPoint[Main.importDecimalPoint])
					+ "\nP" + item.payee + (Main.qifPayeeDescr && item.reason.length() > 0 ? " " + item.reason : "")
					+ "\nM" + item.note.replace('\n', ' ') + "\nL" + category + "\nC" + Main.clearedChar + "\n^\n");
				items.add(item);
			}
			out.close();
		}
		catch (Throwable e)
		{
			Main.errorThrowable = e;
			return -1;
		}
		return endExport(items, onlyNew, delete, adjustBalance);
	}

	/**
	 * The items of an account, or of all accounts, in the period by account, date and order of
	 * entry, so that split items follow their header in the file as they do in the database
	 */
	private static Vector<DatItem> getItems(String account, int fromDate, int toDate)
	{
		Vector<DatItem> items = Main.db.getItems(account, fromDate, toDate);
		Collections.sort(items, (item1, item2) -> !item1.account.equals(item2.account) ? item1.account.compareTo(item2.account)
			: item1.date != item2.date ? Integer.compare(item1.date, item2.date) : Long.compare(item1.rowid, item2.rowid));
		return items;
	}

	/**
	 * After the file is written, its items are counted, then deleted, or marked exported for only-new
	 */
	private static int endExport(Vector<DatItem> items, boolean onlyNew, boolean delete, boolean adjustBalance)
	{
		count = items.size();
		int rc = 0;
		for (DatItem item : items)
		{
			if (delete)
			{
				rc = Main.db.deleteItem(item.rowid, item, adjustBalance, false, false);
			}
			else if (onlyNew)
			{
				item.status = DatItem.STATUS_EXPORTED;
				rc = Main.db.updateItemStatus(item);
			}
			if (rc != 0)
			{
				Main.errorMessage = Database.lastError;
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Adds the items of a file that exportCSV wrote to an account, or with all accounts to the accounts it names
	 */
	public static int importCSV(String fileName, String account)
	{
		count = 0;
		boolean allAccounts = account.equals(Main.res.getString(R.string.allAccounts1));
		int rc = 0;
		try
		{
			BufferedReader in = getReader(fileName);
			Vector<Vector<String>> lines = readCSV(in);
			in.close();
			// One transaction, so that a failure adds nothing
			Main.sync.beginTransaction();
			try
			{
				// The first line is the header
				for (int i = 1; i < lines.size() && rc == 0; i++)
				{
					Vector<String> fields = lines.get(i);
					DatItem item = new DatItem();
					item.account = allAccounts ? fields.get(0) : account;
					item.date = Integer.parseInt(fields.get(1).replace("-", ""));
					item.type = Integer.parseInt(fields.get(2));
					item.payee = fields.get(3);
					item.reason = fields.get(4);
					item.target = fields.get(5);
					item.category = fields.get(6);
					item.subcategory = fields.get(7);
					item.amountAccount = parseAmount(fields.get(8), getScale(item.account));
					item.amountIncome = parseAmount(fields.get(9), getScaleTarget(item));
					item.amountExpense = parseAmount(fields.get(10), getScaleTarget(item));
					item.note = fields.get(11);
					rc = Main.db.insertItem(item, false, false, false);
					count++;
				}
				if (rc == 0) Main.sync.setTransactionSuccessful();
			}
			finally
			{
				Main.sync.endTransaction();
			}
		}
		catch (Throwable e)
		{
			Main.errorThrowable = e;
			return -1;
		}
		if (rc != 0)
		{
			Main.errorMessage = Database.lastError;
			return -1;
		}
		return 0;
	}

	/**
	 * Adds the transactions of a file that exportQIF wrote to an account, or with all accounts to the
	 * accounts it names, read with the chosen date format and decimal point
	 */
	public static int importQIF(String fileName, String account)
	{
		count = 0;
		boolean allAccounts = account.equals(Main.res.getString(R.string.allAccounts1));
		SimpleDateFormat dateFormat = new SimpleDateFormat(Main.tabDateFormat[Main.importDateFormat], Locale.US);
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		boolean accountBlock = false;
		int rc = 0;
		try
		{
			BufferedReader in = getReader(fileName);
			Main.sync.beginTransaction();
			try
			{
				DatItem item = new DatItem();
				item.account = account;
				String line, amount = "0";
				while (rc == 0 && (line = in.readLine()) != null)
				{
					if (line.length() == 0) continue;
					String value = line.substring(1);
					switch (line.charAt(0))
					{
						case '!':
							// The name of an account follows !Account, up to its ^
							accountBlock = value.startsWith("Account");
							break;
						case 'N':
							if (accountBlock && allAccounts) item.account = value;
							break;
						case 'D':
							item.date = Integer.parseInt(dayFormat.format(dateFormat.parse(value)));
							break;
						case 'T':
							amount = value.replace(Main.tabDecimalPoint[Main.importDecimalPoint], ".");
							break;
						case 'P':
							item.payee = value;
							break;
						case 'M':
							item.note = value;
							break;
						case 'L':
							int p = value.indexOf('/');
							if (p >= 0)
							{
								item.target = value.substring(p + 1);
								value = value.substring(0, p);
							}
							p = value.indexOf(':');
							if (p >= 0)
							{
								item.subcategory = value.substring(p + 1);
								value = value.substring(0, p);
							}
							item.category = value;
							break;
						case '^':
							if (!accountBlock)
							{
								// A negative amount is an expense; the class amount is converted from it
								long amountAccount = parseAmount(amount, getScale(item.account));
								item.type = amountAccount < 0 ? 1 : 2;
								item.amountAccount = Math.abs(amountAccount);
								if (item.type == 2) item.amountIncome = item.amountAccount;
								else item.amountExpense = item.amountAccount;
								rc = Main.db.insertItem(item, false, false, true);
								count++;
							}
							accountBlock = false;
							DatItem next = new DatItem();
							next.account = item.account;
							item = next;
							amount = "0";
							break;
					}
				}
				if (rc == 0) Main.sync.setTransactionSuccessful();
			}
			finally
			{
				Main.sync.endTransaction();
				in.close();
			}
		}
		catch (Throwable e)
		{
			Main.errorThrowable = e;
			return -1;
		}
		if (rc != 0)
		{
			Main.errorMessage = Database.lastError;
			return -1;
		}
		return 0;
	}

	/**
	 * A file of the import folder, read in the chosen charset
	 */
	private static BufferedReader getReader(String fileName) throws IOException
	{
		return new BufferedReader(new InputStreamReader(new FileInputStream(getImportFile(fileName)), Main.listCharsets.get(Main.importCharset)));
	}

	/**
	 * A text field of a CSV line, quoted, with its quotes written twice
	 */
	private static String csv(String text)
	{
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The lines of a CSV file split into their fields; a quoted field may hold commas, line breaks
	 * and quotes written twice
	 */
	private static Vector<Vector<String>> readCSV(BufferedReader in) throws IOException
	{
		Vector<Vector<String>> lines = new Vector<Vector<String>>();
		Vector<String> fields = new Vector<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int c, previous = 0;
		while ((c = in.read()) >= 0)
		{
			if (c == '"')
			{
				// A quote right after the closing one is a quote of the text
				if (!quoted && previous == '"') field.append('"');
				quoted = !quoted;
			}
			else if (quoted || (c != ',' && c != '\n' && c != '\r'))
			{
				field.append((char) c);
			}
			else if (c != '\r')
			{
				fields.add(field.toString());
				field.setLength(0);
				if (c == '\n')
				{
					lines.add(fields);
					fields = new Vector<String>();
				}
			}
			previous = c;
		}
		return lines;
	}

	/**
	 * An amount of a file in the smallest unit of a currency with that scale: "-12.50" at scale 2 gives -1250
	 */
	private static long parseAmount(String text, int scale)
	{
		return new BigDecimal(text).movePointRight(scale).longValue();
	}

	/**
	 * The scale of an account's currency
	 */
	private static int getScale(String account)
	{
		Main.getCurrencyAccount(account);
		return Main.datCurrencyAccount.scale;
	}

	/**
	 * The scale of the currency of an item's income and expense: its class's, or for a transfer
	 * the other account's, as Database.convertCurrency has it
	 */
	private static int getScaleTarget(DatItem item)
	{
		if (item.target.length() == 0) return getScale(item.subcategory);
		Main.getCurrencyTarget(item.target);
		return Main.datCurrencyTarget.scale;
	}
}
