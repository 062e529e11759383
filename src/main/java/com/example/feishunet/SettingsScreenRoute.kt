/*
 * Binds the settings destination to SettingsScreen, handing it the activity's navController rather
 * than a view model; the back stack entry is ignored.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.feishunet.ui.settings.SettingsScreen

class SettingsScreenRoute (
    private val activity: MainActivity,
): @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: NavBackStackEntry) {
        SettingsScreen(navController = activity.navController)
    }
}
