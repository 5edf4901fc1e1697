package com.zalsara.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

//Stands in for Android's part of the sync app under Robolectric: the app installed on the device,
//and the system starting the services that intents name.
//Use: list it in @Config(shadows = SyncShadow.class) and call SyncShadow.install() before the app
//looks for the sync app (a test's first line, or the start program's). From then on, in that
//test, the package manager finds com.zalsara.sync.SyncService, and each intent given to
//startService or startForegroundService is handed, on the main looper, to the running instance of
//the service class it names (built with Robolectric.buildService when first started): the
//SyncService stand-in, or the money app's SyncClient. Without install() the sync app is not found
//and no service is started (Robolectric only records the intents).
@Implements(className = "android.app.ContextImpl")
public class SyncShadow extends ShadowContextImpl {
  private static Application device;            //application of the test that installed
  private static Map<String, Service> services; //running services by class name
  private static Queue<Intent> intents;         //started, not yet handed to their service
  private static boolean starting;
  private static int startId;

  public static void install() {
    device = RuntimeEnvironment.getApplication();
    services = new HashMap<String, Service>();
    intents = new ConcurrentLinkedQueue<Intent>();
    starting = false;
    shadowOf(device.getPackageManager()).addServiceIfNotPresent(
      new ComponentName("com.zalsara.sync", SyncService.class.getName()));
  } //install

  //later, as the system does, the service named gets the intent (Robolectric's
  //startForegroundService comes here too)
  @Implementation
  @Override
  protected ComponentName startService(Intent intent) {
    if (device == RuntimeEnvironment.getApplication()) {
      intents.add(new Intent(intent));
      new Handler(Looper.getMainLooper()).post(SyncShadow::startNext);
    }
    return super.startService(intent);
  } //startService

  //one intent at a time, in order, to its service, created if not running: creating a service
  //runs the main looper, which would start the next intent meanwhile
  private static void startNext() {
    if (starting) return;
    starting = true;
    for (Intent intent; (intent = intents.poll()) != null; ) {
      String className = intent.getComponent().getClassName();
      Service service = services.get(className);
      if (service == null) {
        try {
          service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create().get();
        } catch (ClassNotFoundException ex) {
          throw new IllegalStateException(ex);
        }
        services.put(className, service);
      }
      service.onStartCommand(intent, 0, ++startId);
    }
    starting = false;
  } //startNext
} //class SyncShadow
