/*
 * Serializable username and password pair; neither field has a default, so decoding requires both
 * keys.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String
)
