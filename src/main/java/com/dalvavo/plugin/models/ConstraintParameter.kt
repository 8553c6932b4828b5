package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

/**
 * Data class representing a parameter for automatic constraints
 */
@Serializable
data class ConstraintParameter(
    val name: String,                   // Parameter name
    val target: String,                 // Target type
    val targetId: String,               // Identifier of the target
    val navigability: String,           // Navigability of relation parameters
    val isComposite: Boolean,           // Whether it's a composite relation
    val isAggregate: Boolean,           // Whether it's an aggregate relation
    val multiplicity: String            // Multiplicity constraint
)
