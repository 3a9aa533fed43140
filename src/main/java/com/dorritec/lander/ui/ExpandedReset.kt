/*
 * Collapses an expanded flag by writing false into the shared mutable state each time it is
 * invoked.
 */
package com.dorritec.lander.ui

import androidx.compose.runtime.MutableState

private class ExpandedReset internal constructor(
  private val expanded: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    expanded.value = false
  }
}
