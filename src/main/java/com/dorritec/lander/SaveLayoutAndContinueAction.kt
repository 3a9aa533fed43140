/*
 * Wraps a callback as a function object whose invoke just calls it.
 */
package com.dorritec.lander

private class SaveLayoutAndContinueAction(
    private val saveLayoutAndContinue: () -> Unit
  ) : () -> Unit {
    override fun invoke() {
        saveLayoutAndContinue()
    }
}
