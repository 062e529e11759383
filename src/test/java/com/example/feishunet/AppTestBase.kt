package com.example.feishunet

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.net.TestApi
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stub.host.AppHost
import java.time.Duration

/** A new process on a device: no activity of an earlier test still registered, no session held; then the host's part. */
fun setUpHost(batteryOptimizationIgnored: Boolean = true) {
    CommonCallbackHelper.mCommonCallbacks.clear()
    TestApi.close()
    AppHost.setUp()
    val app = RuntimeEnvironment.getApplication()
    (shadowOf(app.getSystemService(android.os.PowerManager::class.java)) as ShadowPowerManager)
        .setIgnoringBatteryOptimizations(app.packageName, batteryOptimizationIgnored)
}

/** Launches App then MainActivity the way the start does, with AppHost doing the system's part. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase(private val batteryOptimizationIgnored: Boolean = true) {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = setUpHost(batteryOptimizationIgnored)
    }).around(compose)

    val activity: MainActivity get() = compose.activity

    /** Lets the main looper's clock run, for posted delays. */
    fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Types a network code on the Link screen, taps start and waits until the VPN service runs. */
    fun link(code: String = "FS1001") {
        compose.onNodeWithText("请输入网络识别码").performTextInput(code)
        compose.onNodeWithText("开始链接").performClick()
        waitFor { AppHost.service != null && TestApi.linkTime > 0 && !activity.viewModel.isLoading }
    }

    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { runFor(20); condition() }
}
