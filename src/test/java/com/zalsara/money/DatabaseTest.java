/*
 * Tests the Database object that the app keeps in Main.db, under Robolectric. setUp inserts two
 * currencies, two EUR accounts and one class, and each test builds on them. The tests insert,
 * read, rename and delete rows through the Database methods. They check that renames and deletes
 * reach the items that refer to those rows, that balances follow the items, and that currency
 * rates, split items, transfers, reminders and budgets give the traced numbers. The static helpers
 * fill only the fields a test needs and leave the rest at their defaults.
 */
package com.zalsara.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data layer as the running app holds it: Main.db, writes through Main.sync. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  /**
   * The same instance the app uses, taken from Main rather than built here, so every call goes
   * through the app's own data layer.
   */
  private Database db;

  @Before
  public void setUp() {
    db = Main.db;
    // Main.searchText is static state shared by all code in the process, so it is emptied before
    // any insert or query of the test runs.
    Main.searchText = "";
    // Each insert returns 0 on success, so setUp only passes when none of these names exists yet.
    // Cash starts at 5000, the balance the tests count down from.
    assertEquals(0, db.insertCurrency(currency("EUR", 2)));
    assertEquals(0, db.insertCurrency(currency("JPY", 0)));
    assertEquals(0, db.insertAccount(account("Cash", "EUR", 5000)));
    assertEquals(0, db.insertAccount(account("Bank", "EUR", 0)));
    assertEquals(0, db.insertTarget(target("Home", "EUR")));
  }

  /**
   * Builds a currency whose scale is its number of decimals: EUR gets 2 and JPY 0, which the rate
   * test depends on.
   */
  static DatCurrency currency(String name, int scale) {
    DatCurrency c = new DatCurrency();
    c.currency = name;
    c.scale = scale;
    return c;
  }

  static DatAccount account(String name, String currency, long balance) {
    DatAccount a = new DatAccount();
    a.account = name;
    a.currency = currency;
    a.balance = balance;
    return a;
  }

  static DatTarget target(String name, String currency) {
    DatTarget t = new DatTarget();
    t.target = name;
    t.currency = currency;
    return t;
  }

  /**
   * Builds an expense of type 1 with the same amount for the account and the expense. Inserting
   * one lowers the account's balance by that amount, for example Cash from 5000 to 3800 for 1200.
   */
  static DatItem item(String account, String target, String category, String payee, int date, long amount) {
    DatItem i = new DatItem();
    i.account = account;
    i.target = target;
    i.category = category;
    i.payee = payee;
    i.date = date;
    i.type = 1;
    i.amountAccount = amount;
    i.amountExpense = amount;
    return i;
  }

  static DatSplitItem split(String target, String category, String subcategory, long amount) {
    DatSplitItem s = new DatSplitItem();
    s.target = target;
    s.category = category;
    s.subcategory = subcategory;
    s.amount = amount;
    s.rowid = 0; // a trailing split with a rowid below 0 is the empty row of the edit list
    return s;
  }

  @Test
  public void accountsAndClassesAreWrittenReadRenamedAndDeleted() {
    // A second account named Cash is refused with DB_ERROR_CONSTRAINT, so account names must be
    // unique.
    assertEquals(Database.DB_ERROR_CONSTRAINT, db.insertAccount(account("Cash", "EUR", 0)));
    assertEquals(0, db.insertItems(item("Cash", "Home", "Food", "Shop", 20240115, 1200), null));
    DatAccount cash = db.getAccount("Cash");
    // 5000 at setUp minus the 1200 expense gives 3800.
    assertEquals(3800, cash.balance);
    cash.account = "Wallet";
    cash.note = "pocket";
    assertEquals(0, db.updateAccount(cash));
    assertEquals("pocket", db.getAccount(cash.rowid).note);
    // Renaming the account also renames the account field of its items, since they are found again
    // under the new name.
    assertEquals("Wallet", db.getItems("Wallet", 0, 0).firstElement().account);
    DatTarget home = db.getTarget("Home");
    home.target = "House";
    assertEquals(0, db.updateTarget(home));
    assertEquals("House", db.getItems("Wallet", 0, 0).firstElement().target);
    assertEquals(0, db.deleteTarget(home));
    // Deleting the class keeps the item and only blanks its target.
    assertEquals("", db.getItems("Wallet", 0, 0).firstElement().target);
    assertEquals(0, db.deleteAccount(cash));
    assertNull(db.getAccount("Wallet"));
    // Deleting an account takes its items with it, and only Bank is left in the account list.
    assertEquals(0, db.getItems("Wallet", 0, 0).size());
    assertEquals(1, db.getAccounts(true).size());
  }

  @Test
  public void categoryWithSubcategoryAndPayeeWithReason() {
    DatCategory food = new DatCategory();
    food.category = "Food";
    assertEquals(0, db.insertCategory(food));
    DatSubcategory bread = new DatSubcategory();
    bread.category = "Food";
    bread.subcategory = "Bread";
    assertEquals(0, db.insertSubcategory(bread));
    DatPayee shop = new DatPayee();
    shop.payee = "Shop";
    shop.type = 1;
    assertEquals(0, db.insertPayee(shop));
    DatReason reason = new DatReason();
    reason.payee = "Shop";
    reason.type = 1;
    reason.reason = "Weekly";
    assertEquals(0, db.insertReason(reason));
    DatItem bought = item("Cash", "Home", "Food", "Shop", 20240115, 300);
    bought.subcategory = "Bread";
    bought.reason = "Weekly";
    assertEquals(0, db.insertItems(bought, null));
    // An exported item keeps its type in the last digit, so renames still find it
    DatItem stored = db.getItems("Cash", 0, 0).firstElement();
    stored.status = DatItem.STATUS_EXPORTED;
    assertEquals(0, db.updateItemStatus(stored));

    food = db.getCategory("Food");
    // Inserting the item with subcategory Bread recorded it as the category's most recent
    // subcategory. The same goes for the payee's recent reason, checked further down.
    assertEquals("Bread", food.recentSubcategory);
    food.category = "Groceries";
    assertEquals(0, db.updateCategory(food));
    assertEquals("Groceries", db.getSubcategories("Groceries", true).firstElement().category);
    bread = db.getSubcategory("Groceries", "Bread");
    bread.subcategory = "Bakery";
    assertEquals(0, db.updateSubcategory(bread));
    shop = db.getPayee("Shop", 1);
    assertEquals("Weekly", shop.recentReason);
    shop.payee = "Market";
    assertEquals(0, db.updatePayee(shop));
    reason = db.getReasons("Market", 1).firstElement();
    reason.reason = "Monthly";
    assertEquals(0, db.updateReason(reason));

    stored = db.getItem(stored.rowid);
    // The stored item sees all four renames, and its type and status survive them.
    assertEquals("Groceries/Bakery/Market/Monthly/1/1", stored.category + "/" + stored.subcategory + "/"
        + stored.payee + "/" + stored.reason + "/" + stored.type + "/" + stored.status);
    assertEquals(0, db.deleteReason(reason));
    // Deleting a reason blanks it on the item instead of deleting the item.
    assertEquals("", db.getItem(stored.rowid).reason);
    assertEquals(0, db.deletePayee(shop));
    assertNull(db.getPayee("Market", 1));
    assertEquals(0, db.deleteSubcategory(bread));
    assertEquals(0, db.deleteCategory(food));
    assertEquals(0, db.getCategories(true).size());
    // The category is gone, yet the item is still there with an empty category.
    assertEquals("", db.getItem(stored.rowid).category);
  }

  @Test
  public void currencyRateConvertsItemsBothWays() {
    assertEquals(0, db.insertTarget(target("Trip", "JPY")));
    DatCurrencyRate rate = new DatCurrencyRate();
    rate.fromCurrency = "EUR";
    rate.toCurrency = "JPY";
    rate.fromDate = 20240101;
    rate.rate = 150;
    rate.scale = 2;
    assertEquals(0, db.insertCurrencyRate(rate));
    // 1000 (10.00 EUR) * rate 150 = 150000, two decimals fewer for JPY 1500, / scaleFactor 100 = 15
    DatItem trip = item("Cash", "Trip", "Fun", "Hotel", 20240201, 1000);
    assertEquals(0, db.insertItems(trip, null));
    DatItem stored = db.getItems("Cash", 0, 0).firstElement();
    assertEquals(1000, stored.amountAccount);
    assertEquals(15, stored.amountExpense);
    // The balance moves in the account currency: 5000 - 1000 = 4000, not by the converted 15.
    assertEquals(4000, db.getAccount("Cash").balance);
    // The reverse pair is inverted with the rate's scale factor: 100 * 100 / 150 = 66
    assertEquals(66, db.getCurrencyRate("JPY", "EUR", 20240201).rate);
    assertEquals(100, db.getCurrencyRate("JPY", "EUR", 20240201).scaleFactor);
    // No rate is found for a day before the rate's fromDate of 20240101.
    assertNull(db.getCurrencyRate("EUR", "JPY", 20231231));

    DatCurrency jpy = db.getCurrency("JPY");
    jpy.currency = "YEN";
    // Renaming the currency carries the new name into the rate's toCurrency and the target's
    // currency, as the next two lines check.
    assertEquals(0, db.updateCurrency(jpy));
    assertEquals("YEN", db.getCurrencyRates("YEN").firstElement().toCurrency);
    assertEquals("YEN", db.getTarget("Trip").currency);
    assertEquals(0, db.deleteCurrency(jpy));
    // After the currency is deleted, getCurrencyRates(null) comes back empty, so the EUR rate went
    // with it.
    assertEquals(0, db.getCurrencyRates(null).size());
  }

  @Test
  public void splitItemsMakeHeaderAndChildrenAndDeleteTogether() {
    Vector<DatSplitItem> splits = new Vector<DatSplitItem>();
    splits.add(split("Home", "Food", "", 1000));
    splits.add(split("Home", "Fun", "", 2000));
    DatItem header = item("Cash", "", "", "Shop", 20240115, 3000);
    // The header carries the full 3000 and the two splits carry 1000 and 2000. The balance drops
    // once by the header amount: 5000 - 3000 = 2000.
    assertEquals(0, db.insertItems(header, splits));
    assertEquals(2000, db.getAccount("Cash").balance);
    Vector<DatItem> items = db.getItems("Cash", 0, 0);
    // The account lists three items, the header and one child per split.
    assertEquals(3, items.size());
    // Asking for the header of the last listed item gives back the header with the whole 3000.
    DatItem stored = db.getItemHeader(items.lastElement());
    assertEquals(3000, stored.amountAccount);
    Vector<DatSplitItem> again = db.getSplitItems(stored);
    assertEquals(2, again.size());
    // Main.totalSplit holds 1000 + 2000 = 3000 after the split items were read.
    assertEquals(3000, Main.totalSplit);

    // Deleting the header removes its children too and puts the 3000 back on Cash.
    assertEquals(0, db.deleteItem(stored.rowid, null, true, true, false));
    assertEquals(0, db.getItems("Cash", 0, 0).size());
    assertEquals(5000, db.getAccount("Cash").balance);
  }

  @Test
  public void transferMakesCounterItemInTheOtherAccount() {
    Vector<DatSplitItem> splits = new Vector<DatSplitItem>();
    // A split of category Transfer names the receiving account in its subcategory, here Bank.
    splits.add(split("", "Transfer", "Bank", 700));
    DatItem transfer = item("Cash", "", "", "Me", 20240110, 700);
    assertEquals(0, db.insertItems(transfer, splits));
    // Cash loses 700 (5000 - 700) and Bank gains it (0 + 700).
    assertEquals(4300, db.getAccount("Cash").balance);
    assertEquals(700, db.getAccount("Bank").balance);
    // both sides are listed for a period of all accounts and payees
    assertEquals(2, db.getItemsAccount(null, null, 20240101, 20240131).size());
    DatItem out = db.getItems("Cash", 0, 0).firstElement();
    DatItem in = db.getItemTo(out);
    // The counter item lives in Bank, names Cash as its subcategory, and is an income of type 2
    // with the same 700.
    assertEquals("Bank/Cash/2/700", in.account + "/" + in.subcategory + "/" + in.type + "/" + in.amountIncome);

    in.amountAccount = 500;
    in.amountIncome = 500;
    // Editing the counter item to 500 moves Bank's balance to 500 too.
    assertEquals(0, db.updateItems(in, null));
    assertEquals(500, db.getAccount("Bank").balance);
  }

  @Test
  public void reminderPostedMovesToItsNextDateThenGoes() {
    DatReminder rent = new DatReminder();
    rent.account = "Cash";
    rent.target = "Home";
    rent.payee = "Landlord";
    rent.date = 20240131;
    rent.repCycle = 10 + Format.UNIT_MONTH;
    rent.repCount = 1;
    rent.type = 1;
    rent.amountAccount = 900;
    rent.amountExpense = 900;
    assertEquals(0, db.insertReminders(rent, null));
    DatReminder stored = db.getReminders(false).firstElement();
    // The reminder gets its currency from its account Cash, which is EUR.
    assertEquals("EUR", stored.currency);
    assertEquals(5, stored.titlePriority);
    // Posting the reminder moves its date one month on and uses up one repetition: 20240131
    // becomes 20240229, the last day of February in 2024, and repCount goes from 1 to 0.
    db.setPosted(stored);
    stored = db.getReminder(stored.rowid);
    assertEquals(20240229, stored.date);
    assertEquals(0, stored.repCount);
    db.setPosted(stored);
    // Posting it again with no repetition left deletes the reminder.
    assertNull(db.getReminder(stored.rowid));
  }

  @Test
  public void totalsOfAPeriodWithBudget() {
    assertEquals(0, db.insertItems(item("Cash", "Home", "Food", "Shop", 20240115, 1200), null));
    assertEquals(0, db.insertItems(item("Cash", "Home", "Rent", "Landlord", 20240120, 800), null));
    assertEquals(0, db.insertItems(item("Cash", "Home", "Food", "Shop", 20240201, 100), null));
    DatBudget budget = new DatBudget();
    budget.target = "Home";
    budget.fromDate = 20240101;
    budget.amount = 2500;
    assertEquals(0, db.insertBudget(budget));
    // Only the January items count: 1200 + 800 = 2000. The February 100 falls outside the period.
    Vector<DatTotal> totals = db.getTotals(20240101, 20240131, "");
    assertEquals(1, totals.size());
    assertEquals(2000, totals.firstElement().totalExpense);
    assertEquals(2500, totals.firstElement().budgetMonth);
    // Asked for class Home, January yields two rows, one for each of the categories Food and Rent.
    assertEquals(2, db.getTotals("Home", 20240101, 20240131).size());
    budget = db.getBudgets("Home", "", "").firstElement();
    budget.amount = 3000;
    assertEquals(0, db.updateBudget(budget));
    assertEquals(3000, db.getBudget(budget.rowid).amount);
    assertEquals(0, db.deleteBudget(budget));
    // Without a budget, budgetMonth reads -1.
    assertEquals(-1, db.getTotals(20240101, 20240131, "").firstElement().budgetMonth);
  }
}
