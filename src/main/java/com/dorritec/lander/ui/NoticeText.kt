/*
 * Shows a notice string as full-width, secondary-coloured text at 15 sp with 24 sp line spacing,
 * inside a vertically scrollable box capped at 460 dp tall.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.textSecondary

internal class NoticeText internal constructor(
  private val content: String,
) {
  @Composable
  fun invoke() {
    Text(
      text = content,
      modifier =
        Modifier
          .fillMaxWidth()
          .heightIn(max = 460.dp)
          .verticalScroll(rememberScrollState()),
      color = textSecondary,
      fontSize = 15.sp,
      lineHeight = 24.sp,
    )
  }
}
