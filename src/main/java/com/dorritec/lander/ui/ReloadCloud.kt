/*
 * Callback that calls load on its cloud list state when invoked.
 */
package com.dorritec.lander.ui

private class ReloadCloud(private val cloud: CloudLayoutListState) : () -> Unit {
    override fun invoke() {
        cloud.load()
    }
}
