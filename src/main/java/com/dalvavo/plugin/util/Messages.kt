package com.dalvavo.plugin.util

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * Texts from the messages resource; {0} and so on take the arguments.
 */
object Messages {
    private val bundle = ResourceBundle.getBundle("com.dalvavo.plugin.util.messages")

    fun getMessage(key: String, vararg args: Any?): String = MessageFormat.format(bundle.getString(key), *args)
}
