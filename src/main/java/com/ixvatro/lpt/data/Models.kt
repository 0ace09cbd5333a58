/*
 * Serializable types for the backend's JSON payloads, plus helpers that pull a login token and
 * AI-drafted report sections out of untyped JSON. Most fields are nullable or defaulted, so
 * missing keys decode without error. AiTask keeps its draft as a raw JSON object; draftSections
 * reads three fields from it through the private text helper and builds ReportSections.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class UserInfo(
    val account: String? = null,
    val score: Int = 0,
    val level: String? = null,
    val realName: String? = null,
    val departmentName: String? = null
)

@Serializable
data class StudyTask(
    val taskNum: String,
    val taskName: String? = null,
    val taskDescription: String? = null,
    val category: String? = null,
    val taskCategory: String? = null,
    val learnCycle: Int = 0,
    val type: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val creatorName: String? = null
)

@Serializable
data class TaskPage(val records: List<TaskItem> = emptyList())

@Serializable
data class SessionConfig(
    val sessionNum: String? = null,
    val studyDate: String? = null,
    val taskNum: String? = null,
    val taskName: String? = null,
    val status: String? = null
)

@Serializable
data class SessionStatus(val machineName: String? = null, val status: String? = null)

@Serializable
data class CreateFragmentRequest(
    val sessionNum: String,
    val content: String,
    val rptNum: String? = null
)

@Serializable
data class AiTask(
    val taskNum: String = "",
    val status: String? = null,
    val resultText: String? = null,
    val errorMessage: String? = null,
    val result: JsonObject? = null
) {
    /**
     * Status is matched exactly, so any other value, including null, leaves both flags false.
     */
    val succeeded: Boolean get() = status == "SUCCEEDED"
    val failed: Boolean get() = status == "FAILED"
}

/**
 * A JSON string such as "abc" becomes abc once its quotes are trimmed. For an object, the token
 * field is returned the same way, or as its JSON text if it is not a string. Null input, a missing
 * field or any other element gives null.
 */
fun extractToken(element: JsonElement?): String? {
    val content = element?.toString()?.trim() ?: return null
    if (content.startsWith("\"")) return content.trim('"')
    if (element is JsonObject) return (element["token"]?.toString()?.trim()?.let { if (it.startsWith("\"")) it.trim('"') else it })
    return null
}

fun AiTask.draftSections(): ReportSections = ReportSections(
    sessionSummary = result.text("sessionSummary"),
    expectationVerdict = result.text("expectationVerdict"),
    freeSummary = result.text("freeSummary")
)

/** Primitive content of [key]; empty when missing, null or not a primitive. */
private fun JsonObject?.text(key: String): String {
    val element = this?.get(key) ?: return ""
    if (element is JsonNull) return ""
    return runCatching { element.jsonPrimitive.content }.getOrDefault("")
}
