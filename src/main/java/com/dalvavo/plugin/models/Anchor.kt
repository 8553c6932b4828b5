/*
 * Serializable anchor: an id, position coordinates and a full-page flag.
 */
package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

@Serializable
data class Anchor(
    val id: String,
    val position: List<Double>,
    val isFullPage: Boolean = false
)
