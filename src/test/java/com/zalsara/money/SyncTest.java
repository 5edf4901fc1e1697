/*
 * Robolectric tests of syncing through the sync app, with SyncShadow as the shadow of ContextImpl.
 * Tests that call SyncShadow.install first have the sync app on the device, and each started
 * service intent reaches SyncService or SyncClient on the main looper. Without install, the Sync
 * menu is absent and no service is started. The tests cover a payee packet sent and applied back,
 * export sending files, import fetching a file, the only-new export, and SyncClient.readValues
 * decoding each kind of value.
 */
package com.zalsara.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.zalsara.sync.SyncShadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncShadow.class)
public class SyncTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void syncAppliesPacketOfOtherClient() throws Exception {
    SyncShadow.install();
    ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
    MenuItem sync = menuItem(main, "Sync");
    assertNotNull(sync);
    savePayee("Baker");
    // the packet the save sent to the sync app, zipped as it is long
    Intent sent = null;
    // getNextStartedService removes each recorded intent, so this drains them all and keeps the
    // last ACTION_SEND.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (Intent.ACTION_SEND.equals(intent.getAction())) sent = intent;
    }
    assertEquals(SyncClient.SYNC_CLASS, sent.getComponent().getClassName());
    assertEquals(SyncData.TYPE_DATA_ZIP, sent.getCharExtra("syncType", '?'));
    // The row is deleted straight from the database, so only the sync can restore it.
    Database.db.delete("PAYEE", null, null);
    // another client sends the same packet; choosing Sync brings the payee back
    app.startForegroundService(new Intent(sent).putExtra("packageName", "com.other"));
    main.onOptionsItemSelected(sync);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    // The main looper is idled every 10 ms until the progress dialog closes, giving up after 10
    // seconds.
    for (long end = System.currentTimeMillis() + 10000; progress.isShowing() && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertFalse(progress.isShowing());
    assertNotNull(Main.db.getPayee("Baker", 1));
  }

  @Test
  public void withoutSyncAppNothingSent() {
    ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
    assertNotNull(menuItem(main, "Help"));
    assertNull(menuItem(main, "Sync"));
    savePayee("Baker");
    assertNotNull(Main.db.getPayee("Baker", 1));
    // Without install, saving a payee still works but starts no service at all.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void exportSendsBackupAndPhotosAndImportFetchesTheBackup() throws Exception {
    SyncShadow.install();
    menuItem(Robolectric.buildActivity(ActMain.class).setup().get(), "Sync");
    // ExportTest's setUp and static helpers supply the rows and drive the export and import
    // screens.
    new ExportTest().setUp();
    ExportTest.item(9, "Cash", 20240113, 1, 100, "Kiosk", "", "Home", "Food", "", "Photo: pic.jpg");
    java.nio.file.Files.write(Files.getExportFile("pic.jpg").toPath(), new byte[] {1});
    String before = ExportTest.items();
    ActExport export = ExportTest.open("DAT", "", "backup", 0, 0);
    ExportTest.check(export, R.id.checkSync, true);
    ExportTest.check(export, R.id.checkPhotos, true);
    assertEquals("6 items exported.", ExportTest.run(export, R.id.buttonExport));
    String sent = "";
    // Only file intents are kept, each written as its syncType char, the file name and a space.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getStringExtra("syncFile") != null) {
        sent += intent.getCharExtra("syncType", '?') + intent.getStringExtra("syncFile") + " ";
      }
    }
    // the photo went with its item when it was saved, and again with the export
    assertEquals("Fpic.jpg Bbackup.dat fpic.jpg ", sent);

    // only the sync app holds the backup now
    Files.getImportFile("backup.dat").delete();
    // With the local backup gone and the items deleted, an import that restores the list must have
    // fetched backup.dat from the sync app.
    Database.db.delete("ITEM", null, null);
    android.app.Activity restore = Robolectric.buildActivity(ActImport.class).setup().get();
    ExportTest.text(restore, R.id.textFileType, "DAT");
    ExportTest.text(restore, R.id.textFileName, "backup.dat");
    ExportTest.run(restore, R.id.buttonImport);
    assertEquals(before, ExportTest.items());
  }

  @Test
  public void onlyNewExportMarksItemsWhileSyncing() throws Exception {
    SyncShadow.install();
    menuItem(Robolectric.buildActivity(ActMain.class).setup().get(), "Sync");
    new ExportTest().setUp();
    ActExport export = ExportTest.open("CSV", "Bank", "new.csv", 20240101, 20240131);
    ExportTest.check(export, R.id.checkOnlyNew, true);
    assertEquals("3 items exported.", ExportTest.run(export, R.id.buttonExport));
    // A second only-new export finds nothing, because the first one marked its three items.
    assertEquals("0 items exported.", ExportTest.run(export, R.id.buttonExport));
  }

  @Test
  public void receivedRowKeepsEveryKindOfValue() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    // The stream holds the number of pairs, then each key and value in turn. The values cover
    // null, Double, Float and byte[].
    out.writeInt(4);
    for (Object value : new Object[] {"NOTE", null, "RATE", 1.5, "SHARE", 0.25f, "PHOTO", new byte[] {7}}) {
      out.writeObject(value);
    }
    out.close();
    ContentValues values = new SyncClient(app).readValues(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(4, values.size());
    assertTrue(values.containsKey("NOTE"));
    assertNull(values.get("NOTE"));
    assertEquals(1.5, values.getAsDouble("RATE"), 0);
    assertEquals(0.25f, values.getAsFloat("SHARE"), 0);
    assertEquals(7, values.getAsByteArray("PHOTO")[0]);
  }

  /**
   * Matches by exact title and returns null when no item has it.
   */
  private static MenuItem menuItem(ActMain main, String title) {
    Menu menu = shadowOf(main).getOptionsMenu();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
    }
    return null;
  }

  private static void savePayee(String name) {
    // An insert intent with an empty DatPayee, as the payee list sends; OK saves the typed name as
    // type 1.
    Intent intent = new Intent(Intent.ACTION_INSERT).putExtra("datPayee", new DatPayee());
    ActPayee payee = Robolectric.buildActivity(ActPayee.class, intent).setup().get();
    ((EditText) payee.findViewById(R.id.textPayee)).setText(name);
    payee.findViewById(R.id.buttonOk).performClick();
  }
}
