/*
 * Modal 100dp box with a spinner, shown only while show is true. The caller owns show and must set
 * it to false, for instance in onDismiss, which runs on back press or an outside tap, for the
 * dialog to go away.
 */
package com.example.feishunet.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.feishunet.ui.theme.CustomColor

@Composable
fun LoadingDialog(show: Boolean, onDismiss: () -> Unit) {
    if (show) {
        Dialog(onDismissRequest = onDismiss) {
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .background(CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = CustomColor.buttonColorEnd)
            }
        }
    }
}
