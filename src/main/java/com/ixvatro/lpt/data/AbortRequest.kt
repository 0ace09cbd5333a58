package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

/** Confirmation body for aborting a session. */
@Serializable
data class AbortRequest(val confirmation: String)
