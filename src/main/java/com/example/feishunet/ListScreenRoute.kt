/*
 * Binds the list destination to its screen, ignoring the back stack entry and giving ListScreen
 * the activity's shared view model.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.feishunet.ui.list.ListScreen

class ListScreenRoute (
    private val activity: MainActivity,
): @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(p1: NavBackStackEntry) {
        ListScreen(activity.viewModel)
    }
}
