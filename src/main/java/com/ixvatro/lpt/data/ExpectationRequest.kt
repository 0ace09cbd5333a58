/*
 * Serializable request with one required description, which has no default, so decoding input
 * without it fails.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

@Serializable
data class ExpectationRequest(val description: String)
