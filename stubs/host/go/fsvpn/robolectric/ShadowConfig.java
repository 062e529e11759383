// Stands in for the native side of com.telnebex.fsvpn.fsvpn.Config: one shadow per Config holds its fields.
package go.fsvpn.robolectric;

import com.telnebex.fsvpn.fsvpn.Config;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Setters store values that getters return unchanged, strings starting empty and numbers at zero;
 * __New returns 1, 2, 3 and so on across all Configs.
 */
@Implements(value = Config.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowConfig {
    private static final AtomicInteger nextRef = new AtomicInteger();
    private String localAddr = "", peers = "", privateKey = "", relays = "", stunServers = "";
    private long tcpPort, tunFileDescriptor;

    @Implementation protected static int __New() { return nextRef.incrementAndGet(); }
    @Implementation protected String getLocalAddr() { return localAddr; }
    @Implementation protected String getPeers() { return peers; }
    @Implementation protected String getPrivateKey() { return privateKey; }
    @Implementation protected String getRelays() { return relays; }
    @Implementation protected String getStunServers() { return stunServers; }
    @Implementation protected long getTcpPort() { return tcpPort; }
    @Implementation protected long getTunFileDescriptor() { return tunFileDescriptor; }
    @Implementation protected void setLocalAddr(String v) { localAddr = v; }
    @Implementation protected void setPeers(String v) { peers = v; }
    @Implementation protected void setPrivateKey(String v) { privateKey = v; }
    @Implementation protected void setRelays(String v) { relays = v; }
    @Implementation protected void setStunServers(String v) { stunServers = v; }
    @Implementation protected void setTcpPort(long v) { tcpPort = v; }
    @Implementation protected void setTunFileDescriptor(long v) { tunFileDescriptor = v; }
}
