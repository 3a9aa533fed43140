package com.dorritec.lander.ui

private class ResetSearch(private val market: CloudLayoutListState) : () -> Unit {
    override fun invoke() {
        // An empty query clears the current search.
        market.search("")
    }
}
