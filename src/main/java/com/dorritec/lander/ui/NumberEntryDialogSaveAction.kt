/*
 * Save callback that forwards the normalized value and does nothing when it is null.
 */
package com.dorritec.lander.ui

internal class NumberEntryDialogSaveAction(
    private val normalized: String?,
    private val onSave: (String) -> Unit,
) : () -> Unit {
    override fun invoke() { normalized?.let(onSave) }
}
