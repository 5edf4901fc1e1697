/*
 * Checks app-wide behaviour through the screens under Robolectric. The search text and the chosen
 * export file type must survive a restart of Main. The help menu item must open ActHelp with the
 * page named after each screen, and those pages must exist as assets. A failed database write must
 * show an error dialog and keep the screen open. Every input control on three screens must have
 * its own text or hint, or follow a label.
 */
package com.zalsara.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The application, its settings, help, messages and the screens' resources. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

  @Test
  public void searchAndExportChoiceSurviveARestart() {
    // Both values are static, so they are reset before the run to be checked.
    Main.searchText = "";
    Main.exportFile = "";
    ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
    ActMain main = controller.get();
    ((EditText) main.findViewById(R.id.searchText)).setText("  Rent ");
    main.findViewById(R.id.btnPayees).performClick();
    assertEquals("com.zalsara.money.ActPayees", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    ActExport export = Robolectric.buildActivity(ActExport.class).setup().get();
    export.findViewById(R.id.textFileType).performClick();
    ListView types = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    // Position 1 of the file type list is the type that the restarted screen must show, CSV.
    types.performItemClick(null, 1, 1);
    export.findViewById(R.id.buttonExport).performClick();
    // The main screen is paused and stopped before the restart below.
    controller.pause().stop();

    Main.searchText = "";
    Main.exportFileType = "DAT";
    // The statics were overwritten just before, so after Main.onCreate the screens can only show
    // "rent" and CSV if the values were stored and read back. The search text comes back trimmed
    // and in lower case.
    Main.main.onCreate();
    main = Robolectric.buildActivity(ActMain.class).setup().get();
    assertEquals("rent", ((EditText) main.findViewById(R.id.searchText)).getText().toString());
    export = Robolectric.buildActivity(ActExport.class).setup().get();
    assertEquals("CSV", ((Button) export.findViewById(R.id.textFileType)).getText().toString());
  }

  @Test
  public void helpShowsThePageOfEachScreenAndTheIndex() throws Exception {
    Activity main = Robolectric.buildActivity(ActMain.class).setup().get();
    DatPayee payee = new DatPayee();
    Activity payeeScreen = Robolectric.buildActivity(ActPayee.class,
        new Intent(Intent.ACTION_INSERT).putExtra("datPayee", payee)).setup().get();
    Activity export = Robolectric.buildActivity(ActExport.class).setup().get();
    for (Activity screen : new Activity[] {main, payeeScreen, export}) {
      // The menu item with id 1 starts the help screen with the screen's class name as its topic.
      screen.onOptionsItemSelected(new RoboMenuItem(1));
      Intent help = shadowOf(screen).getNextStartedActivity();
      String topic = screen.getClass().getSimpleName();
      assertEquals(topic, help.getStringExtra("topic"));
      assertEquals("file:///android_asset/help/" + topic + ".html", loadedPage(help));
      // open throws if the page is not among the assets, which fails the test.
      screen.getAssets().open("help/" + topic + ".html").close();
    }
    // An intent without a topic loads the index page.
    assertEquals("file:///android_asset/help/index.html", loadedPage(new Intent()));
    main.getAssets().open("help/index.html").close();
  }

  private static String loadedPage(Intent intent) {
    ActHelp help = Robolectric.buildActivity(ActHelp.class, intent).setup().get();
    // The help screen's WebView is the first child of its content view.
    WebView view = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
    return shadowOf(view).getLastLoadedUrl();
  }

  @Test
  public void databaseErrorReachesTheUserAsADialog() {
    DatPayee shop = new DatPayee();
    shop.payee = "Shop";
    shop.type = 1;
    // A payee Shop of type 1 already exists, so saving another one of that name makes the database
    // write fail.
    assertEquals(0, Main.db.insertPayee(shop));
    ActPayee screen = Robolectric.buildActivity(ActPayee.class,
        new Intent(Intent.ACTION_INSERT).putExtra("datPayee", new DatPayee())).setup().get();
    ((EditText) screen.findViewById(R.id.textPayee)).setText("Shop");
    screen.findViewById(R.id.buttonOk).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Database error", shadowOf(dialog).getTitle().toString());
    assertEquals(screen.getString(R.string.msgSavePayee), shadowOf(dialog).getMessage().toString());
    // The error keeps the screen open, so the entry is not lost.
    assertTrue(!screen.isFinishing());
  }

  @Test
  public void mainPayeeAndExportScreensLabelEveryControl() {
    Intent edit = new Intent(Intent.ACTION_EDIT).putExtra("datPayee", new DatPayee());
    for (Activity screen : new Activity[] {Robolectric.buildActivity(ActMain.class).setup().get(),
        Robolectric.buildActivity(ActPayee.class, edit).setup().get(),
        Robolectric.buildActivity(ActExport.class).setup().get()}) {
      assertLabelled((ViewGroup) screen.findViewById(android.R.id.content));
    }
  }

  // A control shows its own text or hint, or follows a label
  private static void assertLabelled(ViewGroup group) {
    // Holds the text of a plain TextView only until the next view. Any control, nested group or
    // other view empties it, so a label only counts when it comes directly before its control.
    String label = "";
    for (int i = 0; i < group.getChildCount(); i++) {
      View view = group.getChildAt(i);
      // A Spinner is a ViewGroup but is checked as a control, not searched as a group.
      if (view instanceof ViewGroup && !(view instanceof Spinner)) {
        assertLabelled((ViewGroup) view);
      } else if (view instanceof EditText || view instanceof Spinner || view instanceof Button) {
        // Concatenating a missing hint yields "null", which the check on the next line strips
        // before it measures the length.
        String own = view instanceof TextView ? ((TextView) view).getText() + "" + ((TextView) view).getHint() : "";
        assertTrue("control " + view.getId(), label.length() > 0 || own.replace("null", "").length() > 0);
      } else if (view instanceof TextView) {
        label = ((TextView) view).getText().toString();
        // Skips the reset at the end of the loop, so the label carries over to the next sibling.
        continue;
      }
      label = "";
    }
  }
}
