/*
 * Shows the peer list as DetailPanel rows and refreshes it from TestApi whenever the view model's
 * count changes while the VPN service runs. For each peer it pings online ones through Fsvpn,
 * works out a state label and stores the result with addOrUpdateItem. If every stored delay is
 * "0ms", it increments count, which restarts the refresh. When isEnabled is set and the user is
 * logged in, InputDialog edits the device name; both confirm and dismiss call toggleEnabled.
 */
package com.example.feishunet.ui.manage

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.feishunet.MainActivity
import com.example.feishunet.helper.DeviceUtil
import com.example.feishunet.net.TestApi
import com.example.feishunet.ui.MainViewModel
import com.example.feishunet.ui.entity.DetailEntity
import com.example.feishunet.ui.widget.DetailPanel
import com.example.feishunet.ui.widget.LoadingDialog
import com.telnebex.fsvpn.fsvpn.Fsvpn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun ManageScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val mainActivity = context as? MainActivity
    val scope = rememberCoroutineScope()
    val count by viewModel.count.observeAsState(0)
    // Read as a plain value rather than observed; the effect below only looks at it when count
    // changes.
    val list = viewModel.list.value
    val showLoading = remember { mutableStateOf(false) }//是否显示加载框
    val isEnabled by viewModel.isEnabled.observeAsState(false)
    // Keyed on count, so each change cancels any running refresh and starts a new one.
    LaunchedEffect(count) {
        // Fetches when count is positive, or on the initial count of 0 only if nothing is listed
        // yet; count 0 with a filled list skips the fetch.
        if (mainActivity?.isVpnServiceRunning() == true && (count > 0 || (count == 0 && list.isEmpty()))) {
            val peerList = TestApi.getPeers()
            for (peer in peerList) {
                // pingTime stays 0 for peers not marked "online" or when pingPeer throws, so a
                // "0ms" delay means not pinged or failed.
                val ping = async(Dispatchers.IO) {
                    var pingTime = 0L
                    try {
                        if ("online" == peer.status) {
                            Log.e("pingPeer", peer.name + " : " + peer.p2p_id)
                            pingTime = Fsvpn.pingPeer(peer.p2p_id, 10)
                        }
                    } catch (err: Exception) {
                        err.printStackTrace()
                    }
                    pingTime
                }
                val state = async(Dispatchers.IO) {
                    try {
                        // Waits for the ping attempt so peerState is read only after it.
                        ping.await()
                        Fsvpn.peerState(peer.p2p_id)
                    } catch (err: Exception) {
                        err.printStackTrace()
                        "Error"
                    }
                }
                // The local node shows "本机", non-Android peers show the Fsvpn state, and Android
                // peers show "不支持"; the state job is started for every peer but awaited only for
                // non-Android ones.
                val stateStr =
                    if (peer.node_id == TestApi.nodeId) "本机" else if (peer.os != "Android") state.await() else "不支持"
                viewModel.addOrUpdateItem(
                    DetailEntity(
                        peer.name,
                        peer.ip,
                        peer.os,
                        peer.status,
                        stateStr,
                        "${ping.await()}ms",
                        peer.endpoint,
                        peer.update_at
                    )
                )
            }
            // 所有节点延迟都为 0ms 时再次触发刷新
            if (viewModel.list.value.filter { it.delay == "0ms" }.size == viewModel.list.value.size) {
                // An empty list also passes, since 0 matching items equals size 0, so count is
                // bumped again.
                viewModel.incrementCountCount()
            }
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(16.dp, 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the list take the Column's remaining height and scroll inside it.
        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows index into the list value read during this composition.
            items(list.size) { index ->
                DetailPanel(viewModel, list[index]) {}
            }
        }
    }

    //用户名称修改
    if (isEnabled && TestApi.isLogin()) {
        // Launched in the composable's scope, so the update is cancelled if ManageScreen leaves
        // composition.
        fun updateName(newName: String) {
            scope.launch {
                TestApi.updateName(newName)
            }

        }
        InputDialog(
            "本机名称",
            DeviceUtil.getName(),
            { viewModel.toggleEnabled() },
            { text ->
                updateName(text)
                // The dialog closes right after launching the update, without waiting for its
                // result.
                viewModel.toggleEnabled()
            }
        )
    }
    LoadingDialog(showLoading.value) {}
}

@Composable
fun InputDialog(
    title: String,
    initialText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // No key is given, so a later change to initialText does not reset the field while the dialog
    // stays composed.
    val text = remember {
        mutableStateOf(initialText)
    }

    // Tapping outside and the cancel button both call onDismiss; confirm passes the current text,
    // even when it is empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text.value) }
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = {
            Text(title)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    text.value,
                    { text.value = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("名称") }
                )
            }
        }
    )
}
