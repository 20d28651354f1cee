package com.mimenia.hayesperanza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Launcher screen that shows one interstitial ad, then opens MainActivity when the ad is closed
 * or fails to load.
 */
public class StarterActivity extends AppCompatActivity {

    public InterstitialAd mInterstitialAd;
    /**
     * True while no ad is on screen. It stops a second show and gates the show in onAdLoaded.
     */
    private boolean isClosed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the InterstitialAd and set the adUnitId (interstitial ad unit ID).
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // No ad to show, so go on to MainActivity as when an ad closes.
                onAdClosed();
            }

            @Override
            public void onAdLoaded()
            {
                if (isClosed)
                    showInterstitial();
            }

            @Override
            public void onAdClosed()
            {
                // Reset before starting MainActivity, so a later load can show again if this
                // activity comes back.
                isClosed = true;
                Intent intent = new Intent(StarterActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    // Shows the interstitial if it is loaded and none is currently showing.
    public void showInterstitial()
    {
        if (mInterstitialAd.isLoaded() && isClosed)
        {
            mInterstitialAd.show();
            // Marked as showing at once, so a load callback that fires during display does not
            // show a second ad.
            isClosed = false;
        } else
        {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
}
