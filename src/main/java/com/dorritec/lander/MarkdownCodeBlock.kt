/*
 * Renders the content of a fenced Markdown code block as monospace 12sp text in the given color,
 * padded by 8dp.
 */
package com.dorritec.lander

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Markdown 块 ```...``` ——等宽字体 + 横向滚动.
 */
internal class MarkdownCodeBlock(
    private val content: String,
    private val codeColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // horizontalScroll lets long lines run past the width instead of wrapping; because padding
        // comes first, the 8dp margin stays fixed outside the scrolling area, and
        // rememberScrollState keeps the scroll position across recompositions.
        Text(
            text = content,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = codeColor,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(8.dp).horizontalScroll(rememberScrollState())
        )
    }
}
