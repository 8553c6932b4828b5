/*
 * Returns a model's name as a nullable sort key for comparisons.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.models.Model

object ModelName : Function1<Model, Comparable<*>?> {
    override fun invoke(it: Model): Comparable<*>? = it.name
}
