package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

/**
 * 会话详情
 */
@Serializable
data class SessionDetail(
    val sessionNum: String = "",
    val taskNum: String? = null,
    val taskName: String? = null,
    val taskId: Long? = null,
    val materialUrl: String? = null,
    val startTime: String? = null,
    val lastStartTime: String? = null,
    val endTime: String? = null,
    val actualTime: Double = 0.0,
    val effectiveTime: Double = 0.0,
    val effectivenessRatio: Double = 0.0,
    val sessionState: String = "",
    val pointerPosition: Double = 0.0,
    val systemMessage: String? = null,
    val autoConverged: Boolean = false
)
