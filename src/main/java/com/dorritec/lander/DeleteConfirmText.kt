package com.dorritec.lander

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dorritec.lander.ui.theme.textSecondary

/**
 * Body text of the delete confirmation, chosen from the layout's published and rejected flags.
 */
internal class DeleteConfirmText(
    private val layout: LayoutItem
) : @Composable () -> Unit {
    /**
     * A layout that is published but rejected gets the generic prompt. Only that generic branch
     * includes the layout name.
     */
    @Composable
    override fun invoke() {
        // A layout that is published and not rejected is also removed for other players
        Text(
            text = if (layout.published && !layout.rejected)
                "删除后已发布的布局也将一并移除，其他玩家将无法下载此布局。确定要删除吗？"
            else
                "确定要删除布局「" + layout.layoutName + "」吗？",
            color = textSecondary,
            fontSize = 14.sp
        )
    }
}
