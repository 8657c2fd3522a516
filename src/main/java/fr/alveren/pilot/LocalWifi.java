/*
 * Picks the first network that is Wi-Fi, is not carried over a VPN and is flagged NOT_VPN; find
 * returns null when none qualifies.
 */
package fr.alveren.pilot;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class LocalWifi {
  static boolean eligible(NetworkCapabilities capabilities) {
    // Null capabilities, as for a network that vanished between listing and query, count as
    // ineligible.
    return capabilities != null
        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
  }

  static Network find(ConnectivityManager manager) {
    for (final Network network : manager.getAllNetworks()) {
      if (eligible(manager.getNetworkCapabilities(network))) return network;
    }
    return null;
  }
}
