/*
 * Joins a network from the Link screen. A known code gets a 10.1.0.x/24 address from the backend,
 * starts the VPN with that address as localAddr and shows the console. An unknown code ends in the
 * failure toast, with loading cleared and showComponent still true.
 */
package com.example.feishunet

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsDisplayed
import com.example.feishunet.net.TestApi
import com.telnebex.fsvpn.fsvpn.Fsvpn
import go.fsvpn.Engine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stub.host.AppHost

class LinkTest : AppTestBase() {
    @Test
    fun knownCodeJoinsStartsTheVpnAndShowsTheConsole() {
        link("FS1001")
        compose.onNodeWithText("关闭链接").assertIsDisplayed()
        // The backend's record for this device is looked up by the Android id that AppHost
        // supplies.
        val me = AppHost.backend.member(AppHost.androidId)!!
        assertTrue(me.ip, me.ip.matches(Regex("""10\.1\.0\.\d+/24""")))
        assertFalse(activity.viewModel.isLoading)
        compose.onNodeWithText(me.ip, substring = true).assertExists()
        assertEquals(me.ip, Engine.started()!!["localAddr"])
    }

    @Test
    fun unknownCodeShowsTheFailureToastAndClearsLoading() {
        compose.onNodeWithText("请输入网络识别码").performTextInput("NOPE")
        compose.onNodeWithText("开始链接").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "连接失败" }
        assertFalse(activity.viewModel.isLoading)
        assertTrue(activity.viewModel.showComponent)
    }
}
