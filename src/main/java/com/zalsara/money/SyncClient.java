/*
 * Mirrors local database writes to an external sync service and replays writes that arrive from
 * it. While the main queue is registered and active, the write wrappers apply each change to
 * Database.db and also append a tagged record to an object stream that beginTransaction opens.
 * setTransactionSuccessful sends those bytes, gzipped above a size threshold, and then sends any
 * photo file noted during the transaction. Incoming data intents are replayed inside one database
 * transaction that is committed only when the stream ends. getFile and synchronize block on this
 * instance's monitor until the service is woken by a reply.
 */
package com.zalsara.money;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

//sync client
public class SyncClient extends Service implements Runnable {
  /**
   * Every outgoing intent names this package and service class explicitly, and isAvailable checks
   * that this component resolves on the device.
   */
  public static final String SYNC_PACKAGE = "com.zalsara.sync";
  public static final String SYNC_CLASS = SYNC_PACKAGE+".SyncService";
  /**
   * Size threshold in bytes used by sendData: a 100-byte TYPE_DATA payload is sent plain, while a
   * 101-byte one is gzipped and relabelled TYPE_DATA_ZIP.
   */
  private static final int MIN_ZIP_SIZE = 100;
  //value classes written by writeValues/writeArgs
  private static final Set<String> DATA_CLASSES = new HashSet<String>(Arrays.asList(
    "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
    "java.lang.Short", "java.lang.Byte", "java.lang.Boolean", "java.lang.Float",
    "java.lang.Double", "[B"));
  /**
   * Set by isAvailable from the package manager lookup; register refuses to do anything while this
   * is false.
   */
  public boolean available = false;
  private boolean active = false; //main queue registered, changes are sent
  /**
   * Keeps the value of active while setEnabled(false) has paused sending, so that setEnabled(true)
   * restores the earlier state instead of forcing sending on.
   */
  private boolean activeOld = false;
  public Boolean waitCall = false;      //waiting for response from sync
  /**
   * Cleared in beginTransaction, set by checkFile, and sent after the data packet in
   * setTransactionSuccessful.
   */
  private String fileName = null;       //file name for sending
  /**
   * outStream wraps byteStream, and beginTransaction creates both again for each transaction so
   * records are never sent twice.
   */
  private ObjectOutputStream outStream; //output stream for data
  private ByteArrayOutputStream byteStream;
  private ProgressDialog dlgProgress;
  /**
   * Only a queue-type-0 register creates this; sendData, sendFile, getFile and synchronize read
   * its queueName, so they need that registration first.
   */
  private SyncData mainData;            //queue name to exchange data & files
  /**
   * Static so that ids handed out by getRowid stay unique across every SyncClient instance in the
   * process.
   */
  private static long rowidNew;         //save new rowid only in one place
  private Context context;

  //wait until synchronized
  private Handler handler = new Handler() {
    @Override
      public void handleMessage(Message msg) {
        // Posted from run() once synchronize() returns; dlgProgress is assigned in
        // synchronize(Context).
        dlgProgress.dismiss();
      }
  };

  /**
   * Used when Android creates the class as a service; context stays null here, and the service
   * path uses the Service's own context methods instead.
   */
  public SyncClient() {
   //empty constructor for service
  }

  /**
   * The app-side instance; the context supplies the package name, the package manager and the
   * startService calls.
   */
  public SyncClient(Context context) {
    this.context = context;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; all exchange happens through started-service intents.
    return null;
  }

  /**
   * Enters the foreground as soon as the service is created, before any intent is handled.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    startForegroundFromSync();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Routes the legacy entry point through onStartCommand so both paths behave the same.
    onStartCommand(intent, 0, startId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SyncData recData = new SyncData();
    // A missing extra yields '?', which is not a data type, so such an intent takes the notify
    // branch.
    recData.type = intent.getCharExtra("syncType", '?');
    recData.queueName = intent.getStringExtra("queueName");
    recData.dataBytes = intent.getByteArrayExtra("syncData");
    if (recData.type == SyncData.TYPE_DATA || recData.type == SyncData.TYPE_DATA_ZIP) {
      try {
        // All records of one packet share one transaction: reaching the end of the stream throws
        // EOFException, which is the normal exit that marks success. Any other stream-level error
        // skips setTransactionSuccessful, and endTransaction then rolls the whole packet back.
        Database.db.beginTransaction();
        InputStream byteInpStream = new ByteArrayInputStream(recData.dataBytes);
        InputStream uncompStream;
        if (recData.type == SyncData.TYPE_DATA_ZIP) {
          uncompStream = new GZIPInputStream(byteInpStream); //decompression
        } else {
          uncompStream = byteInpStream;
        }
        // Deserialization is restricted to DATA_CLASSES. java.lang.Number is on that list because
        // the serialized descriptors of the boxed numeric types include it as their superclass.
        ObjectInputStream dataStream = new ObjectInputStream(uncompStream) {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!DATA_CLASSES.contains(desc.getName())) {
              throw new InvalidClassException(desc.getName(), "unsupported class");
            }
            return super.resolveClass(desc);
          }
        };
        // Each record is a char tag followed by a String (the table name, or the SQL text for 'E')
        // and then the tag-specific fields, in the order the wrappers below write them.
        while (true) {
          char type = dataStream.readChar();
          String table = (String) dataStream.readObject();
          // A failing record is only logged, so the loop moves on to the next record, and the
          // packet can still be committed.
          try {
            ContentValues values;     //will retrieve new ContentValues() from dataStream
            switch (type) {
              case 'I':
                values = readValues(dataStream);
                Database.db.insertOrThrow(table, null, values);
                break;
              case 'U':
                values = readValues(dataStream);
                String wherePart = (String) dataStream.readObject();
                String[] whereArgs = readArgs(dataStream);
                Database.db.update(table, values, wherePart, whereArgs);
                break;
              case 'D':
                wherePart = (String) dataStream.readObject();
                whereArgs = readArgs(dataStream);
                Database.db.delete(table, wherePart, whereArgs);
                break;
              case 'E':
                Database.db.execSQL(table);
                break;
              default:
                Log.e("gbaMoney", "type unsupported: " + type);
            }
          } catch(Throwable ex) {
            Log.e("gbaMoney", ex.toString());
            ex.printStackTrace();
          }
        } //data loop
      } catch(EOFException ex) {
        Database.db.setTransactionSuccessful(); //commit
      } catch(Throwable ex) {
        Log.e("gbaMoney", ex.toString());
        ex.printStackTrace();
      } finally {
        Database.db.endTransaction();
      }
    } else if (Main.sync != null) {
      synchronized (Main.sync) {
        Main.sync.notify();
      }
    }
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    // Removes this app's notifications, including the foreground one posted in onCreate, once the
    // intent has been handled.
    notificationManager.cancelAll();
    // stopSelf(startId) stops the service only if no newer start request has arrived.
    // START_NOT_STICKY keeps the system from recreating it after it is killed.
    stopSelf(startId);
    return START_NOT_STICKY;
  } //onStartCommand

  /**
   * Reads the count-prefixed key and value pairs that writeValues produces. Each value goes to the
   * matching put overload, and null goes to putNull; a count of 0 gives an empty ContentValues.
   */
  public ContentValues readValues(ObjectInputStream dataStream) throws IOException, ClassNotFoundException {
    ContentValues values = new ContentValues();
    int count = dataStream.readInt();
    while(count-- > 0) {
      String key = (String) dataStream.readObject();
      Object value = dataStream.readObject();
      if (value instanceof String) {
        values.put(key, (String) value);
      } else if (value instanceof Integer) {
        values.put(key, (Integer) value);
      } else if (value instanceof Long) {
        values.put(key, (Long) value);
      } else if (value instanceof Short) {
        values.put(key, (Short) value);
      } else if (value instanceof Byte) {
        values.put(key, (Byte) value);
      } else if (value instanceof Boolean) {
        values.put(key, (Boolean) value);
      } else if (value instanceof Float) {
        values.put(key, (Float) value);
      } else if (value instanceof Double) {
        values.put(key, (Double) value);
      } else if (value instanceof byte[]) {
        values.put(key, (byte[]) value);
      } else if (value == null) {
        values.putNull(key);
      }
    }
    return values;
  } //readValues

  //check if Sync service on device is available
  public boolean isAvailable() {
    // Resolves an explicit intent for the sync service; an empty result list means it is not
    // installed.
    PackageManager pm = context.getPackageManager();
    Intent intent = new Intent();
    intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
    List<ResolveInfo> list = pm.queryIntentServices(intent, 0);
    available = (list.size() > 0);
    Log.d("gbaMoney", "SyncClient.isAvailable: " + available + " active: " + active);
    if (available) {
      Files.getExportFile(".");
      // When the service exists, the main queue is registered right away with queue type 0, using
      // Main.dirName as the work directory.
      register("gbaMoney", 0, Main.dirName);
    }
    return available;
  } //isAvailable

  /**
   * Example: with active true, disabling gives active false and activeOld true, and enabling
   * afterwards makes active true again.
   */
  public void setEnabled(boolean enabled) {
    if (enabled) {
      active = activeOld;
    } else {
      activeOld = active;
      active = false;
    }
  } //setEnabled

  //registration in Sync service: mainQueue & secondQueue
  public boolean register(String queueName, int queueType, String localWorkDir) {
    // Every registration clears active first, and only a type-0 registration that starts
    // successfully sets it again.
    if (!available) return false;
    Log.d("gbaMoney", "SyncClient.register queue=" + queueName + " type=" + queueType);
    active = false;
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_INSERT);
    intent.putExtra("queueName", queueName);
    intent.putExtra("queueType", queueType);
    intent.putExtra("filePath", localWorkDir);
    intent.putExtra("packageName", context.getPackageName());
    // The package and class of this service are passed so the sync service can deliver replies
    // back to onStartCommand.
    intent.putExtra("className", SyncClient.class.getName());
    intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
    try {
      startServiceToSync(intent);
    } catch(Throwable ex) {
      Log.e("gbaMoney", "startService failed: " + ex.toString());
      ex.printStackTrace();
      return false;
    }
    if (queueType == 0) {
      mainData = new SyncData();
      mainData.queueName = queueName;
      active = true;
      Log.d("gbaMoney", "main queue active");
    }
    return true;
  } //register

  //remove registration of application in All Queues of Sync service
  public boolean unregister() {
    // Sends ACTION_DELETE with only the package name, which covers all queues of the app; active
    // and mainData are left unchanged.
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_DELETE);
    intent.putExtra("packageName", context.getPackageName());
    intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
    try {
      startServiceToSync(intent);
    } catch(Throwable ex) {
      Log.e("gbaMoney", "startService failed: " + ex.toString());
      return false;
    }
    return true;
  } //unregister

  //proxy functions to Database superclass
  public void beginTransaction() throws Throwable {
    // The local transaction always begins. When active, a fresh capture stream is opened so that
    // only this transaction's records are sent.
    Database.db.beginTransaction();
    if (!active) return;
    fileName = null;         //file to send
    try {
      byteStream = new ByteArrayOutputStream();
      outStream = new ObjectOutputStream(byteStream);   //data for send
    } catch (IOException e) {
      Log.e("gbaMoney", e.toString());
      e.printStackTrace();
    }
  } //beginTransaction

  public void endTransaction() {
    // Only ends the database transaction; the captured records were already sent in
    // setTransactionSuccessful.
    Database.db.endTransaction();
    if (!active) return;
  } //endTransaction

  public void setTransactionSuccessful() throws Throwable {
    // The database is marked successful, and then the capture is closed and sent; the commit
    // itself happens later, in endTransaction. The data packet goes out before the file.
    Database.db.setTransactionSuccessful();
    if (!active) return;
    try {
      outStream.flush();
      outStream.close();
      // Taken after flush and close so the bytes still buffered by ObjectOutputStream are
      // included.
      mainData.dataBytes = byteStream.toByteArray();
      mainData.type = SyncData.TYPE_DATA;
      sendData(mainData);
    } catch (IOException e) {
      Log.e("gbaMoney", e.toString());
      e.printStackTrace();
    }
    if (fileName != null) {
      // Only the last photo name that checkFile saw during the transaction is sent.
      sendFile(Files.getExportFile(fileName).getAbsolutePath(), fileName, SyncData.TYPE_FILE);
    }
  } //setTransactionSuccessful

  public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws Throwable {
    // The change is applied locally first; if it throws, the exception propagates before anything
    // is recorded, so only successful writes are sent.
    long rowid = Database.db.insertOrThrow(table, nullColumnHack, values);
    if (!active) return rowid;
    try {
      outStream.writeChar('I');
      outStream.writeObject(table);
      writeValues(values);
    } catch (IOException e) {
      Log.e("gbaMoney", e.toString());
      e.printStackTrace();
    }
    checkFile(table, values);
    return rowid;
  } //insertOrThrow

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) throws Throwable {
    int count = Database.db.update(table, values, whereClause, whereArgs);
    if (!active) return count;
    try {
      // Record layout: 'U', table, values, where clause, where arguments; onStartCommand reads the
      // fields in the same order.
      outStream.writeChar('U');
      outStream.writeObject(table);
      writeValues(values);
      outStream.writeObject(whereClause);
      writeArgs(whereArgs);
    } catch (IOException e) {
      Log.e("gbaMoney", e.toString());
      e.printStackTrace();
    }
    checkFile(table, values);
    return count;
  } //update

  public int delete(String table, String whereClause, String[] whereArgs) throws Throwable {
    int count = Database.db.delete(table, whereClause, whereArgs);
    if (!active) return count;
    try {
      // Delete records carry no values, so checkFile is not consulted.
      outStream.writeChar('D');
      outStream.writeObject(table);
      outStream.writeObject(whereClause);
      writeArgs(whereArgs);
    } catch (IOException e) {
      Log.e("gbaMoney", e.toString());
      e.printStackTrace();
    }
    return count;
  } //delete

  public void execSQL(String SQL) throws Throwable {
    Database.db.execSQL(SQL);
    if (!active) return;
    try {
      // The raw SQL is written in the slot that other records use for the table name.
      outStream.writeChar('E');
      outStream.writeObject(SQL);
    } catch (IOException e) {
      Log.e("gbaMoney", e.toString());
      e.printStackTrace();
    }
  } //execSQL

  //send byte array with compression if need
  public boolean sendData(SyncData data) {
    // Gzips large plain packets; dataBytes and type change only after compression succeeds, so a
    // failure sends the data uncompressed. The relabelling changes mainData itself, and
    // setTransactionSuccessful resets the type to TYPE_DATA on the next send.
    if (data.type == SyncData.TYPE_DATA && data.dataBytes.length > MIN_ZIP_SIZE) {
      try {
        ByteArrayOutputStream byteCompressed = new ByteArrayOutputStream();
        GZIPOutputStream compStream = new GZIPOutputStream(byteCompressed);
        compStream.write(data.dataBytes);
        compStream.finish();
        compStream.close();
        data.dataBytes = byteCompressed.toByteArray();
        data.type = SyncData.TYPE_DATA_ZIP;
      } catch(Throwable ex) {
        Log.e("gbaMoney", ex.toString());
        ex.printStackTrace();
      }
    }
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    // The queue always comes from mainData, whatever queueName the passed packet holds.
    intent.putExtra("queueName", mainData.queueName);
    intent.putExtra("packageName", context.getPackageName());
    intent.putExtra("syncType", data.type);
    intent.putExtra("syncData", data.dataBytes);
    intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
    try {
      startServiceToSync(intent);
    } catch(Throwable ex) {
      Log.e("gbaMoney", "startService failed: " + ex.toString());
      return false;
    }
    return true;
  } //sendData

  public boolean sendFile(String localPath, String remoteFile, char fileType) {
    // Only the local path and the remote name travel in the intent; the sync service reads the
    // file from that path.
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra("queueName", mainData.queueName);
    intent.putExtra("packageName", context.getPackageName());
    intent.putExtra("syncType", fileType);
    intent.putExtra("syncFile", remoteFile);
    intent.putExtra("syncPath", localPath);
    intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
    try {
      startServiceToSync(intent);
    } catch(Throwable ex) {
      Log.e("gbaMoney", "startService failed: " + ex.toString());
      return false;
    }
    return true;
  } //sendFile

  //request file from Sync service and wait for the answer
  public boolean getFile(String file, char fileType) {
    // A file that already exists in the import location is not requested again, unless it is a
    // backup, which is always fetched.
    if (fileType != SyncData.TYPE_BACKUP && Files.getImportFile(file).exists()) {
      return true;
    }
    Log.d("gbaMoney", "SyncClient.getFile " + fileType + " " + file);
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_CALL);
    intent.putExtra("queueName", mainData.queueName);
    intent.putExtra("packageName", context.getPackageName());
    intent.putExtra("syncType", fileType);
    intent.putExtra("syncFile", file);
    intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
    try {
      // The monitor is held while the request is sent, and wait() releases it. The wake-up from
      // onStartCommand reaches this wait only when Main.sync is this instance. There is no
      // timeout, and any wake-up returns true.
      synchronized(this) {
        startServiceToSync(intent);
        waitCall = true;
        this.wait();
        waitCall = false;
        Log.d("gbaMoney", "waitCall finished");
        return true;
      }
    } catch(Throwable ex) {
      Log.e("gbaMoney", "startService failed: " + ex.toString());
      ex.printStackTrace();
      return false;
    }
  } //getFile

  public void writeValues(ContentValues values) throws IOException {
    // Mirrors readValues: a count, then key and value pairs. Every value must be Serializable, or
    // the cast fails.
    outStream.writeInt(values.size());
    for (Map.Entry<String,Object> entry: values.valueSet()) {
      outStream.writeObject(entry.getKey());
      outStream.writeObject((Serializable) entry.getValue());
    }
  } //writeValues

  public void writeArgs(String[] whereArgs) throws IOException {
    // With null, a count of 0 is written, so the receiver passes an empty array, not null.
    if (whereArgs == null) whereArgs = new String[0]; //no arguments, as readArgs gives them back
    outStream.writeInt(whereArgs.length);
    for (String arg: whereArgs) {
      outStream.writeObject(arg);
    }
  } //writeArgs

  public String[] readArgs(ObjectInputStream dataStream) throws IOException, ClassNotFoundException {
    // Reads the count and then that many strings, matching writeArgs.
    int count = dataStream.readInt();
    String[] whereArgs = new String[count];
    for (int i = 0; i < count; i++) {
      whereArgs[i] = (String) dataStream.readObject();
    }
    return whereArgs;
  } //readArgs

  //file name for images, will be send at end of commit
  public void checkFile(String table, ContentValues values) throws Throwable {
    // Only NOTE in table ITEM is checked: the text after the 7-character marker "Photo: " becomes
    // the file name. For example, "lunch Photo: a1.jpg" gives "a1.jpg", and a later match
    // overwrites an earlier one.
    if (table.equals("ITEM")) {
      String note = values.getAsString("NOTE");
      if (note != null) {
        int pos = note.indexOf("Photo: ");
        if (pos >= 0) {
          fileName = note.substring(pos+7);
        }
      }
    }
  } //checkFile

  /**
   * Positive ids pass through. Zero or negative ids get a process-wide counter that is seeded once
   * from the current time in milliseconds; seeded at 5000, successive calls return 5000, 5001, and
   * so on.
   */
  public long getRowid(long rowid) {
    if (rowid <= 0) {
      if (rowidNew == 0) {
        rowidNew = System.currentTimeMillis();
      }
      return rowidNew++;
    }
    return rowid;
  } //getRowid

  //wait until synchronized
  public boolean synchronize(Context context) {
    // Runs synchronize() on a background thread through run(), and shows a cancellable,
    // indeterminate dialog that the handler dismisses; the method always returns true.
    Thread thread = new Thread(this);
    thread.start();
    dlgProgress = ProgressDialog.show(
    context,
    "", Main.res.getString(R.string.syncWait), true, true);
    return true;
  } //synchronize

  //sync process sequence with active Sync Service
  public boolean synchronize() {
    // Sends ACTION_SYNC and blocks in the same wait-and-notify scheme as getFile, so it is meant
    // to run off the UI thread.
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SYNC);
      intent.putExtra("queueName", mainData.queueName);
      intent.putExtra("packageName", context.getPackageName());
      intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
      synchronized(this) {
        startServiceToSync(intent); //send "sync" to SyncService
        waitCall = true;
        this.wait();
        waitCall = false;
      }
      return true;
    } catch(Throwable ex) {
      Log.e("gbaMoney", "startService failed: " + ex.toString());
      ex.printStackTrace();
      return false;
    }
  } //synchronize

  //start Sync service, as foreground service on API 26+
  private void startServiceToSync(Intent intent) {
    // From API 26 on, the sync service is started with startForegroundService, which obliges that
    // service to call startForeground promptly, as onCreate here does when this class is started
    // that way.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Log.d("gbaMoney", "startService");
      context.startService(intent);
    } else {
      Log.d("gbaMoney", "startForegroundService");
      context.startForegroundService(intent);
    }
  } //startServiceToSync

  /**
   * Builds the notification that keeps this service in the foreground: tapping it opens ActMain,
   * and from API 26 on it uses the "gbaMoney" channel.
   */
  @TargetApi(26)
  private void startForegroundFromSync() {
    Log.d("gbaMoney", "startForegroundFromSync api " + Build.VERSION.SDK_INT);
    Main.main.createNotificationChannel(); //in case if started from Sync service
    Intent intentNew = new Intent(Intent.ACTION_EDIT);
    intentNew.setClassName(getBaseContext(), "com.zalsara.money.ActMain");
    PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intentNew, 0);
    Notification notif;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      notif = new Notification.Builder(this)
        .setContentTitle(getString(R.string.channel_name))
        .setContentText(getString(R.string.syncReceive))
        .setContentIntent(pendIntent)
        .setSmallIcon(R.drawable.ic_money_48)
        .setAutoCancel(true)
        .build();
    } else {
      notif = new NotificationCompat.Builder(this, "gbaMoney")
        .setOngoing(false) //not available in Builder(api<26)
        .setSmallIcon(R.drawable.ic_sync_notif)
        .setContentTitle(getString(R.string.channel_name))
        .setContentText(getString(R.string.syncReceive))
        .setContentIntent(pendIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setAutoCancel(true)
        .build();
    }
    // Notification id 2; cancelAll in onStartCommand removes it once the intent has been
    // processed.
    startForeground(2, notif);
  } //startForegroundFromSync

  /**
   * Thread body used by synchronize(Context): it blocks until the sync reply arrives, then signals
   * the handler to close the dialog.
   */
  @Override
  public void run() {
    synchronize();
    handler.sendEmptyMessage(0); //stop progress
  }
} //class SyncClient
