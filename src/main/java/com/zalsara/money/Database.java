/*
 * Stores a money tracker's data in SQLite: it creates the schema, offers insert, update and delete
 * methods per table, and runs the queries that screens read lists, totals, budgets, reminders and
 * currency rates from. Most writes go through Main.sync inside a transaction and report 0 on
 * success, or DB_ERROR_FULL, DB_ERROR_CONSTRAINT or -1 (with lastError set) on failure. Reads go
 * straight to the static db and return empty or null results on failure. Rows refer to each other
 * by text names rather than rowids, so renames and deletes cascade by name into the other tables
 * and into Main's recent-value fields. All methods share one static ContentValues and set of where
 * buffers, so a method that calls another must refill them afterwards, as insertItem does after
 * getAccount.
 */
package com.zalsara.money;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "gbaMoney.db";
	/**
	 * Version passed to SQLiteOpenHelper; onUpgrade has an empty body, so raising this number
	 * alone adds no migration step to an existing file.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Static handle set by the constructor and used by every read and by deleteAll. A Database
	 * must be constructed before any query runs, and each new instance replaces the handle for all
	 * callers.
	 */
	public static SQLiteDatabase db;
	/**
	 * Scratch column map shared by all write methods; each one clears it before filling it for the
	 * next statement, so contents never carry over from one statement to the next.
	 */
	private static ContentValues values = new ContentValues();
	/**
	 * Shared selection string, reassigned before each statement. A nested call (getAccount inside
	 * insertItem, getTarget inside getTotals) overwrites it, so callers set it again after such
	 * calls.
	 */
	private static String where;
	/**
	 * Fixed-size argument arrays, one per placeholder count, reused instead of allocating new
	 * ones. When a filter is built up step by step, whereArgs points at the array whose size
	 * matches the number of ? in where; for example, target plus category selects whereArgs2.
	 */
	private static String[] whereArgs, whereArgs1 = new String[1], whereArgs2 = new String[2], whereArgs3 = new String[3],
			whereArgs4 = new String[4], whereArgs5 = new String[5];
	/**
	 * Running sum of income minus expense over the rows read by the last getItems(target, ...) or
	 * getItemsAccount call; both reset it to 0 before reading.
	 */
	public static long balance;
	/**
	 * Stack text of the last caught exception. Methods set it when they return -1 or swallow an
	 * error, and nothing resets it on success.
	 */
	public static String lastError = "";

	/**
	 * Result codes of the write methods, alongside 0 for success and -1 for any other exception.
	 */
	public static final int DB_ERROR_CONSTRAINT = 1;
	public static final int DB_ERROR_FULL = 2;
	public static final int DB_ERROR_LOGIC1 = 3;
	public static final int DB_ERROR_LOGIC2 = 4;
	public static final int DB_ERROR_LOGIC3 = 5;
	/**
	 * Copied into Main.updateVersion when onCreate builds a new file.
	 */
	private static final int UPDATE_VERSION = 2;

	/**
	 * Letter index filled by getPayees: one DatSection per run of payees sharing a first
	 * character, holding that character and the run's start position in the returned list.
	 */
	public Vector<DatSection> sectionList;

	public Database(Context context) {
		// A non-empty Main.dbName selects a separate file, e.g. "test" opens test.db; otherwise
		// DATABASE_NAME is used.
		super(context, Main.dbName.length() > 0 ? Main.dbName + ".db" : DATABASE_NAME, null, DATABASE_VERSION);

		// Opening the writable database here makes SQLiteOpenHelper run onCreate on first use, so
		// the schema exists and db is set before any other method is called.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Signals to the rest of the app that the schema was just created in this call.
		Main.newDb = true;

		// No table declares a primary key. Each row is identified by SQLite's implicit ROWID,
		// which the insert methods set explicitly from Main.sync.getRowid, and rows refer to each
		// other by name columns such as ACCOUNT and CATEGORY.
		db.execSQL("CREATE TABLE ACCOUNT (ACCOUNT TEXT,STATE INTEGER,BALANCE INTEGER,CURRENCY TEXT,"
				+ "RECENT_PAYEE TEXT,NOTE TEXT);");
		// Unique indexes like this one enforce the natural key. An insert that repeats a name
		// fails with SQLiteConstraintException, which the insert methods turn into
		// DB_ERROR_CONSTRAINT, and the update methods use the same failure to merge renamed rows.
		db.execSQL("CREATE UNIQUE INDEX ACCOUNT_PRI ON ACCOUNT (ACCOUNT);");
		db.execSQL("CREATE TABLE TARGET (TARGET TEXT,STATE INTEGER,CURRENCY TEXT,RECENT_CATEGORY TEXT,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX TARGET_PRI ON TARGET (TARGET);");
		db.execSQL("CREATE TABLE CATEGORY (CATEGORY TEXT,TYPE INTEGER,STATE INTEGER,RECENT_SUBCATEGORY TEXT,NOTE TEXT);");
		// Categories are unique per (CATEGORY, TYPE), so the same name can exist once for each
		// TYPE value.
		db.execSQL("CREATE UNIQUE INDEX CATEGORY_PRI ON CATEGORY (CATEGORY, TYPE);");
		db.execSQL("CREATE TABLE SUBCATEGORY (CATEGORY TEXT,SUBCATEGORY TEXT,STATE INTEGER,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX SUBCATEGORY_PRI ON SUBCATEGORY (CATEGORY, SUBCATEGORY);");
		// ITEM holds both plain entries and split lines. A split header keeps AMOUNT_ACCOUNT, and
		// the lines after it with the same DATE, ACCOUNT, PAYEE and REASON carry AMOUNT_ACCOUNT 0
		// and their share in AMOUNT_INCOME or AMOUNT_EXPENSE.
		db.execSQL("CREATE TABLE ITEM (ACCOUNT TEXT,DATE INTEGER,TYPE INTEGER,"
				+ "AMOUNT_ACCOUNT INTEGER,AMOUNT_INCOME INTEGER,AMOUNT_EXPENSE INTEGER,"
				+ "PAYEE TEXT,REASON TEXT,TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,NOTE TEXT);");
		// These indexes cover the lookups by target, category and subcategory that the total and
		// item queries run; each ends in DATE to serve their date ranges.
		db.execSQL("CREATE INDEX ITEM_I01 ON ITEM (TARGET, DATE);");
		db.execSQL("CREATE INDEX ITEM_I02 ON ITEM (TARGET, CATEGORY, DATE);");
		db.execSQL("CREATE INDEX ITEM_I03 ON ITEM (TARGET, CATEGORY, SUBCATEGORY, DATE);");
		db.execSQL("CREATE INDEX ITEM_I04 ON ITEM (DATE DESC);");
		db.execSQL("CREATE TABLE PAYEE (PAYEE TEXT,TYPE INTEGER,"
				+ "RECENT_TARGET TEXT,RECENT_CATEGORY TEXT,RECENT_SUBCATEGORY TEXT,RECENT_REASON TEXT,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX PAYEE_PRI ON PAYEE (PAYEE, TYPE);");
		db.execSQL("CREATE TABLE REASON (PAYEE TEXT,TYPE INTEGER,REASON TEXT,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX REASON_PRI ON REASON (PAYEE, TYPE, REASON);");
		// Stored split templates: one row per REASON_ITEM of a payee, type and reason, each with
		// its own target, category, subcategory and amount, read back by getSplitItems(String,
		// int, String).
		db.execSQL("CREATE TABLE SPLIT_ITEM (PAYEE TEXT,TYPE INTEGER,REASON TEXT,REASON_ITEM TEXT,TARGET TEXT,"
				+ "CATEGORY TEXT,SUBCATEGORY TEXT,AMOUNT INTEGER,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX SPLIT_ITEM_PRI ON SPLIT_ITEM (PAYEE, TYPE, REASON, REASON_ITEM);");
		db.execSQL("CREATE TABLE CURRENCY (CURRENCY TEXT,SYMBOL TEXT,SCALE INTEGER,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX CURRENCY_PRI ON CURRENCY (CURRENCY);");
		// Rates are stored per direction and start date; getCurrencyRate can also use a row for
		// the opposite direction by inverting it.
		db.execSQL("CREATE TABLE CURRENCY_RATE (FROM_CURRENCY TEXT,TO_CURRENCY TEXT,"
				+ "FROM_DATE INTEGER,RATE INTEGER,SCALE INTEGER);");
		db.execSQL("CREATE UNIQUE INDEX CURRENCY_RATE_PRI ON CURRENCY_RATE (FROM_CURRENCY, TO_CURRENCY, FROM_DATE);");
		// A budget row with an empty SUBCATEGORY, or with both CATEGORY and SUBCATEGORY empty,
		// applies to the higher level; getBudgets derives the level from how many of the three
		// names are non-empty.
		db.execSQL("CREATE TABLE BUDGET (TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,"
				+ "FROM_DATE INTEGER,AMOUNT INTEGER,NOTE TEXT);");
		db.execSQL("CREATE UNIQUE INDEX BUDGET_PRI ON BUDGET (TARGET, CATEGORY, SUBCATEGORY, FROM_DATE);");
		// REMINDER mirrors ITEM's columns plus scheduling fields, and stores split reminders the
		// same way: a header with AMOUNT_ACCOUNT followed by lines with 0.
		db.execSQL("CREATE TABLE REMINDER (DATE INTEGER,REP_CYCLE INTEGER,REP_COUNT INTEGER,"
				+ "TYPE INTEGER,STATUS INTEGER,AMOUNT_ACCOUNT INTEGER,AMOUNT_INCOME INTEGER,AMOUNT_EXPENSE INTEGER,"
				+ "ACCOUNT TEXT,PAYEE TEXT,REASON TEXT,TARGET TEXT,CATEGORY TEXT,SUBCATEGORY TEXT,NOTE TEXT);");
		db.execSQL("CREATE INDEX REMINDER_I01 ON REMINDER (DATE, PAYEE);");

		Main.updateVersion = UPDATE_VERSION;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Table account
	public int insertAccount(DatAccount account) {
		// Inserts one account row inside its own transaction. A duplicate ACCOUNT name hits
		// ACCOUNT_PRI and returns DB_ERROR_CONSTRAINT; every early return still passes through
		// finally, so the transaction is always ended.
		try {
			Main.sync.beginTransaction();
			values.clear();
			// The explicit ROWID is whatever Main.sync.getRowid returns for the object's own
			// rowid; every insert method in this class gets its rowid the same way.
			values.put("ROWID", Main.sync.getRowid(account.rowid));
			values.put("ACCOUNT", account.account);
			values.put("CURRENCY", account.currency);
			values.put("RECENT_PAYEE", account.recentPayee);
			values.put("NOTE", account.note);
			values.put("BALANCE", account.balance);
			values.put("STATE", account.state);
			Main.sync.insertOrThrow("ACCOUNT", null, values);

			// Marked successful only after the insert returned. An exception skips this line, so
			// endTransaction in finally ends the transaction without it.
			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited account. When its name changed, it renames the account in ITEM and in Main's
	 * four recent-account fields, then persists them through setSettings. The old row is read
	 * before the transaction because the comparison needs the name as stored. If no account has
	 * this rowid, datAccountOld is null and the comparison throws inside the try, so the method
	 * returns -1 without marking the transaction successful.
	 */
	public int updateAccount(DatAccount account) {
		// Get old account details
		DatAccount datAccountOld = getAccount(account.rowid);

		try {
			Main.sync.beginTransaction();

			// Update account
			values.clear();
			values.put("ACCOUNT", account.account);
			values.put("CURRENCY", account.currency);
			values.put("RECENT_PAYEE", account.recentPayee);
			values.put("NOTE", account.note);
			values.put("BALANCE", account.balance);
			values.put("STATE", account.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(account.rowid);
			try {
				Main.sync.update("ACCOUNT", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				// Renaming onto a name another account already has breaks ACCOUNT_PRI. This row is
				// then deleted instead, so the account merges into the existing one, and the ITEM
				// rename below moves its entries there.
				Main.sync.delete("ACCOUNT", where, whereArgs1);
			}

			// If account has changed, update items and recent accounts
			if (!datAccountOld.account.equals(account.account)) {
				// Update items
				values.clear();
				values.put("ACCOUNT", account.account);
				where = "ACCOUNT=?";
				// Matches on the old name, so every ITEM row booked on the account is rewritten in
				// the same transaction as the account row itself.
				whereArgs1[0] = datAccountOld.account;
				Main.sync.update("ITEM", values, where, whereArgs1);

				// Each recent-account field that still names the old account follows the rename,
				// so later defaults point at the current name.
				if (Main.recentAccount.equals(datAccountOld.account))
					Main.recentAccount = account.account;
				if (Main.recentAccount2.equals(datAccountOld.account))
					Main.recentAccount2 = account.account;
				if (Main.recentAccountFrom.equals(datAccountOld.account))
					Main.recentAccountFrom = account.account;
				if (Main.recentAccountTo.equals(datAccountOld.account))
					Main.recentAccountTo = account.account;

				// Reached only when the name changed, so edits of note, state, currency or balance
				// leave the settings untouched.
				Main.main.setSettings();
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes the account row and every ITEM row booked on it in one transaction. Any exception
	 * returns -1, including full-disk and constraint errors, because this method has no separate
	 * catches for them.
	 */
	public int deleteAccount(DatAccount account) {
		try {
			Main.sync.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(account.rowid);
			Main.sync.delete("ACCOUNT", where, whereArgs1);

			where = "ACCOUNT=?";
			whereArgs1[0] = account.account;
			Main.sync.delete("ITEM", where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table target
	public int insertTarget(DatTarget target) {
		// Inserts one target in its own transaction; TARGET_PRI rejects a repeated name with
		// DB_ERROR_CONSTRAINT.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(target.rowid));
			values.put("TARGET", target.target);
			values.put("CURRENCY", target.currency);
			values.put("RECENT_CATEGORY", target.recentCategory);
			values.put("NOTE", target.note);
			values.put("STATE", target.state);
			Main.sync.insertOrThrow("TARGET", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Follows the same pattern as updateAccount for targets. On a rename, the new name is written
	 * into ITEM, BUDGET and SPLIT_ITEM rows and into PAYEE.RECENT_TARGET, and Main's two recent
	 * targets follow; settings are not saved here.
	 */
	public int updateTarget(DatTarget target) {
		// Get old target
		DatTarget datTargetOld = getTarget(target.rowid);

		try {
			Main.sync.beginTransaction();

			// Update target
			values.clear();
			values.put("TARGET", target.target);
			values.put("CURRENCY", target.currency);
			values.put("RECENT_CATEGORY", target.recentCategory);
			values.put("NOTE", target.note);
			values.put("STATE", target.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(target.rowid);
			try {
				Main.sync.update("TARGET", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				// A clash with another target's name removes this row, merging it into the
				// existing target.
				Main.sync.delete("TARGET", where, whereArgs1);
			}

			// If target has changed, update items, budget, split items, and
			// transfer payee
			if (!datTargetOld.target.equals(target.target)) {
				// Update items
				values.clear();
				values.put("TARGET", target.target);
				where = "TARGET=?";
				whereArgs1[0] = datTargetOld.target;
				Main.sync.update("ITEM", values, where, whereArgs1);

				// BUDGET and SPLIT_ITEM have unique keys that contain TARGET, so a budget or split
				// line that already exists under the new name collides. That conflict is swallowed
				// and the rename goes on with the next table.
				try {
					// Update budget
					Main.sync.update("BUDGET", values, where, whereArgs1);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting budget entries
				}

				try {
					// Update split items
					Main.sync.update("SPLIT_ITEM", values, where, whereArgs1);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting split items
				}

				// Update transfer payee
				values.clear();
				values.put("RECENT_TARGET", target.target);
				where = "RECENT_TARGET=?";
				whereArgs1[0] = datTargetOld.target;
				// values now holds only RECENT_TARGET, so this touches nothing but the remembered
				// target of payees that pointed at the old name.
				Main.sync.update("PAYEE", values, where, whereArgs1);

				if (Main.recentTarget.equals(datTargetOld.target))
					Main.recentTarget = target.target;
				if (Main.recentTarget2.equals(datTargetOld.target))
					Main.recentTarget2 = target.target;
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes a target but keeps the data that used it. ITEM, SPLIT_ITEM and BUDGET rows, and
	 * PAYEE.RECENT_TARGET, that named the target get an empty string instead, so those entries
	 * survive with no target.
	 */
	public int deleteTarget(DatTarget target) {
		try {
			Main.sync.beginTransaction();

			// Delete target
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(target.rowid);
			Main.sync.delete("TARGET", where, whereArgs1);

			// Clear target in items, split items and budget
			values.clear();
			values.put("TARGET", "");
			where = "TARGET=?";
			whereArgs1[0] = target.target;
			Main.sync.update("ITEM", values, where, whereArgs1);
			Main.sync.update("SPLIT_ITEM", values, where, whereArgs1);
			Main.sync.update("BUDGET", values, where, whereArgs1);

			// Update transfer payee
			values.clear();
			values.put("RECENT_TARGET", "");
			where = "RECENT_TARGET=?";
			whereArgs1[0] = target.target;
			Main.sync.update("PAYEE", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table category
	public int insertCategory(DatCategory category) {
		// Inserts one category row with its recent subcategory, note and state inside its own
		// transaction.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(category.rowid));
			values.put("CATEGORY", category.category);
			values.put("RECENT_SUBCATEGORY", category.recentSubcategory);
			values.put("NOTE", category.note);
			values.put("STATE", category.state);
			Main.sync.insertOrThrow("CATEGORY", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited category. On a rename, it rewrites CATEGORY in ITEM, SUBCATEGORY, BUDGET and
	 * SPLIT_ITEM, and RECENT_CATEGORY in TARGET and PAYEE, then moves Main's recent categories.
	 * Matching is by name only, so items under every target follow the rename.
	 */
	public int updateCategory(DatCategory category) {
		// Get old category
		DatCategory datCategoryOld = getCategory(category.rowid);

		try {
			Main.sync.beginTransaction();

			// Update category
			values.clear();
			values.put("CATEGORY", category.category);
			values.put("RECENT_SUBCATEGORY", category.recentSubcategory);
			values.put("NOTE", category.note);
			values.put("STATE", category.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(category.rowid);
			try {
				Main.sync.update("CATEGORY", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				// A clash with an existing category name drops this row, so its subcategories and
				// items join the existing category through the updates below.
				Main.sync.delete("CATEGORY", where, whereArgs1);
			}

			// If category has changed, update items, subcategories, budget, split items, and
			// transfer payee
			if (!datCategoryOld.category.equals(category.category)) {
				// Update items
				values.clear();
				values.put("CATEGORY", category.category);
				where = "CATEGORY=?";
				whereArgs1[0] = datCategoryOld.category;
				Main.sync.update("ITEM", values, where, whereArgs1);

				// SUBCATEGORY, BUDGET and SPLIT_ITEM each have a unique key that includes
				// CATEGORY. A row that would duplicate another under the new name makes that
				// table's update throw, and the exception is ignored.
				try {
					// Update subcategories
					Main.sync.update("SUBCATEGORY", values, where, whereArgs1);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting subcategories
				}

				try {
					// Update budget
					Main.sync.update("BUDGET", values, where, whereArgs1);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting budget entries
				}

				try {
					// Update split items
					Main.sync.update("SPLIT_ITEM", values, where, whereArgs1);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting split items
				}

				// Update recent category of targets
				values.clear();
				values.put("RECENT_CATEGORY", category.category);
				where = "RECENT_CATEGORY=?";
				whereArgs1[0] = datCategoryOld.category;
				// One value map serves both TARGET and PAYEE because both tables name the column
				// RECENT_CATEGORY.
				Main.sync.update("TARGET", values, where, whereArgs1);

				// Update transfer payee
				Main.sync.update("PAYEE", values, where, whereArgs1);

				if (Main.recentCategory.equals(datCategoryOld.category))
					Main.recentCategory = category.category;
				if (Main.recentCategory2.equals(datCategoryOld.category))
					Main.recentCategory2 = category.category;
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes a category together with its subcategories and budgets. It only blanks CATEGORY and
	 * SUBCATEGORY in items and split lines, and blanks both recent fields of payees that
	 * remembered the category.
	 */
	public int deleteCategory(DatCategory category) {
		try {
			Main.sync.beginTransaction();

			// Delete category
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(category.rowid);
			Main.sync.delete("CATEGORY", where, whereArgs1);

			// Delete subcategories
			where = "CATEGORY=?";
			whereArgs1[0] = category.category;
			Main.sync.delete("SUBCATEGORY", where, whereArgs1);

			// Delete budget
			Main.sync.delete("BUDGET", where, whereArgs1);

			// Clear items
			values.clear();
			// SUBCATEGORY is blanked too, since subcategories are keyed by their category
			// (SUBCATEGORY_PRI) and those rows were just deleted.
			values.put("CATEGORY", "");
			values.put("SUBCATEGORY", "");
			where = "CATEGORY=?";
			whereArgs1[0] = category.category;
			Main.sync.update("ITEM", values, where, whereArgs1);
			Main.sync.update("SPLIT_ITEM", values, where, whereArgs1);

			// Clear transfer payee
			values.clear();
			values.put("RECENT_CATEGORY", "");
			values.put("RECENT_SUBCATEGORY", "");
			where = "RECENT_CATEGORY=?";
			whereArgs1[0] = category.category;
			Main.sync.update("PAYEE", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table subcategory
	public int insertSubcategory(DatSubcategory subcategory) {
		// Inserts one subcategory; SUBCATEGORY_PRI rejects a second row with the same category and
		// name.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(subcategory.rowid));
			values.put("CATEGORY", subcategory.category);
			values.put("SUBCATEGORY", subcategory.subcategory);
			values.put("NOTE", subcategory.note);
			values.put("STATE", subcategory.state);
			Main.sync.insertOrThrow("SUBCATEGORY", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited subcategory, which may move it to another category. When either name
	 * changed, items, split lines, budgets and payee recents that matched the old pair get the new
	 * pair. The category's remembered subcategory follows only if the category stayed the same.
	 */
	public int updateSubcategory(DatSubcategory subcategory) {
		// Get old subcategory
		DatSubcategory datSubcategoryOld = getSubcategory(subcategory.rowid);

		try {
			Main.sync.beginTransaction();

			// Update subcategory
			values.clear();
			values.put("CATEGORY", subcategory.category);
			values.put("SUBCATEGORY", subcategory.subcategory);
			values.put("NOTE", subcategory.note);
			values.put("STATE", subcategory.state);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(subcategory.rowid);
			try {
				Main.sync.update("SUBCATEGORY", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				// A clash with an existing category and subcategory pair removes this row, merging
				// it into that subcategory.
				Main.sync.delete("SUBCATEGORY", where, whereArgs1);
			}

			// If category or subcategory has changed, update items, budget, split items and
			// transfer payee
			if (!datSubcategoryOld.category.equals(subcategory.category)
					|| !datSubcategoryOld.subcategory.equals(subcategory.subcategory)) {
				// Update items
				values.clear();
				values.put("CATEGORY", subcategory.category);
				values.put("SUBCATEGORY", subcategory.subcategory);
				where = "CATEGORY=? AND SUBCATEGORY=?";
				whereArgs2[0] = datSubcategoryOld.category;
				whereArgs2[1] = datSubcategoryOld.subcategory;
				Main.sync.update("ITEM", values, where, whereArgs2);

				try {
					// Update split items
					Main.sync.update("SPLIT_ITEM", values, where, whereArgs2);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting split items
				}

				try {
					// Update budget
					Main.sync.update("BUDGET", values, where, whereArgs2);
				} catch (SQLiteConstraintException e) {
					// Ignore conflicting budget entries
				}

				// Update transfer payee
				values.clear();
				values.put("RECENT_CATEGORY", subcategory.category);
				values.put("RECENT_SUBCATEGORY", subcategory.subcategory);
				where = "RECENT_CATEGORY=? AND RECENT_SUBCATEGORY=?";
				whereArgs2[0] = datSubcategoryOld.category;
				whereArgs2[1] = datSubcategoryOld.subcategory;
				Main.sync.update("PAYEE", values, where, whereArgs2);

				// Update category
				values.clear();
				where = "CATEGORY=? AND RECENT_SUBCATEGORY=?";
				whereArgs2[0] = datSubcategoryOld.category;
				whereArgs2[1] = datSubcategoryOld.subcategory;
				// The selection uses the old category. If the subcategory stayed in that category,
				// the remembered value gets the new name; after a move to another category, the
				// old category's remembered value is blanked.
				if (datSubcategoryOld.category.equals(subcategory.category))
					values.put("RECENT_SUBCATEGORY", subcategory.subcategory);
				else
					values.put("RECENT_SUBCATEGORY", "");
				Main.sync.update("CATEGORY", values, where, whereArgs2);
				
				// The match is on the subcategory name alone. When it hits, both the recent
				// category and the recent subcategory are replaced with the edited pair.
				if (Main.recentSubcategory.equals(datSubcategoryOld.subcategory)) {
					Main.recentCategory = subcategory.category;
					Main.recentSubcategory = subcategory.subcategory;
				}
				
				if (Main.recentSubcategory2.equals(datSubcategoryOld.subcategory)) {
					Main.recentCategory2 = subcategory.category;
					Main.recentSubcategory2 = subcategory.subcategory;
				}
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes a subcategory and its budgets, blanks SUBCATEGORY on items and split lines that used
	 * the pair, and blanks the remembered subcategory of payees. The category and its other
	 * subcategories are left as they are.
	 */
	public int deleteSubcategory(DatSubcategory subcategory) {
		try {
			Main.sync.beginTransaction();

			// Delete subcategory
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(subcategory.rowid);
			Main.sync.delete("SUBCATEGORY", where, whereArgs1);

			where = "CATEGORY=? AND SUBCATEGORY=?";
			whereArgs2[0] = subcategory.category;
			whereArgs2[1] = subcategory.subcategory;

			// Delete budget
			Main.sync.delete("BUDGET", where, whereArgs2);

			// Clear items
			values.clear();
			values.put("SUBCATEGORY", "");
			where = "CATEGORY=? AND SUBCATEGORY=?";
			whereArgs2[0] = subcategory.category;
			whereArgs2[1] = subcategory.subcategory;
			Main.sync.update("ITEM", values, where, whereArgs2);

			// Clear split items
			Main.sync.update("SPLIT_ITEM", values, where, whereArgs2);

			// Clear transfer payee
			values.clear();
			values.put("RECENT_SUBCATEGORY", "");
			where = "RECENT_CATEGORY=? AND RECENT_SUBCATEGORY=?";
			whereArgs2[0] = subcategory.category;
			whereArgs2[1] = subcategory.subcategory;
			Main.sync.update("PAYEE", values, where, whereArgs2);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table budget
	public int insertBudget(DatBudget budget) {
		// Inserts a budget. BUDGET_PRI allows one amount per target, category, subcategory and
		// start date, so a second entry for the same date returns DB_ERROR_CONSTRAINT.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(budget.rowid));
			values.put("TARGET", budget.target);
			values.put("CATEGORY", budget.category);
			values.put("SUBCATEGORY", budget.subcategory);
			values.put("NOTE", budget.note);
			values.put("FROM_DATE", budget.fromDate);
			values.put("AMOUNT", budget.amount);
			Main.sync.insertOrThrow("BUDGET", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Overwrites every column of the budget row by rowid. No other table in the schema refers to
	 * budgets, so there is no cascade; a clash with BUDGET_PRI returns DB_ERROR_CONSTRAINT.
	 */
	public int updateBudget(DatBudget budget) {
		try {
			Main.sync.beginTransaction();

			// Update budget
			values.clear();
			values.put("TARGET", budget.target);
			values.put("CATEGORY", budget.category);
			values.put("SUBCATEGORY", budget.subcategory);
			values.put("NOTE", budget.note);
			values.put("FROM_DATE", budget.fromDate);
			values.put("AMOUNT", budget.amount);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(budget.rowid);
			Main.sync.update("BUDGET", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes one budget row by rowid; every error returns -1.
	 */
	public int deleteBudget(DatBudget budget) {
		try {
			Main.sync.beginTransaction();

			// Delete budget
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(budget.rowid);
			Main.sync.delete("BUDGET", where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table payee
	public int insertPayee(DatPayee payee) {
		// Payees are unique per name and TYPE, so the same name may exist once for each type.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(payee.rowid));
			values.put("PAYEE", payee.payee);
			values.put("RECENT_TARGET", payee.recentTarget);
			values.put("RECENT_CATEGORY", payee.recentCategory);
			values.put("RECENT_SUBCATEGORY", payee.recentSubcategory);
			values.put("RECENT_REASON", payee.recentReason);
			values.put("NOTE", payee.note);
			values.put("TYPE", payee.type);
			Main.sync.insertOrThrow("PAYEE", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited payee. When the name or type changed, REASON rows with the old exact TYPE
	 * move to the new name and type. ITEM and SPLIT_ITEM rows whose TYPE ends in the old type
	 * digit get only the new name.
	 */
	public int updatePayee(DatPayee payee) {
		// Get old payee
		DatPayee datPayeeOld = getPayee(payee.rowid);

		try {
			Main.sync.beginTransaction();

			// Update payee
			values.clear();
			values.put("PAYEE", payee.payee);
			values.put("RECENT_TARGET", payee.recentTarget);
			values.put("RECENT_CATEGORY", payee.recentCategory);
			values.put("RECENT_SUBCATEGORY", payee.recentSubcategory);
			values.put("RECENT_REASON", payee.recentReason);
			values.put("NOTE", payee.note);
			values.put("TYPE", payee.type);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(payee.rowid);
			try {
				Main.sync.update("PAYEE", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				// If another payee already has the new name and type, this row is deleted and its
				// reasons and items are folded into that payee.
				Main.sync.delete("PAYEE", where, whereArgs1);
			}

			// If payee or type has changed, update reasons, items and split items
			if (!datPayeeOld.payee.equals(payee.payee) || datPayeeOld.type != payee.type) {
				// Update reason
				values.clear();
				values.put("PAYEE", payee.payee);
				values.put("TYPE", payee.type);
				where = "PAYEE=? AND TYPE=?";
				whereArgs2[0] = datPayeeOld.payee;
				whereArgs2[1] = String.valueOf(datPayeeOld.type);
				Main.sync.update("REASON", values, where, whereArgs2);

				// Update items
				values.clear();
				values.put("PAYEE", payee.payee);
				where = "PAYEE=? AND (TYPE%10)=CAST(? AS INTEGER)";
				// ITEM stores item.getType(), and queries compare TYPE%10 with the base type, so a
				// stored 21 matches type 1. The ? is cast because bound arguments are text and an
				// expression has no column affinity, so without the cast a text value would never
				// equal the integer.
				whereArgs2[0] = datPayeeOld.payee;
				whereArgs2[1] = String.valueOf(datPayeeOld.type);
				Main.sync.update("ITEM", values, where, whereArgs2);
				Main.sync.update("SPLIT_ITEM", values, where, whereArgs2);

				if (Main.recentPayee.equals(datPayeeOld.payee))
					Main.recentPayee = payee.payee;
				if (Main.recentPayee2.equals(datPayeeOld.payee))
					Main.recentPayee2 = payee.payee;
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes a payee and the reasons stored under its exact name and type; items and split
	 * templates keep the payee name.
	 */
	public int deletePayee(DatPayee payee) {
		try {
			Main.sync.beginTransaction();

			// Delete payee
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(payee.rowid);
			Main.sync.delete("PAYEE", where, whereArgs1);

			// Delete reasons
			where = "PAYEE=? AND TYPE=?";
			whereArgs2[0] = payee.payee;
			whereArgs2[1] = String.valueOf(payee.type);
			Main.sync.delete("REASON", where, whereArgs2);

			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table reason
	public int insertReason(DatReason reason) {
		// REASON_PRI makes each reason unique per payee and type.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(reason.rowid));
			values.put("PAYEE", reason.payee);
			values.put("REASON", reason.reason);
			values.put("NOTE", reason.note);
			values.put("TYPE", reason.type);
			Main.sync.insertOrThrow("REASON", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited reason, then rewrites REASON and PAYEE in the ITEM and SPLIT_ITEM rows that
	 * had the old reason, payee and base type, and moves payees' RECENT_REASON. These updates run
	 * even when nothing was renamed; they then write the same values back.
	 */
	public int updateReason(DatReason reason) {
		// Get old reason
		DatReason datReasonOld = getReason(reason.rowid);

		try {
			Main.sync.beginTransaction();

			// Update reason
			values.clear();
			values.put("PAYEE", reason.payee);
			values.put("REASON", reason.reason);
			values.put("NOTE", reason.note);
			values.put("TYPE", reason.type);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(reason.rowid);
			try {
				Main.sync.update("REASON", values, where, whereArgs1);
			} catch (SQLiteConstraintException e) {
				// A clash with an existing reason of the same payee and type drops this row,
				// merging it into that reason.
				Main.sync.delete("REASON", where, whereArgs1);
			}

			// Update items, split items and payee
			values.clear();
			values.put("REASON", reason.reason);
			values.put("PAYEE", reason.payee);
			where = "REASON=? AND PAYEE=? AND (TYPE%10)=CAST(? AS INTEGER)";
			whereArgs3[0] = datReasonOld.reason;
			whereArgs3[1] = datReasonOld.payee;
			whereArgs3[2] = String.valueOf(datReasonOld.type);
			Main.sync.update("ITEM", values, where, whereArgs3);
			Main.sync.update("SPLIT_ITEM", values, where, whereArgs3);

			values.clear();
			values.put("RECENT_REASON", reason.reason);
			where = "RECENT_REASON=? AND PAYEE=? AND TYPE=?";
			// In PAYEE, TYPE is a plain column holding the base type, so it is compared directly
			// here without the %10 used for items.
			whereArgs3[0] = datReasonOld.reason;
			whereArgs3[1] = datReasonOld.payee;
			whereArgs3[2] = String.valueOf(datReasonOld.type);
			Main.sync.update("PAYEE", values, where, whereArgs3);

			// Marked successful before the recent-value checks. The early return below still
			// reaches endTransaction in finally, so an edit that keeps payee and reason commits
			// without touching Main's fields.
			Main.sync.setTransactionSuccessful();
			if (datReasonOld.payee.equals(reason.payee) && datReasonOld.reason.equals(reason.reason))
				return 0;
			
			// When the reason text matches a recent one, the paired recent payee is set as well,
			// because the edited reason may now belong to another payee.
			if (Main.recentReason.equals(datReasonOld.reason)) {
				Main.recentReason = reason.reason;
				Main.recentPayee = reason.payee;
			}
			
			if (Main.recentReason2.equals(datReasonOld.reason)) {
				Main.recentReason2 = reason.reason;
				Main.recentPayee2 = reason.payee;
			}
			
			if (Main.recentReasonTo.equals(datReasonOld.reason))
				Main.recentReasonTo = reason.reason;
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes one reason and blanks REASON on every item whose reason text equals it, for any
	 * payee; split templates are left as they are.
	 */
	public int deleteReason(DatReason reason) {
		try {
			Main.sync.beginTransaction();

			// Delete reason
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(reason.rowid);
			Main.sync.delete("REASON", where, whereArgs1);

			// Clear items
			values.clear();
			values.put("REASON", "");
			where = "REASON=?";
			whereArgs1[0] = reason.reason;
			Main.sync.update("ITEM", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table currency
	public int insertCurrency(DatCurrency currency) {
		// Inserts a currency; CURRENCY_PRI rejects a repeated name.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(currency.rowid));
			values.put("CURRENCY", currency.currency);
			values.put("SYMBOL", currency.symbol);
			values.put("NOTE", currency.note);
			values.put("SCALE", currency.scale);
			Main.sync.insertOrThrow("CURRENCY", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited currency; a rename is copied into both sides of CURRENCY_RATE and into
	 * accounts and targets. A clash with an existing currency name is not caught here, so it
	 * returns DB_ERROR_CONSTRAINT and the transaction is not marked successful.
	 */
	public int updateCurrency(DatCurrency currency) {
		// Get old currency
		DatCurrency datCurrencyOld = getCurrency(currency.rowid);

		try {
			Main.sync.beginTransaction();

			// Update currency
			values.clear();
			values.put("CURRENCY", currency.currency);
			values.put("SYMBOL", currency.symbol);
			values.put("NOTE", currency.note);
			values.put("SCALE", currency.scale);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(currency.rowid);
			Main.sync.update("CURRENCY", values, where, whereArgs1);

			// If currency name has changed, update accounts, targets, currency
			// rates
			if (!datCurrencyOld.currency.equals(currency.currency)) {
				// Update currency rates
				values.clear();
				// FROM_CURRENCY and TO_CURRENCY are renamed in two statements because a rate row
				// can hold the old name in either column.
				values.put("FROM_CURRENCY", currency.currency);
				where = "FROM_CURRENCY=?";
				whereArgs1[0] = datCurrencyOld.currency;
				Main.sync.update("CURRENCY_RATE", values, where, whereArgs1);

				values.clear();
				values.put("TO_CURRENCY", currency.currency);
				where = "TO_CURRENCY=?";
				whereArgs1[0] = datCurrencyOld.currency;
				Main.sync.update("CURRENCY_RATE", values, where, whereArgs1);

				// Update accounts
				values.clear();
				values.put("CURRENCY", currency.currency);
				where = "CURRENCY=?";
				whereArgs1[0] = datCurrencyOld.currency;
				// values and where are reused for the TARGET update that follows, since both
				// tables name the column CURRENCY.
				Main.sync.update("ACCOUNT", values, where, whereArgs1);

				// Update targets
				Main.sync.update("TARGET", values, where, whereArgs1);
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes a currency and every rate that has it on either side; accounts and targets keep the
	 * currency name.
	 */
	public int deleteCurrency(DatCurrency currency) {
		try {
			Main.sync.beginTransaction();

			// Delete currency
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(currency.rowid);
			Main.sync.delete("CURRENCY", where, whereArgs1);

			// Delete currency rates
			where = "FROM_CURRENCY=?";
			whereArgs1[0] = currency.currency;
			Main.sync.delete("CURRENCY_RATE", where, whereArgs1);

			where = "TO_CURRENCY=?";
			whereArgs1[0] = currency.currency;
			Main.sync.delete("CURRENCY_RATE", where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table currency rate
	public int insertCurrencyRate(DatCurrencyRate rate) {
		// RATE is an integer with SCALE implied decimals, e.g. RATE 15000 with SCALE 4 means 1.5.
		// CURRENCY_RATE_PRI allows one rate per direction and start date.
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(rate.rowid));
			values.put("FROM_CURRENCY", rate.fromCurrency);
			values.put("TO_CURRENCY", rate.toCurrency);
			values.put("FROM_DATE", rate.fromDate);
			values.put("RATE", rate.rate);
			values.put("SCALE", rate.scale);
			Main.sync.insertOrThrow("CURRENCY_RATE", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Overwrites every column of one rate by rowid; a clash with another rate's direction and date
	 * returns DB_ERROR_CONSTRAINT.
	 */
	public int updateCurrencyRate(DatCurrencyRate rate) {
		try {
			Main.sync.beginTransaction();

			// Update currency rate
			values.clear();
			values.put("FROM_CURRENCY", rate.fromCurrency);
			values.put("TO_CURRENCY", rate.toCurrency);
			values.put("FROM_DATE", rate.fromDate);
			values.put("RATE", rate.rate);
			values.put("SCALE", rate.scale);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(rate.rowid);
			Main.sync.update("CURRENCY_RATE", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Changes only RATE of the row found by its natural key, so no rowid is needed. If no row
	 * matches, nothing changes and 0 is still returned.
	 */
	public int updateCurrencyRate(String fromCurrency, String toCurrency, int fromDate, long rate) {
		try {
			Main.sync.beginTransaction();

			// Update currency rate
			values.clear();
			values.put("RATE", rate);
			where = "FROM_CURRENCY=? AND TO_CURRENCY=? AND FROM_DATE=?";
			whereArgs3[0] = String.valueOf(fromCurrency);
			whereArgs3[1] = String.valueOf(toCurrency);
			whereArgs3[2] = String.valueOf(fromDate);
			Main.sync.update("CURRENCY_RATE", values, where, whereArgs3);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes one rate row by rowid.
	 */
	public int deleteCurrencyRate(DatCurrencyRate rate) {
		try {
			Main.sync.beginTransaction();

			// Delete currency rate
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(rate.rowid);
			Main.sync.delete("CURRENCY_RATE", where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	public int updateSplit(String split, String newSplit) {
		try {
			Main.sync.beginTransaction();

			values.clear();
			values.put("SPLIT", newSplit);
			where = "SPLIT=?";
			whereArgs1[0] = split;
			Main.sync.update("SPLIT_ITEM", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	public int deleteSplit(String split) {
		try {
			Main.sync.beginTransaction();

			where = "SPLIT=?";
			whereArgs1[0] = split;
			Main.sync.delete("SPLIT_ITEM", where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Stores one line of a split template; SPLIT_ITEM_PRI allows one line per payee, type, reason
	 * and REASON_ITEM.
	 */
	public int insertSplitItem(DatSplitItem splitItem) {
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(splitItem.rowid));
			values.put("PAYEE", splitItem.payee);
			values.put("REASON", splitItem.reason);
			values.put("REASON_ITEM", splitItem.reasonItem);
			values.put("TARGET", splitItem.target);
			values.put("CATEGORY", splitItem.category);
			values.put("SUBCATEGORY", splitItem.subcategory);
			values.put("NOTE", splitItem.note);
			values.put("TYPE", splitItem.type);
			values.put("AMOUNT", splitItem.amount);
			Main.sync.insertOrThrow("SPLIT_ITEM", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Rewrites a template line by rowid. TYPE is not in the map, so a line keeps the type it was
	 * inserted with.
	 */
	public int updateSplitItem(DatSplitItem splitItem) {
		try {
			Main.sync.beginTransaction();

			values.clear();
			values.put("PAYEE", splitItem.payee);
			values.put("REASON", splitItem.reason);
			values.put("REASON_ITEM", splitItem.reasonItem);
			values.put("TARGET", splitItem.target);
			values.put("CATEGORY", splitItem.category);
			values.put("SUBCATEGORY", splitItem.subcategory);
			values.put("NOTE", splitItem.note);
			values.put("AMOUNT", splitItem.amount);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(splitItem.rowid);
			Main.sync.update("SPLIT_ITEM", values, where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes one template line by rowid.
	 */
	public int deleteSplitItem(DatSplitItem splitItem) {
		try {
			Main.sync.beginTransaction();

			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(splitItem.rowid);
			Main.sync.delete("SPLIT_ITEM", where, whereArgs1);

			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Table item
	public int insertItems(DatItem item, Vector<DatSplitItem> vecSplitItem) {
		// Remove trailing split item with negative rowid
		if (vecSplitItem != null && vecSplitItem.size() > 0
				&& vecSplitItem.lastElement().rowid < 0)
			vecSplitItem.remove(vecSplitItem.size() - 1);

		// Saves an entry with zero, one or many split lines. A trailing line with a negative rowid
		// is dropped first, which also shortens the caller's vector. With no lines left, the item
		// is stored as it is; a single line is folded into the item; two or more produce a header
		// plus one ITEM row per line in one transaction. Lines without a target get a counter
		// entry through insertItemTo.
		if (vecSplitItem == null || vecSplitItem.size() == 0)
			return insertItem(item, true, false, true);

		if (vecSplitItem.size() == 1) {
			// A single line replaces the item's target, category, subcategory and amounts. The
			// note becomes reasonItem, then the line's note, then the item's note, joined by
			// newlines, so "Bread", "" and "weekly" give "Bread\nweekly".
			DatSplitItem splitItem = vecSplitItem.firstElement();
			item.target = splitItem.target;
			item.category = splitItem.category;
			item.subcategory = splitItem.subcategory;
			String note = item.note;
			item.note = splitItem.reasonItem;
			if (splitItem.note.length() > 0)
				item.note += "\n" + splitItem.note;
			if (note.length() > 0)
				item.note += "\n" + note;
			item.amountAccount = splitItem.amount;
			// Type 1 puts the amount in amountExpense and type 2 in amountIncome. Any other type
			// keeps the item's own income and expense, while amountAccount is still replaced.
			switch (item.type) {
			case 1:
				item.amountIncome = 0;
				item.amountExpense = splitItem.amount;
				break;
			case 2:
				item.amountIncome = splitItem.amount;
				item.amountExpense = 0;
				break;
			}

			// insertItem runs its own transaction here, so the counter entry made next is
			// committed separately. If that second insert fails, the first entry stays stored and
			// the counter entry's error code is returned.
			int rc = insertItem(item, true, false, true);

			// If no target and insert successful, make counter item
			if (item.target.length() == 0 && rc == 0)
				return insertItemTo(item);

			return rc;
		}

		int rc = 0;
		try {
			Main.sync.beginTransaction();

			// Insert header
			item.amountExpense = 0;
			// The header keeps amountAccount, the sum booked on the account, but carries no
			// target, category, income or expense, so totals grouped by target or category count
			// only the lines.
			item.amountIncome = 0;
			item.target = "";
			item.category = "";
			item.subcategory = "";

			Vector<DatItem> vecItemTo = new Vector<DatItem>();
			// Inserted without its own transaction but with nested false, so the header still
			// updates the account balance and payee defaults. The lines below have amountAccount 0
			// and skip that step.
			rc = insertItem(item, false, false, true);
			// Insert split items
			if (rc == 0) {
				for (DatSplitItem splitItem : vecSplitItem) {
					// Each line becomes its own ITEM row with the header's account, payee, reason,
					// date and type. deleteItem, getItemHeader and getSplitItems rely on exactly
					// this to find the lines again.
					DatItem subItem = new DatItem();
					subItem.account = item.account;
					subItem.payee = item.payee;
					subItem.reason = item.reason;
					subItem.target = splitItem.target;
					subItem.category = splitItem.category;
					subItem.subcategory = splitItem.subcategory;
					subItem.note = splitItem.reasonItem;
					if (splitItem.note.length() > 0)
						subItem.note += "\n" + splitItem.note;
					subItem.amountAccount = 0;
					subItem.date = item.date;
					subItem.type = item.type;
					switch (item.type) {
					case 1:
						// Only type 1 lines without a target are collected for counter entries;
						// type 2 lines never get one.
						subItem.amountExpense = splitItem.amount;
						// Collect split items without target to make counter items
						if (subItem.target.length() == 0)
							vecItemTo.add(subItem);
						break;
					case 2:
						subItem.amountIncome = splitItem.amount;
						break;
					}

					// Currency conversion runs per line, since convert is true. It uses each
					// line's own target or, for lines without a target, the account named in its
					// subcategory.
					rc = insertItem(subItem, false, false, true);
					if (rc != 0)
						break;
				}
			}

			if (rc == 0) {
				// Make counter items
				for (DatItem itemTo : vecItemTo) {
					// Counter entries are made only after all lines are stored. Each goes through
					// insertItemTo, which calls beginTransaction again inside this one.
					rc = insertItemTo(itemTo);
					if (rc != 0)
						break;
				}
			}

			// On any non-zero rc, the transaction ends without being marked successful, and that
			// rc is returned to the caller.
			if (rc == 0) {
				Main.sync.setTransactionSuccessful();
			}
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}

		return rc;
	}	

	/**
	 * Stores one ITEM row. With convert set, the exchange rate is applied to the income and
	 * expense amounts first, which changes the caller's object. useTransaction wraps the work in
	 * its own transaction. nested skips the balance update, payee defaults, recent values and
	 * Main.recentDate.
	 */
	public int insertItem(DatItem item, boolean useTransaction, boolean nested, boolean convert) {
		if (convert)
			convertCurrency(item);
		try {
			if (useTransaction)
				Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(item.rowid));
			values.put("ACCOUNT", item.account);
			values.put("TARGET", item.target);
			values.put("PAYEE", item.payee);
			values.put("REASON", item.reason);
			values.put("CATEGORY", item.category);
			values.put("SUBCATEGORY", item.subcategory);
			values.put("NOTE", item.note);
			values.put("DATE", item.date);
			// Stored via getType(); readers restore it with setType, and queries compare TYPE%10
			// against a base type.
			values.put("TYPE", item.getType());
			values.put("AMOUNT_ACCOUNT", item.amountAccount);
			values.put("AMOUNT_INCOME", item.amountIncome);
			values.put("AMOUNT_EXPENSE", item.amountExpense);
			Main.sync.insertOrThrow("ITEM", null, values);

			// Only entries that move money on the account change its balance. Type 2 adds
			// amountAccount and every other type subtracts it, so a balance of 1000 with a type 1
			// entry of 250 becomes 750.
			if (!nested && item.amountAccount != 0) {

				// Update account
				values.clear();
				// getAccount overwrites where and whereArgs1, so both are set again right after it
				// returns.
				DatAccount datAccount = getAccount(item.account);
				if (datAccount != null) {
					values.clear();
					values.put("BALANCE", datAccount.balance
							+ (item.type == 2 ? item.amountAccount : -item.amountAccount));
					where = "ACCOUNT=?";
					whereArgs1[0] = item.account;
					Main.sync.update("ACCOUNT", values, where, whereArgs1);
				}

				// Update payee defaults
				if (item.target.length() > 0 || !item.category.equals(item.payee)) {
					// insertItemTo builds items whose payee equals their category, so such counter
					// entries leave payee defaults and Main's recent values alone unless they
					// carry a target.
					values.clear();
					values.put("RECENT_TARGET", item.target);
					values.put("RECENT_CATEGORY", item.category);
					values.put("RECENT_SUBCATEGORY", item.subcategory);
					values.put("RECENT_REASON", item.reason);
					where = "PAYEE=? AND TYPE=?";
					whereArgs2[0] = item.payee;
					whereArgs2[1] = String.valueOf(item.type);
					// Matches the payee by name and by the item's base type, so remembered
					// defaults are kept separately for each payee and type.
					Main.sync.update("PAYEE", values, where, whereArgs2);

					// Set account and category preferences
					switch (item.type) {
					// Type 1 fills the first set of recent fields and type 2 the set ending in 2;
					// other types change none of them.
					case 1:
						Main.recentAccount = item.account;
						Main.recentTarget = item.target;
						Main.recentCategory = item.category;
						Main.recentSubcategory = item.subcategory;
						Main.recentPayee = item.payee;
						Main.recentReason = item.reason;
						break;
					case 2:
						Main.recentAccount2 = item.account;
						Main.recentTarget2 = item.target;
						Main.recentCategory2 = item.category;
						Main.recentSubcategory2 = item.subcategory;
						Main.recentPayee2 = item.payee;
						Main.recentReason2 = item.reason;
						break;
					}
				}
			}

			if (useTransaction) {
				// Done only when this call owns the transaction. The multi-line path in
				// insertItems passes false, so its header and lines never update these remembered
				// values.
				if (!nested && item.target.length() > 0) {
					values.clear();
					values.put("RECENT_CATEGORY", item.category);
					where = "TARGET=?";
					whereArgs1[0] = item.target;
					Main.sync.update("TARGET", values, where, whereArgs1);

					values.clear();
					values.put("RECENT_SUBCATEGORY", item.subcategory);
					where = "CATEGORY=?";
					// CATEGORY rows are matched by name only, across all TYPE values.
					whereArgs1[0] = item.category;
					Main.sync.update("CATEGORY", values, where, whereArgs1);
				}

				Main.sync.setTransactionSuccessful();
			}

			// Set even when useTransaction is false, but only after the insert and its updates
			// have all succeeded.
			if (!nested)
				Main.recentDate = item.date;

		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			if (useTransaction)
				Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes one ITEM row by rowid and can optionally revert its effect on the account balance.
	 * With deleteItems, it also deletes the split lines stored after the row and the counter
	 * entries made for lines without a target. inTransaction means the caller already holds a
	 * transaction, which the recursive call below relies on. If the row no longer exists, datItem
	 * stays null and only the delete runs.
	 */
	public int deleteItem(long rowid, DatItem datItem, boolean updateBalance, boolean deleteItems, boolean inTransaction) {
		if (datItem == null)
			datItem = getItem(rowid);
		try {
			if (!inTransaction)
				Main.sync.beginTransaction();

			// Delete item
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(rowid);
			Main.sync.delete("ITEM", where, whereArgs1);

			// Update account
			if (datItem != null && datItem.amountAccount != 0) {
				// Reverses insertItem's booking: type 2 subtracts amountAccount and other types
				// add it back, so a balance of 750 returns to 1000 after deleting a type 1 entry
				// of 250.
				if (updateBalance) {
					DatAccount datAccount = getAccount(datItem.account);
					if (datAccount != null) {
						values.clear();
						values.put("BALANCE", datAccount.balance
								+ (datItem.type == 2 ? -datItem.amountAccount : datItem.amountAccount));
						where = "ACCOUNT=?";
						whereArgs1[0] = datItem.account;
						Main.sync.update("ACCOUNT", values, where, whereArgs1);
					}
				}

				if (deleteItems) {
					// Find related items
					where = "DATE=" + datItem.date + " AND (TYPE%10)=" + datItem.type
							+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + datItem.rowid;
					// Lines are the rows with the same date, base type, account, payee and reason
					// and a higher rowid. Numbers go straight into the selection string, while
					// names are bound through whereArgs3.
					whereArgs3[0] = datItem.account;
					whereArgs3[1] = datItem.payee;
					whereArgs3[2] = datItem.reason;
					String[] columns = { "ROWID", "AMOUNT_ACCOUNT", "TARGET", "TYPE" };
					// Ordered by rowid, so the walk sees the lines in the order insertItems stored
					// them.
					Cursor c = db.query("ITEM", columns, where, whereArgs3, null, null, "ROWID");
					int countIncome = 0;
					if (c.moveToFirst())
						do {
							// A non-zero AMOUNT_ACCOUNT marks the next independent entry, which
							// means the lines of this header have ended.
							if (c.getLong(1) != 0)
								break;

							// Lines without a target are counted, since insertItems makes one
							// counter entry per type 1 line without a target.
							if (c.getString(2).length() == 0)
								countIncome++;

							// Delete split item
							where = "ROWID=?";
							whereArgs1[0] = String.valueOf(c.getLong(0));
							Main.sync.delete("ITEM", where, whereArgs1);
						} while (c.moveToNext());
					c.close();

					if (countIncome > 0) {
						// Find related counter items
						where = "DATE=" + datItem.date + " AND ROWID>" + datItem.rowid;
						// Counter entries are searched among all items of the same date after the
						// header, in rowid order, with no account or payee filter, because they
						// are booked on the other account.
						c = db.query("ITEM", columns, where, null, null, null, "ROWID");
						if (c.moveToFirst())
							do {
								// Consumes one count per counter entry and stops at the first row
								// that does not look like one (empty target, base type 2, non-zero
								// amount), so unrelated entries after them are kept.
								if (countIncome <= 0)
									break;

								long rowid2 = c.getLong(0);
								long amountAccount = c.getLong(1);
								String target = c.getString(2);
								// Reduces the stored TYPE to its last digit, matching how the
								// other queries compare type.
								int type = c.getInt(3) % 10;
								if (target.length() == 0 && type == 2 && amountAccount != 0) {
									// The recursive call runs inside this transaction
									// (inTransaction true) with deleteItems false. It only removes
									// that row and, if requested, reverts the other account's
									// balance.
									deleteItem(rowid2, null, updateBalance, false, true);
									countIncome--;
								} else
									countIncome = 0;

							} while (c.moveToNext());
						c.close();
					} // End - find related counter items
				} // End - find related items
			} // End - amount account <> 0

			if (!inTransaction) Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			if (!inTransaction) Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited entry. Without split lines, the row is updated in place with a balance
	 * correction. With lines, the old entry, its lines and its counter entries are deleted with
	 * the balance reverted, and the entry is inserted again through insertItems.
	 */
	public int updateItems(DatItem item, Vector<DatSplitItem> vecSplitItem) {
		DatItem itemOld = getItem(item.rowid);
		if (vecSplitItem == null || vecSplitItem.size() == 0) {
			return updateItem(item, itemOld, true);
		}
		
		// The delete commits in its own transaction before the reinsert begins, so a failing
		// insertItems leaves the old entry deleted and returns its error code.
		int rc = deleteItem(item.rowid, itemOld, true, true, false);
		if (rc == 0) {
			// Cleared so insertItems hands 0, rather than the deleted row's id, to
			// Main.sync.getRowid.
			item.rowid = 0;
			rc = insertItems(item, vecSplitItem);
		}
		
		return rc;
	}

	/**
	 * Overwrites an ITEM row after converting its amounts. When nested is true, it also reverts
	 * the old entry's balance effect on its account and applies the new one, which covers a move
	 * between accounts.
	 */
	public int updateItem(DatItem item, DatItem itemOld, boolean nested) {
		convertCurrency(item);
		try {
			Main.sync.beginTransaction();

			// Update item
			values.clear();
			values.put("ACCOUNT", item.account);
			values.put("TARGET", item.target);
			values.put("PAYEE", item.payee);
			values.put("REASON", item.reason);
			values.put("CATEGORY", item.category);
			values.put("SUBCATEGORY", item.subcategory);
			values.put("NOTE", item.note);
			values.put("DATE", item.date);
			values.put("TYPE", item.getType());
			values.put("AMOUNT_ACCOUNT", item.amountAccount);
			values.put("AMOUNT_INCOME", item.amountIncome);
			values.put("AMOUNT_EXPENSE", item.amountExpense);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(item.rowid);
			Main.sync.update("ITEM", values, where, whereArgs1);

			if (nested) {
				// Revert balance of old entry
				if (itemOld != null) {
					// itemOld is null when the row did not exist before; then only the new amount
					// is applied.
					DatAccount datAccount = getAccount(itemOld.account);
					if (datAccount != null) {
						values.clear();
						values.put("BALANCE", datAccount.balance
								+ (itemOld.type == 2 ? -itemOld.amountAccount : itemOld.amountAccount));
						where = "ACCOUNT=?";
						whereArgs1[0] = itemOld.account;
						Main.sync.update("ACCOUNT", values, where, whereArgs1);
					}
				}

				// Apply balance of new entry
				DatAccount datAccount = getAccount(item.account);
				// The account is read again after the revert, so when the old and new account are
				// the same, the second step starts from the reverted balance. For example, 1000
				// with an old type 1 entry of 500 goes to 1500, and a new type 1 entry of 700 then
				// leaves 800.
				if (datAccount != null) {
					values.clear();
					values.put("BALANCE", datAccount.balance
							+ (item.type == 2 ? item.amountAccount : -item.amountAccount));
					where = "ACCOUNT=?";
					whereArgs1[0] = item.account;
					Main.sync.update("ACCOUNT", values, where, whereArgs1);
				}
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Rewrites only TYPE with item.getType(), leaving amounts and balances unchanged; the rowid
	 * goes into the string because it is a number.
	 */
	public int updateItemStatus(DatItem item) {
		try {
			Main.sync.beginTransaction();

			values.clear();
			values.put("TYPE", item.getType());
			where = "ROWID=" + String.valueOf(item.rowid);
			Main.sync.update("ITEM", values, where, null);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Builds the counter entry on the other account for a transfer line without a target. The
	 * source's subcategory names the receiving account, and the source account goes into the
	 * counter entry's subcategory; getItemTo searches for exactly this pairing. The entry is
	 * always type 2, so insertItem adds it to the receiving account's balance.
	 */
	public int insertItemTo(DatItem item) {
		DatItem subItem = new DatItem();
		subItem.type = 2;
		subItem.account = item.subcategory;
		subItem.subcategory = item.account;
		subItem.reason = item.reason;
		subItem.payee = item.category;
		subItem.category = item.category;
		subItem.note = item.note;
		subItem.date = item.date;
		// The amount comes from income when that is set, otherwise from expense, so a line with
		// expense 300 gives amountAccount 300 and income 300 before insertItem passes it through
		// convertCurrency.
		if (item.amountIncome != 0) {
			subItem.amountAccount = item.amountIncome;
			subItem.amountIncome = item.amountIncome;
			subItem.amountExpense = item.amountExpense;
		} else {
			subItem.amountAccount = item.amountExpense;
			subItem.amountIncome = item.amountExpense;
			subItem.amountExpense = 0;
		}

		return insertItem(subItem, true, false, true);
	}

	// Select accounts
	public Vector<DatAccount> getAccounts(boolean showAll) {
		// Lists accounts sorted by name; without showAll, accounts whose STATE is 1 are left out.
		Vector<DatAccount> vector = new Vector<DatAccount>();
		DatAccount datAccount;
		String[] columns = { "ACCOUNT", "CURRENCY", "RECENT_PAYEE", "NOTE", "BALANCE", "STATE", "ROWID" };
		where = null;
		if (!showAll)
			where = "STATE <> 1";
		try {
			Cursor c = db.query("ACCOUNT", columns, where, null, null, null, "ACCOUNT");
			if (c.moveToFirst()) {
				do {
					datAccount = new DatAccount();
					datAccount.account = c.getString(0);
					datAccount.currency = c.getString(1);
					datAccount.recentPayee = c.getString(2);
					datAccount.note = c.getString(3);
					datAccount.balance = c.getLong(4);
					datAccount.state = c.getInt(5);
					datAccount.rowid = c.getLong(6);
					vector.add(datAccount);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select list of accounts (strings only)
	public Vector<String> getAccountStrings(boolean showAll) {
		// Lists account names in sorted order. With showAll, the localized all-accounts label
		// comes first; getItems(String, int, int) recognizes that label and treats it as no
		// account filter.
		Vector<String> vector = new Vector<String>();
		String[] columns = { "ACCOUNT" };
		if (showAll)
			vector.add(Main.res.getString(R.string.allAccounts1));
		try {
			Cursor c = db.query("ACCOUNT", columns, null, null, null, null, "ACCOUNT");
			if (c.moveToFirst()) {
				do {
					vector.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select one account by rowid
	public DatAccount getAccount(long rowid) {
		// Returns null when no account has this rowid; the rowid is put straight into the
		// selection because it is a number.
		DatAccount datAccount = null;
		String[] columns = { "ACCOUNT", "CURRENCY", "RECENT_PAYEE", "NOTE", "BALANCE", "STATE" };
		try {
			Cursor c = db.query("ACCOUNT", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datAccount = new DatAccount();
				datAccount.account = c.getString(0);
				datAccount.currency = c.getString(1);
				datAccount.recentPayee = c.getString(2);
				datAccount.note = c.getString(3);
				datAccount.balance = c.getLong(4);
				datAccount.state = c.getInt(5);
				datAccount.rowid = rowid;
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datAccount);
	}

	// Select one account by account name
	public DatAccount getAccount(String account) {
		// Looks up an account by its unique ACCOUNT name and returns null when absent; it
		// overwrites the shared where and whereArgs1.
		DatAccount datAccount = null;
		String[] columns = { "ACCOUNT", "CURRENCY", "RECENT_PAYEE", "NOTE", "BALANCE", "STATE", "ROWID" };
		try {
			where = "ACCOUNT=?";
			whereArgs1[0] = account;
			Cursor c = db.query("ACCOUNT", columns, where, whereArgs1, null, null, null);
			if (c.moveToFirst()) {
				datAccount = new DatAccount();
				datAccount.account = c.getString(0);
				datAccount.currency = c.getString(1);
				datAccount.recentPayee = c.getString(2);
				datAccount.note = c.getString(3);
				datAccount.balance = c.getLong(4);
				datAccount.state = c.getInt(5);
				datAccount.rowid = c.getLong(6);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datAccount);
	}

	// Select targets
	public Vector<DatTarget> getTargets(boolean showAll) {
		// Without showAll, only targets with STATE 0 or 2 are listed.
		Vector<DatTarget> vector = new Vector<DatTarget>();
		DatTarget datTarget;
		String[] columns = { "TARGET", "CURRENCY", "RECENT_CATEGORY", "NOTE", "STATE", "ROWID" };
		where = null;
		if (!showAll)
			where = "STATE=0 OR STATE=2";
		try {
			Cursor c = db.query("TARGET", columns, where, null, null, null, "TARGET");
			if (c.moveToFirst()) {
				do {
					datTarget = new DatTarget();
					datTarget.target = c.getString(0);
					datTarget.currency = c.getString(1);
					datTarget.recentCategory = c.getString(2);
					datTarget.note = c.getString(3);
					datTarget.state = c.getInt(4);
					datTarget.rowid = c.getLong(5);
					vector.add(datTarget);
				} while (c.moveToNext());
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select one target by rowid
	public DatTarget getTarget(long rowid) {
		DatTarget datTarget = null;
		String[] columns = { "TARGET", "CURRENCY", "RECENT_CATEGORY", "NOTE", "STATE" };
		try {
			Cursor c = db.query("TARGET", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datTarget = new DatTarget();
				datTarget.target = c.getString(0);
				datTarget.currency = c.getString(1);
				datTarget.recentCategory = c.getString(2);
				datTarget.note = c.getString(3);
				datTarget.state = c.getInt(4);
				datTarget.rowid = rowid;
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datTarget);
	}

	// Select one target by target name
	public DatTarget getTarget(String target) {
		// Used by getTotals to keep only targets whose STATE is 0; returns null when no target has
		// the name.
		DatTarget datTarget = null;
		String[] columns = { "TARGET", "CURRENCY", "RECENT_CATEGORY", "NOTE", "STATE", "ROWID" };
		try {
			where = "TARGET=?";
			whereArgs1[0] = target;
			Cursor c = db.query("TARGET", columns, where, whereArgs1, null, null, null);
			if (c.moveToFirst()) {
				datTarget = new DatTarget();
				datTarget.target = c.getString(0);
				datTarget.currency = c.getString(1);
				datTarget.recentCategory = c.getString(2);
				datTarget.note = c.getString(3);
				datTarget.state = c.getInt(4);
				datTarget.rowid = c.getLong(5);
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datTarget);
	}

	// Select targets (strings only)
	public Vector<String> getTargetStrings(boolean firstEmpty) {
		// With firstEmpty, an empty string leads the list, the same value deleteTarget writes
		// where a target is removed.
		Vector<String> vector = new Vector<String>();
		String[] columns = { "TARGET" };
		if (firstEmpty)
			vector.add("");
		try {
			Cursor c = db.query("TARGET", columns, null, null, null, null, "TARGET");
			if (c.moveToFirst()) {
				do {
					vector.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select categories for edit
	public Vector<DatCategory> getCategories(boolean showAll) {
		// Grouped by CATEGORY because the same name can exist once per TYPE (CATEGORY_PRI). Each
		// name therefore appears once, with values taken from one of its rows.
		Vector<DatCategory> vector = new Vector<DatCategory>();
		DatCategory datCategory;
		String[] columns = { "CATEGORY", "RECENT_SUBCATEGORY", "NOTE", "STATE", "ROWID" };
		where = null;
		if (!showAll)
			where = "STATE=0";
		try {
			Cursor c = db.query("CATEGORY", columns, where, null, "CATEGORY", null, "CATEGORY");
			if (c.moveToFirst()) {
				do {
					datCategory = new DatCategory();
					datCategory.category = c.getString(0);
					datCategory.recentSubcategory = c.getString(1);
					datCategory.note = c.getString(2);
					datCategory.state = c.getInt(3);
					datCategory.rowid = c.getLong(4);
					vector.add(datCategory);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select one category by category name
	public DatCategory getCategory(String category) {
		// Matches by name across all TYPE values and takes the first row found; returns null when
		// absent.
		DatCategory datCategory = null;
		String[] columns = { "RECENT_SUBCATEGORY", "NOTE", "STATE", "ROWID" };
		try {
			where = "CATEGORY=?";
			whereArgs1[0] = category;
			Cursor c = db.query("CATEGORY", columns, where, whereArgs1, null, null, null);
			if (c.moveToFirst()) {
				datCategory = new DatCategory();
				datCategory.category = category;
				datCategory.recentSubcategory = c.getString(0);
				datCategory.note = c.getString(1);
				datCategory.state = c.getInt(2);
				datCategory.rowid = c.getLong(3);
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datCategory);
	}

	// Select one category by rowid
	public DatCategory getCategory(long rowid) {
		DatCategory datCategory = null;
		String[] columns = { "CATEGORY", "RECENT_SUBCATEGORY", "NOTE", "STATE" };
		try {
			Cursor c = db.query("CATEGORY", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datCategory = new DatCategory();
				datCategory.category = c.getString(0);
				datCategory.recentSubcategory = c.getString(1);
				datCategory.note = c.getString(2);
				datCategory.state = c.getInt(3);
				datCategory.rowid = rowid;
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datCategory);
	}

	// Select subcategories for edit
	public Vector<DatSubcategory> getSubcategories(String category, boolean showAll) {
		// Lists the subcategories of one category sorted by name; without showAll, only rows with
		// STATE 0.
		Vector<DatSubcategory> vector = new Vector<DatSubcategory>();
		DatSubcategory datSubcategory;
		String[] columns = { "SUBCATEGORY", "NOTE", "STATE", "ROWID" };
		where = "CATEGORY=?";
		whereArgs1[0] = category;
		if (!showAll)
			where = where + " AND STATE=0";
		try {
			Cursor c = db.query("SUBCATEGORY", columns, where, whereArgs1, null, null, "SUBCATEGORY");
			if (c.moveToFirst()) {
				do {
					datSubcategory = new DatSubcategory();
					datSubcategory.category = category;
					datSubcategory.subcategory = c.getString(0);
					datSubcategory.note = c.getString(1);
					datSubcategory.state = c.getInt(2);
					datSubcategory.rowid = c.getLong(3);
					vector.add(datSubcategory);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select one subcategory by rowid
	public DatSubcategory getSubcategory(long rowid) {
		DatSubcategory datSubcategory = null;
		String[] columns = { "CATEGORY", "SUBCATEGORY", "NOTE", "STATE" };
		try {
			Cursor c = db.query("SUBCATEGORY", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datSubcategory = new DatSubcategory();
				datSubcategory.category = c.getString(0);
				datSubcategory.subcategory = c.getString(1);
				datSubcategory.note = c.getString(2);
				datSubcategory.state = c.getInt(3);
				datSubcategory.rowid = rowid;
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datSubcategory);
	}

	// Select budgets for edit
	public Vector<DatBudget> getBudgets(String target, String category, String subcategory) {
		// Filters are nested: category applies only with a target, and subcategory only with a
		// category. whereArgs switches to the array that matches the placeholder count, so target
		// and category bind whereArgs2. An empty or null target lists all budgets.
		Vector<DatBudget> vector = new Vector<DatBudget>();
		DatBudget datBudget;
		String[] columns = { "TARGET", "CATEGORY", "SUBCATEGORY", "NOTE", "FROM_DATE", "AMOUNT", "ROWID" };
		where = null;
		whereArgs = null;
		if (target != null && target.length() > 0) {
			where = "TARGET=?";
			whereArgs = whereArgs1;
			whereArgs1[0] = target;
			if (category.length() > 0) {
				where = where + " AND CATEGORY=?";
				whereArgs = whereArgs2;
				whereArgs2[0] = target;
				whereArgs2[1] = category;
				if (subcategory.length() > 0) {
					where = where + " AND SUBCATEGORY=?";
					whereArgs = whereArgs3;
					whereArgs3[0] = target;
					whereArgs3[1] = category;
					whereArgs3[2] = subcategory;
				}
			}
		}
		try {
			Cursor c = db.query("BUDGET", columns, where, whereArgs, null, null,
					"TARGET, CATEGORY, SUBCATEGORY, FROM_DATE");
			if (c.moveToFirst()) {
				do {
					datBudget = new DatBudget();
					datBudget.target = c.getString(0);
					datBudget.category = c.getString(1);
					datBudget.subcategory = c.getString(2);
					datBudget.note = c.getString(3);
					datBudget.fromDate = c.getInt(4);
					datBudget.amount = c.getLong(5);
					datBudget.rowid = c.getLong(6);
					vector.add(datBudget);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select budget for total
	public int getBudgets(DatTotal datTotal, int date) {
		// Fills datTotal's budgetMonth and budgetYear from the budget rows for its exact target,
		// category and subcategory that start on or before date. Rows arrive in FROM_DATE order
		// and each overwrites the previous one of its kind, so the latest monthly and latest
		// yearly amounts win.
		String[] columns = { "FROM_DATE", "AMOUNT" };
		where = "TARGET=? AND CATEGORY=? AND SUBCATEGORY=? AND FROM_DATE <=?";
		whereArgs4[0] = datTotal.target;
		whereArgs4[1] = datTotal.category;
		whereArgs4[2] = datTotal.subcategory;
		whereArgs4[3] = String.valueOf(date);

		try {
			Cursor c = db.query("BUDGET", columns, where, whereArgs4, null, null, "FROM_DATE");
			if (c.moveToFirst()) {
				do {
					int fromDate = c.getInt(0);
					long amount = c.getLong(1);
					// A FROM_DATE that is a multiple of 10000 sets the yearly budget and any other
					// value the monthly one; for example, 30000 goes to budgetYear and 30400 to
					// budgetMonth.
					if (fromDate % 10000 != 0)
						datTotal.budgetMonth = amount;
					else
						datTotal.budgetYear = amount;
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		}

		return 0;
	}

	// Merge budgets into list of totals
	public int getBudgets(Vector<DatTotal> vector, String target, String category, int date, int level) {
		// Merges budget rows into a list of totals sorted by target, category and subcategory. A
		// row with the same three names updates that total's budget fields. Otherwise a new total
		// is inserted at its sorted place if its depth matches, where depth is 1, 2 or 3 for the
		// deepest non-empty name.
		String[] columns = { "TARGET", "CATEGORY", "SUBCATEGORY", "FROM_DATE", "AMOUNT"};
		where = "FROM_DATE <= " + date;
		whereArgs = null;
		if (target != null && target.length() > 0) {
			where = where + " AND TARGET=?";
			whereArgs = whereArgs1;
			whereArgs1[0] = target;
			// A null category means all categories of the target, while an empty string would
			// select only rows with no category.
			if (category != null) {
				where = where + " AND CATEGORY=?";
				whereArgs = whereArgs2;
				whereArgs2[0] = target;
				whereArgs2[1] = category;
			}
		}

		try {
			// The sort order matches the list's order, and within one key FROM_DATE ascends, so
			// the latest budget of each kind is applied last.
			Cursor c = db.query("BUDGET", columns, where, whereArgs, null, null, "TARGET, CATEGORY, SUBCATEGORY, FROM_DATE");
			if (c.moveToFirst()) {
				do {
					String dbTarget = c.getString(0);
					String dbCategory = c.getString(1);
					String dbSubcategory = c.getString(2);
					int dbFromDate = c.getInt(3);
					long dbAmount = c.getLong(4);
					int dbLevel = 0;
					if (dbSubcategory.length() > 0)
						dbLevel = 3;
					else if (dbCategory.length() > 0)
						dbLevel = 2;
					else if (dbTarget.length() > 0)
						dbLevel = 1;
					
					// Find row in list
					int i = 0;
					boolean bNotFound = true;
					// Walks the sorted list up to the first total that is not smaller than the
					// budget row; i ends as the insertion index.
					for (DatTotal datTotal : vector) {
						int compTarget = datTotal.target.compareTo(dbTarget);
						int compCategory = datTotal.category.compareTo(dbCategory);
						int compSubcategory = datTotal.subcategory.compareTo(dbSubcategory);
						if (compTarget == 0) {
							if (compCategory == 0) {
								if (compSubcategory == 0) {
									// Update row
									if (dbFromDate % 10000 != 0)
										datTotal.budgetMonth = dbAmount;
									else
										datTotal.budgetYear = dbAmount;
									bNotFound = false;
									break;
								} else if (compSubcategory > 0)
									break;
							} else if (compCategory > 0)
								break;
						} else if (compTarget > 0)
							break;
						
						// level is replaced by the depth of each total passed, so a new row is
						// inserted only if it is as deep as the total just before its place, or as
						// deep as the caller's level when none precedes it. For example, totals
						// Home/Car and Home/Food at depth 2 and a budget Home/Fuel give i = 2 and
						// an insert at the end.
						if (datTotal.subcategory.length() > 0)
							level = 3;
						else if (datTotal.category.length() > 0)
							level = 2;
						else if (datTotal.target.length() > 0)
							level = 1;
						i ++;
					}
					
					// Create new row if necessary
					if (bNotFound && dbLevel == level) {
						DatTotal datTotal = new DatTotal();
						datTotal.target = dbTarget;
						datTotal.category = dbCategory;
						datTotal.subcategory = dbSubcategory;
						if (dbFromDate % 10000 != 0)
							datTotal.budgetMonth = dbAmount;
						else
							datTotal.budgetYear = dbAmount;
						
						// A second budget row for the same key then finds this new total and only
						// updates it.
						vector.add(i, datTotal);
					}
					
					
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		}

		return 0;
	}	
	
	// Select one budget by rowid
	public DatBudget getBudget(long rowid) {
		DatBudget datBudget = null;
		String[] columns = { "TARGET", "CATEGORY", "SUBCATEGORY", "NOTE", "FROM_DATE", "AMOUNT" };
		try {
			Cursor c = db.query("BUDGET", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datBudget = new DatBudget();
				datBudget.target = c.getString(0);
				datBudget.category = c.getString(1);
				datBudget.subcategory = c.getString(2);
				datBudget.note = c.getString(3);
				datBudget.fromDate = c.getInt(4);
				datBudget.amount = c.getLong(5);
				datBudget.rowid = rowid;
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datBudget);
	}

	// Select one subcategory by category + subcategory
	public DatSubcategory getSubcategory(String category, String subcategory) {
		DatSubcategory datSubcategory = null;
		String[] columns = { "NOTE", "STATE", "ROWID" };
		where = "CATEGORY=? AND SUBCATEGORY=?";
		whereArgs2[0] = category;
		whereArgs2[1] = subcategory;
		try {
			Cursor c = db.query("SUBCATEGORY", columns, where, whereArgs2, null, null, null);
			if (c.moveToFirst()) {
				datSubcategory = new DatSubcategory();
				datSubcategory.category = category;
				datSubcategory.subcategory = subcategory;
				datSubcategory.note = c.getString(0);
				datSubcategory.state = c.getInt(1);
				datSubcategory.rowid = c.getLong(2);
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datSubcategory);
	}

	// Select one payee by payee name and type
	public DatPayee getPayee(String payee, int type) {
		// Returns null when no payee has this name and type.
		DatPayee datPayee = null;
		String[] columns = { "RECENT_TARGET", "RECENT_CATEGORY", "RECENT_SUBCATEGORY", "RECENT_REASON", "NOTE",
				"ROWID" };
		where = "PAYEE=? AND TYPE=?";
		whereArgs2[0] = payee;
		whereArgs2[1] = String.valueOf(type);
		try {
			Cursor c = db.query("PAYEE", columns, where, whereArgs2, null, null, null);
			if (c.moveToFirst()) {
				datPayee = new DatPayee();
				datPayee.payee = payee;
				datPayee.type = type;
				datPayee.recentTarget = c.getString(0);
				datPayee.recentCategory = c.getString(1);
				datPayee.recentSubcategory = c.getString(2);
				datPayee.recentReason = c.getString(3);
				datPayee.note = c.getString(4);
				datPayee.rowid = c.getLong(5);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datPayee);
	}

	// Select one payee by rowid
	public DatPayee getPayee(long rowid) {
		DatPayee datPayee = null;
		String[] columns = { "PAYEE", "RECENT_TARGET", "RECENT_CATEGORY", "RECENT_SUBCATEGORY", "RECENT_REASON", "NOTE",
				"TYPE" };
		try {
			Cursor c = db.query("PAYEE", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datPayee = new DatPayee();
				datPayee.payee = c.getString(0);
				datPayee.recentTarget = c.getString(1);
				datPayee.recentCategory = c.getString(2);
				datPayee.recentSubcategory = c.getString(3);
				datPayee.recentReason = c.getString(4);
				datPayee.note = c.getString(5);
				datPayee.type = c.getInt(6);
				datPayee.rowid = rowid;
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datPayee);
	}

	// Select payees for select
	public Vector<DatPayee> getPayees(int type, String payee) {
		// Lists payees sorted by name for a picker and rebuilds sectionList. A type above 0 limits
		// the query to that TYPE, and rows with TYPE 3 are left out unless type is negative. payee
		// only switches filtering on; the text matched against name and note is Main.searchText.
		Vector<DatPayee> vector = new Vector<DatPayee>();
		sectionList = new Vector<DatSection>();
		DatPayee datPayee;
		DatSection datSection = null;

		String[] columns = { "PAYEE", "RECENT_TARGET", "RECENT_CATEGORY", "RECENT_SUBCATEGORY", "RECENT_REASON",
				"NOTE", "TYPE", "ROWID" };
		// This local where shadows the shared field, so the query here leaves the shared one
		// untouched.
		String where = null;

		if (type > 0)
			where = "TYPE=" + String.valueOf(type);
		int position = -1;
		try {
			Cursor c = db.query("PAYEE", columns, where, null, null, null, "PAYEE");
			if (c.moveToFirst()) {
				do {
					datPayee = new DatPayee();
					datPayee.payee = c.getString(0);
					datPayee.recentTarget = c.getString(1);
					datPayee.recentCategory = c.getString(2);
					datPayee.recentSubcategory = c.getString(3);
					datPayee.recentReason = c.getString(4);
					datPayee.note = c.getString(5);
					datPayee.type = c.getInt(6);
					datPayee.rowid = c.getLong(7);

					// Add transfer payees only if type is negative
					if ((datPayee.type == 3 && type >= 0))
						continue;

					// Rows with an empty or null name are never listed; continue inside this
					// do-while still goes through moveToNext.
					if (datPayee.payee != null && datPayee.payee.length() > 0
							&& (payee == null || payee.length() == 0 || datPayee.payee.toLowerCase().contains(Main.searchText)
									|| datPayee.note.toLowerCase().contains(Main.searchText))) {
						vector.add(datPayee);
						position++;

						// Prepare sections
						if (datSection == null || datSection.letter != datPayee.payee.charAt(0)) {
							// A section starts whenever the first character differs from the
							// previous section's, so Alpha, Apex and Bakery give sections A at 0
							// and B at 2. The comparison is case-sensitive, so a lowercase initial
							// opens its own section.
							datSection = new DatSection(datPayee.payee.charAt(0), position);
							sectionList.add(datSection);
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		return (vector);
	}

	// Select single reason
	public DatReason getReason(String payee, int type, String reason) {
		// Fills total with the sum of the reason's split template lines, read through a second
		// query.
		DatReason datReason = null;
		String[] columns = { "NOTE", "ROWID" };
		where = "PAYEE=? AND REASON=? AND TYPE=" + String.valueOf(type);
		whereArgs2[0] = payee;
		whereArgs2[1] = reason;
		try {
			Cursor c = db.query("REASON", columns, where, whereArgs2, null, null, null);
			if (c.moveToFirst()) {
				datReason = new DatReason();
				datReason.payee = payee;
				datReason.type = type;
				datReason.reason = reason;
				datReason.note = c.getString(0);
				datReason.rowid = c.getLong(1);
				datReason.total = getSplitItemsTotal(payee, type, reason);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datReason);
	}

	// Select single reason by rowid
	public DatReason getReason(long rowid) {
		DatReason datReason = null;
		String[] columns = { "PAYEE", "REASON", "NOTE", "TYPE" };
		try {
			Cursor c = db.query("REASON", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datReason = new DatReason();
				datReason.payee = c.getString(0);
				datReason.reason = c.getString(1);
				datReason.note = c.getString(2);
				datReason.type = c.getInt(3);
				datReason.rowid = rowid;
				datReason.total = getSplitItemsTotal(datReason.payee, datReason.type, datReason.reason);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datReason);
	}

	// Select reasons
	public Vector<DatReason> getReasons(String payee, int type) {
		// getSplitItemsTotal runs a second query for each reason while this cursor is open. It
		// overwrites only whereArgs3, and this query's arguments were already bound when the
		// cursor was created.
		Vector<DatReason> vector = new Vector<DatReason>();
		DatReason datReason;
		String[] columns = { "REASON", "NOTE", "ROWID" };
		where = "PAYEE=? AND TYPE=" + String.valueOf(type);
		whereArgs1[0] = payee;
		try {
			Cursor c = db.query("REASON", columns, where, whereArgs1, null, null, "REASON");
			if (c.moveToFirst()) {
				do {
					datReason = new DatReason();
					datReason.payee = payee;
					datReason.type = type;
					datReason.reason = c.getString(0);
					datReason.note = c.getString(1);
					datReason.rowid = c.getLong(2);
					datReason.total = getSplitItemsTotal(payee, type, datReason.reason);
					vector.add(datReason);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select items by target, category, subcategory, payee
	public Vector<DatItem> getItems(String target, String category, String subcategory, String payee, int fromDate,
			int toDate) {
		// Lists items for a report, newest date first, narrowing by target, then category,
		// subcategory and payee. Without a target, category (with optional subcategory) or else
		// payee narrows on its own. The static balance is set to income minus expense over the
		// rows.
		Vector<DatItem> vector = new Vector<DatItem>();
		DatItem datItem, datItemPrevious = null;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE", "TYPE",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };
		where = "";
		// Holds the joiner needed before the date range; it stays empty when no name filter was
		// added.
		String where1 = "";
		whereArgs = null;
		balance = 0;
		if (target != null) {
			where = "TARGET=?";
			where1 = " AND ";
			whereArgs = whereArgs1;
			whereArgs1[0] = target;
			if (category != null) {
				where = where + " AND CATEGORY=?";
				whereArgs = whereArgs2;
				whereArgs2[0] = target;
				whereArgs2[1] = category;
				if (subcategory != null) {
					where = where + " AND SUBCATEGORY=?";
					whereArgs = whereArgs3;
					whereArgs3[0] = target;
					whereArgs3[1] = category;
					whereArgs3[2] = subcategory;
					if (payee != null) {
						where = where + " AND PAYEE=?";
						whereArgs = whereArgs4;
						whereArgs4[0] = target;
						whereArgs4[1] = category;
						whereArgs4[2] = subcategory;
						whereArgs4[3] = payee;
					}
				}
			}
		} else if (category != null) {
			where = "CATEGORY=?";
			where1 = " AND ";
			whereArgs = whereArgs1;
			whereArgs1[0] = category;
			if (subcategory != null) {
				where = where + " AND SUBCATEGORY=?";
				whereArgs = whereArgs2;
				whereArgs2[0] = category;
				whereArgs2[1] = subcategory;
			}
		} else if (payee != null) {
			where = "PAYEE=?";
			where1 = " AND ";
			whereArgs = whereArgs1;
			whereArgs1[0] = payee;
		}
		// A toDate of 0 or less means no date range.
		if (toDate > 0)
			where = where + where1 + "DATE BETWEEN " + fromDate + " AND " + toDate;
		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs, null, null, "DATE DESC, PAYEE, REASON");
			if (c.moveToFirst()) {
				do {
					datItem = new DatItem();
					datItem.account = c.getString(0);
					datItem.target = c.getString(1);
					datItem.reason = c.getString(2);
					datItem.payee = c.getString(3);
					datItem.category = c.getString(4);
					datItem.subcategory = c.getString(5);
					datItem.note = c.getString(6);
					datItem.date = c.getInt(7);
					datItem.setType(c.getInt(8));
					datItem.amountAccount = c.getLong(9);
					datItem.amountIncome = c.getLong(10);
					datItem.amountExpense = c.getLong(11);
					datItem.rowid = c.getLong(12);
					vector.add(datItem);
					// Sum totals
					if (datItemPrevious == null || datItem.date != datItemPrevious.date) {
						// The first item of each date collects that date's totals; later items of
						// the same date add into it through datItemPrevious.
						datItemPrevious = datItem;
						datItem.totalExpense = 0;
						datItem.totalIncome = 0;
						datItem.totalAccount = 0;
						datItem.noTotalItem = false;
					}
					balance += datItem.amountIncome;
					balance -= datItem.amountExpense;
					datItemPrevious.totalExpense += datItem.amountExpense;
					datItemPrevious.totalIncome += datItem.amountIncome;
					// totalAccount adds amountAccount for rows with income and subtracts it for
					// the others; a date with a 500 income row and a 200 row without income gets
					// 300.
					if (datItem.amountIncome != 0)
						datItemPrevious.totalAccount += datItem.amountAccount;
					else
						datItemPrevious.totalAccount -= datItem.amountAccount;

				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select items by account
	public Vector<DatItem> getItems(String account, int fromDate, int toDate) {
		// Lists the items of one account, or of every account when account is null, empty or the
		// all-accounts label; in the label case, rows sort by account first.
		Vector<DatItem> vector = new Vector<DatItem>();
		DatItem datItem;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE", "TYPE",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };
		where = "";
		String where1 = "";
		whereArgs = null;
		String sort = "DATE, PAYEE, REASON";
		// The label compared here is the one getAccountStrings puts first, so choosing it in a
		// list means no account filter.
		if (account != null && account.equals(Main.res.getString(R.string.allAccounts1))) {
			account = "";
			sort = "ACCOUNT, DATE, PAYEE, REASON";
		}
		if (account != null && account.length() > 0) {
			where = "ACCOUNT=?";
			where1 = " AND ";
			whereArgs = whereArgs1;
			whereArgs1[0] = account;
		}
		if (toDate > 0) {
			where = where + where1 + "DATE BETWEEN " + fromDate + " AND " + toDate;
		}
		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs, null, null, sort);
			if (c.moveToFirst()) {
				do {
					datItem = new DatItem();
					datItem.account = c.getString(0);
					datItem.target = c.getString(1);
					datItem.reason = c.getString(2);
					datItem.payee = c.getString(3);
					datItem.category = c.getString(4);
					datItem.subcategory = c.getString(5);
					datItem.note = c.getString(6);
					datItem.date = c.getInt(7);
					datItem.setType(c.getInt(8));
					datItem.amountAccount = c.getLong(9);
					datItem.amountIncome = c.getLong(10);
					datItem.amountExpense = c.getLong(11);
					datItem.rowid = c.getLong(12);
					vector.add(datItem);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select items for account list
	public Vector<DatItem> getItemsAccount(String account, String payee, int fromDate, int toDate) {
		// Lists items for the account screen, newest first. A negative toDate turns fromDate into
		// a count of dates to show; otherwise fromDate and toDate bound the range. The first item
		// of each date gets that date's totals and, in balance, the account movement of all newer
		// rows read before it.
		int numDays = toDate < 0 ? fromDate : -1;
		Vector<DatItem> vector = new Vector<DatItem>();
		DatItem datItem, datItemPrevious = null;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE", "TYPE",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };
		where = null;
		String where1 = "";
		whereArgs = null;
		String limit = null;
		// Caps the query at ten rows per requested date, so 7 dates read at most 70 rows;
		// Main.unlimitedDays or more reads without a limit.
		if (numDays > 0 && numDays < Main.unlimitedDays)
			limit = String.valueOf(numDays * 10);
		balance = 0;
		long amount = 0;
		int nDays = 0;
		// Filter by account if given
		if (account != null) {
			where = "ACCOUNT=?";
			// For an account, where1 stays empty because the date branch below appends its own
			// AND.
			whereArgs = whereArgs1;
			whereArgs1[0] = account;
			// else filter by payee if given
		} else if (payee != null) {
			where = "PAYEE=?";
			where1 = " AND ";
			whereArgs = whereArgs1;
			whereArgs1[0] = payee;
		}
		// Use date range
		if (toDate > 0) {
			// For an account, read all items after fromDate
			if (account != null)
				where = where + " AND DATE > " + fromDate;
			else
				where = (where == null ? "" : where + where1) + "DATE BETWEEN " + fromDate + " AND " + toDate;
		}
		// With an account, the range is only DATE > fromDate, and rows after toDate are read but
		// not listed, so the running amount still includes them. When where stays null, whereArgs
		// is not passed.
		try {
			Cursor c = db.query("ITEM", columns, where, where == null ? null : whereArgs, null, null,
					"DATE DESC, AMOUNT_ACCOUNT DESC", limit);
			if (c.moveToFirst()) {
				// bAdd keeps the result of the most recent search test. A row that is not tested
				// (amountAccount 0, or after toDate) leaves it unchanged, and the loop checks
				// before each row whether numDays dates have already been counted.
				boolean bAdd = true;
				do {
					// Stop after the requested number of days
					if (numDays > 0 && nDays >= numDays)
						break;
					datItem = new DatItem();
					datItem.account = c.getString(0);
					datItem.target = c.getString(1);
					datItem.reason = c.getString(2);
					datItem.payee = c.getString(3);
					datItem.category = c.getString(4);
					datItem.subcategory = c.getString(5);
					datItem.note = c.getString(6);
					datItem.date = c.getInt(7);
					datItem.setType(c.getInt(8));
					datItem.amountAccount = c.getLong(9);
					datItem.amountIncome = c.getLong(10);
					datItem.amountExpense = c.getLong(11);
					datItem.rowid = c.getLong(12);
					// Don't add entry if after toDate for an account
					if (datItem.amountAccount != 0 && (account == null || toDate <= 0 || datItem.date <= toDate)) {
						// don't add entry if doesn't match search
						bAdd = true;
						// Split lines (amountAccount 0) are never listed here, but they still
						// count in the totals below.
						if (Main.searchText.length() == 0 || datItem.payee.toLowerCase().contains(Main.searchText)
								|| datItem.reason.toLowerCase().contains(Main.searchText)
								|| datItem.note.toLowerCase().contains(Main.searchText)) {
							vector.add(datItem);
						} else
							bAdd = false;
					}
					// Sum totals
					if (datItemPrevious == null || datItem.date != datItemPrevious.date) {
						// A date's first row takes the running amount from before any row of that
						// date, so it reflects newer dates only.
						datItem.balance = amount;
						datItem.totalExpense = 0;
						datItem.totalIncome = 0;
						datItem.totalAccount = 0;
						datItem.noTotalItem = false;
						datItemPrevious = datItem;
						if (bAdd)
							nDays++;
					}
					// The static balance sums income minus expense. The local amount subtracts
					// type 2 amountAccount and adds every other type, the reverse of insertItem's
					// booking, so it undoes the balance changes of the rows read so far.
					balance += datItem.amountIncome;
					balance -= datItem.amountExpense;
					datItemPrevious.totalExpense += datItem.amountExpense;
					datItemPrevious.totalIncome += datItem.amountIncome;
					if (datItem.amountIncome != 0)
						datItemPrevious.totalAccount += datItem.amountAccount;
					else
						datItemPrevious.totalAccount -= datItem.amountAccount;
					// Sum amount
					if (datItem.type == 2)
						amount -= datItem.amountAccount;
					else
						amount += datItem.amountAccount;
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select single item/ header by rowid
	public DatItem getItem(long rowid) {
		// Returns null when no item has this rowid.
		DatItem datItem = null;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE", "TYPE",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE" };
		String where = "ROWID=" + rowid;

		try {
			Cursor c = db.query("ITEM", columns, where, null, null, null, null);
			if (c.moveToFirst()) {
				datItem = new DatItem();
				datItem.account = c.getString(0);
				datItem.target = c.getString(1);
				datItem.reason = c.getString(2);
				datItem.payee = c.getString(3);
				datItem.category = c.getString(4);
				datItem.subcategory = c.getString(5);
				datItem.note = c.getString(6);
				datItem.date = c.getInt(7);
				datItem.setType(c.getInt(8));
				datItem.amountAccount = c.getLong(9);
				datItem.amountIncome = c.getLong(10);
				datItem.amountExpense = c.getLong(11);
				datItem.rowid = rowid;
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datItem);
	}

	// Select header item for separate item (income / expense)
	public DatItem getItemHeader(DatItem item) {
		// A row with non-zero amountAccount is its own header and is returned unchanged.
		if (item.amountAccount != 0)
			return (item);

		DatItem datItem = item;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE", "TYPE",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };
		whereArgs5[0] = String.valueOf(item.date);
		whereArgs5[1] = item.account;
		whereArgs5[2] = item.payee;
		whereArgs5[3] = item.reason;
		whereArgs5[4] = String.valueOf(item.rowid);
		try {
			// The header is the nearest earlier row (highest rowid below this one) with the same
			// date, account, payee and reason and a non-zero amountAccount; if there is none, the
			// item itself is returned.
			Cursor c = db.query("ITEM", columns,
					"DATE=? AND ACCOUNT=? AND PAYEE=? AND REASON=? AND AMOUNT_ACCOUNT <> 0 AND ROWID<?", whereArgs5,
					null, null, "ROWID DESC");
			if (c.moveToFirst()) {
				datItem = new DatItem();
				datItem.account = c.getString(0);
				datItem.target = c.getString(1);
				datItem.reason = c.getString(2);
				datItem.payee = c.getString(3);
				datItem.category = c.getString(4);
				datItem.subcategory = c.getString(5);
				datItem.note = c.getString(6);
				datItem.date = c.getInt(7);
				datItem.setType(c.getInt(8));
				datItem.amountAccount = c.getLong(9);
				datItem.amountIncome = c.getLong(10);
				datItem.amountExpense = c.getLong(11);
				datItem.rowid = c.getLong(12);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datItem);
	}

	// Select corresponding counter item of a transfer
	public DatItem getItemTo(DatItem item) {
		// Finds the counter entry that insertItemTo made for a transfer line. It looks for a later
		// row with the same target and category, the source account in SUBCATEGORY, the source's
		// subcategory as account, and base type 2.
		DatItem datItem = null;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE", "TYPE",
				"AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };
		whereArgs4[0] = item.target;
		whereArgs4[1] = item.category;
		whereArgs4[2] = item.account;
		whereArgs4[3] = String.valueOf(item.rowid);

		Cursor c;
		try {
			c = db.query("ITEM", columns, "TARGET=? AND CATEGORY=? AND SUBCATEGORY=? AND ROWID>?", whereArgs4, null,
					null, "ROWID");
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return (datItem);
		}

		DatItem datItemRead = null;
		try {
			// At most 100 candidate rows are examined. When the 101st row is reached without a
			// match, the 100th row read is returned; with fewer rows and no match, the result is
			// null.
			int count = 100;
			if (c.moveToFirst()) {
				do {
					// After 100 items, return the last item read
					if (count-- <= 0) {
						datItem = datItemRead;
						break;
					}

					datItemRead = new DatItem();
					datItemRead.account = c.getString(0);
					datItemRead.target = c.getString(1);
					datItemRead.reason = c.getString(2);
					datItemRead.payee = c.getString(3);
					datItemRead.category = c.getString(4);
					datItemRead.subcategory = c.getString(5);
					datItemRead.note = c.getString(6);
					datItemRead.date = c.getInt(7);
					datItemRead.setType(c.getInt(8));
					datItemRead.amountAccount = c.getLong(9);
					datItemRead.amountIncome = c.getLong(10);
					datItemRead.amountExpense = c.getLong(11);
					datItemRead.rowid = c.getLong(12);
					if (datItemRead.type == 2 && datItemRead.account.equals(item.subcategory)
							&& datItemRead.subcategory.equals(item.account) && datItemRead.target.equals(item.target)
							&& datItemRead.category.equals(item.category)) {
						datItem = datItemRead;
						break;
					}
				} while (c.moveToNext());
			}
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			// On a read error, the row read last, or null, is returned.
			return (datItemRead);
		}
		try {
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datItem);
	}

	// Insert reminders
	public int insertReminders(DatReminder reminder, Vector<DatSplitItem> vecSplitItem) {
		// Remove trailing split item with negative rowid
		if (vecSplitItem != null && vecSplitItem.size() > 0
				&& vecSplitItem.lastElement().rowid < 0)
			vecSplitItem.remove(vecSplitItem.size() - 1);

		// Applies the same splitting rules as insertItems to reminders. A trailing negative-rowid
		// line is dropped, no lines stores the reminder as it is, and one line is folded into it.
		// Several lines become a header plus one REMINDER row per line in one transaction. No
		// counter entries are made for reminders.
		if (vecSplitItem == null || vecSplitItem.size() == 0)
			return insertReminder(reminder, true);

		if (vecSplitItem.size() == 1) {
			DatSplitItem splitItem = vecSplitItem.firstElement();
			reminder.target = splitItem.target;
			reminder.category = splitItem.category;
			reminder.subcategory = splitItem.subcategory;
			String note = reminder.note;
			reminder.note = splitItem.reasonItem;
			if (splitItem.note.length() > 0)
				reminder.note += "\n" + splitItem.note;
			if (note.length() > 0)
				reminder.note += "\n" + note;
			reminder.amountAccount = splitItem.amount;
			switch (reminder.type) {
			case 1:
				reminder.amountIncome = 0;
				reminder.amountExpense = splitItem.amount;
				break;
			case 2:
				reminder.amountIncome = splitItem.amount;
				reminder.amountExpense = 0;
				break;
			}

			int rc = insertReminder(reminder, true);

			return rc;
		}

		int rc = 0;
		try {
			Main.sync.beginTransaction();

			// Insert header
			reminder.amountExpense = 0;
			// The header keeps amountAccount and loses target, category and amounts, which is how
			// getSplitItems(DatReminder) and deleteReminder recognize it and find its lines.
			reminder.amountIncome = 0;
			reminder.target = "";
			reminder.category = "";
			reminder.subcategory = "";

			rc = insertReminder(reminder, false);
			// Insert split items
			if (rc == 0) {
				for (DatSplitItem splitItem : vecSplitItem) {
					DatReminder subReminder = new DatReminder();
					subReminder.account = reminder.account;
					subReminder.payee = reminder.payee;
					subReminder.reason = reminder.reason;
					subReminder.target = splitItem.target;
					subReminder.category = splitItem.category;
					subReminder.subcategory = splitItem.subcategory;
					subReminder.note = splitItem.reasonItem;
					if (splitItem.note.length() > 0)
						subReminder.note += "\n" + splitItem.note;
					subReminder.amountAccount = 0;
					subReminder.date = reminder.date;
					subReminder.type = reminder.type;
					switch (reminder.type) {
					case 1:
						subReminder.amountExpense = splitItem.amount;
						break;
					case 2:
						subReminder.amountIncome = splitItem.amount;
						break;
					}

					// Lines are inserted without their own transaction, so a failure ends this one
					// without marking it successful.
					rc = insertReminder(subReminder, false);
					if (rc != 0)
						break;
				}
			}

			if (rc == 0) {
				Main.sync.setTransactionSuccessful();
			}
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}

		return rc;
	}	
	
	/**
	 * Stores one REMINDER row; useTransaction false lets insertReminders group the header and its
	 * lines. TYPE is stored as given, with no getType step, so reminder queries compare TYPE
	 * directly.
	 */
	public int insertReminder(DatReminder reminder, boolean useTransaction) {
		try {
			if (useTransaction) Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(reminder.rowid));
			values.put("ACCOUNT", reminder.account);
			values.put("TARGET", reminder.target);
			values.put("PAYEE", reminder.payee);
			values.put("REASON", reminder.reason);
			values.put("CATEGORY", reminder.category);
			values.put("SUBCATEGORY", reminder.subcategory);
			values.put("NOTE", reminder.note);
			values.put("DATE", reminder.date);
			values.put("TYPE", reminder.type);
			values.put("STATUS", reminder.status);
			values.put("REP_CYCLE", reminder.repCycle);
			values.put("REP_COUNT", reminder.repCount);
			values.put("AMOUNT_ACCOUNT", reminder.amountAccount);
			values.put("AMOUNT_INCOME", reminder.amountIncome);
			values.put("AMOUNT_EXPENSE", reminder.amountExpense);
			Main.sync.insertOrThrow("REMINDER", null, values);

			if (useTransaction) Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			if (useTransaction) Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Saves an edited reminder. A reminder that had a target and gets no lines is updated in
	 * place. Every other case, including a former split header, is deleted with its lines and
	 * inserted again.
	 */
	public int updateReminders(DatReminder reminder, Vector<DatSplitItem> vecSplitItem) {
		// Get existing reminder
		DatReminder reminderOld = getReminder(reminder.rowid);
		if (reminderOld.target.length() != 0 && (vecSplitItem == null || vecSplitItem.size() == 0))
			return updateReminder(reminder, 0);
		
		// The delete and the reinsert run in separate transactions, so a failing insert leaves the
		// old reminder deleted and returns its error code.
		int rc = deleteReminder(reminder.rowid, reminderOld);
		if (rc == 0)
			rc = insertReminders(reminder, vecSplitItem);
		return rc;
	}
	
	/**
	 * Overwrites a reminder by rowid. A dateOld above 0 also moves that header's lines: rows with
	 * dateOld, the same type, account, payee and reason and a higher rowid get the new date.
	 */
	public int updateReminder(DatReminder reminder, int dateOld) {
		try {
			Main.sync.beginTransaction();

			values.clear();
			values.put("ACCOUNT", reminder.account);
			values.put("TARGET", reminder.target);
			values.put("PAYEE", reminder.payee);
			values.put("REASON", reminder.reason);
			values.put("CATEGORY", reminder.category);
			values.put("SUBCATEGORY", reminder.subcategory);
			values.put("NOTE", reminder.note);
			values.put("DATE", reminder.date);
			values.put("TYPE", reminder.type);
			values.put("STATUS", reminder.status);
			values.put("REP_CYCLE", reminder.repCycle);
			values.put("REP_COUNT", reminder.repCount);
			values.put("AMOUNT_ACCOUNT", reminder.amountAccount);
			values.put("AMOUNT_INCOME", reminder.amountIncome);
			values.put("AMOUNT_EXPENSE", reminder.amountExpense);

			// Update reminder
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(reminder.rowid);
			Main.sync.update("REMINDER", values, where, whereArgs1);
			
			// Update related split reminders
			if (dateOld > 0) {
				// Must run after the header update above, because the lines are found by the old
				// date passed in, not by what is now stored in the header.
				values.clear();
				values.put("DATE", reminder.date);
				where = "DATE=" + dateOld + " AND TYPE=" + reminder.type
						+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + reminder.rowid;
				whereArgs3[0] = reminder.account;
				whereArgs3[1] = reminder.payee;
				whereArgs3[2] = reminder.reason;
				Main.sync.update("REMINDER", values, where, whereArgs3);
			}

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		} catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	/**
	 * Deletes a reminder. If it is a header (non-zero amountAccount), it also deletes the lines
	 * after it with amountAccount 0, stopping at the next row that has an amount.
	 */
	public int deleteReminder(long rowid, DatReminder reminder) {
		if (reminder == null)
			reminder = getReminder(rowid);
		try {
			Main.sync.beginTransaction();

			// Delete reminder
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(rowid);
			Main.sync.delete("REMINDER", where, whereArgs1);

			// Find and delete related split reminders
			if (reminder != null && reminder.amountAccount != 0) {

				where = "DATE=" + reminder.date + " AND TYPE=" + reminder.type
						+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + reminder.rowid;
				whereArgs3[0] = reminder.account;
				whereArgs3[1] = reminder.payee;
				whereArgs3[2] = reminder.reason;
				String[] columns = { "ROWID", "AMOUNT_ACCOUNT" };
				Cursor c = db.query("REMINDER", columns, where, whereArgs3, null, null, "ROWID");
				if (c.moveToFirst())
					do {

						// A non-zero AMOUNT_ACCOUNT marks the next independent reminder, so its
						// rows and everything after them are kept.
						if (c.getLong(1) != 0)
							break;

						// Delete split reminder
						where = "ROWID=?";
						whereArgs1[0] = String.valueOf(c.getLong(0));
						Main.sync.delete("REMINDER", where, whereArgs1);
					} while (c.moveToNext());
				c.close();

			} // End - find related items
			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}

	// Select reminder by rowid
	public DatReminder getReminder(long rowid) {
		// Returns null when no reminder has this rowid.
		DatReminder reminder = null;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE",
				"TYPE", "STATUS", "REP_CYCLE", "REP_COUNT", "AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE" };
		String where = "ROWID=" + rowid;

		try {
			Cursor c = db.query("REMINDER", columns, where, null, null, null, null);
			if (c.moveToFirst()) {
				reminder = new DatReminder();
				reminder.account = c.getString(0);
				reminder.target = c.getString(1);
				reminder.reason = c.getString(2);
				reminder.payee = c.getString(3);
				reminder.category = c.getString(4);
				reminder.subcategory = c.getString(5);
				reminder.note = c.getString(6);
				reminder.date = c.getInt(7);
				reminder.type = c.getInt(8);
				reminder.status = c.getInt(9);
				reminder.repCycle = c.getInt(10);
				reminder.repCount = c.getInt(11);
				reminder.amountAccount = c.getLong(12);
				reminder.amountIncome = c.getLong(13);
				reminder.amountExpense = c.getLong(14);
				reminder.rowid = rowid;
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return reminder;
	}

	// Get reminders
	public Vector<DatReminder> getReminders(boolean all) {
		// Lists reminders by date, account, payee and reason. Rows with an amount act as headers
		// that collect the expense and income of the rows after them while date and currency stay
		// the same. Lines are listed only with all, or before any header exists. Without all,
		// Main.searchText filters by payee, reason or note.
		Vector<DatReminder> vecReminders = new Vector<DatReminder>();
		DatReminder reminderHeader = null, reminder;
		String[] columns = { "ACCOUNT", "TARGET", "REASON", "PAYEE", "CATEGORY", "SUBCATEGORY", "NOTE", "DATE",
				"TYPE", "STATUS", "REP_CYCLE", "REP_COUNT", "AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "ROWID" };
		// priorityDates come from Format. A header's titlePriority is the highest i from 5 down to
		// 1 for which date <= priorityDates[i], and 1 when none matches.
		int[] priorityDates = Format.getPriorityDates();
		try {
			Cursor c = db.query("REMINDER", columns, null, null, null, null, "DATE, ACCOUNT, PAYEE, REASON");
			if (c.moveToFirst()) {
				do {
					reminder = new DatReminder();
					reminder.account = c.getString(0);
					reminder.target = c.getString(1);
					reminder.reason = c.getString(2);
					reminder.payee = c.getString(3);
					reminder.category = c.getString(4);
					reminder.subcategory = c.getString(5);
					reminder.note = c.getString(6);
					reminder.date = c.getInt(7);
					reminder.type = c.getInt(8);
					reminder.status = c.getInt(9);
					reminder.repCycle = c.getInt(10);
					reminder.repCount = c.getInt(11);
					reminder.amountAccount = c.getLong(12);
					reminder.amountIncome = c.getLong(13);
					reminder.amountExpense = c.getLong(14);
					reminder.rowid = c.getLong(15);
					
					// Skip items not in filter
					if (!all && Main.searchText.length() > 0) {
						// continue inside this do-while goes to moveToNext, so a filtered row is
						// skipped without ending the loop.
						if (!reminder.payee.toLowerCase().contains(Main.searchText) &&
								!reminder.reason.toLowerCase().contains(Main.searchText) &&
								!reminder.note.toLowerCase().contains(Main.searchText))
							continue;
					}

					// Set currency
					if (reminder.account.length() > 0)
						reminder.currency = Main.getCurrencyAccount(reminder.account);
					else
						reminder.currency = Main.getCurrencyTarget(reminder.target);
					
					// Add description header
					if (reminder.amountAccount != 0 && (reminderHeader == null || reminder.date != reminderHeader.date ||
							!reminder.currency.equals(reminderHeader.currency))) {
						// A new header starts at each row with an amount whose date or currency
						// differs from the current header's. An amount row with the same date and
						// currency instead adds into the current header's totals.
						reminder.totalExpense = 0;
						reminder.totalIncome = 0;
						reminder.totalAccount = 0;
						reminder.titlePriority = 1;
						for (int i = 5; i > 0; i --)
							if (reminder.date <= priorityDates[i]) {
								reminder.titlePriority = i;
								break;
							}
						reminderHeader = reminder;
					}
					
					// A header just assigned above adds its own amounts as well, so a plain
					// reminder shows its own values as its totals.
					if (reminderHeader != null) {
						reminderHeader.totalExpense += reminder.amountExpense;
						reminderHeader.totalIncome += reminder.amountIncome;
					}
					
					// Lines (amountAccount 0) are hidden once a header exists unless all is set.
					if (reminder.amountAccount != 0 || all || reminderHeader == null)
						vecReminders.add(reminder);

				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		
		return vecReminders;
	}

	// Select next reminder
	public DatReminder getNextReminder() {
		// Returns the earliest reminder with TYPE 1 whose STATUS is not 1, holding only date,
		// type, status and titlePriority, or null when none qualifies.
		DatReminder reminder = null;
		String[] columns = { "DATE", "TYPE", "STATUS"};
		int[] priorityDates = Format.getPriorityDates();
		
		try {
			Cursor c = db.query("REMINDER", columns, null, null, null, null, "DATE");
			if (c.moveToFirst())
				do {
					// This check at the top ends the loop on the row after a match; a skipped row
					// sets reminder back to null so the next row is tried.
					if (reminder != null)
						break;
					
					reminder = new DatReminder();
					reminder.date = c.getInt(0);
					reminder.type = c.getInt(1);
					reminder.status = c.getInt(2);
					reminder.titlePriority = 1;

					// Skip other types than 1 and posted reminders
					if (reminder.type != 1 || reminder.status == 1) {
						reminder = null;
						continue;
					}

					// Check priority
					for (int i = 5; i > 0; i --)
						if (reminder.date <= priorityDates[i]) {
							reminder.titlePriority = i;
							break;
						}
				} while (c.moveToNext());
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return reminder;
	}
	
	// Select target totals
	public Vector<DatTotal> getTotals(int fromDate, int toDate, String target) {
		// Sums income and expense per target over the date range, or for one target when target is
		// non-empty, then merges budgets at depth 1. Rows with an empty target, and targets that
		// are missing or not STATE 0, are dropped.
		Vector<DatTotal> vector = new Vector<DatTotal>();
		String[] columns = { "TARGET", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = null;
		whereArgs = null;
		String groupBy = null;
		// Use target if set, else group by target
		if (target.length()>0) {
			where = "TARGET=?";
			whereArgs = whereArgs1;
			whereArgs1[0] = target;
		} else
			groupBy = "TARGET";
		// Use date range
		if (toDate > 0)
			if (where == null)
				where = "DATE BETWEEN " + fromDate + " AND " + toDate;
			else
				where = where + " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs, groupBy, null, null);
			if (c.moveToFirst()) {
				do {
					DatTotal datTotal = new DatTotal();
					datTotal.target = c.getString(0);
					datTotal.totalIncome = c.getLong(1);
					datTotal.totalExpense = c.getLong(2);
					// Add only existing targets with state 0
					if (datTotal.target.length() > 0) {
						// getTarget runs inside this cursor loop and overwrites the shared where
						// and whereArgs1; the outer query's arguments were already bound.
						DatTarget datTarget = getTarget(datTotal.target);
						if (datTarget != null && datTarget.state == 0)
							vector.add(datTotal);
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		// Budgets are merged even when the query failed, with fromDate as the cutoff, so budget
		// rows without items can be added as new totals.
		getBudgets(vector, target, null, fromDate, 1);
		return (vector);
	}

	// Select category totals of a target
	public Vector<DatTotal> getTotals(String target, int fromDate, int toDate) {
		// Sums per category for one target over an optional date range; rows with an empty
		// category are dropped before depth 2 budgets are merged.
		Vector<DatTotal> vector = new Vector<DatTotal>();
		String[] columns = { "CATEGORY", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=?";
		whereArgs1[0] = target;

		// Use date range
		if (toDate > 0)
			where = where + " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs1, "CATEGORY", null, null);
			if (c.moveToFirst()) {
				do {
					DatTotal datTotal = new DatTotal();
					datTotal.target = target;
					datTotal.category = c.getString(0);
					datTotal.totalIncome = c.getLong(1);
					datTotal.totalExpense = c.getLong(2);
					// Add only non-empty categories
					if (datTotal.category.length() > 0)
						vector.add(datTotal);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		getBudgets(vector, target, null, fromDate, 2);
		return (vector);
	}

	// Select subcategory totals of a category
	public Vector<DatTotal> getTotals(String target, String category, int fromDate, int toDate) {
		// Sums per subcategory for one target and category, then merges the depth 3 budgets of
		// that category.
		Vector<DatTotal> vector = new Vector<DatTotal>();
		String[] columns = { "SUBCATEGORY", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=? AND CATEGORY = ?";
		whereArgs2[0] = target;
		whereArgs2[1] = category;

		// Use date range
		if (toDate > 0)
			where = where + " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs2, "SUBCATEGORY", null, null);
			if (c.moveToFirst()) {
				do {
					DatTotal datTotal = new DatTotal();
					datTotal.target = target;
					datTotal.category = category;
					datTotal.subcategory = c.getString(0);
					datTotal.totalIncome = c.getLong(1);
					datTotal.totalExpense = c.getLong(2);
					// Add only non-empty subcategories
					if (datTotal.subcategory.length() > 0)
						vector.add(datTotal);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		getBudgets(vector, target, category, fromDate, 3);
		return (vector);
	}

	// Select payee totals of a subcategory
	public Vector<DatTotal> getTotals(String target, String category, String subcategory, int fromDate, int toDate) {
		// Sums per payee for one subcategory; no budgets are merged at this depth.
		Vector<DatTotal> vector = new Vector<DatTotal>();
		String[] columns = { "PAYEE", "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=? AND CATEGORY=? AND SUBCATEGORY=?";
		whereArgs3[0] = target;
		whereArgs3[1] = category;
		whereArgs3[2] = subcategory;
		// Use date range
		if (toDate > 0)
			where = where + " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs3, "PAYEE", null, null);
			if (c.moveToFirst()) {
				do {
					DatTotal datTotal = new DatTotal();
					datTotal.target = target;
					datTotal.category = category;
					datTotal.subcategory = subcategory;
					datTotal.payee = c.getString(0);
					datTotal.totalIncome = c.getLong(1);
					datTotal.totalExpense = c.getLong(2);
					// Add only non-empty payees
					if (datTotal.payee.length() > 0)
						vector.add(datTotal);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Get total for specified period for budget
	public DatTotal getTotal(String target, String category, String subcategory, String payee, int fromDate,
			int toDate) {
		// Totals one target, optionally narrowed by category, subcategory and payee, each used
		// only when the one above it is non-empty. The returned object is never null, and its
		// names are set only when the query returns a row. Budgets are then looked up with
		// datTotal's names and fromDate.
		DatTotal datTotal = new DatTotal();
		String[] columns = { "SUM(AMOUNT_INCOME)", "SUM(AMOUNT_EXPENSE)" };

		where = "TARGET=?";
		whereArgs = whereArgs1;
		whereArgs1[0] = target;
		if (category != null && category.length() > 0) {
			where = where + " AND CATEGORY=?";
			whereArgs = whereArgs2;
			whereArgs2[0] = target;
			whereArgs2[1] = category;
			if (subcategory != null && subcategory.length() > 0) {
				where = where + " AND SUBCATEGORY=?";
				whereArgs = whereArgs3;
				whereArgs3[0] = target;
				whereArgs3[1] = category;
				whereArgs3[2] = subcategory;
				if (payee != null && payee.length() > 0) {
					where = where + " AND PAYEE=?";
					whereArgs = whereArgs4;
					whereArgs4[0] = target;
					whereArgs4[1] = category;
					whereArgs4[2] = subcategory;
					whereArgs4[3] = payee;
				}
			}
		}

		if (toDate > 0)
			where = where + " AND DATE BETWEEN " + fromDate + " AND " + toDate;

		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				datTotal.target = target;
				datTotal.category = category;
				datTotal.subcategory = subcategory;
				datTotal.payee = payee;
				datTotal.totalIncome = c.getLong(0);
				datTotal.totalExpense = c.getLong(1);
				// Add negative income to expense, v.v.
				if (datTotal.totalIncome < 0) {
					// A negative sum is moved to the other side, so income -300 with expense 1000
					// becomes income 0 and expense 1300.
					datTotal.totalExpense += -datTotal.totalIncome;
					datTotal.totalIncome = 0;
				}
				if (datTotal.totalExpense < 0) {
					datTotal.totalIncome += -datTotal.totalExpense;
					datTotal.totalExpense = 0;
				}
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		getBudgets(datTotal, fromDate);
		return (datTotal);
	}

	// Get total balance of active accounts in a currency
	public long getTotalBalance(String currency) {
		// Sums BALANCE over accounts with STATE 0 in one currency; returns 0 when the query fails.
		String[] columns = { "SUM(BALANCE)" };
		where = "STATE=0 AND CURRENCY=?";
		whereArgs = whereArgs1;
		whereArgs1[0] = currency;
		long totalBalance = 0;

		try {
			Cursor c = db.query("ACCOUNT", columns, where, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				totalBalance = c.getLong(0);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		return totalBalance;
	}

	// Get total balances of active accounts per currency
	public Vector<DatAccount> getTotalBalances() {
		Vector<DatAccount> vector = new Vector<DatAccount>();
		// The single string yields two result columns, currency and sum, because it is placed as
		// it is into the select list.
		String[] columns = { "CURRENCY, SUM(BALANCE)" };
		where = "STATE=0";
		try {
			Cursor c = db.query("ACCOUNT", columns, where, null, "CURRENCY", null, null);
			if (c.moveToFirst()) {
				do {
					DatAccount datAccount = new DatAccount();
					datAccount.currency = c.getString(0);
					datAccount.balance = c.getLong(1);
					vector.add(datAccount);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return vector;
	}

	// Get max date for specified account, target, payee or category
	public int getMaxDate(String account, String target, String payee, int type, String category, String subcategory) {
		// Returns the latest DATE of items filtered by the first non-null of account, target,
		// payee (with base type), subcategory (with category) and category; with all of them null,
		// it covers every item.
		String[] columns = { "MAX(DATE)" };
		where = null;
		whereArgs = null;
		int maxDate = 0;
		if (account != null) {
			where = "ACCOUNT=?";
			whereArgs = whereArgs1;
			whereArgs1[0] = account;
		} else if (target != null) {
			where = "TARGET=?";
			whereArgs = whereArgs1;
			whereArgs1[0] = target;
		} else if (payee != null) {
			where = "PAYEE=? AND (TYPE % 10)=" + type;
			whereArgs = whereArgs1;
			whereArgs1[0] = payee;
		} else if (subcategory != null) {
			where = "CATEGORY=? AND SUBCATEGORY=?";
			whereArgs = whereArgs2;
			whereArgs2[0] = category;
			whereArgs2[1] = subcategory;
		} else if (category != null) {
			where = "CATEGORY=?";
			whereArgs = whereArgs1;
			whereArgs1[0] = category;
		}
		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				maxDate = c.getInt(0);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (maxDate);
	}

	// Count all items
	public int getCountItems() {
		// Counts every ITEM row, headers and split lines alike.
		String[] columns = { "COUNT(*)" };
		int numItems = 0;
		try {
			Cursor c = db.query("ITEM", columns, null, null, null, null, null);
			if (c.moveToFirst()) {
				numItems = c.getInt(0);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (numItems);
	}

	// Select currencies
	public Vector<DatCurrency> getCurrencies() {
		Vector<DatCurrency> vector = new Vector<DatCurrency>();
		DatCurrency datCurrency;
		String[] columns = { "CURRENCY", "SYMBOL", "NOTE", "SCALE", "ROWID" };
		try {
			Cursor c = db.query("CURRENCY", columns, null, null, null, null, "CURRENCY");
			if (c.moveToFirst()) {
				do {
					datCurrency = new DatCurrency();
					datCurrency.currency = c.getString(0);
					datCurrency.symbol = c.getString(1);
					datCurrency.note = c.getString(2);
					datCurrency.scale = c.getInt(3);
					datCurrency.rowid = c.getLong(4);
					vector.add(datCurrency);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select one currency by rowid
	public DatCurrency getCurrency(long rowid) {
		DatCurrency datCurrency = null;
		String[] columns = { "CURRENCY", "SYMBOL", "NOTE", "SCALE" };
		try {
			Cursor c = db.query("CURRENCY", columns, "ROWID=" + rowid, null, null, null, null);
			if (c.moveToFirst()) {
				datCurrency = new DatCurrency();
				datCurrency.currency = c.getString(0);
				datCurrency.symbol = c.getString(1);
				datCurrency.note = c.getString(2);
				datCurrency.scale = c.getInt(3);
				datCurrency.rowid = rowid;
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datCurrency);
	}
	
	// Select one currency by currency name
	public DatCurrency getCurrency(String currency) {
		// Never returns null: an unknown currency comes back with symbol "?", scale 2 and its
		// rowid not set.
		DatCurrency datCurrency = new DatCurrency();
		datCurrency.currency = currency;
		String[] columns = { "SYMBOL", "NOTE", "SCALE", "ROWID" };
		try {
			Cursor c = db.query("CURRENCY", columns, "CURRENCY=?", new String[] { String.valueOf(currency) }, null,
					null, null);
			if (c.moveToFirst()) {
				datCurrency.symbol = c.getString(0);
				datCurrency.note = c.getString(1);
				datCurrency.scale = c.getInt(2);
				datCurrency.rowid = c.getLong(3);
			} else {
				datCurrency.symbol = "?";
				datCurrency.scale = 2;
			}
			c.close();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datCurrency);
	}	
	
	// Select currency rates of a currency (or all rates)
	public Vector<DatCurrencyRate> getCurrencyRates(String currency) {
		// With a currency given, lists the rates that have it on either side, sorted by pair with
		// the newest start date first.
		Vector<DatCurrencyRate> vector = new Vector<DatCurrencyRate>();
		DatCurrencyRate datCurrencyRate;
		String[] columns = { "FROM_CURRENCY", "TO_CURRENCY", "FROM_DATE", "RATE", "SCALE", "ROWID" };
		String where = currency != null ? "FROM_CURRENCY=? OR TO_CURRENCY=?" : null;
		String[] args = currency != null ? new String[] { currency, currency } : null;
		try {
			Cursor c = db.query("CURRENCY_RATE", columns, where, args, null, null, "FROM_CURRENCY, TO_CURRENCY, FROM_DATE DESC");
			if (c.moveToFirst()) {
				do {
					datCurrencyRate = new DatCurrencyRate();
					datCurrencyRate.fromCurrency = c.getString(0);
					datCurrencyRate.toCurrency = c.getString(1);
					datCurrencyRate.fromDate = c.getInt(2);
					datCurrencyRate.rate = c.getLong(3);
					datCurrencyRate.scale = c.getInt(4);
					// scaleFactor is 10 to the power of SCALE, so SCALE 4 gives 10000; the
					// conversion code divides by it to undo the fixed-point rate.
					datCurrencyRate.scaleFactor = (long) Math.pow(10, datCurrencyRate.scale);
					datCurrencyRate.rowid = c.getLong(5);
					vector.add(datCurrencyRate);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (vector);
	}

	// Select currency rate from currency 1 / 2 < date
	public DatCurrencyRate getCurrencyRate(String fromCurrency, String toCurrency, int fromDate) {
		// Returns the rate in force on fromDate, meaning the newest row on or before it in either
		// direction. Rows arrive newest first. The first direct row is taken at once, while the
		// first reverse row is inverted and kept, and only a direct row with the same start date
		// can still replace it.
		String[] columns = { "FROM_CURRENCY", "TO_CURRENCY", "FROM_DATE", "RATE", "SCALE", "ROWID" };
		String where = "((FROM_CURRENCY=? AND TO_CURRENCY=?) OR (FROM_CURRENCY=? AND TO_CURRENCY=?)) AND FROM_DATE <=" + fromDate;
		String[] args = { String.valueOf(fromCurrency), String.valueOf(toCurrency), String.valueOf(toCurrency),
				String.valueOf(fromCurrency) };
		DatCurrencyRate datCurrencyRate = null;
		try {
			Cursor c = db.query("CURRENCY_RATE", columns, where, args, null, null, "FROM_DATE DESC");
			if (c.moveToFirst()) {
				do {
					DatCurrencyRate rate = new DatCurrencyRate();
					rate.fromCurrency = c.getString(0);
					rate.toCurrency = c.getString(1);
					rate.fromDate = c.getInt(2);
					rate.rate = c.getLong(3);
					rate.scale = c.getInt(4);
					rate.scaleFactor = (long) Math.pow(10, rate.scale);
					rate.rowid = c.getLong(5);
					
					// Because dates descend, rate.fromDate >= datCurrencyRate.fromDate holds only
					// for a direct row dated the same as the inverted one already kept.
					if (rate.fromCurrency.equals(fromCurrency) && (datCurrencyRate == null || rate.fromDate >= datCurrencyRate.fromDate)) {
						datCurrencyRate = rate;
						break;
					} else if (datCurrencyRate == null && rate.fromCurrency.equals(toCurrency)){
						datCurrencyRate = new DatCurrencyRate();
						datCurrencyRate.fromCurrency = rate.toCurrency;
						datCurrencyRate.toCurrency = rate.fromCurrency;
						datCurrencyRate.fromDate = rate.fromDate;
						datCurrencyRate.scale = rate.scale;
						datCurrencyRate.scaleFactor = rate.scaleFactor;
						// Inverts a fixed-point rate: with scale 4, RATE 20000 (2.0) gives 10000 *
						// 10000 / 20000 = 5000 (0.5). The inverted object is not given a rowid.
						datCurrencyRate.rate = rate.scaleFactor * rate.scaleFactor / rate.rate;
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datCurrencyRate);
	}
	
	// Select split items
	public Vector<DatSplitItem> getSplitItems(String payee, int type, String reason) {
		// Loads a stored split template in REASON_ITEM order and sums its amounts into
		// Main.totalSplit; returns null rather than an empty list when there are no lines.
		Vector<DatSplitItem> vector = new Vector<DatSplitItem>();
		String[] columns = { "REASON_ITEM", "TARGET", "CATEGORY", "SUBCATEGORY", "NOTE", "AMOUNT", "ROWID" };
		where = "PAYEE=? AND TYPE=" + type + " AND REASON=?";
		whereArgs2[0] = payee;
		whereArgs2[1] = reason;
		Main.totalSplit = 0;
		try {
			Cursor c = db.query("SPLIT_ITEM", columns, where, whereArgs2, null, null, "REASON_ITEM");
			if (c.moveToFirst()) {
				do {
					DatSplitItem splitItem = new DatSplitItem();
					splitItem.payee = payee;
					splitItem.reason = reason;
					splitItem.type = type;
					splitItem.reasonItem = c.getString(0);
					splitItem.target = c.getString(1);
					splitItem.category = c.getString(2);
					splitItem.subcategory = c.getString(3);
					splitItem.note = c.getString(4);
					splitItem.amount = c.getLong(5);
					splitItem.rowid = c.getLong(6);
					vector.add(splitItem);
					Main.totalSplit += splitItem.amount;
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return vector.size() == 0 ? null : vector;
	}

	// Select split item by payee, type, reason item
	public DatSplitItem getSplitItem(String payee, int type, String reason, String reasonItem) {
		DatSplitItem datSplitItem = null;
		String[] columns = { "REASON_ITEM", "TARGET", "CATEGORY", "SUBCATEGORY", "NOTE", "AMOUNT", "ROWID" };
		where = "PAYEE=? AND TYPE=" + type + " AND REASON=? AND REASON_ITEM=?";
		whereArgs3[0] = payee;
		whereArgs3[1] = reason;
		whereArgs3[2] = reasonItem;
		try {
			Cursor c = db.query("SPLIT_ITEM", columns, where, whereArgs3, null, null, "REASON_ITEM");
			if (c.moveToFirst()) {
				datSplitItem = new DatSplitItem();
				datSplitItem.payee = payee;
				datSplitItem.reason = reason;
				datSplitItem.type = type;
				datSplitItem.reasonItem = c.getString(0);
				datSplitItem.target = c.getString(1);
				datSplitItem.category = c.getString(2);
				datSplitItem.subcategory = c.getString(3);
				datSplitItem.note = c.getString(4);
				datSplitItem.amount = c.getLong(5);
				datSplitItem.rowid = c.getLong(6);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datSplitItem);
	}

	// Compute sum of split item amounts
	public long getSplitItemsTotal(String payee, int type, String reason) {
		// TYPE is bound as text; the column's INTEGER affinity converts it before comparing,
		// unlike the TYPE%10 expressions that need a cast.
		whereArgs3[0] = payee;
		whereArgs3[1] = String.valueOf(type);
		whereArgs3[2] = reason;
		long total = 0;
		try {
			Cursor c = db.rawQuery("SELECT SUM(AMOUNT) FROM SPLIT_ITEM WHERE PAYEE=? AND TYPE=? AND REASON=?",
					whereArgs3);
			if (c.moveToFirst()) {
				total = c.getLong(0);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return total;
	}

	// Get split items from transaction by related (income / expense)
	public Vector<DatSplitItem> getSplitItems(DatItem datItem) {
		// Rebuilds the split lines of a stored entry from the ITEM rows after its header, stopping
		// at the next row with an amount. Each line's amount is its income plus expense, and the
		// stored note is cut at the first newline, so "Bread\nbakery" gives reasonItem "Bread" and
		// note "bakery". Returns null when the entry has no lines.
		Vector<DatSplitItem> vecSplitItems = new Vector<DatSplitItem>();
		String[] columns = { "AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "TARGET", "CATEGORY", "SUBCATEGORY",
				"NOTE" };
		where = "DATE=" + datItem.date + " AND (TYPE%10)=" + datItem.type
				+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + datItem.rowid;
		whereArgs3[0] = datItem.account;
		whereArgs3[1] = datItem.payee;
		whereArgs3[2] = datItem.reason;
		Main.totalSplit = 0;
		try {
			Cursor c = db.query("ITEM", columns, where, whereArgs3, null, null, "ROWID");
			if (c.moveToFirst()) {
				do {
					if (c.getLong(0) != 0)
						break;

					DatSplitItem splitItem = new DatSplitItem();
					splitItem.payee = datItem.payee;
					splitItem.reason = datItem.reason;
					splitItem.type = datItem.type;
					splitItem.reasonItem = c.getString(6);
					splitItem.target = c.getString(3);
					splitItem.category = c.getString(4);
					splitItem.subcategory = c.getString(5);
					splitItem.note = "";
					splitItem.amount = c.getLong(1) + c.getLong(2);
					splitItem.rowid = 0;
					// linePos > 0 leaves a note that starts with a newline whole in reasonItem.
					int linePos = splitItem.reasonItem.indexOf('\n');
					if (linePos > 0) {
						splitItem.note = splitItem.reasonItem.substring(linePos + 1);
						splitItem.reasonItem = splitItem.reasonItem.substring(0, linePos);
					}

					vecSplitItems.add(splitItem);
					Main.totalSplit += splitItem.amount;
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		// Create split items
		if (vecSplitItems.size() == 0)
			return null;
		else if (Main.totalSplit != datItem.amountAccount) {
			// Lines stored in a target's currency no longer sum to the header's amountAccount. In
			// that case each line is converted back with revertCurrency and the total is
			// recomputed, so a line of 1851 at rate 1.5 (scale 4, both currencies scale 2) reverts
			// to 1234.
			Main.totalSplit = 0;
			Main.getCurrencyAccount(datItem.account);
			for (DatSplitItem splitItem : vecSplitItems) {
				revertCurrency(datItem, splitItem);
				Main.totalSplit += splitItem.amount;
			}
		}

		return vecSplitItems;
	}

	// Get split items from transaction
	public Vector<DatSplitItem> getSplitItems(DatReminder reminder) {
		// Rebuilds reminder split lines the same way as getSplitItems(DatItem), but compares TYPE
		// directly and never converts currencies.
		Vector<DatSplitItem> vecSplitItems = new Vector<DatSplitItem>();
		String[] columns = { "AMOUNT_ACCOUNT", "AMOUNT_INCOME", "AMOUNT_EXPENSE", "TARGET", "CATEGORY", "SUBCATEGORY",
				"NOTE" };
		where = "DATE=" + reminder.date + " AND TYPE=" + reminder.type
				+ " AND ACCOUNT=? AND PAYEE=? AND REASON=? AND ROWID>" + reminder.rowid;
		whereArgs3[0] = reminder.account;
		whereArgs3[1] = reminder.payee;
		whereArgs3[2] = reminder.reason;
		Main.totalSplit = 0;
		try {
			Cursor c = db.query("REMINDER", columns, where, whereArgs3, null, null, "ROWID");
			if (c.moveToFirst()) {
				do {
					if (c.getLong(0) != 0)
						break;

					DatSplitItem splitItem = new DatSplitItem();
					splitItem.payee = reminder.payee;
					splitItem.reason = reminder.reason;
					splitItem.type = reminder.type;
					splitItem.reasonItem = c.getString(6);
					splitItem.target = c.getString(3);
					splitItem.category = c.getString(4);
					splitItem.subcategory = c.getString(5);
					splitItem.note = "";
					splitItem.amount = c.getLong(1) + c.getLong(2);
					splitItem.rowid = 0;
					int linePos = splitItem.reasonItem.indexOf('\n');
					if (linePos > 0) {
						splitItem.note = splitItem.reasonItem.substring(linePos + 1);
						splitItem.reasonItem = splitItem.reasonItem.substring(0, linePos);
					}

					vecSplitItems.add(splitItem);
					Main.totalSplit += splitItem.amount;
				} while (c.moveToNext());
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}

		// Create split items
		return vecSplitItems.size() == 0 ? null : vecSplitItems;
	}	
	
	// Convert currency by account / transfer
	public void convertCurrency(DatItem datItem) {

		// Converts an entry's income and expense from the account's currency into the currency of
		// its target or, when the target is empty, of the other account named in subcategory.
		// Nothing changes when both currencies are equal, when Main.listCurrencyRates is null, or
		// when no positive rate exists; amountAccount is never touched.
		boolean revert = false;
		if (datItem.target.length() == 0)
			revert = true;

		// Get account currency and scale factor
		String currencyAccount = Main.getCurrencyAccount(datItem.account);
		int scaleAccount = Main.datCurrencyAccount.scale;

		// Get target / to account currency and scale factor
		String currencyTarget;
		int scaleTarget;

		// The scales are read from Main.datCurrencyAccount right after each lookup, so the lookup
		// for the other account replaces what the first one left there. Calling getCurrencyAccount
		// again for datItem.account puts the entry's own account back for code that reads it
		// later.
		if (revert) {
			currencyTarget = Main.getCurrencyAccount(datItem.subcategory);
			scaleTarget = Main.datCurrencyAccount.scale;
			// Account must be reselected
			Main.getCurrencyAccount(datItem.account);
		} else {
			currencyTarget = Main.getCurrencyTarget(datItem.target);
			scaleTarget = Main.datCurrencyTarget.scale;
		}

		// Convert only for different currencies and loaded rate list
		if (currencyAccount.equals(currencyTarget) || Main.listCurrencyRates == null) {
			return;
		}

		DatCurrencyRate datCurrencyRate = null;

		// The loaded rate list is searched first for a direct rate starting exactly on the entry's
		// date; otherwise getCurrencyRate finds the newest rate on or before that date, in either
		// direction.
		for (DatCurrencyRate rate : Main.listCurrencyRates)
			if (rate.fromCurrency.equals(currencyAccount) && rate.toCurrency.equals(currencyTarget)
					&& rate.fromDate == datItem.date) {
				datCurrencyRate = rate;
				break;
			}

		if (datCurrencyRate == null)
			datCurrencyRate = getCurrencyRate(currencyAccount, currencyTarget, datItem.date);
		
		if (datCurrencyRate == null || datCurrencyRate.rate <= 0)
			return;

		// Exchange currencies
		if (revert) {
			// For an entry without a target, income and expense swap sides before conversion, so
			// expense 300 becomes income 300.
			if (datItem.amountExpense != 0) {
				datItem.amountIncome = datItem.amountExpense;
				datItem.amountExpense = 0;
			} else {
				datItem.amountExpense = datItem.amountIncome;
				datItem.amountIncome = 0;
			}
		}
		// Multiplying before dividing keeps precision: 1234 at RATE 15000 becomes 18510000 before
		// the later division by scaleFactor.
		datItem.amountExpense *= datCurrencyRate.rate;
		datItem.amountIncome *= datCurrencyRate.rate;
		// Adjust decimals
		if (scaleTarget < scaleAccount) {
			// Aligns decimal places by powers of ten: going from scale 2 to scale 0 divides the
			// product by 100, and going from 0 to 2 multiplies it by 100.
			for (int i = scaleTarget; i < scaleAccount; i++) {
				datItem.amountExpense /= 10;
				datItem.amountIncome /= 10;
			}
		} else if (scaleTarget > scaleAccount) {
			for (int i = scaleAccount; i < scaleTarget; i++) {
				datItem.amountExpense *= 10;
				datItem.amountIncome *= 10;
			}
		}
		// Divide by rate scale factor
		if (datCurrencyRate.scaleFactor > 0) {
			// Adding half the scale factor rounds positive amounts to the nearest unit: (18510000
			// + 5000) / 10000 = 1851, so 12.34 at rate 1.5 becomes 18.51.
			datItem.amountExpense = (datItem.amountExpense + datCurrencyRate.scaleFactor / 2) / datCurrencyRate.scaleFactor;
			datItem.amountIncome = (datItem.amountIncome + datCurrencyRate.scaleFactor / 2) / datCurrencyRate.scaleFactor;
		}
	}

	// Convert currency by split item
	public void revertCurrency(DatItem datItem, DatSplitItem datSplitItem) {

		// Undoes convertCurrency for one split line, turning its amount from the target's (or
		// other account's) currency back into the entry account's currency with the newest rate on
		// or before the entry's date. It multiplies by the scale factor first and divides by the
		// rate last, so 1851 at RATE 15000 and scale 4 gives (18510000 + 7500) / 15000 = 1234.
		boolean revert = false;
		if (datSplitItem.target.length() == 0)
			revert = true;

		// Get account currency and scale factor
		String currencyAccount = Main.getCurrencyAccount(datItem.account);
		int scaleAccount = Main.datCurrencyAccount.scale;

		// Get target / to account currency and scale factor
		String currencyTarget;
		int scaleTarget;

		// Does not depend on Main.listCurrencyRates; the rate always comes from getCurrencyRate.
		if (revert) {
			currencyTarget = Main.getCurrencyAccount(datSplitItem.subcategory);
			scaleTarget = Main.datCurrencyAccount.scale;
		} else {
			currencyTarget = Main.getCurrencyTarget(datSplitItem.target);
			scaleTarget = Main.datCurrencyTarget.scale;
		}

		// Return if currencies are equal
		if (currencyAccount.equals(currencyTarget)) {
			return;
		}

		// Get currency rate
		DatCurrencyRate datCurrencyRate = getCurrencyRate(currencyAccount, currencyTarget, datItem.date);
		if (datCurrencyRate == null || datCurrencyRate.rate <= 0)
			return;

		// Multiply by rate scale factor
		if (datCurrencyRate.scaleFactor > 0) {
			datSplitItem.amount *= datCurrencyRate.scaleFactor;
		}
		// Adjust decimals
		if (scaleTarget < scaleAccount) {
			// Decimals move the opposite way from convertCurrency: a target with fewer decimals
			// multiplies the amount by 10 per place.
			for (int i = scaleTarget; i < scaleAccount; i++) {
				datSplitItem.amount *= 10;
			}
		} else if (scaleTarget > scaleAccount) {
			for (int i = scaleAccount; i < scaleTarget; i++) {
				datSplitItem.amount /= 10;
			}
		}
		// Divide by rate
		datSplitItem.amount = (datSplitItem.amount + datCurrencyRate.rate / 2) / datCurrencyRate.rate;
	}

	// Delete items, or all data if full
	public int deleteAll(boolean full) {
		// Empties ITEM, and with full every other table too, in one transaction run on db directly
		// rather than through Main.sync; the schema stays in place.
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM ITEM");
			if (full) {
				db.execSQL("DELETE FROM ACCOUNT");
				db.execSQL("DELETE FROM TARGET");
				db.execSQL("DELETE FROM CATEGORY");
				db.execSQL("DELETE FROM SUBCATEGORY");
				db.execSQL("DELETE FROM PAYEE");
				db.execSQL("DELETE FROM REASON");
				db.execSQL("DELETE FROM REMINDER");
				db.execSQL("DELETE FROM SPLIT_ITEM");
				db.execSQL("DELETE FROM BUDGET");
				db.execSQL("DELETE FROM CURRENCY");
				db.execSQL("DELETE FROM CURRENCY_RATE");
			}
			db.setTransactionSuccessful();

		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	// Get transfer payee
	public DatPayee getPayeeTransfer(String payee) {
		// Reads the remembered target and reason of a TYPE 3 payee; returns null when there is
		// none.
		DatPayee datPayee = null;
		String[] columns = { "RECENT_TARGET", "RECENT_REASON" };
		where = "PAYEE=? AND TYPE=3";
		whereArgs1[0] = payee;
		try {
			Cursor c = db.query("PAYEE", columns, where, whereArgs1, null, null, null);
			if (c.moveToFirst()) {
				datPayee = new DatPayee();
				datPayee.recentTarget = c.getString(0);
				datPayee.recentReason = c.getString(1);
			}
			c.close();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		}
		return (datPayee);
	}

	// Set transfer payee
	public void setPayeeTransfer(String payee, String target, String reason) {
		// Insert payee
		try {
			// Stores a TYPE 3 payee with its remembered target and reason. If the unique index
			// rejects the insert because that payee already exists, the same transaction updates
			// its target and reason instead. A full database is ignored, and no failure is
			// reported to the caller.
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(0L));
			values.put("PAYEE", payee);
			values.put("RECENT_TARGET", target);
			values.put("RECENT_CATEGORY", "");
			values.put("RECENT_SUBCATEGORY", "");
			values.put("RECENT_REASON", reason);
			values.put("NOTE", "");
			values.put("TYPE", 3);
			Main.sync.insertOrThrow("PAYEE", null, values);

			Main.sync.setTransactionSuccessful();
		} catch (SQLiteFullException e) {
		} catch (SQLiteConstraintException e) {

			// Update payee
			values.clear();
			values.put("RECENT_TARGET", target);
			values.put("RECENT_REASON", reason);
			where = "PAYEE=? AND TYPE=?";
			whereArgs2[0] = payee;
			whereArgs2[1] = "3";
			try {
				Main.sync.update("PAYEE", values, where, whereArgs2);

				Main.sync.setTransactionSuccessful();
			} catch (Throwable e1) {
				lastError = Main.getStackMessage(e1);
			}
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
		} finally {
			Main.sync.endTransaction();
		}

	}

	// Set reminder posted
	public void setPosted(DatReminder reminder) {
		// Advances a reminder once it has been posted. A reminder without a rowid is ignored, and
		// a repeat count of 0 deletes it with its lines. Otherwise the date moves one cycle ahead
		// through Format.getNextDate and the count drops by one.
		if (reminder.rowid <= 0)
			return;
		
		if (reminder.repCount == 0) {
			deleteReminder(reminder.rowid, reminder);
		} else {
			// Get old date
			int dateOld = reminder.isSplitItemsHeader() ? reminder.date : 0;
			// A split header passes its current date as dateOld so that updateReminder moves its
			// lines along; other reminders pass 0 and only the row itself changes.
			reminder.date = Format.getNextDate(reminder.date, reminder.getRepUnit(), reminder.getRepPeriod());
			reminder.repCount--;

			updateReminder(reminder, dateOld);
		}
	}	
	
	// Update currency scale
	public int updateScale(DatCurrency datCurrency, int scaleOld) {
		// Rescales every stored amount in a currency after its number of decimal places changed,
		// multiplying or dividing in SQL by 10 per place. factor is built as text, so scale 2 to 4
		// gives "* 100" and scale 3 to 1 gives "/ 100".
		String factor = "";
		int numScale = 10;
		if (scaleOld < datCurrency.scale) {
			factor = "* ";
			for (int i = scaleOld + 1; i < datCurrency.scale; i++)
				numScale *= 10;
		} else {
			factor = "/ ";
			for (int i = scaleOld - 1; i > datCurrency.scale; i--)
				numScale *= 10;
		}
		factor += String.valueOf(numScale);

		// Escape quotes for use in SQL literals
		String currency = String.valueOf(datCurrency.currency).replace("'", "''");

		// The currency name goes into SQL literals with each quote doubled, because these
		// statements are passed to execSQL without bound arguments.
		try {
			Main.sync.beginTransaction();
			String sql;

			// Account balances and AMOUNT_ACCOUNT of items and reminders follow the accounts in
			// this currency, while income, expense, split template and budget amounts follow the
			// targets in it, matching the currency convertCurrency gives each column.
			sql = "UPDATE ACCOUNT SET BALANCE = BALANCE " + factor + " WHERE CURRENCY = '" + currency + "'";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			sql = "UPDATE ITEM SET AMOUNT_ACCOUNT = AMOUNT_ACCOUNT " + factor
					+ " WHERE ACCOUNT IN (SELECT ACCOUNT FROM ACCOUNT WHERE CURRENCY = '" + currency
					+ "')";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			sql = "UPDATE ITEM SET AMOUNT_INCOME = AMOUNT_INCOME " + factor + ", AMOUNT_EXPENSE = AMOUNT_EXPENSE "
					+ factor + " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = '" + currency
					+ "')";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			sql = "UPDATE SPLIT_ITEM SET AMOUNT = AMOUNT " + factor
					+ " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = '" + currency
					+ "')";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			sql = "UPDATE BUDGET SET AMOUNT = AMOUNT " + factor
					+ " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = '" + currency
					+ "')";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			sql = "UPDATE REMINDER SET AMOUNT_ACCOUNT = AMOUNT_ACCOUNT " + factor
					+ " WHERE ACCOUNT IN (SELECT ACCOUNT FROM ACCOUNT WHERE CURRENCY = '" + currency
					+ "')";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			sql = "UPDATE REMINDER SET AMOUNT_INCOME = AMOUNT_INCOME " + factor + ", AMOUNT_EXPENSE = AMOUNT_EXPENSE "
					+ factor + " WHERE TARGET IN (SELECT TARGET FROM TARGET WHERE CURRENCY = '" + currency
					+ "')";
			Log.d("gbaMoney", sql);
			Main.sync.execSQL(sql);

			// Marked successful only after all seven statements ran; an exception skips this line
			// and the method returns -1.
			Main.sync.setTransactionSuccessful();
		} catch (Throwable e) {
			lastError = Main.getStackMessage(e);
			return -1;
		} finally {
			Main.sync.endTransaction();
		}
		return 0;
	}
}
