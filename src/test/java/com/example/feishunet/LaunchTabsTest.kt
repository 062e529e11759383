/*
 * Drives MainActivity's bottom tabs after launch. LaunchTest starts with battery optimisation not
 * ignored, so the first screen also carries the battery sheet. TabsTest starts with it ignored and
 * checks that each tab switches its selected node, index, route and nav destination together. It
 * also checks that Settings, opened over a tab, returns to that tab on back.
 */
package com.example.feishunet

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnebex.fsvpn.fsvpn.Fsvpn
import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : AppTestBase(batteryOptimizationIgnored = false) {
    @Test
    fun firstScreenShowsLinkFormTabsAndBatterySheet() {
        // The selected tab's label is expected on two nodes. The other labels below go through
        // onNodeWithText, which fails if more than one node matches, so each of them appears only
        // once.
        compose.onAllNodesWithText("链接").assertCountEquals(2)
        compose.onNodeWithText("请输入网络识别码").assertExists()
        compose.onNodeWithText("开始链接").assertExists()
        compose.onNodeWithText("组网管理").assertExists()
        compose.onNodeWithText("传输列表").assertExists()
        compose.onNodeWithText("关闭电池优化").assertExists()
        // The result is discarded; the test fails here only if the call throws.
        Fsvpn.getLocalTasks(activity.cacheDir.path)
    }
}

class TabsTest : AppTestBase() {
    private fun assertOn(index: Int, route: String, label: String) {
        compose.onAllNodesWithText(label).assertCountEquals(2)
        compose.onNode(isSelected() and hasAnyDescendant(hasText(label))).assertExists()
        assertEquals(index, activity.selectedTabIndex)
        assertEquals(route, activity.selectedRoute)
        assertEquals(route, activity.navController.currentDestination?.route)
    }

    @Test
    fun tabsSwitchScreensAndSettingsReturnsOnBack() {
        compose.onNodeWithText("关闭电池优化").assertDoesNotExist()
        assertOn(0, "link", "链接")
        compose.onNodeWithText("组网管理").performClick()
        assertOn(1, "manage", "组网管理")
        compose.onNodeWithText("开始链接").assertDoesNotExist()
        compose.onNodeWithText("传输列表").performClick()
        assertOn(2, "list", "传输列表")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("局域网扫描").assertExists()
        compose.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("局域网扫描").assertDoesNotExist()
        assertOn(2, "list", "传输列表")
    }
}
