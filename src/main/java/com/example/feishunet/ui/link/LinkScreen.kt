package com.example.feishunet.ui.link

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.feishunet.R

/**
 * Takes no receiver, so it fits a text field placeholder slot; gray and smaller than the bold
 * action labels.
 */
val inputPromptText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.input_prompt_link), color = Color.Gray, fontSize = 13.sp)
}

/**
 * RowScope receiver lets this fill a Button content slot directly.
 */
val startLinkLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.start_link),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
