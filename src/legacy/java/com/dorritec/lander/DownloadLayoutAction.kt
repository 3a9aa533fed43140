/*
 * Downloads one layout by id. On success it clears the busy mark, shows a short toast and closes
 * the detail view. On failure it clears the mark and shows the message in a long toast.
 */
package com.dorritec.lander

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class DownloadLayoutAction(
    private val layout: LayoutItem,
    private val activity: MainActivity,
    private val isDownloading: MutableState<Long?>,
    private val selectedLayout: MutableState<LayoutItem?>
) : () -> Unit {
    override fun invoke() {
        MainActivity.setIsDownloading(isDownloading, layout.id)
        activity.downloadLayout(
            layout.id,
            {
                MainActivity.setIsDownloading(isDownloading, null)
                Toast.makeText(activity, "布局已下载并应用", Toast.LENGTH_SHORT).show()
                // Unlike delete and publish, no list reload follows a successful download.
                MainActivity.setSelectedLayout(selectedLayout, null)
            },
            { msg: String ->
                MainActivity.setIsDownloading(isDownloading, null)
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        )
    }
}
