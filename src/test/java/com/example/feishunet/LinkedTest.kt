/*
 * Covers the state after a successful link: the recent-links history and relinking from it, the
 * console's address, link time and peer update, the heartbeat reaching the backend, and a route
 * change restarting the VPN. Each test links through AppTestBase.link. It then reads state from
 * the compose tree, the view model, and the AppHost backend and Engine.
 */
package com.example.feishunet

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.helper.SharedPreferenceUtil
import com.example.feishunet.net.DataEntity
import com.example.feishunet.net.OnlineRouteMembers.NodeOnlineMembers
import com.example.feishunet.net.TestApi
import com.google.gson.Gson
import com.telnebex.fsvpn.fsvpn.Fsvpn
import go.fsvpn.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.host.AppHost
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LinkedTest : AppTestBase() {
    private val me get() = AppHost.backend.member(AppHost.androidId)!!

    /**
     * Stopping is checked in two steps. Engine.started() is already null right after the click,
     * but the service object is released later, so that part has to be awaited.
     */
    private fun closeLink() {
        compose.onNodeWithText("关闭链接").performClick()
        assertNull(Engine.started())
        waitFor { AppHost.service == null }
        compose.onNodeWithText("开始链接").assertExists()
    }

    /**
     * Texts of all history rows, in screen order; each row reads as network name, underscore,
     * device name.
     */
    private fun history() = compose.onAllNodes(hasText("网络_", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    @Test
    fun recentLinksNewestFirstRelinkAndDelete() {
        link("FS1001")
        val ip = me.ip
        closeLink()
        link("FS2002")
        closeLink()
        val dev = DeviceUtil.getName()
        // FS2002 was linked last, so its network is listed first.
        assertEquals(listOf("家庭网络_$dev", "办公网络_$dev"), history())

        // Deleting the first row removes the newest entry, both from the screen and from the JSON
        // stored under hisNetWork.
        compose.onAllNodesWithContentDescription("删除链接记录")[0].performClick()
        assertEquals(listOf("办公网络_$dev"), history())
        val stored = Gson().fromJson(SharedPreferenceUtil.getInstance().value("hisNetWork", ""), Array<DataEntity>::class.java)
        assertEquals(listOf("办公网络"), stored.map { it.name })

        val vm = activity.viewModel
        var loadingAtLogin = false
        // Captures isLoading when service_only_start is sent, to show that relinking from history
        // still marks the view model as loading at that point.
        CommonCallbackHelper().addCommonCallback(object : CommonCallbackHelper.CommonCallback {
            override fun <T> onCommonCallback(msg: String, data: T) {
                if (msg == "service_only_start") loadingAtLogin = vm.isLoading
            }
        })
        compose.onNodeWithText("办公网络_$dev").performClick()
        waitFor { AppHost.service != null && TestApi.linkTime > 0 && !vm.isLoading }
        assertTrue(loadingAtLogin)
        compose.onNodeWithText("关闭链接").assertExists()
        assertEquals(ip, me.ip)
        assertEquals(ip, Engine.started()!!["localAddr"])
    }

    @Test
    fun consoleShowsLinkUpdatesPeersAndCloses() {
        link("FS1001")
        compose.onNodeWithText("本机地址：${me.ip}").assertExists()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(TestApi.linkTime))
        compose.onNodeWithText("链接时间：$time").assertExists()

        compose.onNodeWithText("更新节点").performClick()
        waitFor { Engine.started()?.get("peers")?.contains("192.168.50.0") == true && AppHost.service != null }
        // the restart starts the peer loop, which fills the list
        waitFor { activity.viewModel.list.value.isNotEmpty() }
        val rows = activity.viewModel.list.value
        assertTrue(rows.any { it.name == "办公室网关" && it.ip == "10.1.0.1/24" })
        assertTrue(rows.any { it.ip == me.ip && it.mode == "本机" })

        closeLink()
        compose.onNodeWithText("关闭链接").assertDoesNotExist()
    }

    @Test
    fun heartbeatReachesTheServer() {
        link("FS1001")
        // Heartbeats may take longer than the default wait, hence 20 s. The endpoint the backend
        // records must equal the first line answered by the URL in the feishunet.ip_lookup_url
        // property.
        waitFor(20_000) { me.heartbeats > 0 && me.p2pId.isNotEmpty() && me.p2pId == Fsvpn.localID() }
        val lookedUp = URL(System.getProperty("feishunet.ip_lookup_url")).readText().lines().first()
        assertTrue(lookedUp.isNotEmpty())
        assertEquals(lookedUp, me.endpoint)
    }

    @Test
    fun newRouteRestartsTheVpn() {
        link("FS1001")
        val old = AppHost.service
        // The relays are passed back exactly as stored, so the new route is the only change
        // saveList sees.
        val relays = SharedPreferenceUtil.getInstance().value("relays", "").split(", ")
        activity.viewModel.saveList(emptyList(), listOf(NodeOnlineMembers("192.168.60.0/24", "12D3KooWGatewayOffice1001")), relays)
        // The old engine is stopped synchronously. The wait then needs a different service
        // instance running with the new route.
        assertNull(Engine.started())
        waitFor {
            AppHost.service.let { it != null && it !== old } &&
                Engine.started()?.get("peers")?.contains("192.168.60.0") == true
        }
    }
}
