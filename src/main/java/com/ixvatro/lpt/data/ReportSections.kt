/*
 * Holds three report text sections and flattens them into one legacy text body.
 */
package com.ixvatro.lpt.data

data class ReportSections(
 val sessionSummary: String,
 val expectationVerdict: String,
 val freeSummary: String
) {
 val allBlank: Boolean get() = sessionSummary.isBlank() && expectationVerdict.isBlank() && freeSummary.isBlank()
 /**
  * Blank sections are skipped and each kept section gets its label. If all are blank, a fixed
  * placeholder note is returned.
  */
 fun asLegacyContent(): String = buildString {
 if (sessionSummary.isNotBlank()) appendLine("【会话摘要】$sessionSummary")
 if (expectationVerdict.isNotBlank()) appendLine("【预期达成判断】$expectationVerdict")
 if (freeSummary.isNotBlank()) appendLine("【自由总结】$freeSummary")
 }.trim().ifBlank { "（在手机上结束了本次学习，未填写总结）" }
 companion object { val EMPTY = ReportSections("", "", "") }
}
