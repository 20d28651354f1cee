package com.google.android.gms.common.images;

import android.net.Uri;

/** Stand-in for the Cast SDK's WebImage: the address of an image. */
public class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
