package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

/** Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException. */
public class TransientNetworkDisconnectionException extends Exception {
}
