/*
 * Shows the layout document's buttons as a scrollable vertical list of id rows. The row whose id
 * equals selectedId gets an amber tint and border. Tapping a row passes that button's id to
 * onSelect, so the caller owns the selection state and feeds it back in.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.ui.theme.accentAmber
import com.dorritec.lander.ui.theme.darkBg
import com.dorritec.lander.ui.theme.dividerColor

/**
 * A null selectedId, or one that matches no button, leaves every row unhighlighted.
 */
@Composable
internal fun LayoutControlList(
    document: LayoutDocument,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    // The 84dp bottom padding leaves empty space after the last row, so it can scroll above
    // whatever sits at the list's lower edge.
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(bottom = 84.dp),
    ) {
        // Rows are keyed by button id, so ids must be unique within the document; reordering keeps
        // each row's state tied to its button.
        items(document.buttons, key = { it.id }) { button ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onSelect(button.id) },
                shape = RoundedCornerShape(6.dp),
                color = if (button.id == selectedId) accentAmber.copy(alpha = 0.12f) else darkBg,
                border = BorderStroke(
                    1.dp,
                    if (button.id == selectedId) accentAmber else dividerColor,
                ),
            ) {
                // An id longer than the row is cut to one line ending in an ellipsis.
                Text(
                    button.id,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
}
