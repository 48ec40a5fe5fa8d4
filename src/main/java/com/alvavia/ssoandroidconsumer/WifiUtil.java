/*
 * Finds this device's network identity: the wlan0 hardware address as colon-separated hex, and the
 * first non-loopback IPv4 address. Both lookups walk the interfaces from NetworkInterface and
 * return null if nothing matches or an exception is thrown.
 */
package com.alvavia.ssoandroidconsumer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WifiUtil {
  private static final String TAG = WifiUtil.class.getSimpleName();

  /**
   * Reads the MAC from the Wi-Fi service's current connection info instead of the interface list.
   */
  public static String getWifiMac(Context c) {
    WifiManager wmgr = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wmgr.getConnectionInfo();
    return info.getMacAddress();
  }

  public static String findAnyMAC() {
    try {
      NetworkInterface netInterface = null;
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      while (ifaces.hasMoreElements()) {
        netInterface = ifaces.nextElement();
        // A wlan0 entry whose address is not a full six bytes is skipped, and the search goes on.
        if (netInterface.getName().equals("wlan0")) {
          Logger.e(TAG, "looking at interface: " + netInterface.getName() + " : " + netInterface.getDisplayName());
          String mac = readableMac(netInterface.getHardwareAddress());
          Logger.e(TAG, "readable MAC: " + mac);
          // a full MAC is six hex pairs joined by colons
          if (mac.length() == 17) {
            return mac;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String readableMac(byte[] macBytes) {
    String readableMac = "";
    // A null or empty address yields "", which fails the length check in findAnyMAC.
    if (macBytes != null && macBytes.length > 0) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < macBytes.length; i++) {
        // %02X prints each byte as two uppercase hex digits, negatives included, so bytes 0x0A and
        // -1 give "0A:FF".
        sb.append(String.format("%02X", macBytes[i]));
        if (i != macBytes.length - 1) {
          sb.append(":");
        }
      }
      readableMac = sb.toString();
    }
    return readableMac;
  }

  public static String getWifiIp(Context c) {
    // The context is not used, and the address comes from the interface scan.
    return findAnyIp();
  }

  private static String findAnyIp() {
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
        while (enumIpAddr.hasMoreElements()) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          // Takes the first match in interface and address order, so with several networks the
          // result depends on the order the system reports them.
          if (!inetAddress.isLoopbackAddress()) {
            String host = inetAddress .getHostAddress();
            // only IPv4 addresses contain dots
            if (host.contains(".")) {
              return host;
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

}
