/*
 * Tests MainViewModel rules and TestApi network lookups directly, without launching an activity.
 * setUp resets the same shared state as setUpHost. It also records every message sent through
 * CommonCallbackHelper into sent, which the tests read to see whether the service was told to
 * close or an API failure was reported.
 */
package com.example.feishunet

import android.os.Looper
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.DataEntity
import com.example.feishunet.net.OnlineRouteMembers.NodeOnlineMembers
import com.example.feishunet.net.TestApi
import com.example.feishunet.ui.MainViewModel
import com.example.feishunet.ui.entity.DetailEntity
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.host.AppHost
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferenceUtil.getInstance()
    private val sent = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        CommonCallbackHelper.mCommonCallbacks.clear()
        TestApi.close()
        AppHost.setUp()
        CommonCallbackHelper().addCommonCallback(object : CommonCallbackHelper.CommonCallback {
            override fun <T> onCommonCallback(msg: String, data: T) { sent.add(msg) }
        })
    }

    @Test
    fun saveListRestartsOnlyOnARealChange() {
        val vm = MainViewModel()
        val a = NodeOnlineMembers("192.168.50.0/24", "p1")
        val b = NodeOnlineMembers("192.168.60.0/24", "p2")
        // Each call clears sent first, so a restart shows up as a service_close sent during that
        // single saveList.
        fun restarts(routes: List<NodeOnlineMembers>, relays: List<String>): Boolean {
            sent.clear()
            vm.saveList(emptyList(), routes, relays)
            return "service_close" in sent
        }
        assertTrue(restarts(listOf(a, b), listOf("r1:1", "r2:2")))
        // The same routes and relays in a different order count as no change, so both are compared
        // as sets.
        assertFalse(restarts(listOf(b, a), listOf("r2:2", "r1:1")))
        assertTrue(restarts(listOf(a), listOf("r1:1", "r2:2")))
        assertTrue(restarts(listOf(a), listOf("r1:1")))
        // Relays are compared with the stored relays preference, not with the previous call's
        // list. With r3:3 and r1:1 stored here, the matching list causes no restart, and an empty
        // preference likewise matches an empty list.
        prefs.put("relays", "r3:3,r1:1")
        assertFalse(restarts(listOf(a), listOf("r1:1", "r3:3")))
        prefs.put("relays", "")
        assertFalse(restarts(listOf(a), emptyList()))
    }

    @Test
    fun peerListOrderedByLastOctetAndUpdatedByNameAndIp() {
        val vm = MainViewModel()
        fun e(name: String, ip: String, mode: String = "") = DetailEntity(name, ip, "linux", "online", mode, "0ms", "", "")
        // setList sorts by the last octet as a number, so octets 3, 20 and 100 give a, c, b
        // instead of text order.
        vm.setList(listOf(e("c", "10.1.0.20/24"), e("a", "10.1.0.3/24"), e("b", "10.1.0.100/24")))
        assertEquals(listOf("a", "c", "b"), vm.list.value.map { it.name })
        // A row with the same name and address is replaced in place. A new address for c, or a new
        // name at .20, adds a row placed by its last octet, after existing rows with an equal
        // octet.
        vm.addOrUpdateItem(e("c", "10.1.0.20/24", "direct"))
        vm.addOrUpdateItem(e("c", "10.1.0.7/24"))
        vm.addOrUpdateItem(e("d", "10.1.0.20/24"))
        assertEquals(
            listOf("a@3", "c@7", "c@20direct", "d@20", "b@100"),
            vm.list.value.map { it.name + "@" + it.ip.substringAfterLast('.').substringBefore('/') + it.mode }
        )
    }

    @Test
    fun historyKeepsOneEntryPerNetworkNewestFirst() {
        // A corrupt stored history is treated as empty and is not reported as an API failure.
        prefs.put("hisNetWork", "{not a list")
        fun names(list: List<DataEntity>) = list.map { it.name }
        fun linkTo(code: String): List<String> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return names(runBlocking { TestApi.getNetworkInfo(app, code) })
        }
        assertEquals(listOf("办公网络"), linkTo("FS1001"))
        assertEquals(listOf("家庭网络", "办公网络"), linkTo("FS2002"))
        // Linking FS1001 again moves its entry to the front instead of adding a second one.
        assertEquals(listOf("办公网络", "家庭网络"), linkTo("FS1001"))
        val stored = Gson().fromJson(prefs.value("hisNetWork", ""), Array<DataEntity>::class.java)
        assertEquals(listOf("办公网络", "家庭网络"), names(stored.toList()))
        assertFalse("api_fail" in sent)
    }

    @Test
    fun failedLookupSendsApiFailAndReturnsNothing() = runBlocking {
        assertTrue(TestApi.getNetworkInfo(app, "NOPE").isEmpty())
        assertEquals(listOf("api_fail"), sent)
        // The socket is closed by use before the request, so its port refuses the connection. The
        // lookup must then report api_fail a second time and leave the stored history empty.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://${it.inetAddress.hostAddress}:${it.localPort}" }
        System.setProperty("feishunet.base_url", closed)
        try {
            assertTrue(TestApi.getNetworkInfo(app, "FS1001").isEmpty())
        } finally {
            // The base URL is restored even when the assertion fails, because later tests read the
            // same property.
            System.setProperty("feishunet.base_url", AppHost.backend.baseUrl())
        }
        assertEquals(listOf("api_fail", "api_fail"), sent)
        assertEquals("", prefs.value("hisNetWork", ""))
    }
}
