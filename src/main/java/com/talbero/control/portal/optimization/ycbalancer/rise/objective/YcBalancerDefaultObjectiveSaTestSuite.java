/*
 * Tests that a YcBalancerDefaultObjective, built from problem data for a small transtainer block
 * yard with one crane placed at block "A", produces the expected objective hierarchy. Every test
 * builds the same fixture: a model builder, a crane at block "A", problem data from the mixin's
 * createYcBalancerProblemData, then the objective. The tests check lookup of a named node, the
 * number of top-level nodes, that a second build does not grow the hierarchy, and the scaling type
 * of the travel cost node.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScalingUnbounded;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class YcBalancerDefaultObjectiveSaTestSuite extends BaseN4Test implements YcBalancerMixin{


    @Test
    public void testGetNodeByName() {
        YcBalancerModelBuilder yardModelBuilder = new YcBalancerModelBuilder(YardModelFactory.smallTranstainerBlock());
        yardModelBuilder.createCrane().withLastKnownPosition(yardModelBuilder.block("A"));
        YcBalancerProblemData problemData = createYcBalancerProblemData(yardModelBuilder);
        YcBalancerDefaultObjective objective = new YcBalancerDefaultObjective(problemData);
        // No buildHierarchy call comes before this lookup, and the constructor leaves the
        // hierarchy empty (see testBuildHierarchyTwice), so this passes only if getNode finds the
        // node without a prior explicit build.
        Assert.assertNotNull(objective.getNode("crane movement"));
    }
    @Test
    public void testTopLevelObjectives(){
        YcBalancerModelBuilder yardModelBuilder = new YcBalancerModelBuilder(YardModelFactory.smallTranstainerBlock());
        yardModelBuilder.createCrane().withLastKnownPosition(yardModelBuilder.block("A"));
        YcBalancerProblemData problemData = createYcBalancerProblemData(yardModelBuilder);
        YcBalancerDefaultObjective objective = new YcBalancerDefaultObjective(problemData);
        objective.buildHierarchy();
        // After one build, the root must have exactly three direct children.
        Assert.assertEquals("unexpected number of top level nodes", 3, objective._hierarchy.getRootNode().getChildren().size());
    }

    @Test
    public void testBuildHierarchyTwice() {
        YcBalancerModelBuilder yardModelBuilder = new YcBalancerModelBuilder(YardModelFactory.smallTranstainerBlock());
        yardModelBuilder.createCrane().withLastKnownPosition(yardModelBuilder.block("A"));
        YcBalancerProblemData problemData = createYcBalancerProblemData(yardModelBuilder);
        YcBalancerDefaultObjective objective = new YcBalancerDefaultObjective(problemData);
        // The constructor alone leaves the hierarchy empty; nodes only appear once buildHierarchy
        // runs.
        Assert.assertEquals(0, objective._hierarchy.getNodeCount());
        objective.buildHierarchy();
        final int nodeCount = objective._hierarchy.getNodeCount();
        Assert.assertTrue(nodeCount > 0);
        // A second build must replace the nodes rather than append to them, so the count must
        // match the first build.
        objective.buildHierarchy();
        Assert.assertEquals(nodeCount, objective._hierarchy.getNodeCount());
    }

    @Test
    public void testTravelCostNode() {
        YcBalancerModelBuilder yardModelBuilder = new YcBalancerModelBuilder(YardModelFactory.smallTranstainerBlock());
        yardModelBuilder.createCrane().withLastKnownPosition(yardModelBuilder.block("A"));
        YcBalancerProblemData problemData = createYcBalancerProblemData(yardModelBuilder);
        YcBalancerDefaultObjective objective = new YcBalancerDefaultObjective(problemData);
        // The node is looked up by the name of TravelCostMeasure.KEY, so the measure's key and the
        // node name must stay the same string.
        ObjectiveHierarchy.Node node = objective.getNode(TravelCostMeasure.KEY.getName());
        // Travel cost must use an unbounded linear minimizing scaling.
        Assert.assertTrue(node.getNormalizedScaling() instanceof MinimizeLinearScalingUnbounded);
    }
}
