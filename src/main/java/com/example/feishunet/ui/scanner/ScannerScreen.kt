/*
 * Detection screen: a button starts a scan through ScannerViewModel with the given
 * MulticastHelper, a spinner shows while the view model reports loading, and found items are
 * listed as cards showing name, ip:port and type. Both the list and the spinner come from the view
 * model's state flows through collectAsState, so they recompose whenever it updates them.
 */
package com.example.feishunet.ui.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feishunet.R
import com.example.feishunet.helper.MulticastHelper
import com.example.feishunet.ui.console.GradientButton
import com.example.feishunet.ui.theme.CustomColor

@Composable
fun ScannerScreen(multicastHelper: MulticastHelper?) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so results survive
    // recomposition and configuration changes.
    val viewModel: ScannerViewModel = viewModel()
    val scannerItems by viewModel.scannerItems.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    Column(modifier = Modifier.padding(13.dp)) {
        // multicastHelper is passed through as is, null included.
        GradientButton(onClick = { viewModel.startScan(multicastHelper) }) {
            Text(text = stringResource(R.string.start_detect), color = Color.White, fontSize = 15.sp)
        }
        // The spinner sits between the button and the list, so the list moves down while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(13.dp)
                    .align(Alignment.CenterHorizontally),
                color = CustomColor.buttonColorEnd
            )
        }
        LazyColumn(
            modifier = Modifier.padding(top = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by item.id, so they keep their identity when the list changes; two
            // items with the same id make LazyColumn throw.
            items(scannerItems, key = { it.id }) { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp))
                        .padding(13.dp)
                ) {
                    Text(
                        text = item.name,
                        color = CustomColor.primaryTextColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(text = "${item.ip}:${item.port}", color = CustomColor.lightBlue, fontSize = 13.sp)
                    Text(text = item.type, color = CustomColor.secondaryTextColor, fontSize = 12.sp)
                }
            }
        }
    }
}
