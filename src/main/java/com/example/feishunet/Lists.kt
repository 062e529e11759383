/*
 * Destination for the "list" route; it uses the link icon, and its screen draws nothing.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable

object Lists : NavDestination {
    override val route = "list"
    override val icon = R.mipmap.ic_link
    override val label = "传输列表"
    override val screen: @Composable () -> Unit = { }
}
