/*
 * Host stand-in for Android's network service discovery under Robolectric (see README): a shadow
 * of NsdManager that finds the box stand-in as the box advertises itself on the local network.
 * The box stand-in writes its advertisement (name noyzly- plus 12 hex digits, type _alveren._tcp,
 * 10.44.0.2, port 48132) to nsd.json in the stand-ins' data folder; discovery reports it, and
 * resolution gives its address and port. Callbacks come on a thread of their own, as on a device.
 */
package fr.alveren.standin;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NsdManager.class)
public class NsdHostStandIn {
    static JSONObject advertised() {
        try {
            Path file = Paths.get(System.getProperty("alveren.stand-ins"), "nsd.json");
            return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (Exception none) {
            return null;
        }
    }

    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        new Thread(() -> {
            listener.onDiscoveryStarted(type);
            JSONObject box = advertised();
            if (box == null || !box.optString("type").equals(type)) return;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(box.optString("name"));
            info.setServiceType(box.optString("type"));
            listener.onServiceFound(info);
        }, "nsd-discovery").start();
    }

    @Implementation
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        new Thread(() -> {
            JSONObject box = advertised();
            try {
                if (box == null || !box.optString("name").equals(service.getServiceName())) throw new Exception();
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(service.getServiceName());
                resolved.setServiceType(service.getServiceType());
                resolved.setHost(InetAddress.getByName(box.getString("host")));
                resolved.setPort(box.getInt("port"));
                listener.onServiceResolved(resolved);
            } catch (Exception lost) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        }, "nsd-resolve").start();
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {}
}
