/*
 * Maps a model's type to a sort rank: packages first, then diagrams, then all others.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.models.Model

object ModelTypeRank : Function1<Model, Comparable<*>?> {
    override fun invoke(it: Model): Comparable<*>? {
        return when {
            it.type == "package" -> 0
            // Suffix match, so a type like "class_diagram" ranks 1.
            it.type.endsWith("_diagram") -> 1
            else -> 2
        }
    }
}
