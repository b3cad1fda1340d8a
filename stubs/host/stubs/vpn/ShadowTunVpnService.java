/*
 * Stand-in part of the TUN device (see TunDevice): Robolectric's VpnService shadow plus the protect
 * overloads it lacks; off-device there is no tunnel for a socket to escape, so protecting succeeds.
 */
package stubs.vpn;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
