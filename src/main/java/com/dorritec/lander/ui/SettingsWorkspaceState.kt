/*
 * Holds the editable copy of the game settings for a Compose screen. Load and save both run
 * through one guarded path that calls GameSettings off the main thread. The result replaces both
 * the loaded snapshot and the working values. A busy flag blocks edits and overlapping operations
 * until that call finishes.
 */
package com.dorritec.lander.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorritec.lander.game.settings.GameSettings
import com.dorritec.lander.game.settings.SettingsSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsWorkspaceState(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    var snapshot by mutableStateOf<SettingsSnapshot?>(null)
        private set
    var values by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var message by mutableStateOf("")
        private set

    /**
     * Stays false until a load succeeds; an edit set back to its loaded value clears it.
     */
    val dirty: Boolean get() = snapshot != null && values != snapshot?.values
    /**
     * Edits are dropped while busy, so they cannot be lost when the result overwrites values.
     */
    fun edit(id: String, value: String) { if (busy) return; values = values + (id to value); error = ""; message = "" }
    fun messageShown() { message = "" }
    fun discard() { snapshot?.let { values = it.values.toMap() }; error = ""; message = "" }
    fun load() = operate(success = "") { GameSettings.load(context) }

    fun save(after: () -> Unit = {}) =
        operate(success = "设置已保存，下次进入游戏生效。", after = after) {
            // Only entries that differ from the loaded snapshot are written.
            val changed = values.filter { it.value != snapshot?.values?.get(it.key) }
            // With snapshot {a=1, b=3} and values {a=1, b=2}, only {b=2} is passed; keys absent
            // from the snapshot also count as changed.
            GameSettings.save(context, changed)
        }

    private fun operate(success: String, after: () -> Unit = {}, operation: () -> SettingsSnapshot) {
        // A second call while busy is dropped, not queued.
        if (busy) return
        busy = true
        error = ""
        message = ""
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { operation() }
                snapshot = loaded
                values = loaded.values.toMap()
                message = success
                after()
            } catch (cancellation: CancellationException) {
                // Rethrown so a cancelled scope is not reported as a failure.
                throw cancellation
            } catch (throwable: Exception) {
                error = throwable.message ?: "操作未完成，请重试。"
            } finally {
                // Runs on success, failure and cancellation alike.
                busy = false
            }
        }
    }
}
