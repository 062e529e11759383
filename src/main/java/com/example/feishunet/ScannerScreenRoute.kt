/*
 * Binds the scanner destination to ScannerScreen, which receives the activity's multicastHelper
 * rather than a view model; the back stack entry is ignored.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.example.feishunet.ui.scanner.ScannerScreen

class ScannerScreenRoute(
    private val activity: MainActivity,
) : @Composable (NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(p1: NavBackStackEntry) {
        ScannerScreen(multicastHelper = activity.multicastHelper)
    }
}
