/*
 * Registers two mDNS services on loopback with JmDNS, then runs the LAN scan from Settings. It
 * checks that the Wi-Fi multicast lock is held only while the scan runs. It also checks that the
 * escaped name is shown decoded, and that 飞鼠组网-PC is listed above the printer.
 */
package com.example.feishunet

import android.net.wifi.WifiManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

class ScannerTest : AppTestBase() {
    @Test
    fun scanListsDecodedNamesOwnDevicesFirstUnderTheMulticastLock() {
        val wifi = shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java))
        JmDNS.create(InetAddress.getLoopbackAddress()).use { dns ->
            dns.registerService(ServiceInfo.create("_http._tcp.local.", "Printer\\346\\226\\207", 631, ""))
            dns.registerService(ServiceInfo.create("_smb._tcp.local.", "飞鼠组网-PC", 445, ""))
            // Gives JmDNS time to announce both services before the scan starts.
            Thread.sleep(2000)
            compose.onNodeWithContentDescription("设置").performClick()
            compose.onNodeWithText("局域网扫描").performClick()
            compose.onNodeWithText("开始扫描").performClick()
            assertEquals(1, wifi.activeLockCount)
            waitFor(20_000) { compose.shows("Printer文") }
            assertEquals(0, wifi.activeLockCount)
            // Order is compared by the top edge of each row in root coordinates.
            val own = compose.onNodeWithText("飞鼠组网-PC").fetchSemanticsNode().boundsInRoot.top
            assertTrue(own < compose.onNodeWithText("Printer文").fetchSemanticsNode().boundsInRoot.top)
        }
    }
}
