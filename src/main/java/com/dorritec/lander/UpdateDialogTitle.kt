package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Title of the update dialog: "updating" while downloading, "new version found" otherwise
internal class UpdateDialogTitle(private val isDownloading: MutableState<Boolean>) : @Composable () -> Unit {
    /**
     * Reading isDownloading.value here makes the title switch as soon as the download
     * state flips.
     */
    @Composable
    override fun invoke() {
        // The 20 sp bold title is the only styling; the two strings are chosen by the download
        // state alone.
        Text(
            text = if (isDownloading.value) "\u6b63\u5728\u66f4\u65b0" else "\u53d1\u73b0\u65b0\u7248\u672c",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }

}
