/*
 * Turns named elements and diagrams from the model API into Model records for a Data export.
 * createModel fills in the namespace, a Base64-derived id, a snake_case type name and resolved
 * hyperlinks. getDiagrams walks diagram trees recursively through getDiagram, which writes each
 * diagram as an SVG and turns its node presentations into anchor rectangles expressed as fractions
 * of the image. Hyperlink resolution looks up targets through the shared DalvavoAPIHandler, and
 * ids always go through getId so references and anchors agree. Subclasses override export and may
 * widen outputTargets.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.models.Anchor
import com.dalvavo.plugin.models.Data
import com.dalvavo.plugin.models.Hyperlink
import com.dalvavo.plugin.models.Model
import com.dalvavo.plugin.util.DalvavoAPIHandler
import com.change_vision.jude.api.inf.model.IClass
import com.change_vision.jude.api.inf.model.IConstraintProperty
import com.change_vision.jude.api.inf.model.IDiagram
import com.change_vision.jude.api.inf.model.IEntity
import com.change_vision.jude.api.inf.model.IHyperlink
import com.change_vision.jude.api.inf.model.IMindMapDiagram
import com.change_vision.jude.api.inf.model.IModel
import com.change_vision.jude.api.inf.model.IMultiplicityRange
import com.change_vision.jude.api.inf.model.INamedElement
import com.change_vision.jude.api.inf.model.IPackage
import com.change_vision.jude.api.inf.model.IRequirement
import com.change_vision.jude.api.inf.model.ITestCase
import com.change_vision.jude.api.inf.model.IUseCase
import com.change_vision.jude.api.inf.presentation.INodePresentation
import com.change_vision.jude.api.inf.presentation.IPresentation
import org.slf4j.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.notExists
import kotlin.io.path.relativeTo
import kotlin.reflect.KClass

open class Exporter {
    companion object : Logging {
        private val logger: Logger = logger()
    }

    /**
     * Copied into every Data envelope that export builds.
     */
    private val dataVersion: String = "1.3.4"
    private val encoder: Base64.Encoder = Base64.getEncoder()
    protected val handler: DalvavoAPIHandler = DalvavoAPIHandler()

    /**
     * Checked with KClass.isInstance, so implementations and subinterfaces of these interfaces
     * also count as targets.
     */
    protected open val outputTargets: Set<KClass<out IEntity>> = setOf(
        IClass::class,
        IDiagram::class,
        IModel::class,
        IPackage::class,
        IRequirement::class,
        ITestCase::class,
        IUseCase::class
    )

    protected fun isOutputTarget(model: Any): Boolean = outputTargets.any { it.isInstance(model) }

    /**
     * Element types whose first interface name ends in "Table" are never asked for presentations,
     * and an UnsupportedOperationException also yields an empty array, so callers can always
     * iterate the result.
     */
    protected fun getPresentations(element: INamedElement): Array<IPresentation> {
        return try {
            if (getInterfaceSimpleName(element).endsWith("Table")) {
                return emptyArray()
            }
            element.presentations
        } catch (e: UnsupportedOperationException) {
            logger.debug("UnsupportedOperationException for element: ${element.name} (${getInterfaceSimpleName(element)})")
            return emptyArray()
        }
    }

    /**
     * For model links, element.name holds the target's id; for file links it is the file name and
     * path is its directory; for URL links it is the URL itself.
     */
    protected fun getHyperlink(element: IHyperlink): Hyperlink {
        val isFile = element.isFile
        val isModel = element.isModel
        val isURL = element.isURL

        if (isModel) {
            // Scans every named element on each call, so the cost grows with model size times the
            // number of hyperlinks.
            val targetModels = handler.findElements(INamedElement::class.java)
            val targetModel = targetModels.firstOrNull { candidate -> candidate.id == element.name }

            // No element has that id, so the id may belong to a diagram presentation; a match
            // returns the presentation label together with the owning diagram's encoded id.
            if (targetModel == null) {
                val diagrams = handler.findElements(IDiagram::class.java)
                for (diagram in diagrams) {
                    val presentations = getPresentations(diagram)
                    for (p in presentations) {
                        if (p.getID() == element.name) {
                            return Hyperlink(
                                name = p.label,
                                path = element.path,
                                comment = element.comment,
                                isFile = isFile,
                                isModel = isModel,
                                isURL = isURL,
                                id = getId(diagram.id)
                            )
                        }
                    }
                }
            }

            // Reached when an element matched or nothing matched at all; a missing target or an
            // empty name both become "(none)", while the id still encodes the link's own name.
            return Hyperlink(
                name = targetModel?.name.orEmpty().ifEmpty { "(none)" },
                path = element.path,
                comment = element.comment,
                isFile = isFile,
                isModel = isModel,
                isURL = isURL,
                id = getId(element.name)
            )
        } else if (isURL) {
            return Hyperlink(
                name = element.name,
                path = element.name,
                comment = element.comment,
                isFile = isFile,
                isModel = isModel,
                isURL = isURL
            )
        } else {
            // Joins directory and file name, e.g. path "docs" and name "a.txt" give "docs/a.txt"
            // with the platform separator.
            return Hyperlink(
                name = element.name,
                path = Paths.get(element.path).resolve(element.name).toString(),
                comment = element.comment,
                isFile = isFile,
                isModel = isModel,
                isURL = isURL
            )
        }
    }

    /**
     * Only a double "==" pad is dropped: "a" encodes to "YQ==" and returns "YQ", but "ab" encodes
     * to "YWI=" and keeps its "=".
     */
    protected fun getId(id: String): String {
        return encoder.encodeToString(id.toByteArray()).removeSuffix("==")
    }

    /**
     * In this code -100 means unset and -1 means unbounded. Lower 0 with upper -1 gives "0...*",
     * equal bounds of 1 give "1", and an unset lower with upper 5 gives "...5".
     */
    protected fun parseMultiplicity(multiplicity: IMultiplicityRange): String {
        if (multiplicity.upper == -100 && multiplicity.lower == -100) return ""

        val upper = parseMultiplicityValue(multiplicity.upper)
        val lower = parseMultiplicityValue(multiplicity.lower)

        return if (multiplicity.lower == multiplicity.upper) upper else "$lower...$upper"
    }

    private fun parseMultiplicityValue(value: Int): String {
        return when (value) {
            -100 -> ""
            -1 -> "*"
            else -> value.toString()
        }
    }

    protected fun createModel(element: INamedElement): Model {
        return Model(
            namespace = element.getFullNamespace("::"),
            id = getId(element.id),
            name = element.name,
            type = getTypeString(element),
            hyperlinks = getHyperlinks(element),
            definition = element.definition,
        )
    }

    /**
     * Takes the first interface of the runtime class, or "unknown" when it has none, so the result
     * depends on interface declaration order.
     */
    private fun getInterfaceSimpleName(element: INamedElement): String {
        return element.javaClass.interfaces.firstOrNull()?.simpleName ?: "unknown"
    }

    /**
     * Drops one leading "I" and snake-cases the rest, e.g. "IUseCase" becomes "use_case" and
     * "IClass" becomes "class".
     */
    private fun getTypeString(element: INamedElement): String {
        val interfaceName = getInterfaceSimpleName(element)
        val simpleName = interfaceName.removePrefix("I")
        return simpleName.mapIndexed { index, c ->
            if (c.isUpperCase() && index != 0) "_${c.lowercaseChar()}" else c.lowercaseChar().toString()
        }.joinToString("")
    }

    /**
     * Sub-diagrams are appended after any children getDiagram already set, such as mind-map
     * topics, and every level is sorted by type and then by name.
     */
    protected fun getDiagrams(
        diagrams: Array<IDiagram>,
        outputDir: Path,
        basePath: Path
    ): List<Model> {
        if (outputDir.notExists()) {
            Files.createDirectories(outputDir)
        }

        return diagrams.map {
            getDiagram(it, outputDir, basePath).apply {
                children = children.orEmpty() + getDiagrams(it.diagrams, outputDir, basePath)
            }
        }.sortedWith(compareBy<Model>({ it.type }, { it.name }))
    }


    protected fun getDiagram(
        diagram: IDiagram,
        outputDir: Path,
        basePath: Path
    ): Model {
        val model = createModel(diagram)

        // The returned image path is resolved against outputDir and stored relative to basePath.
        val imgPath = diagram.exportImage(outputDir.toString(), "svg", 96.0)
        model.path = outputDir.resolve(imgPath).relativeTo(basePath).toString()

        // allNodes are all placed nodes; coordNodes keep only those backed by a model element.
        val allNodes = getPresentations(diagram).filterIsInstance<INodePresentation>().filter { it.location != null }
        val coordNodes = allNodes.filter { it.model != null }

        val scaleFactor = 1.3333333333333333
        val scaleMargin = 1.5
        val inset = 10.0

        // With no placed nodes the box defaults to 0..1, giving a width of 1 + 2 × 10 = 21.
        val allMinX = allNodes.minOfOrNull { it.location.x } ?: 0.0
        val allMinY = allNodes.minOfOrNull { it.location.y } ?: 0.0
        val allMaxX = allNodes.maxOfOrNull { it.location.x + it.width } ?: 1.0
        val allMaxY = allNodes.maxOfOrNull { it.location.y + it.height } ?: 1.0
        val allImageW = (allMaxX - allMinX + inset * 2).coerceAtLeast(1.0)
        val allImageH = (allMaxY - allMinY + inset * 2).coerceAtLeast(1.0)

        // If no node has a model element, the model-backed box falls back to the all-nodes box.
        val coordMinX = coordNodes.minOfOrNull { it.location.x } ?: allMinX
        val coordMinY = coordNodes.minOfOrNull { it.location.y } ?: allMinY
        val coordMaxX = coordNodes.maxOfOrNull { it.location.x + it.width } ?: allMaxX
        val coordMaxY = coordNodes.maxOfOrNull { it.location.y + it.height } ?: allMaxY
        val coordImageW = (coordMaxX - coordMinX + inset * 2).coerceAtLeast(1.0)
        val coordImageH = (coordMaxY - coordMinY + inset * 2).coerceAtLeast(1.0)

        // Reads the width attribute of the exported SVG; any read or parse failure leaves null.
        val svgWidth = runCatching {
            val svgContent = outputDir.resolve(imgPath).toFile().readText()
            Regex("""<svg[^>]* width="([\d.]+)[^"]*"""").find(svgContent)?.groupValues?.get(1)?.toDoubleOrNull()
        }.getOrNull()

        // With a width, the box whose scaled width lies closer wins, and ties go to the
        // model-backed box. For example, widths 300 and 240 against an SVG width of 320 give
        // errors 80 and 0, so the model-backed box is used. Without a width, it is used while the
        // all-nodes box is at most 1.5 times larger in both directions.
        val useCoordNodes = if (svgWidth != null) {
            val allError = Math.abs(allImageW * scaleFactor - svgWidth)
            val coordError = Math.abs(coordImageW * scaleFactor - svgWidth)
            coordError <= allError
        } else {
            Math.max(allImageW / coordImageW, allImageH / coordImageH) <= scaleMargin
        }

        val minX = if (useCoordNodes) coordMinX else allMinX
        val minY = if (useCoordNodes) coordMinY else allMinY
        val maxX = if (useCoordNodes) coordMaxX else allMaxX
        val maxY = if (useCoordNodes) coordMaxY else allMaxY
        val imageWidth = if (useCoordNodes) coordImageW else allImageW
        val imageHeight = if (useCoordNodes) coordImageH else allImageH
        val frameOwnerId = diagram.owner?.let { (it as? INamedElement)?.id }
        // Positions are fractions of the chosen box, clamped to 0..1; e.g. x = 50, minX = 40 and
        // width 200 give (50 − 40 + 10) / 200 = 0.1.
        model.anchors = allNodes.filter { it.model != null }.filter { isOutputTarget(it.model) }.map {
            // For a constraint property, the anchor points at the owner of the association's
            // second attribute, not at the property itself.
            val modelId = getId(if (it.model is IConstraintProperty) (it.model as IConstraintProperty).association.attributes[1].owner.id else it.model.id)
            val position = listOf(
                ((it.location.x - minX + inset) / imageWidth).coerceIn(.0, 1.0),
                ((it.location.y - minY + inset) / imageHeight).coerceIn(.0, 1.0),
                ((it.location.x + it.width - minX + inset) / imageWidth).coerceIn(.0, 1.0),
                ((it.location.y + it.height - minY + inset) / imageHeight).coerceIn(.0, 1.0)
            )
            // An anchor covers the full page when it is the diagram owner's frame or when its node
            // spans the whole chosen box.
            val isContextBlockFrame = frameOwnerId != null && (it.model as? INamedElement)?.id == frameOwnerId
            val hasElementOutside = minX < it.location.x || minY < it.location.y
                || maxX > it.location.x + it.width || maxY > it.location.y + it.height
            Anchor(
                id = modelId,
                position = position,
                isFullPage = isContextBlockFrame || !hasElementOutside
            )
        }

        // Mind-map topics have no model element, so only those carrying hyperlinks get anchors and
        // child Models keyed by their presentation id; this assignment replaces any earlier
        // children.
        if (diagram is IMindMapDiagram) {
            val topicPresentations = allNodes.filter { it.model == null }.filter { it.hyperlinks.isNotEmpty() }
            model.anchors = model.anchors.orEmpty() + topicPresentations.map {
                Anchor(
                    id = getId(it.getID()),
                    position = listOf(
                        ((it.location.x - minX + inset) / imageWidth).coerceIn(.0, 1.0),
                        ((it.location.y - minY + inset) / imageHeight).coerceIn(.0, 1.0),
                        ((it.location.x + it.width - minX + inset) / imageWidth).coerceIn(.0, 1.0),
                        ((it.location.y + it.height - minY + inset) / imageHeight).coerceIn(.0, 1.0)
                    ),
                    isFullPage = false
                )
            }
            model.children = topicPresentations.map {
                Model(
                    id = getId(it.getID()),
                    name = it.label.orEmpty(),
                    namespace = "",
                    type = "mind_map_topic",
                    hyperlinks = getHyperlinksByPresentation(it),
                    definition = ""
                )
            }
        }

        return model
    }

    // name の取得で NullPointerException になる壊れたハイパーリンクを除外する。
    private fun safeHyperlinks(hyperlinks: Array<IHyperlink>): List<IHyperlink> {
        return hyperlinks.filter { hl ->
            try {
                // Read only to provoke the exception; the value is discarded.
                hl.name
                true
            } catch (e: NullPointerException) {
                logger.debug("Skipping broken hyperlink: $hl")
                false
            }
        }
    }

    /**
     * Logs the count only when the owner has at least one hyperlink.
     */
    protected fun getHyperlinks(owner: INamedElement): List<Hyperlink> {
        return safeHyperlinks(owner.hyperlinks).map { getHyperlink(it) }.also {
            if (it.isNotEmpty()) logger.debug("HyperlinkOwner: ${owner.name} Hyperlinks: ${it.size}")
        }
    }

    /**
     * Used for mind-map topics, whose hyperlinks hang on the presentation rather than on a model
     * element.
     */
    private fun getHyperlinksByPresentation(presentation: IPresentation): List<Hyperlink> {
        return safeHyperlinks(presentation.hyperlinks).map { getHyperlink(it) }
    }

    /**
     * Edition and version are read from the handler on each call; the models list is mutable so
     * overrides can add to it.
     */
    open fun export(
        projectName: String,
        outputDir: Path,
        basePath: Path
    ): Data {
        // The base export returns no entries; subclasses fill models.
        return Data(
            projectName = projectName,
            dataVersion = dataVersion,
            models = mutableListOf(),
            dalvavoEdition = handler.getEdition(),
            dalvavoVersion = handler.getVersion()
        )
    }
}
