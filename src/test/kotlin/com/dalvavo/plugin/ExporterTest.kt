/*
 * Tests the exporters against a sample project. Each test opens the sample in an edition on the
 * host, runs an exporter into a temporary folder, and checks the returned Data tree and the images
 * written under img. Host.open replaces the host's static project and edition, so every export
 * sees only the sample its own test just opened. The helpers flatten the model tree depth-first,
 * so a model can be found by name at any depth, and they count the files in an image folder.
 */
package com.dalvavo.plugin

import com.change_vision.jude.api.inf.model.IMultiplicityRange
import com.change_vision.jude.api.inf.project.Host
import com.dalvavo.plugin.models.ConstraintProperty
import com.dalvavo.plugin.models.Data
import com.dalvavo.plugin.models.Hyperlink
import com.dalvavo.plugin.models.Model
import com.dalvavo.plugin.models.Operation
import com.dalvavo.plugin.models.Parameter
import com.dalvavo.plugin.models.Value
import net.dalvavo.host.SampleProject
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ExporterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Passes the project name, the image folder dir/img and dir itself. Diagram paths in the
     * result are relative to dir, as the check on Vehicle Structure's path shows.
     */
    private fun export(exporter: Exporter, edition: String): Data {
        Host.open(edition, SampleProject.build(edition))
        return exporter.export("Sample", dir.resolve("img"), dir)
    }

    /**
     * Gives a parent before its own subtree, and a null children list counts as none. For example,
     * Structure with children Engine and Vehicle gives Structure, then Engine and everything under
     * it, then Vehicle and everything under it.
     */
    private fun flat(models: List<Model>): List<Model> = models.flatMap { listOf(it) + flat(it.children.orEmpty()) }

    /**
     * first throws NoSuchElementException when no model has the name. With duplicate names, the
     * first in depth-first order wins.
     */
    private fun List<Model>.named(name: String) = flat(this).first { it.name == name }

    private fun names(models: List<Model>?) = models.orEmpty().map { it.name }

    /**
     * Counts every entry of the folder, whatever its extension. Files.list throws when the folder
     * was never created.
     */
    private fun svgs(folder: String) = Files.list(dir.resolve("img").resolve(folder)).count()

    @Test
    fun `the SysML edition exports the facet's tree, diagrams and members`() {
        val data = export(SysMLExporter(), "sysML")
        assertEquals(listOf("sysml"), data.models.map { it.id })
        assertEquals(listOf("sysML", "1.0", "1.3.4"), listOf(data.dalvavoEdition, data.dalvavoVersion, data.dataVersion))
        val models = data.models
        // Associations and unnamed ends are left out; the rest sorts by type, then name.
        assertEquals(listOf("Ideas", "Structure"), names(models[0].children))
        assertEquals(listOf("Engine", "Vehicle", "Newton", "Vehicle Structure", "Real"), names(models.named("Structure").children))
        assertTrue(flat(models).none { it.name.isEmpty() || it.type == "association" })
        assertEquals("Structure", models.named("Vehicle").namespace)

        val engine = models.named("Engine")
        assertEquals(listOf(Operation("start", listOf(Parameter("power", "Real", "in")), "Boolean")), engine.operations)
        assertEquals(listOf(Value("mass", "Real")), engine.values)
        val newton = models.named("Newton")
        assertEquals(listOf(ConstraintProperty("law", "Newton", newton.id, "Navigable", true, false, "0...*", "usage")),
            engine.constraintProperties)
        // Each parameter is read as name:multiplicity. The 1 is the text that a range with both
        // bounds 1 gives, as the last test checks.
        assertEquals(listOf("f:1", "m:1", "a:1"), newton.constraintParameters!!.map { "${it.name}:${it.multiplicity}" })

        val diagram = models.named("Vehicle Structure")
        assertTrue(Files.exists(dir.resolve(diagram.path!!)) && diagram.path!!.startsWith("img/sysml/"))
        assertEquals(2, svgs("sysml"))
        // The note outside the models widens the SVG, so the box of all nodes is used: 590 by 320.
        val anchors = diagram.anchors!!.associateBy { it.id }
        assertEquals(setOf(models.named("Structure").id, models.named("Vehicle").id, engine.id, newton.id), anchors.keys)
        assertTrue(anchors.getValue(models.named("Structure").id).isFullPage)
        val vehicle = anchors.getValue(models.named("Vehicle").id)
        // The expected values are plain quotients: x values over the box width 590 and y values
        // over its height 320. For example, 30.0 / 590 is about 0.0508.
        assertEquals(listOf(30.0 / 590, 50.0 / 320, 150.0 / 590, 110.0 / 320), vehicle.position)
        assertTrue(!vehicle.isFullPage)
    }

    @Test
    fun `hyperlinks keep their kind, and model links name their target`() {
        val models = export(SysMLExporter(), "sysML").models
        val engine = models.named("Engine")
        assertEquals(listOf(
            Hyperlink("https://example.com/vehicle", "https://example.com/vehicle", "Home page", false, false, true),
            Hyperlink("spec.txt", "/docs/spec.txt", "", true, false, false),
            Hyperlink("Engine", "", "", false, true, false, engine.id)
        ), models.named("Vehicle").hyperlinks)
        // A link to a mind map topic names the topic and takes its diagram's id.
        val ideas = models.named("Ideas")
        assertEquals(Hyperlink("Lighter engine", "", "", false, true, false, ideas.id), engine.hyperlinks!!.single())
        val topic = ideas.children!!.single()
        assertEquals(listOf("mind_map_topic", "Engine"), listOf(topic.type, topic.hyperlinks!!.single().name))
        assertEquals(listOf(topic.id), ideas.anchors!!.map { it.id })
    }

    @Test
    fun `other editions add the STAMP and GSN facets`() {
        val models = export(AsyExporter(), "asy").models
        assertEquals(listOf("sysml", "stamp", "gsn"), models.map { it.id })
        assertEquals(listOf("Control Structure", "Controller"), names(models[1].children))
        assertEquals(listOf("Controller Loop"), names(models.named("Controller").children))
        // Modules first, then diagrams, then the other elements by name; a nested module recurses.
        assertEquals(listOf("Braking", "Argument", "G1", "S1", "Sn1"), names(models[2].children))
        assertEquals(listOf("Braking Argument", "G2"), names(models.named("Braking").children))
        assertEquals(4, models.named("Argument").anchors!!.size)
        assertEquals(listOf(2L, 2L), listOf(svgs("stamp"), svgs("gsn")))
    }

    @Test
    fun `a facet that the project lacks is skipped`() {
        // The sysML sample has no stamp or gsn facet. getFacet gives null for them, and the export
        // drops those facets instead of failing.
        assertEquals(listOf("sysml"), export(AsyExporter(), "sysML").models.map { it.id })
    }

    @Test
    fun `ids are Base64 less a trailing double pad, and multiplicities read as text`() {
        // A subclass of Exporter reaches the helpers getId and parseMultiplicity through public
        // wrappers, with a range built inline from two bounds.
        val rules = object : Exporter() {
            fun id(id: String) = getId(id)
            fun multiplicity(lower: Int, upper: Int) = parseMultiplicity(object : IMultiplicityRange {
                override fun getLower() = lower
                override fun getUpper() = upper
            })
        }
        // Standard Base64 turns the single byte of "a" into YQ==, and both pads are dropped to
        // give YQ. The two bytes of "ab" give YWI=, whose single pad stays.
        assertEquals(listOf("YQ", "YWI="), listOf(rules.id("a"), rules.id("ab")))
        // Both bounds -100 (unset) give empty text. 1 and 1 collapse to 1. An upper bound of -1
        // reads as *, giving 0...*. An unset lower bound with upper 3 keeps only ...3.
        assertEquals(listOf("", "1", "0...*", "...3"),
            listOf(rules.multiplicity(-100, -100), rules.multiplicity(1, 1), rules.multiplicity(0, -1), rules.multiplicity(-100, 3)))
    }
}
