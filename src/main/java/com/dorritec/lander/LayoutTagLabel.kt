/*
 * Draws a small bold label for a layout tag as a composable function object, using the text and
 * colour given at construction.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LayoutTagLabel(
    private val tagText: String,
    private val tagColor: Color
) : @Composable () -> Unit {
          @Composable
          override fun invoke() {
              // Only the text colour varies between labels. The 10 sp size and tight padding keep
              // the label compact, and no background is drawn here.
              Text(
                  tagText,
                  color = tagColor,
                  fontSize = 10.sp,
                  fontWeight = FontWeight.Bold,
                  modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
              )
          }
      }
