/*
 * Exports with the export screen and reads the file back with the import screen ActImport, reusing
 * ExportTest's data and helpers. importFile fills the import screen and runs it the same way run
 * does for an export. items() compares every item field, and tables() dumps every row with its
 * ROWID from the listed tables, so a restore can be compared exactly with the state before the
 * export.
 */
package com.zalsara.money;

import static com.zalsara.money.ExportTest.balance;
import static com.zalsara.money.ExportTest.check;
import static com.zalsara.money.ExportTest.items;
import static com.zalsara.money.ExportTest.open;
import static com.zalsara.money.ExportTest.run;
import static com.zalsara.money.ExportTest.select;
import static com.zalsara.money.ExportTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  /**
   * The tables that tables() dumps and that the DAT test fills and empties.
   */
  static final String[] TABLES = {"ACCOUNT", "TARGET", "CATEGORY", "SUBCATEGORY", "ITEM", "PAYEE", "REASON",
    "SPLIT_ITEM", "CURRENCY", "CURRENCY_RATE", "BUDGET", "REMINDER"};
  /**
   * The text of the allAccounts1 string stands for every account on both screens.
   */
  private final String all = Main.res.getString(R.string.allAccounts1);

  @Before
  public void setUp() {
    // Stores the same two accounts and five items that ExportTest starts from.
    new ExportTest().setUp();
  }

  // The import screen with a file type, name and account chosen
  private String importFile(String type, String name, String account) throws InterruptedException {
    Activity a = Robolectric.buildActivity(ActImport.class).setup().get();
    text(a, R.id.textFileType, type);
    text(a, R.id.textFileName, name);
    text(a, R.id.textAccount, account);
    return run(a, R.id.buttonImport);
  }

  // Every row of every table with its ROWID
  private String tables() {
    StringBuilder s = new StringBuilder();
    for (String table : TABLES) {
      // Reads through the static Database.db handle with raw SQL, bypassing the Database methods.
      // getString turns a null column into "null" when appended.
      Cursor c = Database.db.rawQuery("SELECT ROWID,* FROM " + table + " ORDER BY ROWID", null);
      s.append(table + "\n");
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++) s.append(c.getString(i) + "|");
        s.append("\n");
      }
      c.close();
    }
    return s.toString();
  }

  // Exported with delete and adjust balance, then imported: the items, split items after their
  // header, and the balances are back
  @Test
  public void csvAndQifBackAfterDelete() throws Exception {
    DatItem header = new DatItem();
    // Rowid 6 comes right after the five items from setUp.
    header.rowid = 6;
    header.account = "Bank";
    header.date = 20240125;
    header.type = 1;
    header.amountAccount = 1000;
    header.payee = "Market";
    Vector<DatSplitItem> splits = new Vector<DatSplitItem>();
    for (String target : new String[] {"Home", "Car"}) {
      DatSplitItem split = new DatSplitItem();
      split.rowid = 1;
      split.target = target;
      split.category = target + "s";
      split.amount = 500;
      splits.add(split);
    }
    assertEquals(0, Main.db.insertItems(header, splits));
    String before = items();
    ActExport a = open("CSV", "Bank", "bank", 20230101, 20241231);
    check(a, R.id.checkDelete, true);
    check(a, R.id.checkAdjustBalance, true);
    // Seven items: the four Bank items plus the header and its two splits. Adjusting the balance
    // takes all of them off: 104050 - (10000 - 1250 - 3000 - 700 - 1000) = 100000.
    assertEquals("7 items exported.", run(a, R.id.buttonExport));
    assertEquals(100000, balance("Bank"));
    assertEquals("7 items imported.", importFile("CSV", "bank", "Bank"));
    assertEquals(before, items());
    // The import puts the items' effect back: 100000 + 4050 = 104050, the balance before the
    // export.
    assertEquals(104050, balance("Bank"));

    a = open("QIF", "Cash", "cash", 20230101, 20241231);
    // Date format 3 and a comma decimal point, which the import has to read back.
    select(a, R.id.spinnerDateFormat, 3);
    select(a, R.id.spinnerDecimalPoint, 1);
    check(a, R.id.checkDelete, true);
    check(a, R.id.checkAdjustBalance, true);
    assertEquals("1 items exported.", run(a, R.id.buttonExport));
    // Taking the 500 expense off gives 4500 + 500 = 5000, and the import below takes it back to
    // 4500.
    assertEquals(5000, balance("Cash"));
    // With all accounts, into the account that the file names
    assertEquals("1 items imported.", importFile("QIF", "cash", all));
    assertEquals(before, items());
    assertEquals(4500, balance("Cash"));
  }

  // A backup brings back every table as it was
  @Test
  public void datRestoresEveryTable() throws Exception {
    for (String table : TABLES) {
      // One row of default values per table, so every table has something to restore.
      Database.db.execSQL("INSERT INTO " + table + " DEFAULT VALUES");
    }
    String before = tables();
    // Six items: the five from setUp plus the default row of ITEM.
    assertEquals("6 items exported.", run(open("DAT", all, "backup", 20240101, 20240131), R.id.buttonExport));
    for (String table : TABLES) {
      Database.db.execSQL("DELETE FROM " + table);
    }
    // A different account and item are written into the emptied tables, so the restore has to
    // replace them rather than add to them.
    ExportTest.account(3, "Card", 0);
    ExportTest.item(9, "Card", 20240301, 1, 100, "Shop", "", "", "Food", "", "");
    assertEquals("6 items imported.", importFile("DAT", "backup", all));
    assertEquals(before, tables());
  }

  // A missing file is reported and changes nothing
  @Test
  public void missingFile() throws Exception {
    String before = tables();
    // Each export file type is tried, and none may change a row when the file is missing.
    for (String type : Main.exportFileTypes) {
      String message = importFile(type, "missing", "Bank");
      assertTrue(message, message.startsWith("The file could not be read.\njava.io.FileNotFoundException"));
      assertEquals(before, tables());
    }
  }
}
