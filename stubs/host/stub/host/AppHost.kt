// Stand-in for the Android system's side of the app under Robolectric (its host here): it starts the
// backend stand-in on a loopback port and points the app's base-URL setting at it, gives the device an
// ANDROID_ID, answers VPN consent as granted, sends log lines where the logcat stand-in reads them, and
// creates the bound VpnService as the system would when the app binds it.
package stub.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.blankj.utilcode.util.Utils
import go.fsvpn.robolectric.LogSink
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVpnService
import stub.backend.BackendServer
import java.io.File
import java.util.UUID

object AppHost {
    /** One backend per JVM, as one server serves every device. */
    val backend: BackendServer by lazy { BackendServer.start(0) }

    /** The bound service the host created, once the app has bound it. */
    var service: ServiceController<out VpnService>? = null
        private set

    /** Call in the sandbox before the activity starts (App.onCreate has run by then). */
    fun setUp(app: Application = RuntimeEnvironment.getApplication()) {
        LogSink.install(File(System.getenv("LOGCAT_FILE") ?: "target/robolectric.log"))
        System.setProperty("feishunet.base_url", backend.baseUrl())
        System.setProperty("feishunet.ip_lookup_url", backend.baseUrl() + "/ip")
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ANDROID_ID,
            UUID.randomUUID().toString().replace("-", "").take(16)
        )
        ShadowVpnService.setPrepareResult(null)
        // a device runs utilcodex's init provider at start, and keeps public Documents on external storage
        Utils.init(app)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        serveBoundVpnService(app)
    }

    val androidId: String
        get() = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Robolectric hands a bound connection whatever binder is registered; like the system, the host
     * creates the service when the app binds it (BIND_AUTO_CREATE) and destroys it once nothing is bound.
     */
    @Suppress("UNCHECKED_CAST")
    private fun serveBoundVpnService(app: Application) {
        val cls = Class.forName("com.example.feishunet.FsVPNService") as Class<out VpnService>
        val shadowApp = shadowOf(app)
        var next: ServiceController<out VpnService>? = null
        fun prepareNext() {
            next = Robolectric.buildService(cls, Intent(app, cls))
            val binder = cls.getDeclaredField("binder").apply { isAccessible = true }.get(next!!.get())
            shadowApp.setComponentNameAndServiceForBindService(ComponentName(app, cls), binder as android.os.IBinder)
        }
        prepareNext()
        Looper.getMainLooper().queue.addIdleHandler {
            val bound = shadowApp.boundServiceConnections.isNotEmpty()
            // set before create()/destroy(), which idle the looper and so come back here
            if (bound && service == null) {
                val created = next!!
                service = created
                created.create().get().onBind(Intent(app, cls))
            } else if (!bound && service != null) {
                val old = service!!
                service = null
                prepareNext()
                old.destroy()
            }
            true
        }
    }
}
