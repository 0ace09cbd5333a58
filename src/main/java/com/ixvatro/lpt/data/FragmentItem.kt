/*
 * Serializable fragment record whose fields all have defaults, so absent keys decode to them, with
 * contextType falling back to SESSION.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

@Serializable
data class FragmentItem(
    val id: Int = 0,
    val contextNum: String = "",
    val contextType: String = "SESSION",
    val ownerTaskNum: String? = null,
    val content: String = "",
    val createdTime: String? = null
)
