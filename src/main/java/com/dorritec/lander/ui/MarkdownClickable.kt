/*
 * Adds tap handling to a text composable so that taps on spans tagged "URL" open that URL with an
 * ACTION_VIEW intent. It relies on the layout result that the text stores in the shared state.
 */
package com.dorritec.lander.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

internal fun Modifier.markdownClickable(
    layoutResult: MutableState<TextLayoutResult?>,
    annotated: AnnotatedString,
    context: Context,
): Modifier = this.then(
    Modifier.pointerInput(annotated) {
        // Keyed on annotated, so the detector restarts when the text changes, and taps before the
        // first layout are ignored.
        detectTapGestures { offset: Offset ->
            val result = layoutResult.value ?: return@detectTapGestures
            val charOffset = result.getOffsetForPosition(offset)
            val annotations = annotated.getStringAnnotations("URL", charOffset, charOffset)
            annotations.firstOrNull()?.let { ann ->
                try {
                    // NEW_TASK is required when context is not an Activity. Any exception, such as
                    // no app handling the URL, is swallowed, so the tap simply does nothing.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ann.item))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (_: Exception) { }
            }
        }
    }
)
