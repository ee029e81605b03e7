/*
 * Looks up the ObjectiveHierarchy from the objective when constructed. write then serializes it
 * from the root node down through toJsonRecursive and puts the Gson output into the template.
 * Measure nodes are dropped from the output unless setLeafNodesVisible(true) is called before
 * write, because the flag defaults to false. Names and weights carry HTML tags inside the JSON
 * strings.
 */
package com.talbero.control.rise.visualization2;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talbero.control.timelines.report.IStringTemplate;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Renders the ObjectiveHierachy of an Objective as a JSON tree for a hierarchy chart. Each node
 * carries its name (with min/max direction for measures) and its relative, cumulative and
 * normalized weights; children are ordered by normalized weight, largest first.
 */
public class ObjectiveHierarchyChartWriter2 {

    /**
     * HTML escaping is off, so the b, br and sub tags in names and weights stay literal instead of
     * being turned into unicode escapes. Pretty printing only changes the layout.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    final Objective _objective;

    final ObjectiveHierarchy _hierarchy;
    boolean _leafNodesVisible;

    public ObjectiveHierarchyChartWriter2(Objective inObjective) {
        _objective = inObjective;
        // The objective must also implement ResourceFinder, or this cast throws
        // ClassCastException.
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        _leafNodesVisible = false;
    }

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public ObjectiveHierarchyChartWriter2 setLeafNodesVisible(boolean inVisible) {
        _leafNodesVisible = inVisible;
        return this;
    }

    /**
     * replaces $ObjectiveHierarchyChartWriter2.name with a json structure of the hierarchy.
     */
    public void write(IStringTemplate inTemplate) {
        JsonObject rootNodeJson = toJsonRecursive(_hierarchy.getRootNode());
        inTemplate.replace("$ObjectiveHierarchyChartWriter2.name", GSON.toJson(rootNodeJson));
    }

    protected JsonObject toJsonRecursive(ObjectiveHierarchy.Node inNode) {
        JsonObject jsonNode = new JsonObject();
        jsonNode.addProperty("name", getNameString(inNode));
        jsonNode.addProperty("weight", getWeightString(inNode));

        // The sort runs on a copy, so the hierarchy's own child collection is left untouched.
        // Equal normalized weights fall back to name: 0.5 "b", 0.5 "a" and 0.2 "c" give a, b, c.
        List<ObjectiveHierarchy.Node> childrenToDisplay = Lists.newArrayList(inNode.getChildren());
        childrenToDisplay.sort(Comparator
                .comparingDouble(ObjectiveHierarchy.Node::getNormalizedWeight)
                .reversed()
                .thenComparing((Function<ObjectiveHierarchy.Node, String>) ObjectiveHierarchy.Node::getName));

        // remove measure nodes if leaf display is turned off
        if (!_leafNodesVisible) {
            childrenToDisplay.removeIf(ObjectiveHierarchy.Node::isMeasure);
        }
        
        // The children key is left out for any node with nothing to show. That includes
        // intermediate nodes whose children were all measures and got filtered out.
        if (!childrenToDisplay.isEmpty()) {
            JsonArray jsonArray = new JsonArray();

            for (ObjectiveHierarchy.Node childNode : childrenToDisplay) {
                jsonArray.add(toJsonRecursive(childNode));
            }
            jsonNode.add("children", jsonArray);
        }
        return jsonNode;
    }

    protected String getNameString(ObjectiveHierarchy.Node inNode) {
        if (inNode.isMeasure()) {
            String minOrMax = minOrMax(inNode);
            return "<b>" + minOrMax + "</b><br>" + inNode.getName();
        } else {
            return inNode.getName();
        }
    }

    protected String getWeightString(ObjectiveHierarchy.Node inNode) {
        // The float casts shorten the printed digits: a weight of 1/3 prints as 0.33333334 rather
        // than 0.3333333333333333.
        return "w<sub>r</sub> = " + (float) inNode.getRelativeWeight() + "<br>"
                + "w<sub>c</sub> = " + (float) inNode.getCumulativeWeight() + "<br>"
                + "w<sub>n</sub> = " + (float) inNode.getNormalizedWeight();
    }

    protected String minOrMax(ObjectiveHierarchy.Node inNode) {
        if (inNode.isMeasure()) {
            // The direction comes from the scaling's class simple name. A name containing aximize
            // counts as maximize, and every other scaling counts as minimize. Non-measure nodes
            // get null, but getNameString only asks for measures.
            if (inNode.getNormalizedScaling().getClass().getSimpleName().contains("aximize")) {
                return "maximize";
            } else {
                return "minimize";
            }
        } else {
            return null;
        }
    }

}
