package com.google.android.gms.cast;

/** Stand-in for the Cast SDK's ApplicationMetadata: the receiver application that was launched. */
public class ApplicationMetadata {
}
