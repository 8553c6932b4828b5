/*
 * Serializable record of a project's name, data version, models, and edition/version strings.
 */
package com.dalvavo.plugin.models

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs Model to be serializable too.
 */
@Serializable
data class Data(
    val projectName: String,
    val dataVersion: String,
    val models: List<Model>,
    val dalvavoEdition: String,
    val dalvavoVersion: String
)
