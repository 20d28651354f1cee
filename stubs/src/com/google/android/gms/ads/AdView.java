/*
 * Each loadAd ignores its request and reports onAdLoaded on the main looper, whereas the SDK
 * fetches an ad and may report onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for the AdMob SDK's banner view: a plain strip whose loads finish with onAdLoaded. */
public class AdView extends FrameLayout {
    private AdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onAdLoaded();
            }
        });
    }
}
