/*
 * Single-line text field without Material chrome: a BasicTextField whose decoration box shows a
 * placeholder while value is empty and a clear icon while it is not. The field is fully
 * controlled: it shows only the value the caller passes in, and edits reach the caller through
 * onValueChange.
 */
package com.example.feishunet.ui.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.feishunet.ui.theme.CustomColor

@Composable
fun CustomTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeHolder: @Composable () -> Unit,
    trailingIconOnEmptyAction: () -> Unit
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(color = CustomColor.primaryTextColor, fontSize = 14.sp),
        cursorBrush = SolidColor(CustomColor.buttonColorEnd),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The placeholder and the inner field share one Box, so the placeholder lies under
                // the empty input while the cursor still shows. innerTextField must be called
                // exactly once or the field does not render.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) placeHolder()
                    innerTextField()
                }
                // The clear icon appears only when there is text. Tapping it calls
                // trailingIconOnEmptyAction; nothing here changes the text, so the caller must
                // clear value in that callback.
                if (value.isNotEmpty()) {
                    Icon(
                        imageVector = Icons.Filled.Clear,
                        contentDescription = "清空",
                        tint = CustomColor.secondaryTextColor,
                        modifier = Modifier
                            .size(18.dp)
                            .clickable(onClick = trailingIconOnEmptyAction)
                    )
                }
            }
        }
    )
}
