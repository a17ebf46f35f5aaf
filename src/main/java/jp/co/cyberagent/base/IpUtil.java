package jp.co.cyberagent.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

class IpUtil {
    
    private static final String TAG= IpUtil.class.getSimpleName();
    
    static class NetworkBroadcastReceiver extends BroadcastReceiver {
        
        private final Context mContext;
        
        public NetworkBroadcastReceiver(Context context) {
            // The application context is kept so the receiver does not hold an Activity and so
            // register and unregister go through the same context.
            mContext = context.getApplicationContext();
        }
        
        private void onConnectivityActionReceive(Context context, Intent intent) {
            // The returned holder is discarded; the call exists so PREVIOUSLY_IP follows the new
            // network state.
            updateIp();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityActionReceive(context, intent);
            }
        }
        
        public void register() {
            IntentFilter intentFilter =  new IntentFilter(); 
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this,intentFilter);
        }
        
        public void unregister() {
            mContext.unregisterReceiver(this);
        }
    }
    
    /**
     * Unspecified maps to null in getIpAddressFrom, so listing it never yields an address.
     */
    public enum IpAddressType {
        IPv4,
        IPv6LinkLocal,
        IPv6SiteLocal,
        IPv6LinkLocalP2P,
        Unspecified,
    }
    
    static class IpHolder {
        public String ipv4;
        public String ipv6LinkLocal;
        public String ipv6SiteLocal;
        public String ipv6LinkLocalP2P;
        
        /**
         * updateIp relies on this: an all-null reading means the scan saw no usable address and
         * the cached one is kept.
         */
        public boolean isEmpty() {
            return ipv4 == null && ipv6LinkLocal == null && ipv6SiteLocal == null && ipv6LinkLocalP2P == null;
        }
        
        @Override
        public String toString() {
             return "ipv4:" + ipv4 + ", \n ipv6LinkLocal:" + ipv6LinkLocal
                     + ", \n ipv6LinkLocalP2P:" + ipv6LinkLocalP2P + ", \n ipv6SiteLocal:" + ipv6SiteLocal;
        }

        /**
         * A null source leaves every field unchanged.
         */
        public void copyFrom(IpHolder ipHolder) {
            if(ipHolder == null) {
                return;
            }
            ipv4 = ipHolder.ipv4;
            ipv6LinkLocal = ipHolder.ipv6LinkLocal;
            ipv6LinkLocalP2P = ipHolder.ipv6LinkLocalP2P;
            ipv6SiteLocal = ipHolder.ipv6SiteLocal;
        }
    }
    
    private IpUtil() {
        //noop
    }
    
    /**
     * The instance never changes and is only overwritten field by field in copyFrom, so a caller
     * holding it sees later updates.
     */
    private static final IpHolder PREVIOUSLY_IP;
    private static NetworkBroadcastReceiver RECEIVER;
    static {
        PREVIOUSLY_IP = new IpHolder();
    }
    
    public static void start(Context context) {
        if(!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return;
        }
        // Stopping first keeps a second start from leaving the earlier receiver registered.
        stop();
        RECEIVER = new NetworkBroadcastReceiver(context);
        RECEIVER.register();
    }

    public static void stop() {
        if(RECEIVER == null) {
            return;
        }
        RECEIVER.unregister();
        RECEIVER = null;
    }
    
    private static String getIpAddress() {
        // Passing every enum value tries types in declaration order: IPv4, then link-local,
        // site-local and P2P link-local.
        return getIpAddress(IpAddressType.values());
        
    }
    
    public static String getIpAddress(IpAddressType... types) {
        // Every call enumerates the interfaces again; the cache is used only when that scan finds
        // nothing.
        IpHolder ipHolder = updateIp();

        for (IpAddressType type : types) {
            String address = getIpAddressFrom(ipHolder, type);
            if(address != null) {
                return address;
            }
        }
        return "0.0.0.0";
    }
    
    private static String getIpAddressFrom(IpHolder ipHolder, IpAddressType type) {
        switch (type) {
        case IPv4:
            return ipHolder.ipv4;
        case IPv6LinkLocal:
            return ipHolder.ipv6LinkLocal;
        case IPv6SiteLocal:
            return ipHolder.ipv6SiteLocal;
        case IPv6LinkLocalP2P:
            return ipHolder.ipv6LinkLocalP2P;
        case Unspecified:
        default:
            return null;
        }
    }
    private static boolean hasPermission(Context context, String permission) {
        int permissionResult = context.checkCallingOrSelfPermission(permission);
        if(permissionResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    
    private static IpHolder updateIp() {
        IpHolder ipHolder = getIp();
        if(ipHolder.isEmpty()) {
            return PREVIOUSLY_IP;
        }
        PREVIOUSLY_IP.copyFrom(ipHolder);
        return ipHolder;
    }

    private static IpHolder getIp() {
        IpHolder ipHolder = new IpHolder();
        try {
            // When one kind has several addresses, the last one enumerated wins because each
            // assignment overwrites the field.
            for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration
                    .hasMoreElements();) {
                NetworkInterface ni = enumeration.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress ia = enumIpAddr.nextElement();
                    if (ia.isLoopbackAddress()) {
                        // ignore local host
                        continue;
                    }
                    // Upper-casing lets the P2P0 suffix check match any case and makes IPv6 hex
                    // digits upper case in the stored value.
                    String hostAddress = ia.getHostAddress().toUpperCase(Locale.ENGLISH);
                    // The untrimmed hostAddress keeps its scope suffix for the P2P0 test; only the
                    // stored value is trimmed.
                    String localIp = trim(hostAddress);

                    if (ia instanceof Inet4Address) {
                        ipHolder.ipv4 = localIp;
                    }
                    if (ia instanceof Inet6Address && ia.isLinkLocalAddress()) {
                        if(isP2P0(hostAddress)) {
                            ipHolder.ipv6LinkLocalP2P = localIp;
                        }else {
                            ipHolder.ipv6LinkLocal = localIp;
                        }
                    }
                    if (ia instanceof Inet6Address && ia.isSiteLocalAddress()) {
                        ipHolder.ipv6SiteLocal = localIp;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
        }
        return ipHolder;
    }
    
    private static boolean isP2P0(String hostAddress) {
        return hostAddress.endsWith("P2P0");
    }
    
    private static String trim(String hostAddress) {
        // Example: "FE80::1%P2P0" becomes "FE80::1"; a string without '%' is returned unchanged.
        int index = hostAddress.indexOf('%');
        if(index >= 0) {
            hostAddress = hostAddress.substring(0, index);
        }
        return hostAddress;
    }
}
