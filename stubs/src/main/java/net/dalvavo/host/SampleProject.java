// Stand-in for the host: the plain project that it opens, built in code.
package net.dalvavo.host;

import com.change_vision.jude.api.gsn.model.IGoal;
import com.change_vision.jude.api.gsn.model.IModule;
import com.change_vision.jude.api.gsn.model.ISolution;
import com.change_vision.jude.api.gsn.model.IStrategy;
import com.change_vision.jude.api.inf.model.IAssociation;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IBlock;
import com.change_vision.jude.api.inf.model.IConstraintBlock;
import com.change_vision.jude.api.inf.model.IConstraintParameter;
import com.change_vision.jude.api.inf.model.IConstraintProperty;
import com.change_vision.jude.api.inf.model.IDiagram;
import com.change_vision.jude.api.inf.model.IHyperlink;
import com.change_vision.jude.api.inf.model.IMindMapDiagram;
import com.change_vision.jude.api.inf.model.IMultiplicityRange;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IParameter;
import com.change_vision.jude.api.inf.model.IValueType;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import com.change_vision.jude.api.inf.project.Project;
import com.change_vision.jude.api.stpa.model.IComponent;
import com.change_vision.jude.api.stpa.model.IStpaAnalysis;
import java.awt.geom.Point2D;

public final class SampleProject {
    private SampleProject() {
    }

    /** A SysML facet; an edition other than "sysML" also has a STAMP and a GSN facet. */
    public static Project build(String edition) {
        Project p = new Project("Sample.dvp");
        IPackage sysml = p.add(null, null, IPackage.class, "name", "SysML");
        p.addFacet("net.dalvavo.sysml", "SysML", sysml);
        IPackage structure = p.add(sysml, "ownedElements", IPackage.class, "name", "Structure",
            "definition", "What the vehicle is made of");
        IValueType real = p.add(structure, "ownedElements", IValueType.class, "name", "Real");
        IBlock vehicle = p.add(structure, "ownedElements", IBlock.class, "name", "Vehicle");
        IBlock engine = p.add(structure, "ownedElements", IBlock.class, "name", "Engine");
        IOperation start = p.add(engine, "operations", IOperation.class, "name", "start", "returnTypeExpression", "Boolean");
        p.add(start, "parameters", IParameter.class, "name", "power", "typeExpression", "Real", "direction", "in");
        p.add(engine, "valueAttributes", IAttribute.class, "name", "mass", "typeExpression", "Real");

        IConstraintBlock newton = p.add(structure, "ownedElements", IConstraintBlock.class, "name", "Newton");
        for (String name : new String[]{"f", "m", "a"}) {
            IConstraintParameter parameter = p.add(newton, "constraintParameters", IConstraintParameter.class,
                "name", name, "type", real, "navigability", "Navigable");
            p.add(parameter, "multiplicity", IMultiplicityRange.class, "lower", 1, "upper", 1);
        }
        IAssociation usage = p.add(structure, "ownedElements", IAssociation.class, "name", "usage");
        IConstraintProperty law = p.add(engine, "constraintProperties", IConstraintProperty.class, "name", "law",
            "type", newton, "navigability", "Navigable", "isComposite", true, "association", usage);
        p.add(law, "multiplicity", IMultiplicityRange.class, "lower", 0, "upper", -1);
        Project.append(usage, "attributes", law);
        p.add(usage, "attributes", IAttribute.class, "owner", newton, "type", engine);

        IDiagram bdd = p.add(structure, "diagrams", IDiagram.class, "name", "Vehicle Structure");
        node(p, bdd, structure, 0, 0, 400, 300);
        node(p, bdd, vehicle, 20, 40, 120, 60);
        node(p, bdd, engine, 200, 40, 120, 60);
        node(p, bdd, newton, 20, 160, 120, 60);
        node(p, bdd, null, 450, 160, 120, 60);

        IMindMapDiagram ideas = p.add(sysml, "diagrams", IMindMapDiagram.class, "name", "Ideas");
        Project.set(node(p, ideas, null, 0, 50, 100, 40), "label", "Ideas");
        INodePresentation topic = node(p, ideas, null, 150, 0, 120, 30);
        Project.set(topic, "label", "Lighter engine");
        p.add(topic, "hyperlinks", IHyperlink.class, "name", engine.getId(), "isModel", true);

        p.add(vehicle, "hyperlinks", IHyperlink.class, "name", "https://example.com/vehicle", "isURL", true,
            "comment", "Home page");
        p.add(vehicle, "hyperlinks", IHyperlink.class, "name", "spec.txt", "path", "/docs", "isFile", true);
        p.add(vehicle, "hyperlinks", IHyperlink.class, "name", engine.getId(), "isModel", true);
        p.add(engine, "hyperlinks", IHyperlink.class, "name", topic.getID(), "isModel", true);

        if (!"sysML".equals(edition)) {
            IStpaAnalysis analysis = p.add(null, null, IStpaAnalysis.class, "name", "STAMP");
            p.addFacet("net.dalvavo.stpa.stamp", "STAMP", analysis);
            IComponent controller = p.add(analysis, "components", IComponent.class, "name", "Controller");
            node(p, p.add(analysis, "diagrams", IDiagram.class, "name", "Control Structure"), controller, 20, 20, 120, 60);
            node(p, p.add(controller, "diagrams", IDiagram.class, "name", "Controller Loop"), controller, 0, 0, 120, 60);

            IModule safety = p.add(null, null, IModule.class, "name", "Safety Case");
            p.addFacet("net.dalvavo.gsn", "GSN", safety);
            IGoal goal = p.add(safety, "argumentationElements", IGoal.class, "name", "G1", "definition", "The vehicle is safe");
            IStrategy strategy = p.add(safety, "argumentationElements", IStrategy.class, "name", "S1");
            ISolution solution = p.add(safety, "argumentationElements", ISolution.class, "name", "Sn1");
            IModule braking = p.add(safety, "argumentationElements", IModule.class, "name", "Braking");
            IGoal brakes = p.add(braking, "argumentationElements", IGoal.class, "name", "G2");
            node(p, p.add(braking, "diagrams", IDiagram.class, "name", "Braking Argument"), brakes, 0, 0, 120, 60);
            IDiagram argument = p.add(safety, "diagrams", IDiagram.class, "name", "Argument");
            node(p, argument, goal, 100, 0, 120, 60);
            node(p, argument, strategy, 100, 100, 120, 60);
            node(p, argument, solution, 0, 200, 120, 60);
            node(p, argument, braking, 200, 200, 120, 60);
        }
        return p;
    }

    private static INodePresentation node(Project p, IDiagram diagram, INamedElement model, double x, double y,
                                          double width, double height) {
        return p.add(diagram, "presentations", INodePresentation.class, "model", model,
            "label", model == null ? "Note" : model.getName(), "location", new Point2D.Double(x, y),
            "width", width, "height", height);
    }
}
