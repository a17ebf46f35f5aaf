/*
 * Stand-in for the cocos2d-x engine's typeface cache (org.cocos2dx.lib): one Typeface per asset.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = sTypefaces.get(assetName);
        if (typeface == null) {
            // This stub reads every name from assets, unlike cocos2d-x, which loads a name
            // starting with "/" from a file.
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            sTypefaces.put(assetName, typeface);
        }
        return typeface;
    }
}
