/*
 * Shared Compose pieces the launcher screens build on: cards of rows split by dividers, section
 * headers, status tags, an empty-list placeholder, a one-shot toast, the logo and a row of text
 * tabs. All colours come from the theme's lowercase palette values, so changing the palette
 * restyles every piece. CardGroup adds no padding or spacing, so ListRow carries its own padding
 * and RowDivider supplies the separation between rows. MessageToast expects its caller to reset
 * the message in onShown. TextTabs supplies the row and optional scrolling, while TextTabsContent
 * produces the tabs themselves.
 */
package com.dorritec.lander.ui.components

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritec.lander.R
import com.dorritec.lander.ui.theme.darkCard
import com.dorritec.lander.ui.theme.dividerColor
import com.dorritec.lander.ui.theme.textMuted
import com.dorritec.lander.ui.theme.textPrimary
import com.dorritec.lander.ui.theme.textSecondary

/** A rounded card that stacks its rows. */
@Composable
fun CardGroup(content: @Composable ColumnScope.() -> Unit) {
    // The card fills the parent's width and the 12dp corners shape the darkCard background, so
    // every row placed inside sits on one rounded panel.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = darkCard) {
        Column(content = content)
    }
}

/** One row of a card: optional icon, title with an optional subtitle, optional trailing text. */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    trailing: String? = null,
    icon: (@Composable () -> Unit)? = null,
    rowEnabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = rowEnabled, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            icon()
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 gives the text column all the width left after the icon and the trailing text,
        // which keeps the trailing text pinned to the end.
        Column(Modifier.weight(1f)) {
            // When no onClick is passed, rowEnabled only changes the title colour.
            Text(title, color = if (rowEnabled) textPrimary else textMuted, fontSize = 15.sp)
            subtitle?.let {
                // Long subtitles are cut at two lines with an ellipsis, so rows keep a bounded
                // height.
                Text(it, color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
    }
}

/** A divider between card rows, indented from the start by inset. */
@Composable
fun RowDivider(inset: Dp = 16.dp) {
    // The default 16dp inset matches ListRow's horizontal padding, so the line starts under the
    // text of a row without an icon. Rows with an icon need a larger inset to line up.
    HorizontalDivider(Modifier.padding(start = inset), thickness = 0.5.dp, color = dividerColor)
}

/** A section title with optional actions at its end. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit = {}) {
    Row(modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 on the title pushes the actions to the row's end.
        Text(text, Modifier.weight(1f), color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        actions()
    }
}

/** A small coloured status label. */
@Composable
fun StatusTag(text: String, color: Color) {
    Box(
        Modifier
            .background(color.copy(alpha = 0.16f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** The placeholder shown for an empty list. */
@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textMuted, fontSize = 14.sp)
    }
}

/** Shows each new [message] once as a short toast, then reports it shown. */
@Composable
fun MessageToast(message: String, onShown: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the message, the effect runs again only when the text changes. Calling onShown lets
    // the caller reset it, so the same text can be shown again later. An empty message shows
    // nothing and does not call onShown.
    LaunchedEffect(message) {
        if (message.isNotEmpty()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            onShown()
        }
    }
}

/** The app's mark: the placeholder launcher icon, one solid shape. */
@Composable
fun BrandLogo(size: Dp) {
    // A null content description keeps the image out of accessibility announcements.
    Image(painterResource(R.mipmap.ic_launcher), contentDescription = null, modifier = Modifier.size(size))
}

/** Text tabs with an amber underline under the selected one; scrollable tabs keep their width. */
@Composable
fun TextTabs(
    titles: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    enabled: Boolean = true,
) {
    val content = TextTabsContent(titles, selected, scrollable, enabled, onSelect)
    Row(
        modifier.fillMaxWidth().then(if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier),
        horizontalArrangement = Arrangement.Start,
    ) {
        // Runs the tabs built by TextTabsContent inside this Row.
        with(content) { invoke() }
    }
}
