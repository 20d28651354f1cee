package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdMob SDK's InterstitialAd, with no ad network: a load finishes on the main
 * looper with onAdLoaded, or with no network fails after a second with onAdFailedToLoad, and a
 * shown ad opens and closes at once.
 */
public class InterstitialAd {
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    /**
     * The ID is ignored, though real AdMob refuses loadAd until one is set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoaded = online;
                if (mListener == null)
                    return;
                if (online)
                    mListener.onAdLoaded();
                else
                    mListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
            }
        }, online ? 0 : 1000);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded)
            return;
        mLoaded = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdOpened();
                    mListener.onAdClosed();
                }
            }
        });
    }
}
