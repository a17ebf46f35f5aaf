package jp.co.cyberagent.base;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class IdUtil {
    
    private static final boolean IS_DEBUG = false;
    
    /**
     * Get {@link AdvertisingIdClient.Info} information
     * 
     * @param context Context for getting data
     * @return AdvertisingInfo
     * @throws IOException IOException includes GMS exceptions
     */
    private static AdvertisingIdClient.Info getAdvertisingInfo(Context context) throws IOException {
        // Every Play services failure is turned into an IOException, with the original as its
        // cause, so callers catch one checked type.
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            throw e;
        } catch (GooglePlayServicesNotAvailableException e) {
            throw new IOException(e);
        } catch (GooglePlayServicesRepairableException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Return {@link AdvertisingIdClient.Info}'s id
     * 
     * @param context Context for getting data
     * @return AdvertisingId. Value is null when the some error is occurred
     */
    public static String getAdvertisingId(Context context) {
        try {
            // Returns null on any failure, so callers must handle a null id.
            return getAdvertisingInfo(context).getId();
        } catch (IOException e) {
            //noop
        }
        return null;
    }
    
    /**
     * Return {@link AdvertisingIdClient.Info}'s limit ad tracking
     * 
     * @param context Context for getting data
     * @return Limit ad tracking. Value is true when the some error is occurred
     */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        try {
            return getAdvertisingInfo(context).isLimitAdTrackingEnabled();
        } catch (IOException e) {
            //noop
        }
        // Any failure reports tracking as limited, the same as a user who opted out.
        return true;
    }
}
