/*
 * Serializable expectation whose single description takes its default value when absent from
 * decoded input.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.Serializable

@Serializable
data class Expectation(val description: String = "")
