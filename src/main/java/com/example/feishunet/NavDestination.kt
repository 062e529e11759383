/*
 * Sealed, so every destination must be declared in this module and package.
 */
package com.example.feishunet

import androidx.compose.runtime.Composable

sealed interface NavDestination {
    val route: String
    val icon: Int
    val label: String
    val screen: @Composable () -> Unit
}
