/*
 * Holds a serializable name and type pair, compared by value as a data class.
 */
package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

@Serializable
data class Value(val name:String,val type:String) {
}
