/*
 * Draws every layout button as a rectangle over guide lines and lets the user edit them with
 * pointer input. A tap selects the topmost button under the pointer. A drag either moves the
 * button or, when it starts near the selected button's lower-right corner, resizes it. Button
 * coordinates are fractions of the canvas size, so pixel offsets are divided by the measured
 * canvasSize before use. A drag calls state.select and beginEdit at its start, editButton on each
 * move, and endEdit when it ends or is cancelled.
 */
package com.dorritec.lander.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import com.dorritec.lander.game.layout.LayoutButton

/**
 * Smallest allowed width or height of a button, as a fraction of the canvas side.
 */
internal const val MIN_BUTTON_SIZE = 0.025f

@Composable
internal fun LayoutEditingCanvas(
    state: LayoutWorkspaceState,
    modifier: Modifier,
) {
    // Size in pixels from the last layout; it stays zero until the first measure, and the gesture
    // code does nothing while either side is zero.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Radius of the resize handle's touch area, converted to pixels inside the drag handler.
    val handleRadiusDp = MaterialTheme.controlsMetrics.iconTouchTarget - MaterialTheme.controlsMetrics.iconButtonInset
    val selectedTextMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    Canvas(
        modifier = modifier
            .onSizeChanged { canvasSize = it }
            .semantics {
                contentDescription = "操作布局编辑画布，点选按钮后拖动位置，拖动右下角调整大小"
                // Adds one accessibility action per button, titled by layoutButtonTitle, so
                // buttons can be selected without touch.
                customActions = state.document?.buttons.orEmpty().map { CustomAccessibilityAction(it.layoutButtonTitle(), SelectLayoutButtonAction(state, it)) }
            }
            .pointerInput(canvasSize, state.document?.aspectRatio) {
                // When no button is hit, null is passed to select. Taps are ignored while
                // state.busy is set.
                detectTapGestures { offset ->
                    if (!state.busy && canvasSize.width > 0 && canvasSize.height > 0) {
                        state.select(hitButton(state, offset, canvasSize)?.id)
                    }
                }
            }
            .pointerInput(canvasSize, state.document?.aspectRatio) {
                // The drag state below lives only for one pointerInput block; the block restarts
                // whenever canvasSize or the aspect ratio changes.
                val handleRadius = handleRadiusDp.toPx()
                var origin: LayoutButton? = null
                var accumulated = Offset.Zero
                var resizing = false
                detectDragGestures(
                    onDragStart = { offset ->
                        val selected = state.selected
                        // 缩放手柄位于选中按钮右下角内侧
                        val handle = selected?.let {
                            // The handle sits 5px inside the selected button's lower-right corner;
                            // a drag starting within handleRadius of it resizes instead of moving.
                            Offset(
                                it.x2 * canvasSize.width - 5f,
                                it.y2 * canvasSize.height - 5f,
                            )
                        }
                        resizing = handle?.let { (offset - it).getDistance() <= handleRadius } == true
                        origin = if (resizing) {
                            // A resize always acts on the selected button, even if another button
                            // lies on top at that point.
                            selected
                        } else {
                            // A move grabs the topmost hit button. In either case nothing is
                            // grabbed while busy or when locked returns true.
                            hitButton(state, offset, canvasSize)
                        }?.takeUnless { state.busy || locked(it) }
                        origin?.let {
                            // The grabbed button is selected before beginEdit, so the edit applies
                            // to it.
                            state.select(it.id)
                            state.beginEdit()
                        }
                        accumulated = Offset.Zero
                    },
                    onDragEnd = {
                        state.endEdit()
                        origin = null
                    },
                    onDragCancel = {
                        state.endEdit()
                        origin = null
                    },
                ) { change, drag ->
                    val current = origin ?: return@detectDragGestures
                    // Prevents division by zero when turning pixel offsets into fractions.
                    if (canvasSize.width <= 0 || canvasSize.height <= 0) return@detectDragGestures
                    change.consume()
                    // 新矩形总由拖动开始时的按钮加上累计位移得出
                    accumulated += drag
                    // Turns pixels into fractions, e.g. 100px of drag on a 1000px-wide canvas
                    // gives nx = 0.1.
                    val nx = accumulated.x / canvasSize.width
                    val ny = accumulated.y / canvasSize.height
                    // Because origin keeps the rectangle from the drag's start, clamping does not
                    // build up error across moves.
                    val adjusted = if (resizing) {
                        // Resizing pins the top-left corner. Each side stays
                        // at least MIN_BUTTON_SIZE, and the right and bottom edges stay at most 1.
                        val left = current.x1.coerceIn(0f, 1f - MIN_BUTTON_SIZE)
                        // If the top-left is outside range, it is pulled back so at least
                        // MIN_BUTTON_SIZE of room remains.
                        val top = current.y1.coerceIn(0f, 1f - MIN_BUTTON_SIZE)
                        // Example: left = 0.2, x2 = 0.5 and nx = -0.6 give -0.1, which is raised
                        // to 0.225.
                        current.copy(
                            x1 = left,
                            y1 = top,
                            x2 = (current.x2 + nx).coerceIn(left + MIN_BUTTON_SIZE, 1f),
                            y2 = (current.y2 + ny).coerceIn(top + MIN_BUTTON_SIZE, 1f),
                        )
                    } else {
                        // A stored size below the minimum is grown to it while moving.
                        val width = (current.x2 - current.x1).coerceIn(MIN_BUTTON_SIZE, 1f)
                        val height = (current.y2 - current.y1).coerceIn(MIN_BUTTON_SIZE, 1f)
                        // Moves are clamped so the button stays on the canvas, e.g. x1 = 0.9,
                        // width 0.1, nx = 0.2 gives left = 0.9, x2 = 1.0.
                        val left = (current.x1 + nx).coerceIn(0f, 1f - width)
                        val top = (current.y1 + ny).coerceIn(0f, 1f - height)
                        current.copy(x1 = left, y1 = top, x2 = left + width, y2 = top + height)
                    }
                    // Replaces the button with the newly computed rectangle and does not use the
                    // value it is handed.
                    state.editButton(current.id) { adjusted }
                }
            },
    ) {
        // Guides are drawn first, so the button rectangles appear on top of them.
        EditingCanvasGuides(this)
        // Buttons are drawn in list order, so later ones cover earlier ones, matching how
        // hitButton picks.
        state.document?.buttons?.forEach { button ->
            drawEditRect(
                Rect(
                    left = button.x1 * size.width,
                    top = button.y1 * size.height,
                    right = button.x2 * size.width,
                    bottom = button.y2 * size.height,
                ),
                selected = button.id == state.selectedId,
                textMeasurer = selectedTextMeasurer,
                labelStyle = labelStyle,
            )
        }
    }
}

/**
 * Tests in pixel space and includes the edges, so a point on a shared border counts for the later
 * button.
 */
private fun hitButton(
    state: LayoutWorkspaceState,
    offset: Offset,
    size: IntSize,
): LayoutButton? =
    // The last button is drawn on top, so a tap on overlapping buttons picks the topmost one.
    state.document?.buttons?.lastOrNull { button ->
        offset.x >= button.x1 * size.width &&
            offset.x <= button.x2 * size.width &&
            offset.y >= button.y1 * size.height &&
            offset.y <= button.y2 * size.height
    }
