package com.jalsaro.dzikirpagipetangoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is there without a Context: some network interface other than loopback
 * is up.
 */
public final class NetworkChecker
{
  private NetworkChecker() {
  }

  public static boolean isAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while ((interfaces != null) && interfaces.hasMoreElements()) {
        NetworkInterface ni = interfaces.nextElement();
        if (ni.isUp() && !ni.isLoopback())
          return true;
      }
    } catch (SocketException e) {
      // An interface list that cannot be read counts as no network.
    }
    return false;
  }
}
