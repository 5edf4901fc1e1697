/*
 * Drives the export screen ActExport under Robolectric and checks what it writes. setUp stores two
 * accounts and five items, four of them in January. open fills the screen's fields, clears every
 * check box and picks the period in the date dialogs. run clicks a button, confirms a question if
 * one appears, and then idles the main looper until the progress dialog gives way to the report
 * dialog, whose message it returns. The tests compare that message, the file read back from
 * Main.dirName, the started intents and the items and balances left. ImportTest reuses these
 * helpers and this data.
 */
package com.zalsara.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  /**
   * Every check box on the screen. open clears them all, so each test turns on only the boxes it
   * needs.
   */
  static final int[] CHECKS = {R.id.checkEmail, R.id.checkDelete, R.id.checkOnlyNew, R.id.checkAdjustBalance,
    R.id.checkClass, R.id.checkPayeeDescr, R.id.checkSync};

  // Two accounts, items of two classes in January and one in February
  @Before
  public void setUp() {
    // Inserting the items below moves these balances. After setUp Bank holds 100000 - 1250 + 10000
    // - 3000 - 700 = 105050, and Cash holds 5000 - 500 = 4500.
    account(1, "Bank", 100000);
    account(2, "Cash", 5000);
    // The note holds a comma, quotes and a line break, to test how CSV quotes a field and how QIF
    // flattens it.
    item(1, "Bank", 20240105, 1, 1250, "Shop", "weekly", "Home", "Food", "Bread", "a, \"b\"\nc");
    item(2, "Bank", 20240110, 2, 10000, "Boss", "", "Home", "Salary", "", "");
    item(3, "Bank", 20240120, 1, 3000, "Garage", "", "Car", "Fuel", "", "");
    item(4, "Bank", 20240215, 1, 700, "Shop", "", "Home", "Food", "", "");
    item(5, "Cash", 20240112, 1, 500, "Kiosk", "", "Home", "Food", "", "note");
  }

  /**
   * Gives the account a fixed rowid, so rows written by different tests keep the same ROWIDs.
   */
  static void account(long rowid, String name, long balance) {
    DatAccount account = new DatAccount();
    account.rowid = rowid;
    account.account = name;
    account.balance = balance;
    Main.db.insertAccount(account);
  }

  static void item(long rowid, String account, int date, int type, long amount, String payee, String reason,
      String target, String category, String subcategory, String note) {
    DatItem item = new DatItem();
    item.rowid = rowid;
    item.account = account;
    item.date = date;
    item.type = type;
    item.amountAccount = amount;
    // Type 1 puts the amount into the expense column, and any other type puts it into income.
    if (type == 1) item.amountExpense = amount;
    else item.amountIncome = amount;
    item.payee = payee;
    item.reason = reason;
    item.target = target;
    item.category = category;
    item.subcategory = subcategory;
    item.note = note;
    assertEquals(0, Main.db.insertItems(item, null));
  }

  // The export screen with a file type, account and name chosen, no box checked, period from - to
  static ActExport open(String type, String account, String name, int from, int to) {
    ActExport a = Robolectric.buildActivity(ActExport.class).setup().get();
    text(a, R.id.textFileType, type);
    text(a, R.id.textAccount, account);
    text(a, R.id.textFileName, name);
    // An empty class means items of every class, as the CSV test shows by listing both Home and
    // Car.
    text(a, R.id.textTarget, "");
    for (int id : CHECKS) check(a, id, false);
    pick(a, R.id.textFrom, from);
    pick(a, R.id.textTo, to);
    return a;
  }

  static void text(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  static void check(Activity a, int id, boolean checked) {
    ((CheckBox) a.findViewById(id)).setChecked(checked);
  }

  static void select(Activity a, int id, int position) {
    ((Spinner) a.findViewById(id)).setSelection(position);
  }

  /**
   * Opens the date dialog by clicking the field and sets the date there. DatePickerDialog counts
   * months from 0, so 20240131 is set as 2024, 0, 31. The main looper is then idled so the
   * confirmed date reaches the field before the next step.
   */
  static void pick(Activity a, int id, int date) {
    a.findViewById(id).performClick();
    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    dialog.updateDate(date / 10000, date / 100 % 100 - 1, date % 100);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Clicks the button, then waits for the worker thread's report and returns its message
  static String run(Activity a, int id) throws InterruptedException {
    a.findViewById(id).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Deleting asks first
    if (dialog != null && !(dialog instanceof ProgressDialog)) {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Polls up to 1000 times with a 5 ms pause, at least about 5 seconds. If the progress dialog
    // is still the latest one by then, its message is returned and the test's assertion fails.
    for (int i = 0; i < 1000 && (dialog = ShadowAlertDialog.getLatestAlertDialog()) instanceof ProgressDialog; i++) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf(dialog).getMessage().toString();
  }

  static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(Main.dirName, name).toPath()), StandardCharsets.UTF_8);
  }

  static long balance(String account) {
    return Main.db.getAccount(account).balance;
  }

  // Every field of all items but ROWID and status
  static String items() {
    StringBuilder s = new StringBuilder();
    // Using the text of the allAccounts1 string as the account name lists the items of every
    // account.
    for (DatItem i : Main.db.getItems(Main.res.getString(R.string.allAccounts1), 0, 0)) {
      s.append(i.account + "|" + i.date + "|" + i.type + "|" + i.payee + "|" + i.reason + "|" + i.target + "|" + i.category
        + "|" + i.subcategory + "|" + i.amountAccount + "|" + i.amountIncome + "|" + i.amountExpense + "|" + i.note + "\n");
    }
    return s.toString();
  }

  // CSV of all accounts in January, offered by e-mail through the FileProvider
  @Test
  public void csvOfPeriodByEmail() throws Exception {
    // January covers items 1, 2, 3 and 5. Item 4 falls in February and is left out, so four items
    // are reported.
    ActExport a = open("CSV", Main.res.getString(R.string.allAccounts1), "items", 20240101, 20240131);
    check(a, R.id.checkEmail, true);
    assertEquals("4 items exported.", run(a, R.id.buttonExport));
    // Dates are written as yyyy-MM-dd and amounts with two decimals, so 1250 becomes 12.50. Text
    // fields are quoted, inner quotes are doubled, and the line break stays inside the quotes.
    assertEquals("Account,Date,Type,Payee,Reason,Class,Category,Subcategory,Amount,Income,Expense,Note\n"
      + "\"Bank\",2024-01-05,1,\"Shop\",\"weekly\",\"Home\",\"Food\",\"Bread\",12.50,0.00,12.50,\"a, \"\"b\"\"\nc\"\n"
      + "\"Bank\",2024-01-10,2,\"Boss\",\"\",\"Home\",\"Salary\",\"\",100.00,100.00,0.00,\"\"\n"
      + "\"Bank\",2024-01-20,1,\"Garage\",\"\",\"Car\",\"Fuel\",\"\",30.00,0.00,30.00,\"\"\n"
      + "\"Cash\",2024-01-12,1,\"Kiosk\",\"\",\"Home\",\"Food\",\"\",5.00,0.00,5.00,\"note\"\n", read("items.csv"));
    // Main.exportFile keeps the name as typed, while the file on disk got the .csv ending.
    assertEquals("items", Main.exportFile);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared URI goes through the FileProvider authority to the file written under the export
    // path.
    assertEquals("content://com.zalsara.money.provider/export/items.csv", uri.toString());
  }

  // QIF of one account and class in January, with the chosen date format, decimal point and options
  @Test
  public void qifOfAccountAndClass() throws Exception {
    // Bank items of class Home in January are items 1 and 2; item 3 belongs to Car.
    ActExport a = open("QIF", "Bank", "bank.qif", 20240101, 20240131);
    text(a, R.id.textTarget, "Home");
    text(a, R.id.textClearedChar, "X");
    check(a, R.id.checkPayeeDescr, true);
    select(a, R.id.spinnerDateFormat, 0);
    select(a, R.id.spinnerDecimalPoint, 1);
    // With date format 0 the date reads as day/month/year, and with decimal point 1 the separator
    // is a comma. An expense is written with a minus sign. Payee and reason are joined by a space,
    // the note's line break becomes a space, L holds category:subcategory/class, and C holds the
    // cleared character.
    assertEquals("2 items exported.", run(a, R.id.buttonExport));
    assertEquals("!Account\nNBank\nTBank\n^\n!Type:Bank\n"
      + "D05/01/2024\nT-12,50\nPShop weekly\nMa, \"b\" c\nLFood:Bread/Home\nCX\n^\n"
      + "D10/01/2024\nT100,00\nPBoss\nM\nLSalary/Home\nCX\n^\n", read("bank.qif"));
    check(a, R.id.checkClass, true);
    // Exporting again overwrites bank.qif. With checkClass on, the /Home part is dropped from the
    // L line.
    run(a, R.id.buttonExport);
    assertTrue(read("bank.qif").contains("LFood:Bread\n"));
  }

  // A backup of the whole database
  @Test
  public void datBackup() throws Exception {
    ActExport a = open("DAT", "Bank", "backup", 20240101, 20240131);
    check(a, R.id.checkSync, true); // hidden, but still on from a day the sync app was there
    // DAT ignores the account and period: all five items are reported and the file is an SQLite
    // database.
    assertEquals("5 items exported.", run(a, R.id.buttonExport));
    assertTrue(read("backup.dat").startsWith("SQLite format 3"));
  }

  @Test
  public void onlyNewWritesNothingTheSecondTime() throws Exception {
    ActExport a = open("CSV", "Bank", "new.csv", 20240101, 20240131);
    check(a, R.id.checkOnlyNew, true);
    // The first run writes the three January Bank items.
    assertEquals("3 items exported.", run(a, R.id.buttonExport));
    assertEquals("0 items exported.", run(a, R.id.buttonExport));
    // The second run finds nothing new and rewrites the file with only its header line.
    assertEquals(1, read("new.csv").split("\n").length);
  }

  // Delete after its confirmation, with the balance moved back or not
  @Test
  public void deleteWithAdjustBalance() throws Exception {
    ActExport a = open("QIF", "Bank", "bank", 20240101, 20240131);
    check(a, R.id.checkDelete, true);
    check(a, R.id.checkAdjustBalance, true);
    assertEquals("3 items exported.", run(a, R.id.buttonExport));
    assertEquals(1, Main.db.getItems("Bank", 0, 0).size());
    // Deleting with adjust balance takes the three deleted items' effect off the balance: 105050 -
    // (10000 - 1250 - 3000) = 99300, that is 100000 - 700 for the February item that is left.
    assertEquals(100000 - 700, balance("Bank"));
    a = open("CSV", "Cash", "cash", 20240101, 20240131);
    check(a, R.id.checkDelete, true);
    assertEquals("1 items exported.", run(a, R.id.buttonExport));
    assertEquals(0, Main.db.getItems("Cash", 0, 0).size());
    // Without adjust balance, Cash keeps the 4500 it had after item 5, even though the item is
    // gone.
    assertEquals(4500, balance("Cash"));
  }

  @Test
  public void emptyFileNameKeepsTheScreen() {
    // A name of only a space counts as empty.
    ActExport a = open("CSV", "Bank", " ", 20240101, 20240131);
    a.findViewById(R.id.buttonExport).performClick();
    // The export does not start: the focus goes to the file name, no progress dialog appears and
    // the screen stays open.
    assertTrue(a.findViewById(R.id.textFileName).isFocused());
    assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    assertFalse(a.isFinishing());
  }
}
