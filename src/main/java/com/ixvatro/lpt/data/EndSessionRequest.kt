/*
 * Serializable request body with four optional text fields, each left null when not supplied.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

@Serializable
data class EndSessionRequest(
    val content: String? = null,
    val sessionSummary: String? = null,
    val expectationVerdict: String? = null,
    val freeSummary: String? = null
)
