/*
 * Asks the cloud list state to load again, with reset set to false.
 */
package com.dorritec.lander.ui

internal class CloudListRetryAction(
    private val cloud: CloudLayoutListState,
) : () -> Unit {
    override fun invoke() {
        cloud.load(reset = false)
    }
}
