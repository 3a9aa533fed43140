/*
 * Closes the layout detail view by clearing the selected layout through MainActivity when invoked.
 */
package com.dorritec.lander

import androidx.compose.runtime.MutableState

internal class CloseLayoutDetailAction(
    private val selectedLayout: MutableState<LayoutItem?>
) : () -> Unit {
    override fun invoke() {
        MainActivity.setSelectedLayout(selectedLayout, null)
    }
}
