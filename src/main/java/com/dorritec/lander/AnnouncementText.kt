/*
 * Draws the announcement body in the theme's primary text color at 14sp with 22sp line height.
 */
package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.TextPrimary

/**
 * 公告对话框正文.
 */
internal class AnnouncementText(
    private val text: String,
) : @Composable () -> Unit {
    /**
     * Implementing the composable lambda type lets it fill a dialog slot.
     */
    @Composable
    override fun invoke() {
        Text(text = text, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
