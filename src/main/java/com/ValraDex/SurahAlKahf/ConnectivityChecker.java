/*
 * Two static checks: whether any network interface other than loopback is up, and whether external
 * storage is mounted for reading and writing.
 */
package com.ValraDex.SurahAlKahf;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the network and the external storage can be used.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the state of the interfaces is read and no server is contacted, so an
                // interface that is up but cannot reach anything still counts as available.
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read: offline
        }
        return false;
    }

    /**
     * True when the external storage is mounted for writing.
     */
    public static boolean isReady() {
        // MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
