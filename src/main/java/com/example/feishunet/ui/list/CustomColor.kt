/*
 * Holds the shared text and button colors as opaque ARGB values.
 */
package com.example.feishunet.ui.list

import androidx.compose.ui.graphics.Color

object CustomColor {
    val darkTextColor = Color(0xFF212121)
    val secondaryDarkTextColor = Color(0xFF757575)
    val buttonColorStart = Color(0xFFFFA726)
    val buttonColorEnd = Color(0xFFFF7043)
}
