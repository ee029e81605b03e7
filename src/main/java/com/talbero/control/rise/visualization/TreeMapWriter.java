/*
 * Writes treemap rows for every node of the objective hierarchy: name, parent name, weight and
 * performance. Measure nodes carry their cumulative weight and a performance value, obtained by
 * reading the measure's field from a score and passing it through the node's normalized scaling;
 * intermediate nodes carry zeros. The score is either the best score of a search result or one
 * given directly.
 */
package com.talbero.control.rise.visualization;

import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;

/**
 * Utility to create a Treemap of the performance result of an objective
 */
public class TreeMapWriter extends AbstractGoogleTableWriter {
    final Objective _objective;
    final ObjectiveScore _score;
    final ObjectiveHierarchy _hierarchy;

    public TreeMapWriter(Objective inObjective, SearchResult inResults) {
        _objective = inObjective;
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        _score = inResults.getBestScore();
    }

    public TreeMapWriter(Objective inObjective, ObjectiveScore inScore) {
        _objective = inObjective;
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        _score = inScore;
    }

    @Override
    protected void addColumns() {
        addStringColumn("category");
        addStringColumn("parent");
        addNumberColumn("node weight");
        addNumberColumn("performance");
    }

    @Override
    protected void addData() {
        // Every node, intermediate or measure, yields exactly one row of four cells.
        for (ObjectiveHierarchy.Node node : _hierarchy.getAllNodes()) {
            rowStart();

            String category = node.getName();
            ObjectiveHierarchy.Node parent = node.getParent();

            addStringCell(category);
            addParentCell(node);

            if (node.isMeasure()) {
                double cumulativeWeight = node.getCumulativeWeight();

                // Weight of the node
                addNumberCellWithFormat(cumulativeWeight, "%.5f");

                // Performance
                addNumberCellWithFormat(getPerformance(node), "%.5f");
            } else {
                // Intermediate calculated node, no weights or scores.
                addNumberCellInt(0);
                // Zeros rather than blanks keep both number columns filled.
                addNumberCellInt(0);
            }

            rowEnd();
        }
    }

    protected void addParentCell(ObjectiveHierarchy.Node inNode) {
        ObjectiveHierarchy.Node parent = inNode.getParent();
        if (parent == null) {
            // The root's parent is written as a bare null, not a quoted string, so the root row
            // has no parent value.
            _stringBuilder.append("null, ");
        } else {
            addStringCell(parent.getName());
        }
    }

    protected double getPerformance(ObjectiveHierarchy.Node inNode) {
        Scaling scaling = inNode.getNormalizedScaling();
        Measure measure = scaling.getMeasure();
        // The field value is looked up by the measure's key within the score and cast to Number; a
        // value of any other type fails with ClassCastException.
        Number number = (Number) _objective.getFields().getFieldValue(measure.getKey(), _score);
        // For example, with a scaling that maps 40 to 0.8, the performance cell is 0.80000.
        return scaling.applyAsDouble(number.doubleValue());
    }




}
