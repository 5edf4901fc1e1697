/*
 * Robolectric tests that drive the money app's screens as a user would. setUp writes one row into
 * each table through Main.db and builds ActMain; the tests click its buttons or menu items and
 * build the started activity from the recorded intent with start. For screens started for a
 * result, the result is handed back with receiveResult, and the list or main screen is then
 * checked. List screens are compared as text: the title, then each adapter item's string on its
 * own line. The static fields of Main that the tests change are reset before and after each test.
 */
package com.zalsara.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private ActivityController<ActMain> controller;
  private ActMain main;
  /**
   * Dates are ints of the form yyyymmdd (20240101 shows as 2024-01-01), and day is today's date as
   * the rows show it.
   */
  private int today = Format.getDateNow();
  private String day = Format.formatDate(today);

  // A row in every table, then the main screen as a user opens it
  @Before
  public void setUp() {
    Main.theme = 0;
    Main.searchText = "";
    DatCurrency currency = new DatCurrency();
    currency.currency = "EUR";
    currency.symbol = "€";
    currency.scale = 2;
    Main.db.insertCurrency(currency);
    DatCurrencyRate rate = new DatCurrencyRate();
    rate.fromCurrency = "EUR";
    rate.toCurrency = "USD";
    rate.fromDate = 20240101;
    // With scale 4, the rate 10850 is shown as 1.0850 on the Currencies screen.
    rate.rate = 10850;
    rate.scale = 4;
    Main.db.insertCurrencyRate(rate);
    DatAccount account = new DatAccount();
    account.account = "Cash";
    account.currency = "EUR";
    Main.db.insertAccount(account);
    DatTarget target = new DatTarget();
    target.target = "Home";
    target.currency = "EUR";
    Main.db.insertTarget(target);
    DatCategory category = new DatCategory();
    category.category = "Housing";
    Main.db.insertCategory(category);
    DatSubcategory subcategory = new DatSubcategory();
    subcategory.category = "Housing";
    subcategory.subcategory = "Flat";
    Main.db.insertSubcategory(subcategory);
    DatBudget budget = new DatBudget();
    budget.target = "Home";
    budget.category = "Housing";
    // Integer division drops the day, so the budget starts on the first of the month: 20240115 /
    // 100 * 100 + 1 = 20240101.
    budget.fromDate = today / 100 * 100 + 1;
    // Amounts are stored in minor units with the currency's scale of 2, so 60000 is shown as
    // 600.00.
    budget.amount = 60000;
    Main.db.insertBudget(budget);
    payee(1, "Landlord", 1, "flat rent");
    payee(2, "Grocer", 1, "");
    payee(3, "Employer", 2, "");
    // Rows 1 and 2 are expenses (type 1), and row 3 is income (type 2) from the payer Employer.
    // The Cash balance is therefore 3000.00 - 500.00 - 20.00 = 2480.00.
    for (int i = 1; i <= 3; i++) {
      DatItem item = new DatItem();
      item.rowid = i;
      item.account = "Cash";
      item.target = "Home";
      item.date = today;
      item.type = i == 3 ? 2 : 1;
      item.payee = new String[] {"Landlord", "Grocer", "Employer"}[i - 1];
      item.reason = new String[] {"rent", "food", "salary"}[i - 1];
      item.amountAccount = new long[] {50000, 2000, 300000}[i - 1];
      if (i == 3) {
        item.amountIncome = item.amountAccount;
      } else {
        item.amountExpense = item.amountAccount;
      }
      // A return of 0 from insertItem and insertReminder is taken as success, so a failed insert
      // stops setUp at this point.
      assertEquals(0, Main.db.insertItem(item, true, false, false));
      DatReminder reminder = new DatReminder();
      reminder.rowid = i;
      reminder.account = "Cash";
      // Each reminder falls one month after its item, so the Reminders screen shows the next
      // month's date.
      reminder.date = Format.getNextDate(today, Format.UNIT_MONTH, 1);
      reminder.type = item.type;
      reminder.payee = item.payee;
      reminder.reason = item.reason;
      reminder.amountAccount = item.amountAccount;
      assertEquals(0, Main.db.insertReminder(reminder, true));
    }
    // setup() runs the activity through create, start and resume, so its views and options menu
    // exist before any test clicks.
    controller = Robolectric.buildActivity(ActMain.class).setup();
    main = controller.get();
  }

  // Other test classes share these statics
  @After
  public void tearDown() {
    Main.theme = 0;
    Main.searchText = "";
    Main.searchTitle = "";
    Main.emailTo = "";
  }

  private void payee(long rowid, String name, int type, String note) {
    DatPayee payee = new DatPayee();
    payee.rowid = rowid;
    payee.payee = name;
    payee.type = type;
    payee.note = note;
    assertEquals(0, Main.db.insertPayee(payee));
  }

  /**
   * The activity class is taken from the intent's component and built with that intent. The
   * unchecked cast means a mismatch only surfaces as a ClassCastException where the caller assigns
   * the result.
   */
  private <T extends Activity> T start(Intent intent) throws Exception {
    @SuppressWarnings("unchecked")
    Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(c, intent).setup().get();
  }

  // Tap a main-screen button and open the screen it starts
  private <T extends Activity> T click(int button) throws Exception {
    main.findViewById(button).performClick();
    // This works only for screens the button starts with startActivityForResult. Otherwise no
    // started intent is recorded, and reading .intent throws.
    return start(shadowOf(main).getNextStartedActivityForResult().intent);
  }

  // The title and the rows of a list screen, one a line
  private String text(ListActivity activity) {
    StringBuilder s = new StringBuilder(activity.getTitle() + "\n");
    ListAdapter adapter = activity.getListAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Each row is the adapter item's toString, so the expected strings follow that format, with
      // fields joined by two spaces.
      s.append(adapter.getItem(i)).append("\n");
    }
    return s.toString();
  }

  private String content(Activity activity) {
    // This assumes the screen's root view is a single TextView, as it is on the license and info
    // screens.
    return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
  }

  @Test
  public void buttonsOpenScreensWithTheirRows() throws Exception {
    String next = Format.formatDate(Format.getNextDate(today, Format.UNIT_MONTH, 1));
    // Rows show a sign and the currency. Income is positive, and expenses carry a minus sign.
    assertEquals("Money - Transactions\n" + day + "  Employer  salary  3000.00 EUR\n" + day + "  Landlord  rent  -500.00 EUR\n"
        + day + "  Grocer  food  -20.00 EUR\n", text(click(R.id.btnTransactions)));
    assertEquals("Money - Accounts\nCash  2480.00 EUR\n", text(click(R.id.btnAccounts)));
    assertEquals("Money - Reminders\n" + next + "  Employer  salary  3000.00 EUR\n" + next + "  Grocer  food  -20.00 EUR\n"
        + next + "  Landlord  rent  -500.00 EUR\n", text(click(R.id.btnReminders)));
    // The totals title carries the month as yyyy-mm, the first seven characters of day. The row
    // sums income and expense separately: +3000.00 and -520.00.
    assertEquals("Money - Totals " + day.substring(0, 7) + "\nHome  +3000.00  -520.00 EUR\n", text(click(R.id.btnTotals)));
    // Payees are type 1 and Payers type 2, in name order; an empty note leaves the two-space
    // separator at the end of the row.
    assertEquals("Money - Payees\nGrocer  \nLandlord  flat rent\n", text(click(R.id.btnPayees)));
    assertEquals("Money - Payers\nEmployer  \n", text(click(R.id.btnPayers)));
    assertEquals("Money - Classes\nHome  EUR  \n", text(click(R.id.btnClasses)));
    assertEquals("Money - Categories\nHousing  \n      Flat  \n", text(click(R.id.btnCategories)));
    assertEquals("Money - Budgets\n" + Format.formatDate(today / 100 * 100 + 1) + "  Home / Housing  600.00 EUR\n",
        text(click(R.id.btnBudgets)));
    // The first row is the currency (code, symbol, scale) and the second its rate to USD.
    assertEquals("Money - Currencies\nEUR  €  2  \nEUR > USD  2024-01-01  1.0850\n", text(click(R.id.btnCurrencies)));
  }

  @Test
  public void searchNarrowsTransactionsPayeesAndReminders() throws Exception {
    ((EditText) main.findViewById(R.id.searchText)).setText(" Rent ");
    assertEquals("Money - Transactions [rent]\n" + day + "  Landlord  rent  -500.00 EUR\n", text(click(R.id.btnTransactions)));
    assertEquals("Money - Payees [rent]\nLandlord  flat rent\n", text(click(R.id.btnPayees)));
    String reminders = text(click(R.id.btnReminders));
    // For reminders the test checks only that Landlord's row is present and the other two payees
    // are absent.
    assertTrue(reminders, reminders.startsWith("Money - Reminders [rent]\n") && reminders.contains("Landlord  rent"));
    assertFalse(reminders, reminders.contains("Grocer") || reminders.contains("Employer"));
  }

  @Test
  public void payeesAreAddedAndEditedFromTheirList() throws Exception {
    ActPayees payees = click(R.id.btnPayees);
    // Options menu item 1 on the list adds a payee: it starts ActPayee for a result with
    // ACTION_INSERT.
    shadowOf(payees).clickMenuItem(1);
    IntentForResult started = shadowOf(payees).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_INSERT, started.intent.getAction());
    ActPayee blank = start(started.intent);
    // With an empty name, OK shows the msgPayee toast and leaves the screen open.
    blank.findViewById(R.id.buttonOk).performClick();
    assertEquals(blank.getString(R.string.msgPayee), ShadowToast.getTextOfLatestToast());
    assertFalse(blank.isFinishing());
    // The same insert intent is built again, giving a fresh screen for the valid entry.
    ActPayee added = start(started.intent);
    ((EditText) added.findViewById(R.id.textPayee)).setText("Baker");
    added.findViewById(R.id.buttonOk).performClick();
    // The list reloads on the result, and Baker sorts first.
    shadowOf(payees).receiveResult(started.intent, shadowOf(added).getResultCode(), shadowOf(added).getResultIntent());
    assertEquals("Money - Payees\nBaker  \nGrocer  \nLandlord  flat rent\n", text(payees));

    ActPayees payers = click(R.id.btnPayers);
    // Tapping the first row edits that record with ACTION_EDIT.
    payers.getListView().performItemClick(null, 0, 0);
    started = shadowOf(payers).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
    ActPayee edited = start(started.intent);
    ((EditText) edited.findViewById(R.id.textNote)).setText("monthly");
    edited.findViewById(R.id.buttonOk).performClick();
    shadowOf(payers).receiveResult(started.intent, shadowOf(edited).getResultCode(), shadowOf(edited).getResultIntent());
    assertEquals("Money - Payers\nEmployer  monthly\n", text(payers));
    // an explicit intent with only the record opens it for editing as well
    ActPayee plain = start(new Intent().setClassName(payers, ActPayee.class.getName())
      .putExtra("datPayee", Main.db.getPayee("Employer", 2)));
    assertEquals("Money - Edit payee or payer", plain.getTitle().toString());
  }

  private void swipe(View view, float fromX, float toX) {
    // A down event and an up event on the same line, 100 ms apart, form a horizontal fling from
    // fromX to toX.
    long time = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 10, 0));
  }

  @Test
  public void totalsMenuOpensTheChartThatSwipesMonths() throws Exception {
    ActTotals totals = click(R.id.btnTotals);
    shadowOf(totals).clickMenuItem(1);
    ActChartHist chart = start(shadowOf(totals).getNextStartedActivity());
    String month = day.substring(0, 7);
    String title = chart.getTitle().toString();
    assertTrue(title, title.startsWith("Money - History ") && title.endsWith(" - " + month));
    View view = ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
    // A right-to-left swipe moves to a later month, whose title sorts after the first. The
    // opposite swipe restores the original title.
    swipe(view, view.getWidth() - 1, 0);
    String later = chart.getTitle().toString();
    assertTrue(later, later.compareTo(title) > 0);
    swipe(view, 0, view.getWidth() - 1);
    assertEquals(title, chart.getTitle().toString());
    // a chart of no columns is drawn empty
    ViewChartBar empty = new ViewChartBar(chart);
    // There is no assertion here; the test passes if drawing an empty DatTotal does not throw.
    empty.setTotal(new DatTotal(), ViewChartBar.CHART_TYPE_HISTORY, 0);
    empty.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void themeChangedInSettingsShowsOnTheMainScreen() throws Exception {
    // Options menu item 4 opens settings for a result.
    shadowOf(main).clickMenuItem(4);
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    ActSettings settings = start(started.intent);
    ((Spinner) settings.findViewById(R.id.spinnerTheme)).setSelection(1);
    ((EditText) settings.findViewById(R.id.textEmailTo)).setText("me@example.org");
    settings.findViewById(R.id.buttonOk).performClick();
    // The settings screen returns code 5. Handing it back and running the main looper leaves a new
    // ActMain in the controller, drawn with a light theme.
    assertEquals(5, shadowOf(settings).getResultCode());
    shadowOf(main).receiveResult(started.intent, 5, null);
    shadowOf(Looper.getMainLooper()).idle();
    TypedValue light = new TypedValue();
    assertTrue(controller.get().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true));
    assertTrue(controller.get() != main && light.data != 0);
    // The address entered in settings is stored in the shared preferences file gbaMoney under the
    // key emailTo.
    assertEquals("me@example.org", main.getSharedPreferences("gbaMoney", 0).getString("emailTo", ""));
  }

  @Test
  public void helpMenuOpensLicenseAndInfo() throws Exception {
    // ActHelp is built directly. Its menu item 1 opens the license text and item 2 the version
    // info.
    ActHelp help = Robolectric.buildActivity(ActHelp.class).setup().get();
    Menu menu = shadowOf(help).getOptionsMenu();
    menu.performIdentifierAction(1, 0);
    assertTrue(content(start(shadowOf(help).getNextStartedActivity())).contains("without warranty"));
    menu.performIdentifierAction(2, 0);
    assertEquals("Money\nVersion 1.0", content(start(shadowOf(help).getNextStartedActivity())));
  }
}
