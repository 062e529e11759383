/*
 * Captures the device logcat buffer, optionally limited to a recent time window and to one tag,
 * into a text file under the public Documents/LogcatLogs folder, then offers that file to the user
 * in a viewer chooser. saveLogcatLastNMinutes runs on the IO dispatcher: it builds the logcat
 * arguments, copies the command's standard output and then its error output into the file, closes
 * the writer, and only then hands the file to openLogFile. openLogFile turns the file into a
 * content URI through getFileUri, which needs a FileProvider registered under the package name
 * plus ".provider" whose paths cover that folder.
 */
package com.example.feishunet.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.ActivityUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LogHelper {
    const val TAG = "LogHelper"

    /**
     * Returns the written file whether or not opening it succeeds. For example, minutes = 5,
     * targetTag = "GoLog" and the default prefix give a name like
     * logcat_last5min_GoLog_<timestamp>.txt, while targetTag = null gives the "_all" suffix and no
     * tag filter.
     */
    suspend fun saveLogcatLastNMinutes(
        minutes: Int = 0, // 0或负数表示获取所有
        targetTag: String? = "GoLog",
        fileNamePrefix: String = "logcat" // 文件名前缀
    ): File = withContext(Dispatchers.IO) {

        val logStartTimeArg: String?
        val timeDescription: String

        // With zero or negative minutes, no -T argument is added, so logcat dumps everything it
        // still has in its buffer.
        if (minutes <= 0) {
            logStartTimeArg = null
            timeDescription = "all"
            Log.d(TAG, "Preparing to save all available logs.")
        } else {
            val calendar = Calendar.getInstance()
            // The window start is now minus the given minutes, so a call at 14:30:00.000 with
            // minutes = 10 passes a -T value ending in 14:20:00.000.
            calendar.add(Calendar.MINUTE, -minutes)
            val logDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            logStartTimeArg = logDateFormat.format(calendar.time)
            timeDescription = "last ${minutes}min"
            Log.d(TAG, "Preparing to save logs for the last $minutes minutes (since $logStartTimeArg).")
        }

        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timestamp = dateFormat.format(Date())

        // The tag is used in the file name, so colons are replaced; for example, tag "A:B" becomes
        // the suffix "_A_B".
        val tagSuffix = if (targetTag == null) "_all" else "_${targetTag.replace(":", "_")}"
        val logFileName = "${fileNamePrefix}_${if (minutes <= 0) "all" else "last${minutes}min"}${tagSuffix}_$timestamp.txt"

        val publicDocumentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val publicLogDir = File(publicDocumentsDir, "LogcatLogs")
        Log.d(TAG, "Target log file: ${publicLogDir.absolutePath}/$logFileName for TAG: ${targetTag ?: "all"}")

        // This creates the LogcatLogs folder, and Documents too if it is missing, on first use.
        if (!publicLogDir.exists()) {
            publicLogDir.mkdirs()
        }
        val logFile = File(publicLogDir, logFileName)

        // The -d flag makes logcat dump its buffer and exit, so the read loop below reaches end of
        // stream instead of blocking.
        val commandArgs = mutableListOf("logcat", "-d")
        logStartTimeArg?.let {
            commandArgs.add("-T")
            commandArgs.add(it)
        }
        // The filter spec "tag:V *:S" keeps every priority for the chosen tag and silences all
        // other tags.
        targetTag?.let {
            commandArgs.add("$it:V")
            commandArgs.add("*:S")
        }

        val commandArray = commandArgs.toTypedArray()
        Log.d(TAG, "Executing command array: ${commandArray.joinToString(" ")}")

        var linesCaptured = 0
        val process = Runtime.getRuntime().exec(commandArray)
        val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8 * 1024)
        val errorReader = BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8), 8 * 1024)

        val logWriter = FileWriter(logFile)
        var line: String?

        val logPrefixPattern = if (targetTag != null) {
            // The lazy prefix stops at the first occurrence of the tag followed by a colon, and
            // group 1 is the message, so "... D GoLog   : hello" is written as "hello".
            Regex("^.*?${targetTag}\\s*:\\s*(.*)$")
        } else {
            null
        }

        reader.use { r ->
            while (r.readLine().also { line = it } != null) {
                // Lines the pattern does not match, such as logcat's "--------- beginning of ..."
                // banners, are written unchanged.
                var contentToWrite = line!!
                if (logPrefixPattern != null) {
                    val matchResult = logPrefixPattern.find(line!!)
                    if (matchResult != null && matchResult.groupValues.size > 1) {
                        contentToWrite = matchResult.groupValues[1]
                    }
                }
                logWriter.write(contentToWrite)
                logWriter.write("\n")
                // The count includes those unmatched banner lines, so it can be nonzero even when
                // the tag produced no messages.
                linesCaptured++
            }
        }

        // Standard error is read only after standard output reaches its end, and its lines are
        // appended after all log lines with a marker prefix.
        errorReader.use { er ->
            var errorLine : String?
            while (er.readLine().also { errorLine = it } != null) {
                Log.e(TAG, "ErrorStream from logcat command: $errorLine")
                logWriter.write("LOGCAT_ERROR_STREAM: $errorLine\n")
            }
        }

        // The writer is closed before the file is opened so that the viewer sees fully flushed
        // content.
        logWriter.close()

        val timeMsg = if (minutes <=0) "all available logs" else "logs for the last $minutes minutes"
        Log.d(TAG, "Log capture complete. $linesCaptured lines written to ${logFile.absolutePath} for $timeMsg (TAG: ${targetTag ?: "all"}).")
        if (linesCaptured == 0 && targetTag != null) {
            Log.w(TAG, "Warning: No lines captured for tag '$targetTag' from $timeMsg. Check if the tag is correct and logs were produced.")
        } else if (linesCaptured == 0) {
            Log.w(TAG, "Warning: No logs captured from $timeMsg.")
        }

        // --- 文件已生成，调用新函数来打开它 ---
        val displayTimeSpan = if (minutes <= 0) "all" else "last ${minutes}min"
        val toastMessage = "Logs ($displayTimeSpan, TAG: ${targetTag ?: "all"})"
        // Opening the file is a side effect of saving it; the function still returns the file if
        // no activity is found or the launch fails.
        openLogFile(logFile, toastMessage)
        // --- 打开文件逻辑结束 ---

        logFile
    }

    /**
     * 辅助函数 - 创建并启动文件查看意图。
     * @param logFile 要打开的日志文件。
     * @param displayMessage 选择器标题中显示的描述。
     */
    private fun openLogFile(logFile: File, displayMessage: String = "Log File") {
        // When no activity is on top, nothing is opened; the error is only logged.
        val activity = ActivityUtils.getTopActivity() ?: run {
            Log.e(TAG, "Cannot open log file, top activity is null.")
            return
        }

        // 获取文件 URI 用于 Intent
        val fileUri = getFileUri(activity, logFile)
        Log.d(TAG, "File URI for opening: $fileUri")

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "text/plain")
            // The read grant lets the chosen viewer app read the content URI, which this app owns.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 从非Activity上下文启动时需要
        }

        // Launch failures, such as having no app that can view text/plain, are logged here rather
        // than passed to the caller.
        try {
            // 使用 Intent.createChooser 让用户选择应用
            ActivityUtils.startActivity(Intent.createChooser(intent, "Open $displayMessage").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error opening file: ${e.message}", e)
        }
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for this authority.
     */
    fun getFileUri(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".provider", // 确保这个 authority 和 Manifest 中的匹配
            file
        )
    }
}
