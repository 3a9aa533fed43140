/*
 * Lays out the joining overlay body as a padded column, centred horizontally. From top to bottom
 * it holds a progress display, a status line, an optional detail line and a hint line.
 * joinProgress picks the progress display: zero or above gives a percent figure over a thin bar,
 * and any negative value gives an indeterminate spinner instead. The three text lines share the
 * centred alignment and step down in colour emphasis from primary to muted.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.dividerColor
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary

@Composable
fun JoiningOverlayContent(
    joinProgress: Int, 
    statusText: String, 
    detailText: String?, 
    hintText: String
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A negative progress means the size is unknown, so show an indeterminate spinner
        if (joinProgress >= 0) {
            // The raw integer is shown as a percentage, so 42 renders as 42%.
            Text(
                "$joinProgress%",
                color = accentAmber,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            // The bar fraction is joinProgress over 100, so 42 fills 0.42 of the track and 100
            // fills it completely.
            LinearProgressIndicator(
                progress = joinProgress.toFloat() / 100f,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp),
                color = accentAmber,
                trackColor = dividerColor
            )
        } else {
            CircularProgressIndicator(
                color = accentAmber,
                strokeWidth = 3.dp
            )
        }
        // This spacer sits outside the branch, so both the bar and the spinner get the same gap
        // above the status text.
        Spacer(Modifier.height(16.dp))
        Text(
            statusText,
            color = textPrimary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // A null detail drops the line entirely, while an empty string still renders an empty Text
        // with its top padding.
        if (detailText != null) {
            Text(
                detailText,
                color = textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        // The hint is always rendered, even when hintText is empty.
        Text(
            hintText,
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}
