/*
 * Exports the open project into a chosen directory as a static viewer. After the user picks a
 * folder, a background SwingWorker copies the bundled viewer files into it. It then runs an
 * edition-specific exporter, which writes images under img and returns data, and saves that data
 * as data.js. The action's fields carry the chosen path and the progress dialog from run into the
 * worker and its done callback, so they are set before the worker starts. Cancelling from the
 * dialog interrupts the worker, which checks isCancelled between stages, and done reports success,
 * cancellation or failure and then closes the dialog.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.util.DalvavoAPIHandler
import com.dalvavo.plugin.util.ConfigUtil
import com.dalvavo.plugin.util.Messages
import com.change_vision.jude.api.inf.ui.IPluginActionDelegate
import com.change_vision.jude.api.inf.ui.IWindow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.osgi.framework.FrameworkUtil
import java.awt.Component
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Frame
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import kotlin.io.path.createDirectories
import kotlin.io.path.createDirectory
import kotlin.io.path.extension
import kotlin.io.path.notExists
import kotlin.io.path.outputStream

class ExportAction : IPluginActionDelegate {
    companion object : Logging {
        private val logger = logger()
    }

    private val handler = DalvavoAPIHandler()

    /**
     * Assigned on each approved run before the worker is created, then read by the worker and its
     * done callback.
     */
    private lateinit var absolutePath: String
    private lateinit var destination: Path
    private lateinit var dialog: ProgressBarDialog

    /**
     * Takes the file name of the project path and strips its last extension, so /work/model.v1.prj
     * gives model.v1; a name without an extension comes back unchanged.
     */
    private fun getProjectName(): String {
        val fileName = Paths.get(handler.getProjectPath()).fileName
        return fileName.toString().removeSuffix(".${fileName.extension}")
    }

    override fun run(window: IWindow) {
        logger.info("--- Exporting started --------------------------------------")

        // Without an open project there is nothing to export, so this warns and stops before any
        // chooser, dialog or worker is created.
        if (!handler.hasProject()) {
            JOptionPane.showMessageDialog(
                window.parent as Component?,
                Messages.getMessage("project_not_found_message"),
                Messages.getMessage("warning_title"),
                JOptionPane.WARNING_MESSAGE
            )
            return
        }

        try {
            // Starts in the directory saved after the last successful export.
            val fileChooser = JFileChooser(ConfigUtil.getDefaultExportDirectory())
            fileChooser.dialogTitle = "Select directory"
            fileChooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY

            val result = fileChooser.showSaveDialog(window.parent as Component?)
            // Cancelling or closing the chooser ends the action before any field is assigned.
            if (result != JFileChooser.APPROVE_OPTION) return

            absolutePath = fileChooser.selectedFile.absolutePath
            destination = Paths.get(absolutePath)

            // Because the dialog is application-modal, it is made visible only after the worker
            // has started, since showing it blocks the caller.
            dialog = ProgressBarDialog(
                window.parent as Frame,
                Messages.getMessage("dialog_title_exporting"),
                Dialog.ModalityType.APPLICATION_MODAL,
                0,
                100,
                true
            )

            val worker = object : SwingWorker<Void, Int>() {
                override fun doInBackground(): Void? {
                    logger.info("Exporting to $absolutePath")

                    // Cancellation is polled between stages, so a cancel takes effect at the next
                    // check rather than mid-stage. Returning null still leads to done, where get()
                    // raises CancellationException.
                    if (isCancelled) {
                        logger.info("Exporting cancelled")
                        return null
                    }

                    // createDirectory makes only the last level, so the parent of the chosen
                    // folder must already exist.
                    if (destination.notExists()) {
                        destination.createDirectory()
                        logger.info("Directory created: $destination")
                    }

                    // Lists every entry under /viewer inside the plugin bundle, recursing into
                    // subfolders; each entry is a URL whose path keeps the /viewer prefix.
                    val viewerUrls =
                        FrameworkUtil.getBundle(ExportAction::class.java).bundleContext.bundle.findEntries(
                            "/viewer",
                            null,
                            true
                        )

                    if (isCancelled) {
                        logger.info("Exporting cancelled")
                        return null
                    }

                    // Directory entries end in a slash, so their last path segment is empty and
                    // they are dropped, which leaves only files to copy.
                    Collections.list(viewerUrls)
                        .filterNot { it.path.split("/").last().isEmpty() }
                        .forEach {
                            // return@forEach skips only this entry, so after a cancel the loop
                            // still walks the remaining entries but copies none of them.
                            if (isCancelled) return@forEach

                            // For /viewer/css/app.css the name is app.css and the relative folder
                            // is css/, which is recreated under the destination so the viewer
                            // keeps its layout.
                            val fileName = it.path.removePrefix("/viewer/").split("/").last()
                            val fileDestinationDir = destination.resolve(it.path.removePrefix("/viewer/").removeSuffix(fileName))
                            if (fileDestinationDir.notExists()) fileDestinationDir.createDirectories()
                            val fileDestination = fileDestinationDir.resolve(fileName)

                            // use closes both streams even if the copy fails, and an existing file
                            // with the same name is overwritten.
                            it.openStream().use { input ->
                                fileDestination.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                        }
                    logger.info("Viewer copied")

                    if (isCancelled) {
                        logger.info("Exporting cancelled")
                        return null
                    }

                    // Images go to img inside the destination; the exporter receives the project
                    // name, this folder and the destination root.
                    val outputDir = destination.resolve("img")
                    logger.info("edition: " + handler.getEdition())
                    val exporter =
                        if (handler.getEdition() == "sysML") {
                            SysMLExporter()
                        } else {
                            AsyExporter()
                        }
                    val data = exporter.export(getProjectName(), outputDir, destination)

                    if (isCancelled) {
                        logger.info("Exporting cancelled")
                        return null
                    }

                    // Properties still at their default values are left out of the JSON.
                    val dataJSON = Json {
                        encodeDefaults = false
                    }.encodeToString(data)

                    val jsonFile = Paths.get(destination.toString(), "data.js").toFile()
                    // The file holds a JavaScript statement defining ORIGINAL_ITEMS rather than
                    // bare JSON.
                    jsonFile.writeBytes("const ORIGINAL_ITEMS = $dataJSON".toByteArray())

                    logger.info("Generated images and data.js")
                    logger.info("--- Exporting finished --------------------------------------")
                    return null
                }

                // Called on the event thread after doInBackground ends. get() rethrows the
                // worker's outcome, so the catches separate success, cancellation and failure.
                override fun done() {
                    try {
                        get()
                        // success
                        val indexPath = destination.resolve("index.html").toFile()
                        SwingUtilities.invokeLater {
                            // The directory is remembered only after a successful export, and
                            // becomes the chooser's starting folder next time.
                            ConfigUtil.saveDefaultExportDirectory(absolutePath)
                            val openInBrowser = JOptionPane.showConfirmDialog(
                                window.parent as Component?,
                                Messages.getMessage("export_complete_message"),
                                Messages.getMessage("confirmation_title"),
                                JOptionPane.YES_NO_OPTION
                            )

                            if (openInBrowser == JOptionPane.YES_OPTION) {
                                // Opening index.html needs both desktop support and the BROWSE
                                // action; otherwise an error dialog is shown instead.
                                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                                    Desktop.getDesktop().browse(indexPath.toURI())
                                } else {
                                    logger.error("Desktop is not supported.")
                                    JOptionPane.showMessageDialog(
                                        window.parent as Component?,
                                        Messages.getMessage("browser_not_supported_message"),
                                        Messages.getMessage("error_title"),
                                        JOptionPane.ERROR_MESSAGE
                                    )
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        // Reached after cancel(true), because get() then throws
                        // CancellationException even if the worker returned normally.
                        logger.info("Exporting cancelled")
                        SwingUtilities.invokeLater {
                            JOptionPane.showMessageDialog(
                                window.parent as Component?,
                                Messages.getMessage("export_cancelled_message"),
                                Messages.getMessage("info_title"),
                                JOptionPane.INFORMATION_MESSAGE
                            )
                        }
                    } catch (e: Throwable) {
                        // error
                        logger.error("Exporting failed", e)
                        // Any other failure from the worker arrives here through get(). The
                        // message includes the log file path built from the edition.
                        SwingUtilities.invokeLater {
                            JOptionPane.showMessageDialog(
                                window.parent as Component?,
                                Messages.getMessage("export_failed_message", getLogFilePath()),
                                Messages.getMessage("error_title"),
                                JOptionPane.ERROR_MESSAGE
                            )
                        }
                    } finally {
                        // The progress dialog is disposed in every outcome, which also ends the
                        // modal block started by making it visible.
                        SwingUtilities.invokeLater {
                            dialog.dispose()
                        }
                    }
                }
            }

            // cancel(true) marks the worker cancelled and interrupts its thread; the stage checks
            // and done handle the rest.
            dialog.addCancelAction {
                worker.cancel(true)
            }
            worker.execute()

            // Deferred so that run returns before the modal dialog starts blocking; by then the
            // worker is already executing.
            SwingUtilities.invokeLater {
                dialog.isVisible = true
            }
        } catch (e: Exception) {
            // Catches failures while setting up, such as in the chooser or dialog creation; errors
            // inside the worker are handled by done instead.
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    window.parent as Component?,
                    Messages.getMessage("export_failed_message", getLogFilePath()),
                    Messages.getMessage("error_title"),
                    JOptionPane.ERROR_MESSAGE
                )
            }
            logger.error("Unexpected error has occurred.", e)
        }
    }
}
