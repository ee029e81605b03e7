/*
 * Writes a Google table of the objective hierarchy scored against the search result's best score,
 * one row per node in depth-first order. Intermediate nodes give only their name and weights, with
 * the four score columns filled by -- placeholders. Measure nodes give the raw score at their
 * score index, together with its normalized value and score contribution, each obtained by
 * applying one of the node's scalings to that raw score.
 */
package com.talbero.control.rise.visualization;

import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;

/**
 * Build a text blob for a Google table of the objective hierarchy scores
 */
public class ObjectiveTableWriter extends AbstractGoogleTableWriter {
    static final String FLOAT_FORMAT = "%f";


    final SearchResult _results;
    final Objective _objective;

    final ObjectiveHierarchy _hierarchy;

    final ObjectiveScore _score;


    public ObjectiveTableWriter(Objective inObjective, SearchResult inResults) {
        _results = inResults;
        _objective = inObjective;
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        // Only the best score is captured, so every leaf row reports values from that single
        // solution.
        _score = _results.getBestScore();
    }


    @Override
    protected void addColumns() {
        addStringColumn("name");
        addNumberColumn("node weight");
        addNumberColumn("cumulative weight");
        addNumberColumn("measure value");
        addNumberColumn("normalized value");
        addStringColumn("normalization scaling");
        addNumberColumn("score contribution");
    }

    @Override
    protected void addData() {
        addNodeRecursive(_hierarchy.getRootNode());
    }


    protected void addNodeRecursive(ObjectiveHierarchy.Node inNode) {
        if (inNode.isMeasure()) {
            // End node, write out data
            addLeafNode(inNode);
        } else {
            // Intermediate calculated node, separator row.
            addIntermediateNode(inNode);

            // Analyze the children
            Collection<ObjectiveHierarchy.Node> children = inNode.getChildren();
            // Siblings are ordered by normalized weight descending, then by name, so the heaviest
            // branches are listed first.
            children.stream().sorted(Comparator.comparingDouble(ObjectiveHierarchy.Node::getNormalizedWeight).reversed()
                    .thenComparing((Function<ObjectiveHierarchy.Node, String>) ObjectiveHierarchy.Node::getName))
                    .forEachOrdered(this::addNodeRecursive);
        }
    }

    protected void addIntermediateNode(ObjectiveHierarchy.Node inNode) {
        rowStart();
        addStringCell(getName(inNode));
        // The node weight column shows the normalized weight, not the relative weight.
        addNumberCellWithFormat(inNode.getNormalizedWeight(), FLOAT_FORMAT);
        addNumberCellWithFormat(inNode.getCumulativeWeight(), FLOAT_FORMAT);

        // Zero values with -- as their format keep the row at seven cells, matching addColumns.
        addNumberCellWithFormat(0,"--");
        addNumberCellWithFormat(0,"--");
        addStringCell("--");
        addNumberCellWithFormat(0,"--");
        rowEnd();
    }

    protected void addLeafNode(ObjectiveHierarchy.Node inNode) {
        rowStart();

        // The node's score index selects which entry of the best score this measure reads.
        int scoreIndex = inNode.getScoreIndex();
        double rawScore = _score.getScore(scoreIndex);

        addStringCell(getName(inNode));
        addNumberCellWithFormat(inNode.getNormalizedWeight(), FLOAT_FORMAT);
        addNumberCellWithFormat(inNode.getCumulativeWeight(), FLOAT_FORMAT);
        addNumberCellWithFormat(rawScore, FLOAT_FORMAT);
        // Both derived columns apply a scaling to the same raw score; the normalization column
        // shows the scaling's toString, so the transform can be read beside its output.
        addNumberCellWithFormat(inNode.getNormalizedScaling().applyAsDouble(rawScore), FLOAT_FORMAT);
        addStringCell(inNode.getNormalizedScaling().toString());
        addNumberCellWithFormat(inNode.getContributionScaling().applyAsDouble(rawScore), FLOAT_FORMAT);

        rowEnd();
    }



    protected String getName(ObjectiveHierarchy.Node inNode) {
        return inNode.getDisplayString();
    }

}
