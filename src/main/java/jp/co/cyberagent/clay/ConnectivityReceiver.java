/*
 * Forwards connectivity change broadcasts to the native onChange method through a single receiver
 * registered on an activity. register and unregister share one static instance, so a second
 * register adds no second receiver and unregister before register does nothing.
 */
package jp.co.cyberagent.clay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

@SuppressWarnings("unused")
public class ConnectivityReceiver extends BroadcastReceiver {
  private static ConnectivityReceiver instance = null;
  private static IntentFilter intentFilter = null;

  public static void register(Activity activity) {
    if (ConnectivityReceiver.instance == null) {
      ConnectivityReceiver.instance = new ConnectivityReceiver();
      ConnectivityReceiver.intentFilter = new IntentFilter();
      ConnectivityReceiver.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      activity.registerReceiver(ConnectivityReceiver.instance,
          ConnectivityReceiver.intentFilter);
    }
  }

  public static void unregister(Activity activity) {
    if (ConnectivityReceiver.instance != null) {
      // Must be given the activity that registered the receiver, since the registration belongs to
      // that activity's context.
      activity.unregisterReceiver(ConnectivityReceiver.instance);
      ConnectivityReceiver.intentFilter = null;
      ConnectivityReceiver.instance = null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    this.onChange();
  }

  private native void onChange();
}
