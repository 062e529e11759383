/*
 * Wraps content in MaterialTheme, using a dark scheme built from CustomColor when darkTheme is
 * true and Material's stock light scheme otherwise. darkTheme follows the system setting unless
 * the caller passes a value.
 */
package com.example.feishunet.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Used for both background and surface, so surfaces blend into the page and only surfaceVariant
 * cards stand out.
 */
private val BackgroundColor = Color(0xFF16181E)

private val DarkColorScheme = darkColorScheme(
    primary = CustomColor.buttonColorEnd,
    onPrimary = Color.White,
    secondary = CustomColor.buttonColorStart,
    tertiary = CustomColor.lightBlue,
    background = BackgroundColor,
    onBackground = CustomColor.primaryTextColor,
    surface = BackgroundColor,
    onSurface = CustomColor.primaryTextColor,
    surfaceVariant = CustomColor.secondaryBgColorEnd,
    onSurfaceVariant = CustomColor.secondaryTextColor
)

@Composable
fun FsvpnTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else lightColorScheme(),
        content = content
    )
}
