/*
 * Fills the data table by walking the objective's hierarchy depth first, in pre-order. Each
 * intermediate node gets its row before its children, which follow in descending normalized
 * weight. Each measure node gets a row with values from the search result's best score. The
 * hierarchy and the best score are taken once in the constructor, and every number is turned into
 * a six-decimal string before it reaches addCell.
 */
package com.talbero.control.rise.visualization2;

import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;

/**
 * Writes a table consisting of all nodes of an {@link ObjectiveHierarchy}, adding at each node:
 * <ul>
 *     <li>cumulative weight</li>
 *     <li>measure score</li>
 *     <li>normalized measure score</li>
 *     <li>normalization method</li>
 * </ul>
 */
public class ObjectiveTableWriter2 extends AbstractDataTableWriter {

    static final String FLOAT_FORMAT = "%f";

    /**
     * Six fixed decimals, so 0.25 becomes 0.250000. The results are strings, so addCell appends
     * them as is instead of taking its number branch.
     */
    DecimalFormat _df = new DecimalFormat("0.000000");

    final SearchResult _results;
    final Objective _objective;
    final ObjectiveHierarchy _hierarchy;
    final ObjectiveScore _score;

    public ObjectiveTableWriter2(Objective inObjective, SearchResult inResults) {
        _results = inResults;
        _objective = inObjective;
        // Throws ClassCastException if the objective does not implement ResourceFinder.
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        _score = _results.getBestScore();
    }

    @Override
    protected void addColumns() {
        addStringColumn("name");
        // Although labelled node weight, both row builders fill this column with the normalized
        // weight.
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
        // Measures count as leaves, and the walk never descends into them.
        if (inNode.isMeasure()) {
            addLeafNode(inNode);
        } else {
            addIntermediateNode(inNode);

            // Equal normalized weights are ordered by name, so siblings always come out in a fixed
            // order.
            Collection<ObjectiveHierarchy.Node> children = inNode.getChildren();
            // sort by normalized weight but reversed
            children.stream()
                    .sorted(Comparator
                            .comparingDouble(ObjectiveHierarchy.Node::getNormalizedWeight)
                            .reversed()
                            .thenComparing((Function<ObjectiveHierarchy.Node, String>) ObjectiveHierarchy.Node::getName))
                    .forEachOrdered(this::addNodeRecursive);
        }
    }

    protected void addIntermediateNode(ObjectiveHierarchy.Node inNode) {
        rowStart();
        addCell(getName(inNode));
        addCell(_df.format(inNode.getNormalizedWeight()));
        addCell(_df.format(inNode.getCumulativeWeight()));
        // The four measure-only columns get --, so every row keeps the seven cells the header
        // declares.
        addCell("--");
        addCell("--");
        addCell("--");
        addCell("--");
        rowEnd();
    }

    protected void addLeafNode(ObjectiveHierarchy.Node inNode) {
        rowStart();
        int scoreIndex = inNode.getScoreIndex();
        // The node's score index picks its raw value out of the best score. The same raw value
        // feeds both the normalized scaling and the contribution scaling.
        double rawScore = _score.getScore(scoreIndex);

        addCell(getName(inNode));
        addCell(_df.format(inNode.getNormalizedWeight()));
        addCell(_df.format(inNode.getCumulativeWeight()));
        addCell(_df.format(rawScore));
        addCell(_df.format(inNode.getNormalizedScaling().applyAsDouble(rawScore)));
        addCell(inNode.getNormalizedScaling().toString());
        addCell(_df.format(inNode.getContributionScaling().applyAsDouble(rawScore)));
        rowEnd();
    }

    protected String getName(ObjectiveHierarchy.Node inNode) {
        return inNode.getDisplayString();
    }
}
