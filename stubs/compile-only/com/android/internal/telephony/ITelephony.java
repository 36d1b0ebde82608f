/*
 * Stand-in, compile-only: the platform's hidden ITelephony interface, which the SDK does not
 * export. Partner calls endCall() on it through reflection on SDK < 29 only. javac reads this
 * file from the source path; no class file is written, and at run time the device's own class
 * is used.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall() throws android.os.RemoteException;
}
