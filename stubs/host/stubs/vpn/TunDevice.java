/*
 * Stand-in for the TUN device under Robolectric (which has none): with the shadows ShadowTunBuilder,
 * ShadowTunDescriptor and ShadowTunVpnService, VpnService.Builder.establish() hands the service one end
 * of a real socket pair (native part: stubs/native/tundev.c); the other end stays here for the caller.
 */
package stubs.vpn;

import java.util.ArrayList;
import java.util.List;

public final class TunDevice {
    static {
        System.loadLibrary("tundev");
    }

    /** The peer end of the device the service established last, or -1. */
    public static volatile int peer = -1;
    /** The packages the service allowed into the VPN, as given to the Builder. */
    public static final List<String> allowedApps = new ArrayList<>();

    private TunDevice() {
    }

    static native int[] socketPair();

    public static native void close(int fd);

    /** True once the device end of the pair is closed (waits up to ms). */
    public static native boolean peerClosed(int fd, int ms);

    /** {fd, port}: a socket on 127.0.0.1 (TCP listening, or UDP) owned by uid, as an app's socket would be. */
    public static native int[] appSocket(int uid, boolean udp);
}
