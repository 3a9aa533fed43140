/*
 * Composable lazy-list item that draws a CardGroup whose body is CardGroupBody. The workspace
 * state, the page callback and the three nullable LocalLayout holders for load, rename and delete
 * are stored at construction and passed on unchanged on every recomposition.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorritec.lander.game.layout.LocalLayout
import com.dorritec.lander.ui.components.CardGroup

private class CardGroupItem(
    private val state: LayoutWorkspaceState,
    private val onPage: (Int) -> Unit,
    private val loadState: MutableState<LocalLayout?>,
    private val renameState: MutableState<LocalLayout?>,
    private val deleteState: MutableState<LocalLayout?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        CardGroup {
            CardGroupBody(state, onPage, loadState, renameState, deleteState)
        }
    }
}
