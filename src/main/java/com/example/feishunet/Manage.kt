/*
 * Destination for the "manage" route with its own icon; its screen draws nothing.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable

object Manage : NavDestination {
    override val route = "manage"
    override val icon = R.mipmap.ic_manage
    override val label = "组网管理"
    override val screen: @Composable () -> Unit = { }
}
