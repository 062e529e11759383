// Stands in for the VPN tun device: VpnService.Builder.establish() answers one end of a pipe and records the
// tunnel's addresses, routes and DNS; the String adders parse as Android does (the JVM lacks parseNumericAddress).
package go.fsvpn.robolectric;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import libcore.net.InetAddressUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** A tunnel as established; peer is the other end of the tun pipe. */
    public record Tunnel(List<String> addresses, List<String> routes, List<String> dnsServers, int mtu, String session, ParcelFileDescriptor peer) {}

    private static Tunnel last;
    @RealObject private VpnService.Builder real;

    public static Tunnel lastTunnel() { return last; }

    /** Forgets the last tunnel, closing its peer end. */
    static void reset() {
        if (last != null) {
            try {
                last.peer().close();
            } catch (IOException ignored) {
            }
        }
        last = null;
    }

    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(InetAddressUtils.parseNumericAddress(address), prefixLength);
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(InetAddressUtils.parseNumericAddress(address), prefixLength);
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(InetAddressUtils.parseNumericAddress(address));
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        Object cfg = ReflectionHelpers.getField(real, "mConfig");
        List<String> addresses = new ArrayList<>(), routes = new ArrayList<>();
        for (LinkAddress a : ReflectionHelpers.<List<LinkAddress>>getField(real, "mAddresses")) addresses.add(a.toString());
        for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(real, "mRoutes")) routes.add(r.getDestination().toString());
        List<String> dns = ReflectionHelpers.getField(cfg, "dnsServers");
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        reset();
        last = new Tunnel(addresses, routes, dns == null ? List.of() : List.copyOf(dns),
                ReflectionHelpers.getField(cfg, "mtu"), ReflectionHelpers.getField(cfg, "session"), pipe[1]);
        return pipe[0];
    }
}
