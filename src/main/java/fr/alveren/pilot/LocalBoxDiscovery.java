/*
 * Looks up a named service of type _alveren._tcp on the local network through Android NSD and
 * remembers its IPv4 address for a limited time. watch starts or restarts discovery for one
 * service name, the listener resolves matching services one at a time, and address returns the
 * discovered host or a caller-supplied fallback. A Wi-Fi multicast lock is held while discovery
 * runs.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;

final class LocalBoxDiscovery implements AutoCloseable {
  private final NsdManager nsd;
  private final WifiManager.MulticastLock lock;
  private NsdManager.DiscoveryListener listener;
  private volatile String name = "";
  private volatile String host = "";
  private volatile long foundAt;
  private boolean resolving;
  private boolean closed;

  LocalBoxDiscovery(Context context) {
    nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    WifiManager wifi = (WifiManager) context.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
    lock = wifi == null ? null : wifi.createMulticastLock("alveren-local-discovery");
    // Not reference-counted, so the single release in stop undoes any number of acquires.
    if (lock != null) lock.setReferenceCounted(false);
  }

  synchronized void watch(String expected) {
    // Asking again for the current name keeps the running discovery; an empty name stops discovery
    // and clears the host.
    if (closed || expected.equals(name) || nsd == null) return;
    stop();
    name = expected;
    host = "";
    if (expected.isEmpty()) return;
    listener = new NsdManager.DiscoveryListener() {
      @Override
      public void onStartDiscoveryFailed(String serviceType, int error) {
        // Lets go of the lock and of the name, so that watching it again retries.
        synchronized (LocalBoxDiscovery.this) {
          if (listener != this) return;
          listener = null;
          name = "";
          stop();
        }
      }

      @Override
      public void onStopDiscoveryFailed(String serviceType, int error) {}

      @Override
      public void onDiscoveryStarted(String serviceType) {}

      @Override
      public void onDiscoveryStopped(String serviceType) {}

      @Override
      public void onServiceLost(NsdServiceInfo service) {
        if (service.getServiceName().equals(name)) {
          host = "";
          foundAt = 0;
        }
      }

      @Override
      public void onServiceFound(NsdServiceInfo service) {
        // Only one resolve runs at a time; further sightings are ignored until it finishes or
        // fails.
        String expectedName;
        synchronized (LocalBoxDiscovery.this) {
          if (closed || resolving || !service.getServiceName().equals(name)
              || !service.getServiceType().startsWith("_alveren._tcp")) return;
          resolving = true;
          // Captured with the check, so that a result arriving after watch switched names is
          // discarded.
          expectedName = name;
        }
        try {
          nsd.resolveService(service, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo service, int error) {
              synchronized (LocalBoxDiscovery.this) {
                resolving = false;
              }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo resolved) {
              synchronized (LocalBoxDiscovery.this) {
                resolving = false;
                // Accepts only port 48132 and a site-local IPv4 address.
                if (closed || !name.equals(expectedName) || resolved.getPort() != 48132) return;
                InetAddress address = resolved.getHost();
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) return;
                host = address.getHostAddress();
                foundAt = System.currentTimeMillis();
              }
            }
          });
        } catch (RuntimeException ignored) {
          synchronized (LocalBoxDiscovery.this) {
            resolving = false;
          }
        }
      }
    };
    try {
      if (lock != null && !lock.isHeld()) lock.acquire();
      nsd.discoverServices("_alveren._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
    } catch (RuntimeException ignored) {
      name = "";
      stop();
    }
  }

  String address(String fallback) {
    String discovered = host;
    // A discovered host is used for five minutes after it was resolved; after that, or when none
    // is known, the fallback is returned.
    return !discovered.isEmpty()
        && System.currentTimeMillis() - foundAt < 5 * 60 * 1000
        ? discovered : fallback;
  }

  private void stop() {
    if (listener != null) {
      try { nsd.stopServiceDiscovery(listener); } catch (RuntimeException ignored) {}
      listener = null;
    }
    if (lock != null && lock.isHeld()) lock.release();
  }

  @Override
  public synchronized void close() {
    closed = true;
    stop();
  }
}
