/*
 * Extends the base exporter's data with one extra model tree for the SysML facet. export runs the
 * parent export, collects the facet root package's diagrams and owned elements, and hands them to
 * getSysMLModels. That method recurses through ownership, building a Model per element with its
 * children, block operations, value attributes, constraint properties and constraint parameters.
 * Sibling lists are sorted by type, then name. Owner lookups for non-package elements use a map
 * built on first use and kept on the instance.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.models.ConstraintParameter
import com.dalvavo.plugin.models.ConstraintProperty
import com.dalvavo.plugin.models.Data
import com.dalvavo.plugin.models.Model
import com.dalvavo.plugin.models.Operation
import com.dalvavo.plugin.models.Parameter
import com.dalvavo.plugin.models.Value
import com.change_vision.jude.api.inf.model.IActivity
import com.change_vision.jude.api.inf.model.IAssociation
import com.change_vision.jude.api.inf.model.IBlock
import com.change_vision.jude.api.inf.model.IConstraintBlock
import com.change_vision.jude.api.inf.model.IConstraintParameter
import com.change_vision.jude.api.inf.model.IConstraintProperty
import com.change_vision.jude.api.inf.model.IDiagram
import com.change_vision.jude.api.inf.model.IElement
import com.change_vision.jude.api.inf.model.IEnumerationValueType
import com.change_vision.jude.api.inf.model.IFacet
import com.change_vision.jude.api.inf.model.IInteraction
import com.change_vision.jude.api.inf.model.IInterfaceBlock
import com.change_vision.jude.api.inf.model.INamedElement
import com.change_vision.jude.api.inf.model.IPackage
import com.change_vision.jude.api.inf.model.IQuantityKind
import com.change_vision.jude.api.inf.model.IStateMachine
import com.change_vision.jude.api.inf.model.IUnit
import com.change_vision.jude.api.inf.model.IValueType

import java.nio.file.Files
import java.nio.file.Path

open class SysMLExporter : Exporter() {
    /**
     * The union keeps every target kind from the parent and adds the SysML block, constraint,
     * interface, value-type, quantity-kind, unit and facet kinds.
     */
    override val outputTargets = super.outputTargets + setOf(
        IBlock::class,
        IConstraintBlock::class,
        IEnumerationValueType::class,
        IFacet::class,
        IInterfaceBlock::class,
        IQuantityKind::class,
        IUnit::class,
        IValueType::class
    )

    /**
     * Returns the parent's data with the models list copied and, when the facet exists, one extra
     * "sysml" model appended. Otherwise it returns the same models in a fresh Data.
     */
    override fun export(projectName: String, outputDir: Path, basePath: Path): Data {
        val originalData = super.export(projectName, outputDir, basePath)
        val models = originalData.models.toMutableList()

        val sysmlFacet = handler.getFacet("net.dalvavo.sysml")
        // When the project has no facet with this id, no SysML model is added.
        if (null != sysmlFacet) {
            val diagrams = sysmlFacet.getRootElement(IPackage::class.java).diagrams.map { it as INamedElement }
            val ownedElements = sysmlFacet.getRootElement(IPackage::class.java).ownedElements
            // Diagrams come before owned elements here. An element reached twice is dropped later
            // by distinctBy on id.
            val elements = diagrams.toTypedArray() + ownedElements

            // The recursion passes this directory unchanged, so every SysML diagram at any depth
            // gets the same output directory.
            val path = outputDir.resolve("sysml")
            val sysmlChildren = getSysMLModels(elements, path, basePath)

            val sysmlModel = Model(
                "sysml",
                "facet",
                sysmlFacet.name,
                "",
                null,
                null,
                sysmlChildren,
                definition = ""
            )
            models.add(sysmlModel)
        }

        // Data is rebuilt rather than changed in place, so only the models list differs from the
        // parent's result.
        return Data(
            originalData.projectName,
            originalData.dataVersion,
            models,
            originalData.dalvavoEdition,
            originalData.dalvavoVersion
        )
    }

    private fun getSysMLModels(
        elements: Array<INamedElement>,
        outputDir: Path,
        basePath: Path
    ): List<Model> {
        // Runs on every recursive call; the existence check makes repeat calls a no-op.
        if (Files.notExists(outputDir)) {
            Files.createDirectories(outputDir)
        }

        val models = mutableListOf<Model>()
        // Associations, state machines, activities and interactions are left out, as are elements
        // with a null or empty name. Among the rest, the first element seen for each id is kept.
        val filtered = elements
            .filterNot { it is IAssociation || it is IStateMachine || it is IActivity || it is IInteraction }
            .filterNot { it.name.isNullOrEmpty() }
            .distinctBy { it.id }
        for (element in filtered) {
            val model = when (element) {
                is IDiagram -> getDiagram(element, outputDir, basePath)
                else -> createModel(element)
            }

            // Children already set by getDiagram or createModel are kept, and the SysML children
            // are appended after them.
            val children = model.children ?: emptyList()

            // Recursion ends at elements with no owned elements and no diagrams, where the nested
            // call returns an empty list.
            val sysMLModels = if (element is IPackage) {
                // パッケージの場合、所有する要素と図の両方を処理
                getSysMLModels(
                    element.ownedElements + element.diagrams,
                    outputDir,
                    basePath
                )
            } else {
                // その他の要素の場合、関連する所有要素と図を処理
                getSysMLModels(
                    getOwnedElements(element) + element.diagrams,
                    outputDir,
                    basePath
                )
            }

            model.children = children + sysMLModels
            // Only blocks get operations. For every other element the field is set to null rather
            // than left as createModel set it.
            model.operations = when (element) {
                is IBlock -> element.operations.map { operation ->
                    Operation(
                        operation.name,
                        operation.parameters.map { parameter ->
                            Parameter(parameter.name, parameter.typeExpression, parameter.direction)
                        }.toList(),
                        operation.returnTypeExpression
                    )
                }

                else -> null
            }
            model.values = when (element) {
                is IBlock -> element.valueAttributes.map { attribute ->
                    Value(
                        attribute.name,
                        attribute.typeExpression
                    )
                }

                else -> null
            }
            // Blocks and constraint blocks both expose constraint properties and share one
            // conversion. Constraint parameters below come only from constraint blocks.
            model.constraintProperties = when (element) {
                is IBlock -> element.constraintProperties.map { constraintProperty ->
                    constraintPropertyOf(constraintProperty)
                }

                is IConstraintBlock -> element.constraintProperties.map { constraintProperty ->
                    constraintPropertyOf(constraintProperty)
                }

                else -> null
            }
            model.constraintParameters = when (element) {
                is IConstraintBlock -> element.constraintParameters.map { constraintParameter ->
                    constraintParameterOf(constraintParameter)
                }

                else -> null
            }
            models.add(model)
        }

        // The sort is stable, so two models with equal type and name keep their filtered order.
        return models.sortedWith(compareBy<Model>({ it.type }, { it.name }))
    }

    /**
     * Each multiplicity range goes through parseMultiplicity, and the results are joined with
     * commas. Two ranges give "first,second", and none gives an empty string.
     */
    private fun constraintPropertyOf(constraintProperty: IConstraintProperty) = ConstraintProperty(
        constraintProperty.name,
        constraintProperty.type.name,
        getId(constraintProperty.type.id),
        constraintProperty.navigability,
        constraintProperty.isComposite,
        constraintProperty.isAggregate,
        constraintProperty.multiplicity.joinToString(",") { parseMultiplicity(it) },
        constraintProperty.association.name
    )

    private fun constraintParameterOf(constraintParameter: IConstraintParameter) = ConstraintParameter(
        constraintParameter.name,
        constraintParameter.type.name,
        getId(constraintParameter.type.id),
        constraintParameter.navigability,
        constraintParameter.isComposite,
        constraintParameter.isAggregate,
        constraintParameter.multiplicity.joinToString(",") { parseMultiplicity(it) }
    )

    /**
     * Stays null until getOwnedElements is first called. After that it is reused for every later
     * lookup on this instance, including later exports.
     */
    private var ownedElementsMap: Map<IElement, List<INamedElement>>? = null

    private fun getOwnedElements(element: INamedElement): Array<INamedElement> {
        if (ownedElementsMap == null) {
            val elements = handler.findElements(INamedElement::class.java)
            // Elements with no owner are dropped, so the map only holds elements grouped under
            // their owner, in the order findElements returned them.
            ownedElementsMap = elements.filter { it.owner != null }.groupBy { it.owner }
        }

        // An element that owns nothing in the map yields an empty array, which ends the recursion
        // on that branch unless it has diagrams.
        return ownedElementsMap?.get(element)?.toTypedArray() ?: emptyArray()
    }
}
