/*
 * Defines three composable lambdas that draw filled Material icons for pause, resume and delete.
 * Each sets a content description for accessibility. Because they are values rather than
 * functions, they can be passed straight into icon slot parameters.
 */
package com.example.feishunet.ui.list

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Pause and resume both use the dark text tint, so only their glyph tells them apart.
 */
internal val IconCPause: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Pause,
        contentDescription = "Pause Task",
        tint = CustomColor.darkTextColor
    )
}

internal val IconCPlay: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = "Resume Task",
        tint = CustomColor.darkTextColor
    )
}

/**
 * The red tint sets delete apart from the other two icons.
 */
internal val IconCDel: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Delete Task",
        tint = Color.Red
    )
}
