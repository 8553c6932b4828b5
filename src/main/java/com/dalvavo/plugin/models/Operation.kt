/*
 * Serializable operation record with a name, a list of parameters and a return type kept as a
 * string.
 */
package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

@Serializable
data class Operation(val name: String, val parameters: List<Parameter>, val returnType: String)
