/*
 * Destination for the "settings" route that shows SettingsScreen with the launcher icon, and is
 * not in allDestinations.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable
import com.example.feishunet.ui.settings.SettingsScreen

object Settings : NavDestination {
    override val route = "settings"
    override val icon = R.mipmap.ic_launcher
    override val label = "设置"
    override val screen: @Composable () -> Unit = { SettingsScreen() }
}
