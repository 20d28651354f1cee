package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit: a crash-reporting module that reports nothing here. */
public abstract class Kit {
}
