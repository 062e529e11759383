package com.example.feishunet.ui.console

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.feishunet.R

/**
 * Typed as RowScope extension lambdas so they can be passed directly as the content slot of a
 * Row-based composable such as a Button; both labels share one size and weight.
 */
val updatePeerLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.update_peer), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Same style as updatePeerLabel; keep both in step.
 */
val closeLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.close_link), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
