package com.elsatec.pd;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network may be reached. No Context is at hand where it is asked, so it looks at
 * the network interfaces rather than at ConnectivityManager.
 */
public class ConnectivityUtils {

    // True when a network interface other than loopback is up.
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, so null is
            // checked.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up may still not reach the internet. This only says that
                // some link other than loopback is up.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // No interface can be read, so none is up.
        }
        return false;
    }
}
