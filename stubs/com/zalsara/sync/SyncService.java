package com.zalsara.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Stands in for the sync app of the same maker (package com.zalsara.sync, service SyncService),
//another program on the device. Apps register to a queue and send it data packets and files; it
//keeps them (in memory, while it runs), hands each app the packets of its queue that other apps
//sent, and copies a kept file into the app's folder when asked. It answers an app by starting the
//service the app registered (className in packageName) with the extras syncType, queueName and
//syncData. SyncShadow.install() puts it on the Robolectric device.
public class SyncService extends Service {
  private static final char TYPE_SYNCED = 'S';  //wakes the app when all its packets are handed
  //registered app: where to answer
  private static class Client {
    String queueName, filePath, packageName, className;
  }
  //data packet and the app that sent it
  private static class Packet {
    String sender;
    char type;
    byte[] data;
  }
  private Map<String, Client> clients = new HashMap<String, Client>();         //by queue/package
  private Map<String, Integer> had = new HashMap<String, Integer>();           //packets handed, by queue/package
  private Map<String, List<Packet>> packets = new HashMap<String, List<Packet>>(); //by queue
  private Map<String, byte[]> files = new HashMap<String, byte[]>();           //by queue/file

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String queueName = intent.getStringExtra("queueName");
    String packageName = intent.getStringExtra("packageName");
    String key = queueName + "/" + packageName;
    Client client = clients.get(key);
    List<Packet> queue = packets.computeIfAbsent(queueName, name -> new ArrayList<Packet>());
    char type = intent.getCharExtra("syncType", '?');
    String file = intent.getStringExtra("syncFile");
    try {
      switch (intent.getAction()) {
        case Intent.ACTION_INSERT:   //register
          client = new Client();
          client.queueName = queueName;
          client.filePath = intent.getStringExtra("filePath");
          client.packageName = packageName;
          client.className = intent.getStringExtra("className");
          clients.put(key, client);
          break;
        case Intent.ACTION_DELETE:   //unregister from all queues
          clients.values().removeIf(c -> c.packageName.equals(packageName));
          break;
        case Intent.ACTION_SEND:     //keep a packet or a copy of a file
          if (file == null) {
            Packet packet = new Packet();
            packet.sender = packageName;
            packet.type = type;
            packet.data = intent.getByteArrayExtra("syncData");
            queue.add(packet);
          } else {
            files.put(queueName + "/" + file, Files.readAllBytes(Paths.get(intent.getStringExtra("syncPath"))));
          }
          break;
        case Intent.ACTION_CALL:     //copy a kept file into the app's folder
          byte[] bytes = files.get(queueName + "/" + file);
          if (bytes != null) {
            Files.write(Paths.get(client.filePath, file), bytes);
          }
          answer(client, type, null);
          break;
        case Intent.ACTION_SYNC:     //hand the packets of other apps not yet handed
          for (Packet packet : queue.subList(had.getOrDefault(key, 0), queue.size())) {
            if (!packet.sender.equals(packageName)) {
              answer(client, packet.type, packet.data);
            }
          }
          had.put(key, queue.size());
          answer(client, TYPE_SYNCED, null);
          break;
      }
    } catch (IOException ex) {
      Log.e("SyncService", ex.toString());
    }
    return START_NOT_STICKY;
  } //onStartCommand

  //start the registered service of the app
  private void answer(Client client, char type, byte[] data) {
    Intent intent = new Intent();
    intent.setClassName(client.packageName, client.className);
    intent.putExtra("syncType", type);
    intent.putExtra("queueName", client.queueName);
    intent.putExtra("syncData", data);
    startForegroundService(intent);
  } //answer
} //class SyncService
