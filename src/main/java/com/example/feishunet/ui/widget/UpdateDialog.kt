/*
 * Shows an update prompt as a Material 3 alert dialog with fixed button labels and colours from
 * CustomColor. When forceUpdate is true, the dialog has no dismiss button and ignores dismiss
 * requests, so onConfirmation is the only way out. Otherwise the dismiss button, a tap outside and
 * back all call onDismiss.
 */
package com.example.feishunet.ui.widget

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.feishunet.ui.theme.CustomColor

@Composable
fun UpdateDialog(
    topTitle: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirmation: () -> Unit,
    forceUpdate: Boolean
) {
    // Neither callback hides the dialog here, so the caller has to stop composing UpdateDialog
    // when one of them fires.
    AlertDialog(
        onDismissRequest = { if (!forceUpdate) onDismiss() },
        shape = RoundedCornerShape(8.dp),
        containerColor = CustomColor.secondaryBgColorEnd,
        title = {
            Text(text = topTitle, color = CustomColor.primaryTextColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        },
        text = {
            Text(text = message, color = CustomColor.secondaryTextColor, fontSize = 14.sp)
        },
        confirmButton = {
            TextButton(onClick = onConfirmation) {
                Text(text = "立即更新", color = CustomColor.buttonColorEnd)
            }
        },
        dismissButton = if (forceUpdate) null else {
            {
                TextButton(onClick = onDismiss) {
                    Text(text = "暂不更新", color = CustomColor.secondaryTextColor)
                }
            }
        }
    )
}
