package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

/**
 * Serializable tree node in which children holds nested Model values. On decoding, fields with
 * defaults may be missing, but id, type, name, namespace and definition must be present. The var
 * fields can be reassigned after construction.
 */
@Serializable
data class Model(val id: String, val type: String, val name: String, val namespace: String,
                 var path: String? = null, var anchors: List<Anchor>? = null,
                 var children: List<Model>? = null,
                 var operations: List<Operation>? = null,
                 var values: List<Value>? = null,
                 var constraintProperties: List<ConstraintProperty>? = null,
                 var constraintParameters: List<ConstraintParameter>? = null,
                 val definition: String, val hyperlinks: List<Hyperlink>? = null)
