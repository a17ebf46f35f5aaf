package jp.co.cyberagent.miami.util;

import android.content.Intent;

import jp.co.cyberagent.clay.ClayHelper;

public class FirebaseUtil {
    /**
     * Delete Firebase FDL data from clay's activity intent
     * @return true if the data was present and has been removed, false otherwise
     */
    public static boolean deleteDynamicLinksData() {
        Intent intent = ClayHelper.getActivity().getIntent();
        // Both extras must be present. If only one is present, neither is removed and false is
        // returned.
        if (intent.hasExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA") &&
                intent.hasExtra("com.google.android.gms.appinvite.REFERRAL_BUNDLE")) {
            intent.removeExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
            intent.removeExtra("com.google.android.gms.appinvite.REFERRAL_BUNDLE");
            return true;
        }
        return false;
    }
}
