package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

/**
 * The backend's envelope: `{ code, message, data }`, code 200 meaning success.
 * An absent or null `data` decodes as null; the repository says where that may happen.
 */
@Suppress("UNCHECKED_CAST")
@Serializable
data class ApiEnvelope<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T = null as T,
)
