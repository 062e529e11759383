/*
 * Destination for the "scanner" route that is not in allDestinations.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable
import com.example.feishunet.ui.scanner.ScannerScreen

object Scanner : NavDestination {
    override val route = "scanner"
    override val icon = R.mipmap.ic_link
    override val label = "扫描"
    /**
     * Passes null as the only argument to ScannerScreen.
     */
    override val screen: @Composable () -> Unit = { ScannerScreen(null) }
}
