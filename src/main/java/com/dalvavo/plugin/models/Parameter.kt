/*
 * Holds a serializable parameter description as three plain strings: name, type and direction.
 */
package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

@Serializable
data class Parameter(val name:String,val type:String,val direction : String)
