/*
 * Tap callback for annotated text: it turns the tap position into a character offset using the
 * latest text layout, then opens any "URL" annotation at that character with an ACTION_VIEW
 * intent.
 */
package com.dorritec.lander

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * 点击文本时打开所点位置上 "URL" 注解中的链接.
 */
internal class LinkTapHandler(
    private val layoutResultState: MutableState<TextLayoutResult?>,
    private val annotated: AnnotatedString,
    private val activity: MainActivity,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        val layoutResult = layoutResultState.value
        // The layout result is null until the text has been laid out, so taps before that do
        // nothing.
        if (layoutResult != null) {
            val offset = layoutResult.getOffsetForPosition(position)
            // The zero-width range offset..offset picks annotations covering that character; only
            // the first one is used.
            val annotation = annotated.getStringAnnotations("URL", offset, offset).firstOrNull()
            if (annotation != null) {
                // Any exception, such as no app able to open the URI, is swallowed, so a bad link
                // is silently ignored.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (_: Exception) {
                }
            }
        }
    }
}
