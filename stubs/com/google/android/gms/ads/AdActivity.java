/*
 * Stand-in for Google Mobile Ads SDK <= 19 (com.google.android.gms.ads.AdActivity): the activity
 * that shows a full-screen ad. It shows the test ad with a Close button; when it goes away the ad's
 * owner is told (AdListener.onAdClosed).
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
        TextView creative = new TextView(this);
        creative.setText("Test Ad");
        creative.setTextColor(Color.BLACK);
        creative.setTextSize(32);
        root.addView(creative, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdInventory.fullScreenClosed();
    }
}
