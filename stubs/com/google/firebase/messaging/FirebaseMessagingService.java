// Stand-in for Firebase Cloud Messaging's service (firebase-messaging is not served here). The host
// delivers a push as an intent with action com.google.firebase.MESSAGING_EVENT whose extras are the
// message data; the service hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only data extras are handled here; notification payloads and onNewToken are not handled.
    if (intent != null && ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onMessageReceived(RemoteMessage message) {}
}
