package com.ixvatro.lpt.session

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Counts the seconds spent generating the report draft, once per second while it is still loading.
 */
internal class DraftTicker(private val controller: SessionController) {
    suspend fun run() {
        while (controller._state.value.draftLoading) {
            // Loading is re-checked only after each one-second delay, so the second in progress
            // when loading ends is still counted.
            delay(1000)
            controller._state.update { it.copy(draftSeconds = it.draftSeconds + 1) }
        }
    }
}
