/*
 * Runs FsVPNService under Robolectric and checks what it gives the engine stub, read back through
 * Engine.started(), and what it gives VpnService.Builder, read back through
 * ShadowVpnServiceBuilder.lastTunnel(). VpnServiceTest drives link, peer refresh and close through
 * the app's screen. VpnServiceRulesTest builds services directly to check key handling in
 * config.json, cleanup on destroy, and how saved peers and route members become engine peers and
 * tunnel routes.
 */
package com.example.feishunet

import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.MemberEntity
import com.example.feishunet.net.OnlineRouteMembers.NodeOnlineMembers
import go.fsvpn.Engine
import go.fsvpn.robolectric.ShadowVpnServiceBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.host.AppHost
import java.io.File

/**
 * This is the form Engine.generatePrivateKey gives: 32 random bytes as lowercase hex.
 */
private val hex64 = Regex("[0-9a-f]{64}")
private val configFile get() = File(RuntimeEnvironment.getApplication().dataDir, "config/config.json")
/**
 * Throws when the file is missing, is not JSON or lacks private_key, so asserting on it also
 * proves the service wrote the key back.
 */
private fun savedKey() = JSONObject(configFile.readText()).getString("private_key")

/** Starts another FsVPNService; returns the config the engine was started with. */
private fun startService(): Map<String, String> {
    // create() alone starts the engine. Earlier services are not destroyed, but each start
    // replaces Engine's stored config, so the result comes from this create.
    Robolectric.buildService(FsVPNService::class.java).create()
    return Engine.started()!!
}

class VpnServiceTest : AppTestBase() {
    @Test
    fun linkKeepsTheKeyBuildsTheTunnelStartsTheEngineAndCloseStopsAll() {
        link("FS1001")
        val key = savedKey()
        assertTrue(key.matches(hex64))
        // the peer refresh brings the routes and restarts the service: a second start
        val first = AppHost.service
        compose.onNodeWithText("更新节点").performClick()
        // The identity check waits for a new service object rather than the first one, so the
        // assertions below read the second start.
        waitFor { AppHost.service.let { it != null && it !== first } && Engine.started() != null }
        val started = Engine.started()!!
        // The second start reuses the key saved at link, and the file keeps it unchanged.
        assertEquals(key, started["privateKey"])
        assertEquals(key, savedKey())
        // The peers value is a JSON array string; single() fails unless exactly one entry has the
        // gateway ID.
        val gateway = JSONArray(started["peers"]).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("ID") == "12D3KooWGatewayOffice1001" }
        assertTrue(gateway.getJSONObject("Routes").has("192.168.50.0/24"))
        assertTrue("relay1.vpn.example:18080" in started["relays"]!!)
        assertTrue("stun.miwifi.com:3478" in started["stunServers"]!!)
        val tunnel = ShadowVpnServiceBuilder.lastTunnel()
        assertEquals(listOf(AppHost.backend.member(AppHost.androidId)!!.ip), tunnel.addresses())
        assertTrue("192.168.50.0/24" in tunnel.routes())
        assertEquals("223.5.5.5", tunnel.dnsServers().first())
        assertEquals(2, tunnel.dnsServers().size)

        val service = AppHost.service!!.get()
        // vpnInterface is private; reading it by reflection keeps the descriptor the service
        // holds, so the test can check after close that it was closed.
        val tun = FsVPNService::class.java.getDeclaredField("vpnInterface").apply { isAccessible = true }
            .get(service) as ParcelFileDescriptor
        compose.onNodeWithText("关闭链接").performClick()
        waitFor { AppHost.service == null }
        assertNull(Engine.started())
        assertFalse(tun.fileDescriptor.valid())
        assertTrue(shadowOf(service).isStoppedBySelf)
        compose.onNodeWithText("开始链接").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class VpnServiceRulesTest {
    @Test
    fun a64CharKeyIsKeptAnyOtherIsReplacedAndSaved() {
        val kept = "ab".repeat(32)
        configFile.parentFile!!.mkdirs()
        configFile.writeText("""{"private_key":"$kept"}""")
        assertEquals(kept, startService()["privateKey"])
        // The bad values are 3 chars, 65 chars, no private_key field, and not JSON. Each must give
        // a fresh 64-hex key, written back to the file.
        for (bad in listOf("""{"private_key":"abc"}""", """{"private_key":"${kept}0"}""", "{}", "not json")) {
            configFile.writeText(bad)
            val key = startService()["privateKey"]!!
            assertTrue(key.matches(hex64))
            assertNotEquals(kept, key)
            assertEquals(key, savedKey())
        }
        // With no file at all, the service still writes one holding the key it started with.
        configFile.delete()
        val key = startService()["privateKey"]
        assertEquals(key, savedKey())
    }

    @Test
    fun destroyedWithoutCloseReleasesTheTunnelAndStopsTheEngine() {
        // The service is only created, with no close tap, so destroy alone must stop the engine
        // and invalidate the descriptor.
        val service = Robolectric.buildService(FsVPNService::class.java).create()
        val tun = FsVPNService::class.java.getDeclaredField("vpnInterface").apply { isAccessible = true }
            .get(service.get()) as ParcelFileDescriptor
        assertNotNull(Engine.started())
        service.destroy()
        assertNull(Engine.started())
        assertFalse(tun.fileDescriptor.valid())
    }

    @Test
    fun peersWithoutP2pIdAreLeftOutAndEachCarriesItsOwnRoutes() {
        val prefs = SharedPreferenceUtil.getInstance()
        prefs.put("onlinePeers", listOf(
            MemberEntity(ip = "10.1.0.5/24", p2p_id = "pA"),
            MemberEntity(ip = "10.1.0.6/24"),
            MemberEntity(ip = "10.1.0.7/24", p2p_id = "pC")
        ))
        prefs.put("routeMembers", listOf(
            NodeOnlineMembers("192.168.1.0/24", "pA"), NodeOnlineMembers(null, "pC"),
            NodeOnlineMembers("192.168.2.0/24", "pC"), NodeOnlineMembers("192.168.3.0/24", "pA"),
            NodeOnlineMembers("172.16.0.0/16", "pX")
        ))
        val peers = JSONArray(startService()["peers"])
        // The peer without p2p_id is dropped; the rest keep onlinePeers order, pA then pC.
        assertEquals(2, peers.length())
        fun routes(i: Int) = peers.getJSONObject(i).getJSONObject("Routes").keys().asSequence().toSet()
        assertEquals("pA", peers.getJSONObject(0).getString("ID"))
        assertEquals("10.1.0.5/24", peers.getJSONObject(0).getJSONArray("Addrs").getString(0))
        // pA gets both of its CIDRs, .1 and .3, though they are listed apart; pC's null entry adds
        // nothing.
        assertEquals(setOf("192.168.1.0/24", "192.168.3.0/24"), routes(0))
        assertEquals("pC", peers.getJSONObject(1).getString("ID"))
        assertEquals(setOf("192.168.2.0/24"), routes(1))
        assertTrue(ShadowVpnServiceBuilder.lastTunnel().routes()
            .containsAll(listOf("192.168.1.0/24", "192.168.2.0/24", "192.168.3.0/24", "172.16.0.0/16")))
    }
}
