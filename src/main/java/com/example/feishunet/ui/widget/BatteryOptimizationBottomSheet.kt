/*
 * Bottom sheet asking the user to exempt the app from battery optimisation, with a gradient button
 * that opens the system request and a plain button to skip. Both buttons, a swipe down and a tap
 * outside all end in onDismiss, so the caller owns whether the sheet is shown. The sheet keeps no
 * state and does not check whether the exemption is already granted;
 * DeviceUtil.isBatteryOptimizationIgnored reports that.
 */
package com.example.feishunet.ui.widget

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.feishunet.ui.theme.CustomColor

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatteryOptimizationBottomSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = CustomColor.secondaryBgColorEnd
    ) {
        // The 27dp bottom padding keeps the skip button off the bottom edge of the sheet.
        Column(modifier = Modifier.padding(start = 13.dp, end = 13.dp, bottom = 27.dp)) {
            Text(
                text = "关闭电池优化",
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // The text explains that battery optimisation limits the app in the background and
            // breaks network links, and asks the user to allow the exemption.
            Text(
                text = "系统的电池优化会在后台限制本应用，导致组网连接中断。请允许本应用忽略电池优化，以保持链接稳定。",
                modifier = Modifier.padding(top = 9.dp, bottom = 27.dp),
                color = CustomColor.secondaryTextColor,
                fontSize = 13.sp
            )
            // The gradient is drawn on the Box because Button takes only a solid container colour;
            // the Button is transparent and fills the Box, so the gradient shows through and the
            // whole 50dp area is clickable.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(CustomColor.buttonColorStart, CustomColor.buttonColorEnd)
                        ),
                        RoundedCornerShape(8.dp)
                    )
            ) {
                // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs a package: uri naming this
                // app, and the system honours it only when the manifest declares
                // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS. onDismiss runs as soon as startActivity
                // returns, without waiting for the user's choice.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
                ) {
                    Text(text = "去设置", color = Color.White, fontSize = 15.sp)
                }
            }
            // The label means "not now"; tapping it closes the sheet and changes nothing.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text(text = "暂不设置", color = CustomColor.secondaryTextColor, fontSize = 13.sp)
            }
        }
    }
}
