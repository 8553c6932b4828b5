/*
 * Supplies SLF4J loggers named after the owning class, and the path of the export log file.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.util.DalvavoAPIHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.full.companionObject

interface Logging {
}

inline fun <reified T : Logging> T.logger(): Logger = LoggerFactory.getLogger(getClassForLogging(T::class.java))
/**
 * A companion object's class, such as ExportAction.Companion, resolves to its enclosing
 * ExportAction; any other class is used as it is.
 */
fun <T : Any> getClassForLogging(javaClass: Class<T>): Class<*> {
    return javaClass.enclosingClass?.takeIf {
        it.kotlin.companionObject?.java == javaClass
    } ?: javaClass
}

fun getLogFilePath(): String? {
    val edition = DalvavoAPIHandler().getEdition()
    // Built from the edition, for example ~/.dalvavo/sysML/htmlexport.log.
    return System.getProperty("user.home") + "/.dalvavo/" + edition + "/htmlexport.log"
}
