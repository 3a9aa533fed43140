package com.dorritec.lander.ui

import kotlinx.coroutines.CoroutineScope

// Loads the next page automatically unless the previous attempt failed.
internal class CloudListLoadEffect(
    private val cloud: CloudLayoutListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A non-empty moreError stops automatic paging, so a failed page is not re-requested in a
        // loop.
        if (cloud.moreError.isEmpty()) {
            cloud.load(reset = false)
        }
    }
}
