/*
 * Renders a settings panel with a version label and four gradient buttons that open the scanner,
 * trigger a logcat save, check for an update and reset the node ID. The check-version click
 * queries TestApi on the IO dispatcher, stores the first offered VersionEntity in the top-level
 * download variable and sets openDialog. The next recomposition then shows UpdateDialog, whose
 * confirm button passes the URL to downloadAndInstall. That function queues a DownloadManager job
 * and registers a receiver that calls installApk when that job finishes. download and openDialog
 * must change together, because Compose observes only openDialog.
 */
package com.example.feishunet.ui.settings

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.example.feishunet.R
import com.example.feishunet.Scanner
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.helper.LogHelper
import com.example.feishunet.net.TestApi
import com.example.feishunet.net.VersionEntity
import com.example.feishunet.ui.theme.CustomColor
import com.example.feishunet.ui.widget.UpdateDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The suppression covers coroutines launched from click handlers through a composition-bound
 * scope; those coroutines are cancelled when this screen leaves composition.
 */
@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun SettingsScreen(
    context: Context = LocalContext.current,
    navController: NavHostController? = null,
) {
    // One gradient is shared by all four button backgrounds, so changing the two theme colours
    // restyles every button at once.
    val brush = Brush.horizontalGradient(
        colors = listOf(
            CustomColor.buttonColorStart,
            CustomColor.buttonColorEnd
        )
    )
    // Used by the log and version buttons, which need suspend calls; resetNodeID, by contrast,
    // runs directly on the click.
    val scope = rememberCoroutineScope()
    // This is the only state here that triggers recomposition for the dialog; download itself is a
    // plain variable.
    val openDialog = remember { mutableStateOf(false) }
    Column(modifier = Modifier
        .padding(13.dp)
        .wrapContentHeight()
        .background(
            color = CustomColor.secondaryBgColorEnd, shape = RoundedCornerShape(8.dp)
        )) {
        // The version name is read on every recomposition of this screen.
        Text(
            text = "当前版本:${DeviceUtil.getAppVersionName(context)}",
            modifier = Modifier.padding(start = 13.dp, top = 16.dp, end = 13.dp, bottom = 13.dp),
            color = CustomColor.primaryTextColor
        )
        // Each button sits inside a Box that paints the gradient; the Button's container is
        // transparent, so the gradient shows through while the Button still supplies ripple and
        // click handling.
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(brush, RoundedCornerShape(8.dp))
        ) {
            Button(
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    navController?.navigate(Scanner.route) {
                        // If Scanner is already on top of the back stack, tapping again does not
                        // stack a second copy.
                        launchSingleTop = true
                        // Brings back Scanner's saved state if it was saved when it was popped
                        // earlier; with a null navController the whole click does nothing.
                        restoreState = true
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
            ) {
                Text(stringResource(R.string.scanner_btn), color = Color.White, fontSize = 15.sp)
            }
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(brush, RoundedCornerShape(8.dp))
        ) {
            Button(
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    scope.launch {
                        // Runs in the composition scope, so the call is cancelled if this screen
                        // is disposed before it finishes.
                        LogHelper.saveLogcatLastNMinutes()
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
            ) {
                Text(stringResource(R.string.output_log), color = Color.White, fontSize = 15.sp)
            }
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(brush, RoundedCornerShape(8.dp))
        ) {
            Button(
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    scope.launch {
                        // Any exception inside this block, including a network error or a null
                        // data field hitting the !! below, ends in the "检查更新失败" toast.
                        try {
                            // The network calls run on IO, while the toasts and state writes after
                            // each withContext run back on the main thread.
                            val result = withContext(Dispatchers.IO) {
                                TestApi.checkVersion(context)
                            }
                            // Only status 3 leads to fetching the version list; every other status
                            // shows the already-up-to-date toast.
                            if (result.data!!.status == 3) {
                                val versionRes = withContext(Dispatchers.IO) {
                                    TestApi.getVersion()
                                }
                                // An empty or missing record list is reported with the server's
                                // own message instead of opening the dialog.
                                if (versionRes.recourds != null && versionRes.recourds!!.isNotEmpty()) {
                                    // Only the first record is offered. It is assigned before
                                    // openDialog is set, so the recomposition that follows already
                                    // sees it.
                                    download = versionRes.recourds!![0]
                                    openDialog.value = true
                                } else {
                                    Toast.makeText(context, versionRes.message, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(context, "已是最新版本，无需更新", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            ) {
                Text(stringResource(R.string.check_version), color = Color.White, fontSize = 15.sp)
            }
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(brush, RoundedCornerShape(8.dp))
        ) {
            // resetNodeID is called synchronously on the main thread, outside the coroutine scope.
            Button(
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                shape = RoundedCornerShape(8.dp),
                onClick = {
                    TestApi.resetNodeID(context)
                },
                modifier = Modifier
                    .fillMaxSize()
            ) {
                Text(stringResource(R.string.reset_nodeid), color = Color.White, fontSize = 15.sp)
            }
        }
    }

    // If openDialog is true but download is null, nothing is drawn.
    if (openDialog.value) {
        download?.let {
            // Missing fields fall back to a generic title and an empty body, so the dialog can
            // always render.
            val topTitle = it.versionName ?: "新版本发布啦！"
            val message = it.update ?: ""
            // Keyed on the openDialog holder, which stays the same object, so one lambda instance
            // is reused across recompositions.
            val onDismiss: () -> Unit = remember(openDialog) {
                {
                    // Clearing download alone would not recompose, so openDialog is reset as well
                    // to hide the dialog.
                    download = null
                    openDialog.value = false
                }
            }
            // On confirm, a null url skips the download but still closes the dialog. The fixed
            // name "update.apk" is the same name installApk later opens.
            UpdateDialog(
                topTitle = topTitle,
                message = message,
                onDismiss = onDismiss,
                onConfirmation = {
                    it.url?.let { url -> downloadAndInstall(context, url, "update.apk") }
                    download = null
                    openDialog.value = false
                },
                false
            )

        }
    }

}


/**
 * Returns right after queueing; installation happens later, from the broadcast receiver.
 */
fun downloadAndInstall(context: Context, url: String, fileName: String) {
    try {
        // DownloadManager.Request rejects URIs that are not http or https with
        // IllegalArgumentException, which the catch below turns into the "下载地址错误！" toast.
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("正在下载更新")
            setDescription("新版本下载中...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // 通知栏显示
            // The app-specific external Downloads directory needs no storage permission, and
            // installApk looks for the file in this same directory.
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName) // 存储路径
            setMimeType("application/vnd.android.package-archive")
        }

        // An earlier download left under the same name would make the new one be saved elsewhere.
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()
        // The returned id identifies this job, so the receiver can ignore completions of other
        // downloads.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        // The receiver is registered on the application context so that it outlives the screen
        // that started the download.
        val appContext = context.applicationContext
        // RECEIVER_NOT_EXPORTED is passed on API 33 and above, RECEIVER_EXPORTED below that.
        ContextCompat.registerReceiver(appContext, object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A null intent yields null and a missing extra yields -1; neither equals a real
                // id, so the receiver stays registered.
                val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (completedId == downloadId) {
                    // Installation starts before the receiver removes itself, and unregistering
                    // makes the install run only once.
                    installApk(appContext, fileName)
                    appContext.unregisterReceiver(this)
                }
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED
            else Context.RECEIVER_EXPORTED)
        Toast.makeText(context, "正在下载更新！请稍后。", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "下载地址错误！", Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }
}

/**
 * Builds the same path that downloadAndInstall used. FileProvider.getUriForFile throws
 * IllegalArgumentException unless a provider with the authority packageName + ".provider" covers
 * this directory.
 */
fun installApk(context: Context, fileName: String) {
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the caller passes the application context, not an Activity;
        // the read grant lets the installer open the content URI.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    context.startActivity(intent)
}

/**
 * Set by the version check and read by the dialog. Because it is not Compose state, changing it
 * alone never redraws the screen.
 */
var download: VersionEntity? = null
