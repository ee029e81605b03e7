package com.talbero.control.rise.visualization2;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.talbero.control.timelines.report.IStringTemplate;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes an ObjectiveHierarchy to the template as a tree map. The tree map is being generated using
 * labels, values and parents.
 */
public class TreeMapWriter2 {

    final Objective _objective;
    final ObjectiveScore _score;
    final ObjectiveHierarchy _hierarchy;

    public TreeMapWriter2(Objective inObjective, SearchResult inResults) {
        _objective = inObjective;
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        _score = inResults.getBestScore();
    }

    /**
     * Lets any score be drawn, not only the best score of a search.
     */
    public TreeMapWriter2(Objective inObjective, ObjectiveScore inScore) {
        _objective = inObjective;
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
        _score = inScore;
    }

    /**
     * replaces:
     * <ul>
     *     <li>$TreeMapWriter2.labels : list of all labels (node names)</li>
     *     <li>$TreeMapWriter2.parents : list of all parent names</li>
     *     <li>$TreeMapWriter2.values : list of all values (cumulative node weights, scaled by 10000)</li>
     *     <li>$TreeMapWriter2.colors : list of all colors</li>
     *     <li>$TreeMapWriter2.colorPalette: list of colors to be used for the tree map, sorted from 0% to 100% performance</li>
     * </ul>
     */
    public void write(IStringTemplate inTemplate) {
        // The root gets no entry of its own, though its name still appears as the parent of its
        // children.
        Collection<ObjectiveHierarchy.Node> allNodes = _hierarchy.getAllNodes();
        allNodes.remove(_hierarchy.getRootNode());

        // The four lists are index-aligned: entry i of each describes the same node.
        List<String> labels = new ArrayList<>(allNodes.size());
        List<String> parents = new ArrayList<>(allNodes.size());
        List<Integer> values = new ArrayList<>(allNodes.size());
        List<String> colors = new ArrayList<>(allNodes.size());

        for (ObjectiveHierarchy.Node n : allNodes) {
            labels.add(n.getName());
            // Parents are referenced by name only, so names are the sole link between a node and
            // its parent.
            parents.add(n.getParent().getName());
            // Truncates toward zero: a weight of 0.12345 gives 1234, and any weight below 0.0001
            // gives 0.
            values.add((int) (n.getCumulativeWeight() * 10000));
            colors.add(getColorForNode(n));
        }

        inTemplate.replace("$TreeMapWriter2.labels", listToString(labels));
        inTemplate.replace("$TreeMapWriter2.parents", listToString(parents));
        inTemplate.replace("$TreeMapWriter2.values", listToString(values));
        inTemplate.replace("$TreeMapWriter2.colors", listToString(colors));
        inTemplate.replace("$TreeMapWriter2.colorPalette", listToString(COLOR));
    }

    protected String getColorForNode(ObjectiveHierarchy.Node inNode) {
        double weightScore = getWeightScore(inNode);
        // Performance from 0 to 1 maps onto the 25 palette entries. For example, 0.5 gives index
        // 12, 1.0 gives 25 and is clamped to 24, and negative values clamp to 0.
        int rangeIndex = (int) (weightScore * COLOR.size());
        return COLOR.get(Ints.constrainToRange(rangeIndex, 0, COLOR.size() - 1));
    }

    /**
     * calculates recursively the weight score for this node and below.
     * Leaf nodes return the performance.
     * Intermediate nodes return the weight score as the weighted average of all children.
     */
    protected double getWeightScore(ObjectiveHierarchy.Node inNode) {
        // Intermediate nodes sum their children's scores weighted by normalized weight. For
        // example, weights 0.25 and 0.75 with scores 1.0 and 0.2 give 0.25 + 0.15 = 0.4.
        if (inNode.isMeasure()) {
            return getPerformance(inNode);
        } else {
            double weightScore = 0.0d;
            for (ObjectiveHierarchy.Node childNode : inNode.getChildren()) {
                weightScore += childNode.getNormalizedWeight() * getWeightScore(childNode);
            }
            return weightScore;
        }
    }

    /**
     * Writes only the inner separators, so [a, b] becomes a","b and the template must supply the
     * outer quotes. Values are not escaped.
     */
    protected String listToString(List<? extends Object> list) {
        return Joiner.on("\",\"").join(list);
    }

    protected double getPerformance(ObjectiveHierarchy.Node inNode) {
        Scaling s = inNode.getNormalizedScaling();
        Measure m = s.getMeasure();
        // Reads the measure's value through the objective's fields rather than a score index. The
        // value must be a non-null Number.
        Number number = (Number) _objective.getFields().getFieldValue(m.getKey(), _score);
        return s.applyAsDouble(number.doubleValue());
    }

    /**
     * Ordered from lowest performance (index 0) to highest (index 24).
     */
    public static final List<String> COLOR = ImmutableList.of(
            "#6641d1",
            "#7344ca",
            "#7e47c4",
            "#884bbd",
            "#924fb7",
            "#9a52b0",
            "#a256aa",
            "#a95aa3",
            "#b05e9d",
            "#b66296",
            "#bd6790",
            "#c26b89",
            "#c86f82",
            "#cd737c",
            "#d37875",
            "#d87c6d",
            "#dd8166",
            "#e1855e",
            "#e68a56",
            "#ea8e4e",
            "#ef9345",
            "#f3973a",
            "#f79c2e",
            "#fba01f",
            "#ffa500"
    );
}
