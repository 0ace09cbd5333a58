/*
 * Carries a task type and its target number.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both.
 */
@Serializable
data class SubmitAiTaskRequest(
    val type: String,
    val targetNum: String
)
