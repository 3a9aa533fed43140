/*
 * Callback that passes an empty query to the list state's search.
 */
package com.dorritec.lander.ui

internal class ResetSearch(private val market: CloudLayoutListState) : () -> Unit {
    override fun invoke() {
        market.search("")
    }
}
