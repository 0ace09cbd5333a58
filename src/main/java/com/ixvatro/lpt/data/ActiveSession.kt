package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

/** State of the currently active session. */
@Serializable
data class ActiveSession(
    val taskNum: String = "",
    val sessionNum: String = "",
    val taskName: String? = null,
    val sessionState: String? = null,
    val autoConverged: Boolean = false,
    val systemMessage: String? = null,
)
