// Stands in for the native side of com.telnebex.fsvpn.fsvpn.Fsvpn: its called natives handed to go.fsvpn.Engine.
package go.fsvpn.robolectric;

import com.telnebex.fsvpn.fsvpn.Config;
import com.telnebex.fsvpn.fsvpn.Fsvpn;
import go.fsvpn.Engine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed method forwards its arguments unchanged to the Engine method of the same name,
 * _init going to Engine.init, so all state lives in Engine's static fields.
 */
@Implements(value = Fsvpn.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowFsvpn {
    @Implementation protected static void _init() { Engine.init(); }
    @Implementation protected static String generatePrivateKey() { return Engine.generatePrivateKey(); }
    @Implementation protected static String localID() { return Engine.localID(); }
    @Implementation protected static void start(Config cfg) throws Exception { Engine.start(cfg); }
    @Implementation protected static void close() { Engine.close(); }
    @Implementation protected static void newClient(String path) { Engine.newClient(path); }
    @Implementation protected static String getLocalTasks(String dir) throws Exception { return Engine.getLocalTasks(dir); }
    @Implementation protected static void uploadFile(String path, String peerId) throws Exception { Engine.uploadFile(path, peerId); }
    @Implementation protected static void pauseLocalTask(String taskId) { Engine.pauseLocalTask(taskId); }
    @Implementation protected static void resumeLocalTask(String taskId, String dir) throws Exception { Engine.resumeLocalTask(taskId, dir); }
    @Implementation protected static void deleteTask(String taskId, String dir) throws Exception { Engine.deleteTask(taskId, dir); }
    @Implementation protected static String peerState(String peerId) throws Exception { return Engine.peerState(peerId); }
    @Implementation protected static long pingPeer(String peerId, long count) throws Exception { return Engine.pingPeer(peerId, count); }
    @Implementation protected static String discoverMDNSServices(String type, long timeoutSec) throws Exception { return Engine.discoverMDNSServices(type, timeoutSec); }
}
