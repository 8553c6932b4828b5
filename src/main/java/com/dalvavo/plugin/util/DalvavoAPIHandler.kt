package com.dalvavo.plugin.util

import com.change_vision.jude.api.inf.model.IFacet
import com.change_vision.jude.api.inf.project.Host

/**
 * The plug-in's one way into the host: the open project, its facets and elements, and the host's
 * edition and version.
 */
class DalvavoAPIHandler {
    fun getProjectPath(): String = Host.getProject().path

    fun hasProject(): Boolean = Host.getProject() != null

    fun getEdition(): String = Host.getEdition()

    fun getVersion(): String = Host.getVersion()

    // null when the project lacks the facet.
    fun getFacet(id: String): IFacet? = Host.getProject().getFacet(id)

    fun <T> findElements(type: Class<T>): List<T> = Host.getProject().findElements(type)
}
