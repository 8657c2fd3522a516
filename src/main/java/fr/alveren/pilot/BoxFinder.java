/*
 * Browses the local network over DNS-SD for boxes and resolves them one at a time. Each box whose
 * name, port and IPv4 site-local address pass the checks is reported through Found. A Wi-Fi
 * multicast lock is held during discovery. close stops discovery, drops queued services, releases
 * the lock and makes later callbacks do nothing. Queue, flags and seen names are guarded by this
 * object's monitor because NSD callbacks arrive on other threads.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

final class BoxFinder implements AutoCloseable {
    interface Found { void found(String device, String address); }
    private final NsdManager manager;
    private final WifiManager.MulticastLock lock;
    private final Queue<NsdServiceInfo> pending = new ArrayDeque<>();
    private final Set<String> seen = new HashSet<>();
    private NsdManager.DiscoveryListener listener;
    private Found result;
    /**
     * resolving is true while a resolveService call is outstanding. Once closed is set, it is
     * never cleared.
     */
    private boolean resolving, closed;

    @SuppressWarnings("deprecation")
    BoxFinder(Context context) {
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        WifiManager wifi = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        // The lock is not reference counted, so a single release undoes any number of acquires.
        lock = wifi == null ? null : wifi.createMulticastLock("alveren-pairing");
        if (lock != null) lock.setReferenceCounted(false);
    }

    void search(Found result) {
        this.result = result;
        // The callback is stored even when search returns early, but it is never invoked in that
        // case.
        if (manager == null || closed) return;
        // If discovery fails to start, the finder closes itself.
        listener = new NsdManager.DiscoveryListener() { public void onStartDiscoveryFailed(String type, int error) { close(); } public void onStopDiscoveryFailed(String type, int error) {}
            public void onDiscoveryStarted(String type) {} public void onDiscoveryStopped(String type) {}
            public void onServiceLost(NsdServiceInfo info) {}
            public void onServiceFound(NsdServiceInfo info) {
                synchronized (BoxFinder.this) {
                    // The name must be "alveren-" followed by 12 lowercase hex digits. seen makes
                    // each name resolve at most once per finder, even if it is lost and found
                    // again.
                    if (!closed && info.getServiceName().matches("noyzly-[0-9a-f]{12}") &&
                            info.getServiceType().startsWith("_alveren._tcp") && seen.add(info.getServiceName())) {
                        pending.add(info); resolveNext();
                    }
                }
            }
        };
        try {
            if (lock != null) lock.acquire();
            manager.discoverServices("_alveren._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (RuntimeException ignored) { close(); }
    }

    /**
     * Only one resolve runs at a time. The queue drains through the resolve callbacks, which each
     * call back into resolveNext.
     */
    private synchronized void resolveNext() {
        if (closed || resolving || pending.isEmpty()) return;
        resolving = true; NsdServiceInfo info = pending.remove();
        // If resolveService throws synchronously, the flag is cleared and the next entry is tried
        // so the queue does not stall.
        try {
            manager.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo failed, int error) {
                    synchronized (BoxFinder.this) { resolving = false; resolveNext(); }
                }
                @Override public void onServiceResolved(NsdServiceInfo resolved) {
                    synchronized (BoxFinder.this) {
                        resolving = false; InetAddress address = resolved.getHost();
                        // A service is reported only on port 48132 and at an IPv4 site-local
                        // address (10/8, 172.16/12 or 192.168/16), and never after close.
                        if (!closed && resolved.getPort() == 48132 && address instanceof Inet4Address &&
                                address.isSiteLocalAddress()) result.found(resolved.getServiceName(), address.getHostAddress());
                        resolveNext();
                    }
                }
            });
        } catch (RuntimeException ignored) { resolving = false; resolveNext(); }
    }

    @Override @SuppressWarnings("deprecation") public synchronized void close() {
        closed = true; pending.clear();
        // Clearing listener makes a second close skip stopServiceDiscovery.
        if (listener != null) { try { manager.stopServiceDiscovery(listener); } catch (RuntimeException ignored) {} listener = null; }
        if (lock != null && lock.isHeld()) lock.release();
    }
}
