/*
 * Destination for the "link" route; its screen lambda is empty, so it draws nothing.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable

object Link : NavDestination {
    override val route = "link"
    override val icon = R.mipmap.ic_link
    override val label = "链接"
    override val screen: @Composable () -> Unit = { }
}
