// Registers the engine stand-in (Fsvpn, Config natives) and the VPN tun device stand-in with Robolectric.
package go.fsvpn.robolectric;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Maps three classes to shadows; each reset clears engine state and the recorded tunnel.
 */
public class FsvpnShadowProvider implements ShadowProvider {
    @Override public void reset(ClassTracker tracker) {
        go.fsvpn.Engine.reset();
        ShadowVpnServiceBuilder.reset();
    }
    @Override public String[] getProvidedPackageNames() { return new String[] {"com.telnebex.fsvpn.fsvpn."}; }
    @Override public Collection<Map.Entry<String, String>> getShadows() {
        return List.of(
            Map.entry("com.telnebex.fsvpn.fsvpn.Fsvpn", ShadowFsvpn.class.getName()),
            Map.entry("com.telnebex.fsvpn.fsvpn.Config", ShadowConfig.class.getName()),
            Map.entry("android.net.VpnService.Builder", ShadowVpnServiceBuilder.class.getName()));
    }
}
