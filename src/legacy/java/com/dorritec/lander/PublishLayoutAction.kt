/*
 * Submits one layout by id for publishing. On success it clears the busy mark, shows a long toast
 * about review, closes the detail view and reloads the list. On failure it clears the mark and
 * shows the returned message.
 */
package com.dorritec.lander

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class PublishLayoutAction(
    private val layout: LayoutItem,
    private val activity: MainActivity,
    private val isPublishing: MutableState<Long?>,
    private val selectedLayout: MutableState<LayoutItem?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val layouts: MutableState<List<LayoutItem>>
) : () -> Unit {
    override fun invoke() {
        // Set before the request starts so the layout shows as busy while publishing runs.
        MainActivity.setIsPublishing(isPublishing, layout.id)
        activity.publishLayout(
            layout.id,
            {
                MainActivity.setIsPublishing(isPublishing, null)
                Toast.makeText(activity, "已提交发布申请，审核通过后其他玩家可见", Toast.LENGTH_LONG).show()
                MainActivity.setSelectedLayout(selectedLayout, null)
                MainActivity.loadLayouts(activity, isLoading, errorMsg, layouts)
            },
            { msg: String ->
                MainActivity.setIsPublishing(isPublishing, null)
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        )
    }
}
