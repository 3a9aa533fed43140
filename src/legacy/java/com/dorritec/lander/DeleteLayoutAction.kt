/*
 * Deletes one layout by id. On success it clears the busy mark, shows a short toast, closes the
 * detail view and reloads the list. On failure it clears the mark and shows the returned message
 * in a long toast.
 */
package com.dorritec.lander

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class DeleteLayoutAction(
    private val layout: LayoutItem,
    private val activity: MainActivity,
    private val isDeleting: MutableState<Long?>,
    private val selectedLayout: MutableState<LayoutItem?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val layouts: MutableState<List<LayoutItem>>
) : () -> Unit {
    override fun invoke() {
        // Stores the layout id rather than a flag, so the busy state tells which layout is being
        // deleted.
        MainActivity.setIsDeleting(isDeleting, layout.id)
        activity.deleteLayout(
            layout.id,
            {
                MainActivity.setIsDeleting(isDeleting, null)
                Toast.makeText(activity, "布局已删除", Toast.LENGTH_SHORT).show()
                MainActivity.setSelectedLayout(selectedLayout, null)
                MainActivity.loadLayouts(activity, isLoading, errorMsg, layouts)
            },
            { msg: String ->
                MainActivity.setIsDeleting(isDeleting, null)
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        )
    }
}
