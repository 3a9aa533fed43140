/*
 * Keeps an editable draft of a button layout as Compose-observable state, next to the last loaded
 * or saved snapshot, and groups edits into undo and redo steps. Edits change `document` through
 * replaceDraft. A drag-like gesture bracketed by beginEdit and endEdit becomes a single undo
 * entry. Disk and URI work goes through operate, which sets `busy`, runs the request on the IO
 * dispatcher and reports any failure in `error`. While `busy` is set, edits and undo are ignored,
 * and any open gesture is closed before each operation starts.
 */
package com.dorritec.lander.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorritec.lander.game.layout.LayoutButton
import com.dorritec.lander.game.layout.LayoutCodec
import com.dorritec.lander.game.layout.LayoutDocument
import com.dorritec.lander.game.layout.LayoutSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LayoutWorkspaceState(
    internal val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Replaced by load and save, and also by local save, rename and delete, which leave the draft
     * and its history untouched.
     */
    var snapshot by mutableStateOf<LayoutSnapshot?>(null)
        private set
    var document by mutableStateOf<LayoutDocument?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf("")
        internal set
    var message by mutableStateOf("")
        private set
    var selectedId by mutableStateOf<String?>(null)
        private set
    /**
     * Holds earlier drafts with the oldest first. rememberUndo caps it at 60 entries, and any new
     * draft from replaceDraft clears redoHistory.
     */
    private val undoHistory = mutableStateListOf<LayoutDocument>()
    private val redoHistory = mutableStateListOf<LayoutDocument>()
    // Document as it was when the current edit gesture began; the whole gesture becomes one undo step.
    private var gestureStart: LayoutDocument? = null

    /**
     * Relies on value equality of the documents. A null draft is never dirty, and a fresh load
     * makes document equal to snapshot.document, so dirty is false.
     */
    val dirty: Boolean get() = document != null && document != snapshot?.document

    val canUndo: Boolean get() = undoHistory.isNotEmpty()
    val canRedo: Boolean get() = redoHistory.isNotEmpty()
    val selected: LayoutButton? get() = document?.buttons?.find { it.id == selectedId }

    fun messageShown() { message = "" }

    fun select(id: String?) {
        // Closes any open gesture, so a drag on one button is not merged with edits to another.
        if (selectedId != id) endEdit()
        selectedId = id
    }

    /**
     * Only the first call of a gesture records its start; later calls before endEdit keep that
     * first document.
     */
    fun beginEdit() { if (!busy && gestureStart == null) gestureStart = document }

    fun endEdit() {
        val start = gestureStart ?: return
        gestureStart = null
        // A gesture that ends where it began leaves both histories as they are.
        if (start == document) return
        rememberUndo(start)
        redoHistory.clear()
    }

    fun editButton(id: String, change: (LayoutButton) -> LayoutButton) {
        if (busy) return
        val current = document ?: return
        replaceDraft(current.copy(buttons = current.buttons.map { if (it.id == id) change(it) else it }))
    }

    fun editCommand(id: String, command: String): Boolean {
        // Returns false while busy, when there is no draft, or when no button has this id.
        if (busy || document?.buttons?.none { it.id == id } ?: true) return false
        val valid = try {
            LayoutCodec.validateButtonCommand(command)
        } catch (error: Exception) {
            this.error = error.message ?: "按钮命令无效，请检查后重试。"
            return false
        }
        // Closes any open gesture first, so the command change becomes its own undo step.
        endEdit()
        editButton(id, EditCommandTransform(valid))
        return true
    }

    fun add(action: LayoutEditorAction): Boolean {
        if (busy) return false
        val current = document ?: return false
        endEdit()
        // Keeps drawing UUIDs until neither the id nor the derived name "dorritec_" plus its first
        // eight characters is already used.
        val id = generateSequence { UUID.randomUUID().toString() }
            .first { candidate -> document?.buttons?.none { it.id == candidate || it.name == "dorritec_${candidate.take(8)}" } ?: false }
        // Commands starting with "_" get a large invisible area, x 0.10 to 0.40 and y 0.42 to 0.90
        // with alpha 0. Other commands get a small visible button near the centre, x 0.44 to 0.56
        // with alpha 210.
        val system = action.command.startsWith("_")
        val button = LayoutButton(
            id = id,
            name = "dorritec_${id.take(8)}",
            texture = action.texture,
            command = action.command,
            x1 = if (system) 0.10f else 0.44f,
            y1 = 0.42f,
            x2 = if (system) 0.40f else 0.56f,
            y2 = if (system) 0.90f else 0.63f,
            alpha = if (system) 0 else 210,
        )
        replaceDraft(current.copy(buttons = current.buttons + button))
        selectedId = id
        return true
    }

    fun removeSelected() {
        if (busy) return
        // With no selection the filter removes nothing, and replaceDraft returns early because the
        // document is unchanged, so no undo entry is added.
        document?.let { current -> replaceDraft(current.copy(buttons = current.buttons.filterNot { it.id == selectedId })) }
        selectedId = null
    }

    fun undo() {
        if (busy) return
        endEdit()
        if (undoHistory.isEmpty()) return
        // The current draft goes onto redo before the newest undo entry is restored.
        document?.let { redoHistory += it }
        document = undoHistory.removeAt(undoHistory.lastIndex)
        // Clears the selection if the restored document no longer holds that button.
        clearFeedback(); checkSelection()
    }

    fun redo() {
        if (busy) return
        // An open gesture is closed first, as for undo; one that changed the draft clears redo.
        endEdit()
        if (redoHistory.isEmpty()) return
        // Uses rememberUndo instead of replaceDraft so the remaining redo entries survive.
        document?.let { rememberUndo(it) }
        document = redoHistory.removeAt(redoHistory.lastIndex)
        clearFeedback(); checkSelection()
    }

    fun discard() {
        if (busy) return
        // Reverts to the snapshot's document, or to null when nothing has been loaded.
        document = snapshot?.document; undoHistory.clear(); redoHistory.clear(); gestureStart = null
        clearFeedback(); checkSelection()
    }

    fun load() {
        // Will not overwrite a draft that has unsaved changes.
        if (dirty) return
        operate { installSnapshot(withContext(Dispatchers.IO) { loadSnapshot() }) }
    }

    fun save(after: () -> Unit = SaveNoOp) {
        val draft = document ?: return
        endEdit()
        operate {
            installSnapshot(withContext(Dispatchers.IO) { saveSnapshot(draft) })
            message = "布局已保存并应用，下次进入游戏生效。"
            // Runs only on success; a thrown failure skips it and lands in error.
            after()
        }
    }

    fun saveLocal(name: String) {
        val draft = document ?: return
        operate {
            snapshot = withContext(Dispatchers.IO) { saveLocalSnapshot(draft, name) }
            message = "已另存为本机布局。"
        }
    }

    fun loadLocal(id: String, after: () -> Unit = LoadLocalNoOp) {
        operate {
            // Goes through replaceDraft, so the loaded layout can be undone and counts as dirty
            // until it is saved.
            replaceDraft(withContext(Dispatchers.IO) { loadLocalSnapshot(id) }); selectedId = null
            message = "已载入，点击“保存并应用”后生效。"; after()
        }
    }

    fun renameLocal(id: String, name: String) {
        operate { snapshot = withContext(Dispatchers.IO) { renameSnapshot(id, name) }; message = "布局已重命名。" }
    }

    fun deleteLocal(id: String) {
        operate { snapshot = withContext(Dispatchers.IO) { deleteSnapshot(id) }; message = "本机布局已删除。" }
    }

    fun importIcon(uri: Uri, buttonId: String) {
        operate {
            val icon = withContext(Dispatchers.IO) { readIcon(uri) }
            // If no button has buttonId, the document stays equal, so replaceDraft does nothing,
            // but the message is still set.
            document?.let { current -> replaceDraft(current.copy(buttons = current.buttons.map { if (it.id == buttonId) it.copy(texture = icon.ref) else it })) }
            message = "图标已更换。"
        }
    }

    private fun replaceDraft(next: LayoutDocument) {
        val current = document
        if (current == next) return
        // While a gesture is open, intermediate drafts are kept out of the history; endEdit
        // records the gesture's start instead.
        if (current != null && gestureStart == null) rememberUndo(current)
        document = next; redoHistory.clear(); clearFeedback()
    }

    private fun rememberUndo(value: LayoutDocument) {
        undoHistory += value
        // Beyond 60 entries, the oldest is dropped.
        if (undoHistory.size > 60) undoHistory.removeAt(0)
    }

    private suspend fun loadSnapshot() = LoadRequest(this).execute()
    private suspend fun saveSnapshot(draft: LayoutDocument) = SaveRequest(this, draft).execute()
    private suspend fun saveLocalSnapshot(draft: LayoutDocument, name: String) = SaveLocalRequest(this, name, draft).execute()
    private suspend fun loadLocalSnapshot(id: String) = LoadLocalRequest(this, id).execute()
    private suspend fun renameSnapshot(id: String, name: String) = RenameLocalRequest(this, id, name).execute()
    private suspend fun deleteSnapshot(id: String) = DeleteLocalRequest(this, id).execute()
    private suspend fun readIcon(uri: Uri) = ImportIconRequest(this, uri).execute()

    private fun checkSelection() { if (selected == null) selectedId = null }
    private fun clearFeedback() { error = ""; message = "" }

    private fun installSnapshot(value: LayoutSnapshot) {
        snapshot = value; document = value.document; undoHistory.clear(); redoHistory.clear()
        gestureStart = null; checkSelection()
    }

    private fun operate(block: suspend () -> Unit) {
        if (busy) return
        // `busy` is set before the coroutine starts, so a second call made before it runs returns
        // early at the check above.
        endEdit(); busy = true; clearFeedback()
        scope.launch {
            try {
                block()
            } catch (failure: Exception) {
                // Falls back to toString when the exception carries no message.
                error = failure.message ?: failure.toString()
            } finally {
                // Cleared in `finally` so that a failing request does not leave the editor locked.
                busy = false
            }
        }
    }
}
