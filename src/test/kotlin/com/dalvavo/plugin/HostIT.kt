/*
 * Drives the built plug-in end to end through its Swing windows. Each test starts the host from
 * the bundle named by the bundle system property and clicks the first item of its first menu. It
 * then finds the file chooser, option panes and progress dialog by polling the showing windows,
 * and answers them on the event thread. The exported folder is checked on disk, and in one test it
 * is loaded into HtmlUnit to click through the viewer. The frame field holds the current host
 * window, which close disposes after each test and before each new start.
 */
package com.dalvavo.plugin

import com.change_vision.jude.api.inf.model.IDiagram
import com.change_vision.jude.api.inf.model.IPackage
import com.change_vision.jude.api.inf.project.Host
import com.change_vision.jude.api.inf.project.Project
import com.dalvavo.plugin.util.Messages
import net.dalvavo.host.Main
import org.htmlunit.WebClient
import org.htmlunit.html.HtmlAnchor
import org.htmlunit.html.HtmlImage
import org.htmlunit.html.HtmlPage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * The built bundle as the stand-in host runs it: in Felix, from its Tools menu, with a display.
 */
class HostIT {
    @TempDir
    lateinit var dir: Path
    private var frame: JFrame? = null

    @AfterEach
    fun close() {
        // invokeAndWait makes sure the window is gone before the next test begins. frame is null
        // when start never ran, and then nothing is disposed.
        SwingUtilities.invokeAndWait { frame?.dispose() }
    }

    /**
     * Any earlier frame is disposed first, so a test may start twice, as the restart test does.
     * The menu click is queued with invokeLater because the action opens modal dialogs, which
     * would block a waiting test thread.
     */
    private fun start(edition: String = "sysML", withProject: Boolean = true) {
        close()
        // The bundle system property must be set, since File with a null path throws
        // NullPointerException.
        frame = Main.start(File(System.getProperty("bundle")), edition, withProject)
        SwingUtilities.invokeLater { frame!!.jMenuBar.getMenu(0).getItem(0).doClick() }
    }

    /**
     * Returns the component followed by all its descendants, depth-first. A component that is not
     * a container adds only itself.
     */
    private fun components(c: Component): List<Component> =
        listOf(c) + ((c as? Container)?.components.orEmpty().flatMap { components(it) })

    /**
     * Polls every 100 ms, up to 300 times (about 30 seconds), across all showing windows. The
     * return inside let leaves as soon as a match appears, and fail throws after the last try, so
     * a call never ends without a component.
     */
    private fun <T : Component> find(type: Class<T>, test: (T) -> Boolean = { true }): T {
        repeat(300) {
            Window.getWindows().filter { it.isShowing }.flatMap { components(it) }
                .filterIsInstance(type).firstOrNull(test)?.let { return it }
            Thread.sleep(100)
        }
        fail("no ${type.simpleName} is shown")
    }

    private fun choose(folder: Path) {
        val chooser = find(JFileChooser::class.java)
        // Swing components are touched on the event thread. approveSelection closes the chooser's
        // dialog, and the plug-in carries on with the chosen folder.
        SwingUtilities.invokeAndWait {
            chooser.selectedFile = folder.toFile()
            chooser.approveSelection()
        }
    }

    /** Answers the message shown with the option, and gives its text. */
    private fun answer(option: Int = JOptionPane.NO_OPTION): String {
        val pane = find(JOptionPane::class.java)
        // Setting the value does what a click on that option button does: the dialog JOptionPane
        // built closes and its caller receives option. The default, NO_OPTION, declines the
        // question after an export, which otherwise leads to a browser, as the last test shows.
        SwingUtilities.invokeAndWait { pane.value = option }
        return pane.message.toString()
    }

    /**
     * The tests use this to check that the exporting dialog has closed once an export ends.
     */
    private fun progressShown() = Window.getWindows()
        .any { it.isShowing && (it as? Dialog)?.title == Messages.getMessage("dialog_title_exporting") }

    /**
     * dir/site does not exist yet, but its parent does, unlike the folder in the failure test.
     */
    private fun export(edition: String = "sysML"): Path {
        start(edition)
        val folder = dir.resolve("site")
        choose(folder)
        assertEquals(Messages.getMessage("export_complete_message"), answer())
        return folder
    }

    private fun svgs(folder: Path) = Files.list(folder).count()

    @Test
    fun `the SysML edition exports the viewer, its images and data js`() {
        val site = export()
        assertTrue(listOf("index.html", "js/app.js", "css/style.css").all { site.resolve(it).exists() })
        val data = site.resolve("data.js").readText()
        // data.js assigns the exported JSON to a JavaScript constant, and the JSON opens with the
        // project name.
        assertTrue(data.startsWith("const ORIGINAL_ITEMS = {\"projectName\":\"Sample\"") && "Vehicle Structure" in data)
        assertEquals(2, svgs(site.resolve("img/sysml")))
        assertTrue(!progressShown())
    }

    @Test
    fun `other editions also export the STAMP and GSN facets`() {
        val site = export("asy")
        assertTrue("Braking Argument" in site.resolve("data.js").readText())
        assertEquals(listOf(2L, 2L), listOf(svgs(site.resolve("img/stamp")), svgs(site.resolve("img/gsn"))))
    }

    @Test
    fun `the viewer shows the project, its tree, a diagram's anchors and a model's details`() {
        val site = export()
        // HtmlUnit loads the page from a file URL and runs its scripts, so the checks see the tree
        // and details that the viewer builds from data.js.
        WebClient().use { browser ->
            var page = browser.getPage<HtmlPage>(site.resolve("index.html").toUri().toURL())
            assertEquals("Sample", page.getElementById("project-name").textContent)
            page = page.getAnchorByText("Vehicle Structure").click()
            assertTrue(page.querySelector<HtmlImage>("img").srcAttribute.startsWith("img/sysml/"))
            // These are the same four anchors that the unit test finds on this diagram.
            assertEquals(4, page.querySelectorAll(".anchor").size)
            page = page.querySelector<HtmlAnchor>("a.anchor[title=Engine]").click()
            val details = page.getElementById("details").asNormalizedText()
            assertTrue("block" in details && "Structure" in details)
            assertTrue("in power: Real): Boolean" in details && "mass: Real" in details, details)
            // This is the constraint property that the unit test expects on Engine, rendered as
            // name, type, multiplicity, navigability, composite, and its kind in parentheses.
            assertTrue("law: Newton [0...*] Navigable composite (usage)" in details, details)
            assertTrue("Lighter engine (model)" in details, details)
        }
    }

    @Test
    fun `with no project open only a warning is shown`() {
        start(withProject = false)
        assertEquals(Messages.getMessage("project_not_found_message"), answer(JOptionPane.OK_OPTION))
        // No project means the warning is the only dialog, and no file chooser follows it.
        assertTrue(Window.getWindows().none { it.isShowing && components(it).any { c -> c is JFileChooser } })
    }

    @Test
    fun `cancel stops the export between steps and closes the dialog`() {
        val entered = CountDownLatch(1)
        start()
        // The diagram is added to the open project before the chooser is approved, so the export
        // meets it.
        val slow = Host.getProject().add(null, null, IDiagram::class.java, "name", "Slow")
        Project.append(Host.getProject().getFacet("net.dalvavo.sysml").getRootElement(IPackage::class.java), "diagrams",
            object : IDiagram by slow {
                override fun exportImage(folder: String, format: String, dpi: Double): String {
                    entered.countDown()
                    Thread.sleep(60_000)
                    return slow.exportImage(folder, format, dpi)
                }
            })
        choose(dir.resolve("site"))
        // Waits up to 30 seconds, so cancel is clicked once the export has reached the slow
        // diagram, not before the export starts.
        assertTrue(entered.await(30, TimeUnit.SECONDS))
        // The button is picked by its window's title, so the chooser's buttons and other JButtons
        // do not match.
        val cancel = find(JButton::class.java) {
            (SwingUtilities.getWindowAncestor(it) as? Dialog)?.title == Messages.getMessage("dialog_title_exporting")
        }
        SwingUtilities.invokeAndWait { cancel.doClick() }
        assertEquals(Messages.getMessage("export_cancelled_message"), answer(JOptionPane.OK_OPTION))
        // Without data.js, the export stopped before its final writing.
        assertTrue(!progressShown() && !dir.resolve("site/data.js").exists())
    }

    @Test
    fun `a failure names the log file, which holds the error`() {
        start()
        // dir/missing does not exist, so writing into missing/site fails, and the log should then
        // hold NoSuchFileException.
        choose(dir.resolve("missing/site"))
        // The message takes the log file's path as its first argument.
        assertEquals(Messages.getMessage("export_failed_message", getLogFilePath()), answer(JOptionPane.OK_OPTION))
        val log = File(getLogFilePath()!!).readText()
        assertTrue("Exporting failed" in log && "NoSuchFileException" in log)
    }

    @Test
    fun `the chooser starts in the folder of the last export after a restart`() {
        val site = export()
        // A second start stands for a restart. The chooser should open in the last export's
        // folder, and cancelSelection then closes it without exporting.
        start()
        val chooser = find(JFileChooser::class.java)
        assertEquals(site.toFile().canonicalFile, chooser.currentDirectory.canonicalFile)
        SwingUtilities.invokeAndWait { chooser.cancelSelection() }
    }

    @Test
    fun `yes says so where the desktop cannot browse`() {
        // Where it can, a real browser would open.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        start()
        choose(dir.resolve("site"))
        // Yes to the completion question asks for the site in a browser, and without BROWSE
        // support a second message says so.
        answer(JOptionPane.YES_OPTION)
        assertEquals(Messages.getMessage("browser_not_supported_message"), answer(JOptionPane.OK_OPTION))
    }
}
