/*
 * Card for one network member (DetailEntity) showing its name, address and detail lines. Tapping
 * it runs onClick, unless MainViewModel holds a shared file uri, in which case the file is sent to
 * that member. Sending copies the shared content into the app cache, uploads the copy through
 * Fsvpn.uploadFile on the IO dispatcher, then clears the shared uri and switches to the list page;
 * a failure shows a toast instead.
 */
package com.example.feishunet.ui.widget

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.example.feishunet.MainActivity
import com.example.feishunet.R
import com.example.feishunet.ui.MainViewModel
import com.example.feishunet.ui.entity.DetailEntity
import com.example.feishunet.ui.theme.CustomColor
import com.telnebex.fsvpn.fsvpn.Fsvpn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DetailPanel(viewModel: MainViewModel, entity: DetailEntity, onClick: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp))
            .clickable {
                // The uri is read at tap time, not during composition, so a file shared after the
                // card appeared is still picked up.
                val uri = viewModel.sharedFileUri.value
                if (uri == null) {
                    onClick()
                } else {
                    sendFile(viewModel, context, uri, entity.ip.substringBefore("/"))
                }
            }
            .padding(13.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = entity.name,
                color = CustomColor.primaryTextColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = entity.ip, color = CustomColor.lightBlue, fontSize = 13.sp)
        }
        DetailLine(stringResource(R.string.system_type), entity.os)
        DetailLine(stringResource(R.string.link_status), entity.status)
        DetailLine(stringResource(R.string.link_mode), entity.mode)
        DetailLine(stringResource(R.string.link_delay), entity.delay)
        DetailLine("Endpoint", entity.endpoint)
        // The label means "update time".
        DetailLine("更新时间", entity.ctime)
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    // A full-width colon separates label and value.
    Text(
        text = "$label：$value",
        modifier = Modifier.padding(top = 4.dp),
        color = CustomColor.secondaryTextColor,
        fontSize = 12.sp
    )
}

private fun sendFile(viewModel: MainViewModel, context: Context, uri: Uri, peerIp: String) {
    // The upload runs in the view model's scope, so it outlives this composable but stops when the
    // view model is cleared. The code after withContext runs back on the main thread, where the
    // toast and the page change have to happen.
    viewModel.viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) {
                Fsvpn.uploadFile(copyToCache(context, uri), peerIp)
            }
            // The uri is cleared only after a successful upload, so after a failure it stays and
            // the next tap tries again.
            viewModel.clearSharedFileUri()
            (context as? MainActivity)?.let { it.pageTo(2, it.navController, "list") }
        } catch (e: Exception) {
            // Any exception from copying or uploading lands here, including a null stream from
            // openInputStream.
            e.printStackTrace()
            Toast.makeText(context, "文件发送失败", Toast.LENGTH_SHORT).show()
        }
    }
}

private fun copyToCache(context: Context, uri: Uri): String {
    // The name comes from the provider's DISPLAY_NAME, else the uri's last path segment, else
    // "shared_file". substringAfterLast('/') drops any path part so the copy stays directly in
    // cacheDir, e.g. "docs/a.txt" becomes "a.txt".
    val name = (context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment ?: "shared_file").substringAfterLast('/')
    // A cached file with the same name is overwritten.
    val file = File(context.cacheDir, name)
    // If openInputStream returns null, !! throws NullPointerException, which sendFile's catch
    // turns into the failure toast.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        file.outputStream().use { input.copyTo(it) }
    }
    return file.absolutePath
}
