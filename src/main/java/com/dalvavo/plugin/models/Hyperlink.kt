/*
 * Serializable link record holding a name, path, comment, three kind flags, and an id that
 * defaults to null.
 */
package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

@Serializable
data class Hyperlink(
    val name: String,
    val path: String,
    val comment: String,
    val isFile: Boolean,
    val isModel: Boolean,
    val isURL: Boolean,
    val id: String? = null
)
