/*
 * Fixed ARGB colours shared by the screens and by the dark colour scheme in Theme.kt.
 */
package com.example.feishunet.ui.theme

import androidx.compose.ui.graphics.Color

object CustomColor {
    val primaryTextColor = Color(0xFFEDEFF5)
    val secondaryTextColor = Color(0xFF9BA1B0)
    val secondaryBgColorEnd = Color(0xFF262A33)
    val buttonColorStart = Color(0xFFFFA726)
    val buttonColorEnd = Color(0xFFFF7043)
    val lightBlue = Color(0xFF6EC6FF)
}
