/*
 * Stand-in part of the TUN device (see TunDevice): a Robolectric shadow of VpnService.Builder whose String
 * address methods work off-device, which records the allowed apps and whose establish() returns a
 * ParcelFileDescriptor on one end of a real socket pair.
 */
package stubs.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        synchronized (TunDevice.allowedApps) {
            TunDevice.allowedApps.add(packageName);
        }
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        int[] pair = TunDevice.socketPair();
        if (pair == null) {
            return null;
        }
        TunDevice.peer = pair[1];
        return ShadowTunDescriptor.adopt(pair[0]);
    }
}
