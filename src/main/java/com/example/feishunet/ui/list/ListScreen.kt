/*
 * Shows upload tasks as a list of cards that refreshes about once a second. A coroutine started on
 * first composition repeatedly asks Fsvpn.getLocalTasks for JSON, parses it with Gson on a
 * background dispatcher and stores the result in Compose state, which redraws the list. Each card
 * is drawn by UploadTaskItem from one task, and its pause, resume and delete buttons call back
 * into ListScreen, which forwards them to Fsvpn. The screen's list only changes when a later poll
 * reads the tasks again. formatSpeed and formatFileSize turn raw byte counts into the short labels
 * the cards show.
 */
package com.example.feishunet.ui.list

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.feishunet.net.Chunk
import com.example.feishunet.net.UploadTask
import com.example.feishunet.ui.MainViewModel
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.DecimalFormat
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Shared by every card as its rounded background, between the two theme button colors.
 */
val gradient = Brush.horizontalGradient(
    colors = listOf(
        com.example.feishunet.ui.theme.CustomColor.buttonColorStart,
        com.example.feishunet.ui.theme.CustomColor.buttonColorEnd,
    )
)

@Composable
fun ListScreen(viewModel: MainViewModel) {
    // Read here but not used anywhere below in this screen.
    val context = LocalContext.current
    // Holds the latest parsed poll result; replacing it is what recomposes the list.
    val tasksList = remember { mutableStateOf<List<UploadTask>>(emptyList()) }
    // Counts started poll rounds, including failed ones, so the list can tell "not polled yet"
    // apart from "polled and empty".
    val pollCount = remember { mutableStateOf(0) }
    // The key never changes, so the loop starts once when the screen enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { // ✨ 只在 MyScreenWithLoop 首次组合时运行一个协程 ✨
        Log.d("MyScreenWithLoop", "LaunchedEffect: Starting the loop...")
        try {
            while (isActive) { // ✨ 检查协程是否仍然活动 ✨
                // Incremented before the query, so even a round whose query throws hides the empty
                // list.
                pollCount.value++
                val str = try {
                    // Runs on the effect's own dispatcher; only the parsing below is moved off it.
                    Fsvpn.getLocalTasks("{}")
                } catch (e: Exception) {
                    // a failed query skips this round; polling goes on
                    Log.w("MyScreenWithLoop", "getLocalTasks failed: ${e.message}")
                    // Without this wait a repeatedly failing query would loop with no pause.
                    delay(1000L)
                    continue
                }
                Log.d("MyScreenWithLoop", "getLocalTasks raw JSON = $str")
                // Gson parsing of a possibly large task list runs on Dispatchers.Default, and the
                // result comes back to the effect's context before state is written.
                val parseResult = withContext(Dispatchers.Default) { // 在后台解析 JSON
                    try {
                        val type = object : TypeToken<List<UploadTask>>() {}.type
                        // fromJson can return null, for example for empty input, so the Elvis
                        // turns that into an empty list.
                        Gson().fromJson<List<UploadTask>>(str, type) ?: emptyList()
                    } catch (e: Exception) {
                        Log.e("MyScreenWithLoop", "Error parsing JSON: ${e.message}")
                        // A malformed payload becomes an empty list, which the UI treats the same
                        // as "no tasks".
                        emptyList<UploadTask>()
                    }
                }
                // Written on every round, even when the content is unchanged.
                tasksList.value = parseResult
                if (parseResult.isEmpty()) {
                    Log.i("MyScreenWithLoop", "No tasks found or error parsing.")
                } else {
                    parseResult.forEach { task ->
                        val p = if (task.fileSize > 0) (task.progress.toDouble() / task.fileSize) * 100 else 0.0
                        Log.i("MyScreenWithLoop", "Task: ${task.relativePath} == ${String.format("%.2f", p)}%  Speed: ${task.speed}b/s")
                    }
                }
                // Also the point where cancellation of the effect is usually noticed.
                delay(1000L) // ✨ 使用 delay 而不是 Thread.sleep ✨
            }
        } catch (e: Exception) {
            // isActive 为 false 时，delay 会抛出 CancellationException
            Log.w("MyScreenWithLoop", "Loop was cancelled or encountered an error: ${e.message}")
        } finally {
            // Runs both on cancellation and on any other exception that ends the loop.
            Log.d("MyScreenWithLoop", "LaunchedEffect: Loop has been cancelled or completed.")
        }
    }

    // Only logs; the polling stops because leaving composition cancels the LaunchedEffect above,
    // not because of anything done here.
    DisposableEffect(Unit) {
        onDispose {
            Log.d("MyScreenWithLoop", "DisposableEffect: MyScreenWithLoop is leaving. Loop should stop now if it hasn't already.")
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp)
    ) {
        // The list shows only before the first poll (pollCount is still 0) or while tasks exist.
        // After a poll returns nothing or fails to parse, the whole list is removed from the
        // screen.
        if(tasksList.value.isNotEmpty() || pollCount.value <= 0 ){
          LazyColumn(
            modifier = Modifier.weight(1f), // 让 LazyColumn 填充可用空间
            verticalArrangement = Arrangement.spacedBy(8.dp), // 任务项之间的间距
          ) {
            // Keys in a LazyColumn must be unique among items, so tasks are keyed by id, or by
            // relativePath when id is null.
            items(tasksList.value, key = { task -> task.id ?: task.relativePath }) { task ->
              UploadTaskItem(
                task = task,
                onDeleteClicked = {
                    try {
                        // Errors are only printed; the card disappears or changes only when a
                        // later poll returns a different list.
                        Fsvpn.deleteTask(task.id, task.serverIp)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                onPauseClicked = {
                    try {
                        // Each handler uses the task captured by this item, not the callback's
                        // parameter; both are the same object.
                        Fsvpn.pauseLocalTask(task.id)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                onResumeClicked = {
                    try {
                        // Resume passes serverIp as well as the id, like delete does.
                        Fsvpn.resumeLocalTask(task.id, task.serverIp)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
              )
            }
          }
        }
    }
}

/**
 * Previews one card; with chunks 0 and 1 uploaded the bar shows 2 MiB of 5 MiB, a fraction of 0.4,
 * and the speed 153600 reads "150.00 KB/s".
 */
@Preview(showBackground = true)
@Composable
fun UploadTaskItemPreview() {
    // 示例数据，模拟一个正在上传的任务
    val sampleUploadingTask = UploadTask(
        id = "1",
        fileName = "example.zip",
        fileSize = 1024 * 1024 * 5L, // 5 MB
        status = "uploading",
        progress = 1024 * 1024 * 2L, // 2 MB
        speed = 1024.0 * 150, // 150 KB/s
        startTime = "2023-10-27T10:00:00Z",
        lastActiveTime = "",
        chunks = listOf(
            Chunk(index = 0, offset = 0L, size = 1024 * 1024L, uploaded = true),
            Chunk(index = 1, offset = 1024 * 1024L, size = 1024 * 1024L, uploaded = true),
            Chunk(index = 2, offset = 1024 * 1024 * 2L, size = 1024 * 1024L, uploaded = false) // 模拟一个未上传的块
        ),
        fileHash = "a1b2c3d4e5f6",
        serverIp = "192.168.1.100",
        filePath = "/uploads/example.zip",
        endTime = "2023-10-27T10:05:00Z",
        relativePath = "documents/important/example.zip",
        uploadDir = "/data/uploads"

    )
    UploadTaskItem(
        task = sampleUploadingTask,
        onDeleteClicked = {},
        onPauseClicked = {},
        onResumeClicked = {}
    )
}

/**
 * Stateless card for one task: everything shown is derived from the task on each recomposition,
 * and all actions are reported through the three callbacks.
 */
@Composable
fun UploadTaskItem(
    task: UploadTask,
    onDeleteClicked: (UploadTask) -> Unit,
    onPauseClicked: (UploadTask) -> Unit,
    onResumeClicked: (UploadTask) -> Unit
) {
    // The container is transparent so that the gradient drawn on the inner Column is what shows,
    // clipped to the same 8dp corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .background(gradient,RoundedCornerShape(8.dp))
                .padding(16.dp)
                .fillMaxWidth()
        ) {
            // --- 第一行：文件名 (占满剩余空间) 以及 右侧操作区域 ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 文件名 Text (占满剩余空间)
                Text(
                    text = task.fileName ?: task.relativePath, // 如果 fileName 为 null 则显示 relativePath
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    color = CustomColor.darkTextColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // Uses formatFileSize, so 5242880 bytes is shown as "5 MB".
                Text(
                    text = formatFileSize(task.fileSize),
                    modifier = Modifier.padding(end = 8.dp), // 调整间距
                    color = CustomColor.secondaryDarkTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
                // Action Buttons based on status
                when (task.status?.lowercase()) { // Use lowercase for consistent status checking
                    "uploading" -> {
                        // Pause appears only when the status is "uploading" and resume only when
                        // it is "paused", in any letter case; any other status, or null, shows
                        // neither.
                        IconButton(onClick = { onPauseClicked(task) }) {
                            IconCPause()
                        }
                    }
                    "paused" -> {
                        IconButton(onClick = { onResumeClicked(task) }) {
                            IconCPlay()
                        }
                    }
                }
                // Delete is offered for every status.
                IconButton(onClick = { onDeleteClicked(task) }) {
                    IconCDel()
                }
            }

            // --- 状态、速度和进度条 ---
            Spacer(Modifier.height(8.dp)) // 垂直间距

            // 状态和速度的行
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Capitalizes only the first letter, so "uploading" reads "Uploading"; a null
                // status reads "N/A".
                Text(
                    text = "Status: ${task.status?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } ?: "N/A"}",
                    color = CustomColor.secondaryDarkTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
                // Pushes the speed text to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // Kotlin's nullable equals returns false for a null status, so no speed is shown
                // then.
                if (task.status.equals("uploading", ignoreCase = true)) {
                    Text(
                        text = formatSpeed(task.speed),
                        color = CustomColor.darkTextColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // 进度条 (根据已上传的 chunks 计算进度，否则使用 progress 字段)
            val progressFraction = if (task.fileSize > 0) {
                // Sums the sizes of chunks marked uploaded; a null chunk list counts as 0 bytes.
                val uploadedBytes = task.chunks?.filter { it.uploaded }?.sumOf { it.size } ?: 0L
                ((if (uploadedBytes > 0) uploadedBytes.toDouble() else task.progress.toDouble()) / task.fileSize).toFloat()
            } else {
                // A zero or negative file size would divide by zero, so the bar fraction is 0
                // instead.
                0f
            }

            // An uploading task shows the bar even at 0, so a transfer that has just started still
            // gets an empty bar.
            if (progressFraction > 0f || task.status.equals("uploading", ignoreCase = true)) {
                LinearProgressIndicator(
                    progress = { progressFraction },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .padding(top = 4.dp),
                    color = com.example.feishunet.ui.theme.CustomColor.lightBlue // 进度条颜色
                )
            }
        }
    }
}

// Helper functions (can be moved to a utility file)
fun formatSpeed(bytesPerSecond: Double): String {
    // Picks units by thresholds of 1024, e.g. 153600 gives "150.00 KB/s" and 2097152 gives "2.00
    // MB/s"; the %.2f output follows the default locale's decimal separator.
    return when {
        // Exactly zero gives "0 B/s"; negative values fall through to the next branch.
        bytesPerSecond == 0.0 && bytesPerSecond < 1 -> "0 B/s"
        // Below 1 KiB the raw double is printed unrounded, so 512.0 reads "512.0 B/s".
        bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
        bytesPerSecond < 1024 * 1024 -> "%.2f KB/s".format(bytesPerSecond / 1024)
        else -> "%.2f MB/s".format(bytesPerSecond / (1024 * 1024))
    }
}

fun formatFileSize(sizeInBytes: Long): String {
    // Zero or negative sizes stop here, which also keeps log10 below from getting a non-positive
    // input.
    if (sizeInBytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // Index of the unit as floor(log base 1024 of the size), e.g. 1536 gives 1.06, so index 1
    // (KB).
    val digitGroups = (Math.log10(sizeInBytes.toDouble()) / Math.log10(1024.0)).toInt()
    // Divides by 1024 to that power and keeps at most one decimal with grouping, e.g. 1536 gives
    // "1.5 KB" and 5242880 gives "5 MB".
    return DecimalFormat("#,##0.#").format(sizeInBytes / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
}
