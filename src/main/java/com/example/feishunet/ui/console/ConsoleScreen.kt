/*
 * Shows a status card with a connection heading, the public IP and a formatted timestamp taken
 * from TestApi, followed by two gradient buttons. The first button asks the hosting MainActivity
 * for getPeer. The second broadcasts SERVICE_CLOSE to every registered common callback, then calls
 * TestApi.close, then the caller's onClose, in that order. GradientButton draws a transparent
 * Material button over a gradient-painted Box so that the gradient shows through.
 */
package com.example.feishunet.ui.console

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.feishunet.Constant
import com.example.feishunet.MainActivity
import com.example.feishunet.R
import com.example.feishunet.helper.CommonCallbackHelper
import com.example.feishunet.net.TestApi
import com.example.feishunet.ui.theme.CustomColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These button labels are top-level lambdas with a RowScope receiver, so they can be handed
 * straight to a Button's content slot without being wrapped.
 */
val updatePeerLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.update_peer), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

val closeLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.close_link), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun ConsoleScreen(onClose: () -> Unit) {
    // The safe cast yields null when the context is not a MainActivity, such as in a preview; the
    // update button then does nothing on tap.
    val activity = LocalContext.current as? MainActivity
    Column(modifier = Modifier.padding(13.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 27.dp)
                .background(CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp))
                .padding(13.dp)
        ) {
            Text(
                text = stringResource(id = R.string.vpn_connected),
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            // The label and the TestApi.rtnPublicIp value are joined with a full-width colon
            // rather than an ASCII one.
            Text(
                text = stringResource(id = R.string.my_ip) + "：" + TestApi.rtnPublicIp,
                modifier = Modifier.padding(top = 9.dp),
                color = CustomColor.lightBlue,
                fontSize = 14.sp
            )
            // Date(long) treats TestApi.linkTime as epoch milliseconds, so the text is an absolute
            // date-time rather than an elapsed span; a value of 0 would format as the epoch start
            // in the device's time zone.
            Text(
                text = stringResource(id = R.string.link_duration) + "：" +
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(TestApi.linkTime)),
                modifier = Modifier.padding(top = 9.dp),
                color = CustomColor.secondaryTextColor,
                fontSize = 13.sp
            )
        }
        GradientButton(onClick = { activity?.getPeer() }, content = updatePeerLabel)
        GradientButton(
            onClick = {
                CommonCallbackHelper.mCommonCallbacks.forEach {
                    // Every registered listener receives SERVICE_CLOSE with null data before
                    // TestApi.close runs, and onClose is called last to hand control back to the
                    // caller.
                    it.onCommonCallback(Constant.SERVICE_CLOSE, null)
                }
                TestApi.close()
                onClose()
            },
            content = closeLinkLabel
        )
    }
}

@Composable
fun GradientButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The Box paints the gradient with the same 8dp corner shape as the Button, so their corners
    // line up. Its bottom padding sits outside the background and spaces stacked buttons 13dp
    // apart.
    Box(
        modifier = Modifier
            .padding(bottom = 13.dp)
            .fillMaxWidth()
            .height(50.dp)
            .background(
                brush = Brush.horizontalGradient(listOf(CustomColor.buttonColorStart, CustomColor.buttonColorEnd)),
                RoundedCornerShape(8.dp)
            )
    ) {
        // The container color is transparent so the Box's gradient is visible behind the white
        // label.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
            content = content
        )
    }
}
