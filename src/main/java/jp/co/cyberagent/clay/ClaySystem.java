/*
 * Static helpers for the clipboard, opening URIs and email, MIME lookups, network type and battery
 * state. Each one takes its Context from the activity stored by ClayHelper. Clipboard writes, URI
 * opening and email launches catch failures and return false. A clipboard write runs on the UI
 * thread while the calling thread waits for its result.
 */
package jp.co.cyberagent.clay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@SuppressWarnings("unused")
public class ClaySystem {
  private static final String logging_tag = ClaySystem.class.getSimpleName();

  /**
   * The text serves as both the clip's label and its content. Any exception is logged and turned
   * into false.
   */
  private static boolean setClipboardTextNew(String text) {
    try {
      ClipboardManager clipboard = (ClipboardManager)
          ClayHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText(text, text);
      clipboard.setPrimaryClip(clip);
      return true;
    } catch (Exception e) {
      Log.w(logging_tag, "Cannot copied.");
      Log.w(logging_tag, e.getMessage());
      return false;
    }
  }

  private static boolean setClipboardTextOld(String text) {
    try {
      //noinspection deprecation
      android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
          ClayHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(text);
      return true;
    } catch (Exception e) {
      Log.w(logging_tag, "Cannot copied.");
      Log.w(logging_tag, e.getMessage());
      return false;
    }
  }

  /**
   * Posts the write to the UI thread and waits on task.get for the result. On the UI thread
   * itself, runOnUiThread runs the task at once, so get returns without waiting. An interruption
   * or a failure inside the task gives false.
   */
  public static boolean setClipboardText(final String text) {
    FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return setClipboardTextNew(text);
      }
    });
    ClayHelper.getActivity().runOnUiThread(task);
    try {
      return task.get();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns an empty string when there is no clip or no first item. Otherwise the first item is
   * coerced to text, so an item holding a URI yields that URI's text.
   */
  private static String getClipboardTextNew() {
    Context context = ClayHelper.getActivity();
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (!clipboard.hasPrimaryClip()) {
      return "";
    }
    ClipData clip = clipboard.getPrimaryClip();
    if (clip == null) {
      return "";
    }
    ClipData.Item item = clip.getItemAt(0);
    if (item == null) {
      return "";
    }
    CharSequence text = item.coerceToText(context);
    return text.toString();
  }

  private static String getClipboardTextOld() {
    //noinspection deprecation
    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
        ClayHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    return clipboard.getText().toString();
  }

  public static String getClipboardText() {
    return getClipboardTextNew();
  }

  /**
   * Starts an ACTION_VIEW intent for the parsed uri. It returns false when starting the activity
   * throws, such as when nothing can handle the uri.
   */
  public static boolean openUri(String uri) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(uri));
    try {
      ClayHelper.getActivity().startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean openEmail(String address) {
    return openEmail(address, null);
  }

  /**
   * Accepts only mailto strings and sends a SEND intent of type message/rfc822. Subject, body, to
   * and cc are taken from the mailto and each is added only when present. One attachment uses
   * ACTION_SEND with a single stream, and two or more use ACTION_SEND_MULTIPLE with a list. A null
   * or empty array adds no stream.
   */
  public static boolean openEmail(String address, String[] attachments) {
    if (!MailTo.isMailTo(address)) {
      return false;
    }
    MailTo mail = MailTo.parse(address);
    Intent intent = new Intent();
    if (attachments != null && attachments.length > 0) {
      if (attachments.length == 1) {
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, getFileUri(attachments[0]));
      } else {
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> list = new ArrayList<Uri>();
        for (String path : attachments) {
          list.add(getFileUri(path));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
      }
    } else {
      intent.setAction(Intent.ACTION_SEND);
    }
    String subject = mail.getSubject();
    String body = mail.getBody();
    String to = mail.getTo();
    String cc = mail.getCc();
    if (subject != null) {
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }
    if (body != null) {
      intent.putExtra(Intent.EXTRA_TEXT, body);
    }
    if (to != null) {
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    }
    if (cc != null) {
      intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
    }
    intent.setType("message/rfc822");
    try {
      ClayHelper.getActivity().startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // file:// URIs throw FileUriExposedException from SDK 24 on; the app's FileProvider serves the
  // cache folders instead, and the send intent grants the mail app read access to its streams.
  private static Uri getFileUri(String path) {
    // The authority must match a FileProvider declared for the app, and the path must lie under
    // one of its configured folders, or getUriForFile throws.
    return FileProvider.getUriForFile(ClayHelper.getActivity(),
        "jp.co.cyberagent.miami.provider.file", new File(path));
  }

  /**
   * The type is lowercased before the lookup; an unknown type gives null.
   */
  public static String getExtensionFromMimeType(String mimeType) {
    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase());
  }

  /**
   * A leading dot is dropped and the rest lowercased, so ".PNG" is looked up as "png". An empty
   * string throws from charAt(0).
   */
  public static String getMimeTypeFromExtension(String extension) {
    if (extension.charAt(0) == '.') {
      extension = extension.substring(1);
    }
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
  }

  /**
   * Returns null when no network is active.
   */
  public static NetworkInfo getNetworkInfo(Context context) {
    ConnectivityManager manager = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }

  public static boolean isConnected() {
    NetworkInfo info = getNetworkInfo(ClayHelper.getActivity());
    return info != null && info.isConnected();
  }

  /**
   * True only on a mobile connection whose subtype is one of the listed EVDO, HSPA-family or UMTS
   * types. Wi-Fi, no network or any other mobile subtype gives false.
   */
  public static boolean isSecure() {
    Context context = ClayHelper.getActivity();
    NetworkInfo info = getNetworkInfo(context);
    if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
      // The subtype holds the same NETWORK_TYPE_* values and, unlike
      // TelephonyManager.getNetworkType, needs no READ_PHONE_STATE.
      switch (info.getSubtype()) {
        case (TelephonyManager.NETWORK_TYPE_EVDO_B):
        case (TelephonyManager.NETWORK_TYPE_EVDO_0):
        case (TelephonyManager.NETWORK_TYPE_EVDO_A):
        case (TelephonyManager.NETWORK_TYPE_HSDPA):
        case (TelephonyManager.NETWORK_TYPE_HSPA):
        case (TelephonyManager.NETWORK_TYPE_HSUPA):
        case (TelephonyManager.NETWORK_TYPE_UMTS): {
          return true;
        }
        default: {
          return false;
        }
      }
    }
    return false;
  }

  public static boolean isWifi() {
    NetworkInfo info = getNetworkInfo(ClayHelper.getActivity());
    return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
   * subscribing to later ones. Charging maps to 3, discharging to 4 and full to 5. Any other
   * status, including a missing extra read as -1, maps to 0.
   */
  public static int getPowerState() {
    Intent intent = ClayHelper.getActivity().registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
      return 3;
    } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
      return 4;
    } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
      return 5;
    } else {
      return 0;
    }
  }

  /**
   * Level over scale gives a fraction, so 45 of 100 yields 0.45. A missing extra or a scale of
   * zero or less gives -1.
   */
  public static float getBatteryLevel() {
    Intent intent = ClayHelper.getActivity().registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    if (level < 0 || scale <= 0) {
      return -1.0f;
    }
    return (float) level / (float) scale;
  }
}
