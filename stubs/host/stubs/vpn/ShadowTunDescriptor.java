/*
 * Stand-in part of the TUN device (see TunDevice): a Robolectric shadow of ParcelFileDescriptor that can
 * hold a real descriptor (getFd, detachFd and close act on it); others behave as Robolectric's own.
 */
package stubs.vpn;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private int fd = -1;
    private boolean device;

    static ParcelFileDescriptor adopt(int fd) {
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(new FileDescriptor());
        ShadowTunDescriptor shadow = Shadow.extract(pfd);
        shadow.fd = fd;
        shadow.device = true;
        return pfd;
    }

    @Override
    @Implementation
    protected int getFd() {
        return device ? fd : super.getFd();
    }

    @Implementation
    protected int detachFd() {
        if (!device || fd < 0) {
            throw new IllegalStateException("no descriptor to detach");
        }
        int detached = fd;
        fd = -1;
        return detached;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (!device) {
            super.close();
        } else if (fd >= 0) {
            TunDevice.close(fd);
            fd = -1;
        }
    }
}
