/*
 * Holds one study report for a session, decoded from serialized data.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates any missing key.
 */
@Serializable
data class StudyReport(
    val id: Int = 0,
    val sessionNum: String = "",
    val sessionSummary: String? = null,
    val expectationVerdict: String? = null,
    val freeSummary: String? = null,
    val sessionExpectation: String? = null,
    val createdTime: String? = null
)
