/*
 * Switches the whole screen between the link view and the console view using the view model's
 * showComponent flag. The two AnimatedVisibility blocks read that flag with opposite values, so
 * only one stays shown once animations settle. The console's callback sets the flag back to true,
 * which brings the link view back.
 */
package com.example.feishunet.ui.link

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.feishunet.ui.MainViewModel
import com.example.feishunet.ui.console.ConsoleScreen

@Composable
fun MainScreen(
    viewModel: MainViewModel
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AnimatedVisibility(
            visible = viewModel.showComponent,
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically()
        ) {
            LinkScreen(viewModel)
        }
        // This block tests the negated flag, so when showComponent turns false the link view
        // slides out as the console expands in.
        AnimatedVisibility(
            visible = !viewModel.showComponent,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            ConsoleScreen {
                viewModel.showComponent = true
                // The list is reset to empty as the console is left, so the link view does not
                // show entries from the previous session.
                viewModel.setList(listOf())
            }
        }
    }
}
