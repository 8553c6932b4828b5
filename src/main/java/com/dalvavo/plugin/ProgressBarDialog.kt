/*
 * Builds a dialog, centred on its owner, with a progress bar in the middle and a cancel button
 * below. The bar's range and indeterminate mode are set once here, and no field keeps the bar, so
 * nothing in the class moves it later. Callers attach what cancel does through addCancelAction.
 */
package com.dalvavo.plugin

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Frame
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JProgressBar
import javax.swing.UIManager

/**
 * A progress bar with a cancel button, over the owner.
 */
class ProgressBarDialog(
    owner: Frame,
    title: String,
    modality: Dialog.ModalityType,
    min: Int,
    max: Int,
    indeterminate: Boolean
) : JDialog(owner, title, modality) {
    private val cancelButton = JButton(UIManager.getString("OptionPane.cancelButtonText"))

    init {
        val progressBar = JProgressBar(min, max)
        progressBar.isIndeterminate = indeterminate
        progressBar.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        contentPane.add(progressBar, BorderLayout.CENTER)
        contentPane.add(cancelButton, BorderLayout.SOUTH)
        setSize(320, 100)
        setLocationRelativeTo(owner)
    }

    fun addCancelAction(action: () -> Unit) {
        // Each call adds another listener, and all of them run on a click.
        cancelButton.addActionListener { action() }
    }
}
