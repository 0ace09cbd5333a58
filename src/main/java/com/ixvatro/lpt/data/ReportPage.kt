/*
 * Serializable page of study reports, where a missing list or counter decodes as empty or zero.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportPage(
    val records: List<StudyReport> = emptyList(),
    val total: Int = 0,
    val size: Int = 0,
    val current: Int = 0,
    val pages: Int = 0
)
