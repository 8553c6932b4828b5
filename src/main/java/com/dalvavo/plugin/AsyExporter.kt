/*
 * Extends the SysML export with model trees for the STAMP and GSN facets. export first runs the
 * parent export, then, for each facet the handler returns, builds that facet's child models while
 * writing into a subdirectory of outputDir. It then returns a new Data that keeps the parent's
 * other fields but carries the longer model list. Each level of children is sorted by a type rank
 * and then by name.
 */
package com.dalvavo.plugin

import com.dalvavo.plugin.models.Data
import com.dalvavo.plugin.models.Model
import com.change_vision.jude.api.gsn.model.IAssumption
import com.change_vision.jude.api.gsn.model.IContext
import com.change_vision.jude.api.gsn.model.IGoal
import com.change_vision.jude.api.gsn.model.IJustification
import com.change_vision.jude.api.gsn.model.IModule
import com.change_vision.jude.api.gsn.model.ISolution
import com.change_vision.jude.api.gsn.model.IStrategy
import com.change_vision.jude.api.inf.model.IEntity
import com.change_vision.jude.api.stpa.model.IComponent
import com.change_vision.jude.api.stpa.model.IStpaAnalysis
import java.nio.file.Files
import java.nio.file.Path
import kotlin.reflect.KClass

class AsyExporter : SysMLExporter() {

  /**
   * Adds the GSN node types and the STPA component type to the parent's target set, so both kinds
   * are exported as well.
   */
  override val outputTargets: Set<KClass<out IEntity>> = super.outputTargets + setOf(IAssumption::class, IContext::class, IGoal::class, IJustification::class, IModule::class, ISolution::class, IStrategy::class, IComponent::class)

  override fun export(projectName: String, outputDir: Path, basePath: Path): Data {
    // The parent export must run first; toMutableList gives a separate list, so adding facet
    // models leaves originalData.models unchanged.
    val originalData = super.export(projectName, outputDir, basePath)
    val models: MutableList<Model> = originalData.models.toMutableList()

    // getFacet can return null; when the facet is absent, no "stamp" model is added and the export
    // still succeeds.
    handler.getFacet("net.dalvavo.stpa.stamp")?.also { facet ->
      val stamp = facet.getRootElement(IStpaAnalysis::class.java)
      val childOutput = outputDir.resolve("stamp")
      models.add(Model("stamp", "facet", facet.name, "", children = getSTAMPModel(stamp, childOutput, basePath), path = "", definition = ""))
    }

    handler.getFacet("net.dalvavo.gsn")?.also { facet ->
      val gsn = facet.getRootElement(IModule::class.java)
      val childOutput = outputDir.resolve("gsn")
      models.add(Model("gsn", "facet", facet.name, "", children = getGSNModel(gsn, childOutput, basePath), path = "", definition = ""))
    }

    // Only the models list differs from originalData; the project name, data version, edition and
    // version are passed through unchanged.
    return Data(
      originalData.projectName,
      originalData.dataVersion,
      models,
      originalData.dalvavoEdition,
      originalData.dalvavoVersion
    )
  }

  /**
   * Sort example: types "package", "control_table" and "component" rank 0, 1 and 2.
   */
  private fun getSTAMPModel(stamp: IStpaAnalysis, outputDir: Path, basePath: Path): List<Model> {
    if (Files.notExists(outputDir)) {
      Files.createDirectories(outputDir)
    }

    val children = arrayListOf<Model>()

    stamp.diagrams.also { diagrams -> children.addAll(getDiagrams(diagrams, outputDir, basePath)) }

    // Components with a null or empty name are skipped; each component that is kept holds its own
    // diagrams as its children.
    stamp.components.filterNot { it.name.isNullOrEmpty() }.forEach { component ->
      children.add(createModel(component).apply { this.children = getDiagrams(component.diagrams, outputDir, basePath) })
    }

    // Packages first, then diagrams and tables, then everything else; ties broken by name
    return children.sortedWith(
      compareBy({ if (it.type == "package") 0 else if (it.type.endsWith("_diagram") || it.type.endsWith("_table")) 1 else 2 }, Model::name)
    )
  }

  private fun getGSNModel(gsn: IModule, outputDir: Path, basePath: Path): List<Model> {
    if (Files.notExists(outputDir)) {
      Files.createDirectories(outputDir)
    }

    val children = arrayListOf<Model>()

    gsn.diagrams.also { diagrams -> children.addAll(getDiagrams(diagrams, outputDir, basePath)) }

    gsn.argumentationElements.filterNot { it.name.isNullOrEmpty() }.forEach { node ->
      children.add(createModel(node).apply {
        // A nested module recurses with the same outputDir, so diagrams from every GSN level go
        // into one "gsn" directory; any other node gets only its diagrams.
        this.children = when (node) {
          is IModule -> getGSNModel(node, outputDir, basePath)
          else -> getDiagrams(node.diagrams, outputDir, basePath)
        }
      })
    }

    // Modules first, then diagrams, then everything else; ties broken by name
    return children.sortedWith(
      compareBy({ if (it.type == "module") 0 else if (it.type.endsWith("_diagram")) 1 else 2 }, Model::name)
    )
  }
}
