/*
 * Full-screen overlay, black at 60% alpha, listing log lines in small white text. A tap anywhere
 * calls onDismiss; the caller must stop showing the overlay for it to close. Rows have no keys, so
 * they are tracked by position and an inserted line shifts every row after it.
 */
package com.example.feishunet.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TransparentLogOverlay(logs: List<String>, onDismiss: () -> Unit) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(onClick = onDismiss)
            .padding(13.dp)
    ) {
        items(logs) { line ->
            Text(text = line, color = Color.White, fontSize = 11.sp)
        }
    }
}
