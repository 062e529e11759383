/*
 * Covers the transfer list and file sharing against the engine's task store. TransferTest drives
 * pause, resume and delete from the list. ShareTest sends a file from a share intent to a tapped
 * peer. HostedTest repeats AppTestBase's setup but lets each test launch the activity with its own
 * intent, and closes it afterwards.
 */
package com.example.feishunet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.example.feishunet.net.TestApi
import com.example.feishunet.net.UploadTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnebex.fsvpn.fsvpn.Fsvpn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.host.AppHost
import java.io.File
import java.time.Duration

/**
 * Parses the engine's task list into UploadTask objects, used to check that actions in the UI
 * reached the engine.
 */
fun engineTasks(): List<UploadTask> =
    Gson().fromJson(Fsvpn.getLocalTasks("{}"), object : TypeToken<List<UploadTask>>() {}.type)

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

class TransferTest : AppTestBase() {
    @Test
    fun engineTaskIsListedAndPauseResumeDeleteReachTheEngine() {
        // big enough to be still uploading when the list shows it
        val file = File(activity.filesDir, "备份.bin").apply { writeBytes(ByteArray(32 shl 20)) }
        compose.onNodeWithText("传输列表").performClick()
        Fsvpn.uploadFile(file.path, "12D3KooWGatewayOffice1001")
        waitFor { compose.onAllNodesWithContentDescription("Pause Task").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("备份.bin").assertExists()
        // 32 shl 20 is 33,554,432 bytes, exactly 32 × 1,048,576, so the size reads 32 MB.
        compose.onNodeWithText("32 MB").assertExists()
        compose.onNodeWithText("Status: Uploading").assertExists()

        compose.onNodeWithContentDescription("Pause Task").performClick()
        // The pause reaches the engine synchronously with the click; the screen catches up
        // afterwards.
        assertEquals("paused", engineTasks().single().status)
        waitFor { compose.shows("Status: Paused") }

        compose.onNodeWithContentDescription("Resume Task").performClick()
        // A resumed upload may already have finished, so done is accepted as well.
        assertTrue(engineTasks().single().status in setOf("uploading", "done"))
        waitFor { compose.shows("Status: Uploading") || compose.shows("Status: Done") }

        compose.onNodeWithContentDescription("Delete Task").performClick()
        assertEquals(0, engineTasks().size)
        waitFor { !compose.shows("备份.bin") }
    }
}

/** AppTestBase's setup, the activity launched by the test; the v2 rule resumes effects on the main thread as a device does. */
@RunWith(RobolectricTestRunner::class)
abstract class HostedTest {
    val compose = createEmptyComposeRule()
    lateinit var activity: MainActivity
    /**
     * Stays null until launch is called, so after() closes only an activity that was actually
     * started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = setUpHost()

        override fun after() {
            scenario?.close()
        }
    }).around(compose)

    fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) {
        // onActivity assigns the activity property, so it is set by the time launch returns.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /**
     * Advances the main looper 20 ms per poll, for up to 10 s, so posted delays run while waiting.
     */
    fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }
}

class ShareTest : HostedTest() {
    @Test
    fun sharedFileGoesToTheTappedPeerAndShowsInTheTransferList() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "会议纪要.txt").apply { writeText("纪要".repeat(50_000)) }
        launch(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        // A shared file opens the management tab with a prompt to pick a peer. No network is
        // linked yet, so the test links first and then returns to that tab.
        waitFor { ShadowToast.getTextOfLatestToast() == "请选择要发送文件的节点" }
        assertEquals(Manage.route, activity.selectedRoute)

        compose.onNodeWithText("链接").performClick()
        compose.onNodeWithText("请输入网络识别码").performTextInput("FS1001")
        compose.onNodeWithText("开始链接").performClick()
        waitFor { AppHost.service != null && TestApi.linkTime > 0 && !activity.viewModel.isLoading }
        compose.onNodeWithText("组网管理").performClick()
        waitFor { compose.shows("办公室网关") }
        compose.onNodeWithText("办公室网关").performClick()

        // Tapping the peer sends the file and switches to the transfer list.
        waitFor { activity.selectedRoute == Lists.route && compose.shows("会议纪要.txt") }
        val task = engineTasks().single()
        // The task targets the gateway's address without the /24 suffix. The file text is 100,000
        // characters of three UTF-8 bytes each, so fileSize is 300,000 bytes.
        assertEquals("10.1.0.1", task.serverIp)
        assertEquals(file.length(), task.fileSize)
    }
}
