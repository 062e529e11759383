/*
 * Exercises the management tab while linked: the peer list with this device's own row, a refresh
 * picking up backend changes, fetching every peer across server pages, and renaming this device.
 */
package com.example.feishunet

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.net.RequestApi
import com.example.feishunet.net.TestApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stub.host.AppHost

// A dialog holding a text field never idles under Robolectric on screens wider than 320dp (robolectric#8460).
@Config(qualifiers = "w320dp-h800dp-mdpi")
class ManageTest : AppTestBase() {
    private val me get() = AppHost.backend.member(AppHost.androidId)!!
    /**
     * Id of the network the FS1001 code links to; members joined with it show up in this device's
     * peer list.
     */
    private val network = "6f1c2a7e-3b4d-4e8f-9a10-1b2c3d4e5f60"

    /**
     * Builds a matcher that needs all of the texts on one node, then scrolls the list until such a
     * node is composed, so rows below the fold can be asserted.
     */
    private fun row(vararg texts: String) = texts.map { hasText(it) }.reduce { a, b -> a and b }.also {
        compose.onNode(hasScrollAction()).performScrollToNode(it)
    }

    @Test
    fun peersRefreshAndRename() {
        link("FS1001")
        compose.onNodeWithText("组网管理").performClick()
        waitFor { activity.viewModel.list.value.any { it.ip == me.ip } }
        compose.onNode(row("办公室网关", "10.1.0.1/24", "状态：online")).assertExists()
        compose.onNode(row(me.ip, "模式：本机")).assertExists()

        // Another Android node joins the network and comes online: it is not pinged.
        val other = runBlocking {
            RequestApi.joinNetwork("other-phone", "另一台手机", 1, "", "Android", "arm64-v8a", "", network)
        }.data!!.ip
        AppHost.backend.member("other-phone")!!.status = "online"

        // Changing this device's OS on the backend gives the refresh a visible effect to wait for.
        me.os = "harmony"
        compose.onNodeWithContentDescription("刷新").performClick()
        waitFor { activity.viewModel.list.value.any { it.os == "harmony" } }
        // After the refresh, count must read 1 and this device's address must sit on a single row,
        // so refreshing replaces rows instead of appending them.
        assertEquals(1, activity.viewModel.count.value)
        assertEquals(1, activity.viewModel.list.value.count { it.ip == me.ip })
        compose.onNode(row(me.ip, "系统：harmony")).assertExists()
        compose.onNode(row(other, "模式：不支持")).assertExists()

        // more members than the server's page: every member once
        repeat(20) { runBlocking { RequestApi.joinNetwork("node-$it", "节点$it", 1, "", "Linux", "x86_64", "", network) } }
        // With 20 more members the network spans more than one server page. getAllPeers must page
        // through it without repeats and reach both the first and the last node added.
        val all = runBlocking { withTimeout(10_000) { TestApi.getAllPeers() } }
        val ids = all.map { it.node_id }
        assertEquals(ids.distinct(), ids)
        assertTrue(ids.containsAll(listOf(AppHost.androidId, "other-phone", "node-0", "node-19")))

        compose.onNodeWithContentDescription("修改名称").performClick()
        compose.onNodeWithText("本机名称").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("我的手机")
        compose.onNodeWithText("确定").performClick()
        // The rename counts as done once both the backend record and the locally stored device
        // name have changed.
        waitFor { me.name == "我的手机" && DeviceUtil.getName() == "我的手机" }
        compose.onNodeWithText("本机名称").assertDoesNotExist()
    }
}
