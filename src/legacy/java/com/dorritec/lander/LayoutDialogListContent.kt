/*
 * Renders the body of a layout list dialog as one composable object, picking exactly one view from
 * shared state on each recomposition: a spinner while loading, an error with a retry button, an
 * empty-list message, or a scrolling list of cards. The loading flag, error text, full list, tab
 * index and selection are state holders owned by the caller, so reading them here makes this body
 * recompose when they change. The filtered list is a plain list captured at construction, so a new
 * filter result needs a new instance.
 */
package com.dorritec.lander

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorritec.lander.ui.theme.accentGreen
import com.dorritec.lander.ui.theme.accentRed
import com.dorritec.lander.ui.theme.textSecondary

/**
 * Implementing a composable function type lets an instance be passed wherever composable content
 * is expected, while the states it holds stay shared with whoever created it.
 */
internal class LayoutDialogListContent(
    private val filteredLayouts: List<LayoutItem>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val activity: MainActivity,
    private val layouts: MutableState<List<LayoutItem>>,
    private val selectedTab: MutableIntState,
    private val selectedLayout: MutableState<LayoutItem?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            // The checks run in a fixed priority: loading hides any error or list, and a non-empty
            // error hides the list even when layouts are already present.
            if (isLoading.value) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = accentGreen,
                        strokeWidth = 3.dp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "\u52a0\u8f7d\u4e2d...",
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                }
            } else {
                if (errorMsg.value.isNotEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = errorMsg.value,
                            color = accentRed,
                            fontSize = 13.sp
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // The retry handler is built from the activity and the same loading, error
                        // and layout states, so any change it makes to them is what this body
                        // reads on the next recomposition.
                        TextButton(
                            onClick = MainActivityLayoutDialogClosure7x1x2x1(activity, isLoading, errorMsg, layouts)
                        ) {
                            Text(text = "\u91cd\u8bd5")
                        }
                    }
                } else {
                    // The full list is tested before the filtered one; tab index 0 picks the first
                    // message and any other index the second.
                    if (layouts.value.isEmpty()) {
                        Text(
                            text = if (selectedTab.intValue == 0) {
                                "\u8fd8\u6ca1\u6709\u4e0a\u4f20\u8fc7\u5e03\u5c40\uff0c\u5feb\u6765\u4e0a\u4f20\u7b2c\u4e00\u4e2a\u5427\uff01"
                            } else {
                                "\u6682\u65e0\u5df2\u53d1\u5e03\u7684\u5e03\u5c40"
                            },
                            modifier = Modifier.fillMaxWidth()
                                .padding(vertical = 32.dp),
                            color = textSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        // When layouts exist but the filter matches none, the same tab-based
                        // messages appear, so an empty filter result looks the same as having no
                        // layouts at all.
                        if (filteredLayouts.isEmpty()) {
                            Text(
                                text = if (selectedTab.intValue == 0) {
                                    "\u8fd8\u6ca1\u6709\u4e0a\u4f20\u8fc7\u5e03\u5c40\uff0c\u5feb\u6765\u4e0a\u4f20\u7b2c\u4e00\u4e2a\u5427\uff01"
                                } else {
                                    "\u6682\u65e0\u5df2\u53d1\u5e03\u7684\u5e03\u5c40"
                                },
                                modifier = Modifier.fillMaxWidth()
                                    .padding(vertical = 32.dp),
                                color = textSecondary,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center
                            )
                        } else {
                            // Only visible cards are composed, and the 8 dp spacing goes between
                            // cards, not before the first or after the last.
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(top = 4.dp, bottom = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Passing the count with a null key identifies items by position,
                                // so if the filtered list is reordered, remembered state follows
                                // the index rather than the layout; the third argument supplies
                                // each index's content type. For example, 5 filtered layouts give
                                // indices 0 to 4, each read back from the list.
                                items(
                                    filteredLayouts.size,
                                    null,
                                    MainActivityLayoutDialogInvokeInlinedItemsIndexedDefaultClosure7x1x3x2(filteredLayouts)
                                ) { index ->
                                    val item = filteredLayouts[index]
                                    // The card gets the item, a flag that is true only on tab 1,
                                    // and the click handler; with selectedTab at 2 the flag is
                                    // false, just as at 0.
                                    activity.LayoutCard(
                                        item,
                                        selectedTab.intValue == 1,
                                        // The click handler is rebuilt only when the item changes
                                        remember(item) {
                                            // The handler receives the item and the shared
                                            // selection state, which is the only state this body
                                            // passes down to each card.
                                            MainActivityLayoutDialogClosure7x1x3x1x1x1(item, selectedLayout)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
