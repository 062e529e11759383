/*
 * Tests the Settings screen on an activity launched through HostedTest, plus LogHelper on its own.
 * The update test walks the update check through a newer version, an up-to-date answer, an
 * unreachable backend and the start of a download. The other tests export logs to a file with a
 * share chooser and reset the stored node id.
 */
package com.example.feishunet

import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.feishunet.helper.LogHelper
import com.example.feishunet.helper.SharedPreferenceUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.host.AppHost
import java.io.File
import java.net.ServerSocket
import java.util.UUID

class SettingsTest : HostedTest() {
    private fun openSettings() {
        launch()
        compose.onNodeWithContentDescription("设置").performClick()
    }

    @Test
    fun versionIsShownAndUpdateCheckAnswersBothWays() {
        openSettings()
        compose.onNodeWithText("当前版本:1.1.2").assertExists()
        compose.onNodeWithText("检查更新").performClick()
        waitFor { compose.shows("1.1.3") }
        compose.onNodeWithText("优化组网连接速度", substring = true).assertExists()
        compose.onNodeWithText("暂不更新").performClick()
        try {
            // Sets the latest version so the check answers that the app is up to date; finally
            // restores it for later tests.
            AppHost.backend.setLatestVersion(20260224)
            compose.onNodeWithText("检查更新").performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本，无需更新" }
            assertFalse(compose.shows("1.1.3"))
        } finally {
            AppHost.backend.setLatestVersion(20260310)
        }

        // offline: a message, no crash
        val backend = System.setProperty("feishunet.base_url", "http://localhost:" + ServerSocket(0).use { it.localPort })
        compose.onNodeWithText("检查更新").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "检查更新失败" }
        System.setProperty("feishunet.base_url", backend)

        // an earlier download of the update is not what gets installed
        val stale = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").apply { writeText("old") }
        compose.onNodeWithText("检查更新").performClick()
        waitFor { compose.shows("1.1.3") }
        compose.onNodeWithText("立即更新").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "正在下载更新！请稍后。" }
        assertFalse(stale.exists())
    }

    @Test
    fun exportLogsWritesTheGoLogLinesAndOpensAChooser() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "LogcatLogs")
        openSettings()
        val store = "task store opened: ${activity.cacheDir.absolutePath}/LocalTasks/client.db, 0 tasks"
        compose.onNodeWithText("导出日志").performClick()
        var chooser: Intent? = null
        // Drains the activities started so far until one is a chooser and keeps it once found;
        // generateSequence stops at the first null.
        waitFor {
            chooser = chooser ?: generateSequence { shadowOf(activity.application).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The export is expected to write exactly one file into Documents/LogcatLogs.
        val lines = dir.listFiles()!!.single().readLines()
        assertTrue(store in lines)
        // The exported log must keep the engine's task-store line and none of the ApiLog or
        // MainLog lines.
        assertFalse(lines.any { " ApiLog: " in it || " MainLog: " in it })
        assertEquals("text/plain", chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }

    @Test
    fun resetNodeIdStoresTheDeviceId() {
        SharedPreferenceUtil.getInstance().put("nodeId", "old-node")
        openSettings()
        compose.onNodeWithText("重置节点ID").performClick()
        // The stored nodeId is replaced with the Android id from AppHost.
        assertEquals(AppHost.androidId, SharedPreferenceUtil.getInstance().value("nodeId", ""))
    }
}

@RunWith(RobolectricTestRunner::class)
class LogHelperTest {
    @Test
    fun onlyTheTagsLinesAreKeptWithTheFirstPrefixStripped() = runBlocking {
        AppHost.setUp()
        // m marks this test's lines, so entries logged by anything else are filtered out.
        val m = UUID.randomUUID().toString()
        Log.i("GoLog", "$m relay GoLog: up")
        Log.w("GoLog", "$m warn")
        Log.i("ApiLog", "$m api")
        // By default only GoLog lines are kept, and only the first "GoLog: " prefix is removed, so
        // the relay line keeps its inner one. With targetTag null, all three lines stay in full
        // logcat form.
        val tagged = LogHelper.saveLogcatLastNMinutes(minutes = 1).readLines().filter { m in it }
        assertEquals(listOf("$m relay GoLog: up", "$m warn"), tagged)
        val all = LogHelper.saveLogcatLastNMinutes(targetTag = null).readLines().filter { m in it }
        assertEquals(3, all.size)
        assertTrue(all[2].endsWith(" I ApiLog: $m api"))
    }
}
