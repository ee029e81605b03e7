/*
 * Checks how the RTG obstacle step limits a crane's working ranges, and runs every scenario twice:
 * once with coordinates unchanged and once mirrored about the Y axis. JUnit's Parameterized runner
 * creates one instance per element of getParameters() and injects that element into
 * _transformation before the tests run. Each test follows the same order. It builds a lane-A yard
 * with cranes and men-working markers, writes it through the harness, and runs the sequencer data
 * provider with a config from getTransformedConfigProvider. It then asserts the crane ranges, or
 * the crane's absence. Because the expected rows are the same for both parameters, any result that
 * depends on the axis direction fails in one of the two runs.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.yard.testharness.YardModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Runs obstacle component SA test(s) using an alternative coordinate system.
 */
@RunWith(Parameterized.class)
public class RtgObstacleComponentParameterizedSaTestSuite extends BaseN4Test implements RtgMixin
{
    /**
     * Return an array of {@link AffineTransformation} objects that we will run the JUnit tests against.
     */
    @Parameterized.Parameters
    public static Object[] getParameters()
    {
        // The identity leaves every point unchanged. reflectionInstance(0, 1) reflects about the
        // line through the origin and (0, 1), so (4, 7) becomes (-4, 7). Two elements mean every
        // @Test runs twice, and the mirrored run swaps which side counts as left or right in world
        // coordinates.
        return new Object[]{
                new AffineTransformation(), // identity transformation
                AffineTransformation.reflectionInstance(0, 1), // reflection about the Y axis
        };
    }

    /**
     * See {@link #getParameters()} -- The 'alternative coordinate system' that will be installed into the RtgDataReader chain.
     */
    @Parameterized.Parameter
    public AffineTransformation _transformation;

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingLeftA1()
    {
        // Each test starts from a fresh lane-A builder and takes the YardModel from it. The same
        // yard both receives the men-working markers and produces the expected row sets, so setup
        // and assertions share one layout.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        // The crane spans the whole lane and is placed at A1 with second argument 5. In the
        // assertions below that argument lines up with row numbers, so the crane sits at row 5.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        yard.withMenWorking(builder.stack("A1", 1, 1));
        // The model, including the men-working obstacle, must be written before the provider runs,
        // because the run reads what the harness stored.
        harness().writeModel(builder);

        // The config is rebuilt for every test from the current _transformation. The provider
        // therefore runs with the identity or with the reflection composed into its coordinate
        // transform.
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        // getOnlyElement fails unless exactly one crane comes back, so this also checks that the
        // obstacle did not drop the crane.
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Men at A1 row 1, left of the crane at row 5, cut row 1 from A1 and from T1 alike. A2 and
        // T2 stay whole, giving 4 ranges: A1 and T1 rows 2 to 10, A2 and T2 rows 1 to 10.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T2", 1, 10));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingLeftT1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        yard.withMenWorking(builder.stack("T1", 1, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Putting the men in T1 instead of A1 gives the same four ranges. A marker in either block
        // cuts the same rows from both A1 and T1.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T2", 1, 10));
    }

    @Test
    public void test_craneMiddleOfBlockT1_menWorkingLeftA1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("T1", 5, 1));
        yard.withMenWorking(builder.stack("A1", 1, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Moving the crane from A1 to T1 row 5 leaves the expected ranges unchanged from the A1
        // case.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T2", 1, 10));
    }

    @Test
    public void test_craneMiddleOfBlockT1_menWorkingLeftT1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("T1", 5, 1));
        yard.withMenWorking(builder.stack("T1", 1, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Crane and men both in T1 still cut row 1 from A1 and T1 together, as in the other
        // left-side cases.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 2, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T2", 1, 10));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingRightA1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        yard.withMenWorking(builder.stack("A1", 8, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Men at row 8, right of the crane at row 5, close off everything from row 8 onward,
        // including A2 and T2. Only two ranges remain: A1 and T1 rows 1 to 7.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 1, 7));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 1, 7));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingRightT1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        yard.withMenWorking(builder.stack("T1", 10, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // With men at T1 row 10 the cut starts at row 10, leaving A1 and T1 rows 1 to 9. Nothing
        // in A2 or T2 is reachable past that obstacle.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 1, 9));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 1, 9));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingRightA2()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        // Here the obstacle is a whole row, A2 row 3, rather than a single stack.
        yard.withMenWorking(builder.row("A2", 3));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Blocking A2 row 3 leaves A1 and T1 whole, and A2 and T2 rows 1 to 2 before the obstacle,
        // for 4 ranges.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("T1"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 2));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T2", 1, 2));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingRightA2_leftEdge()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        // A2 row 1 is the first row after block A1, so the obstacle sits right at the block
        // boundary.
        yard.withMenWorking(builder.row("A2", 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // With A2 row 1 blocked, no A2 or T2 rows remain on the crane's side. Only the two whole
        // blocks A1 and T1 are left.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("T1"));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingRightT2_leftEdge()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        yard.withMenWorking(builder.stack("T2", 1, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // A single stack at T2 row 1 removes all of A2 and T2, just as the whole A2 row 1 does.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("T1"));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingRightT2_rightEdge()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        yard.withMenWorking(builder.stack("T2", 10, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Men at T2 row 10 cut only the last row of the second pair. A1 and T1 stay whole, and A2
        // and T2 keep rows 1 to 9.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("T1"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 9));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T2", 1, 9));
    }

    @Test
    public void test_craneMiddleOfBlockA1_menWorkingLeftAndRightA1()
    {
        RtgModelBuilder builderForLane2 = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builderForLane2.yard();
        builderForLane2.createCrane().coveringEntireLane().withLastKnownPosition(builderForLane2.stack("A1", 5, 1));
        // Two markers, at rows 4 and 6, surround the crane at row 5 on both sides.
        yard.withMenWorking(builderForLane2.stack("A1", 4, 1));
        yard.withMenWorking(builderForLane2.stack("A1", 6, 1));
        harness().writeModel(builderForLane2);

        IRtgModel model2 = runRtgSequencerDataProvider(builderForLane2.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model2.getCranes());
        // Obstacles on both sides shrink the ranges to the crane's own row: row 5 of A1 and of T1.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.row("A1", 5));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.row("T1", 5));
    }

    @Test
    public void test_craneLeftEdgeOfBlockA1_menWorkingRightA1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        // The crane is at row 1 and the men are at row 4 to its right.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        yard.withMenWorking(builder.stack("A1", 4, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // Rows 4 and beyond are cut off, leaving A1 and T1 rows 1 to 3 and nothing in A2 or T2.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 1, 3));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 1, 3));
    }

    @Test
    public void test_craneRightEdgeOfBlockA1_menWorkingLeftT1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        // The crane is at A1 row 10 and the men are at A1 row 4 to its left, so everything before
        // row 5 is unreachable.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        yard.withMenWorking(builder.stack("A1", 4, 1));
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        IRtgCrane crane = (IRtgCrane) Iterables.getOnlyElement(model.getCranes());
        // The crane keeps A1 and T1 rows 5 to 10 plus the whole A2 and T2 blocks beyond them, for
        // 4 ranges.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 4);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 5, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("T1", 5, 10));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A2"));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("T2"));
    }

    @Test
    public void test_craneMiddleOfBlockA1_insideMenWorkingA1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        // The men are placed at the crane's own stack, so the crane stands inside the blocked
        // area.
        yard.withMenWorking(builder.stack("A1", 5, 1));

        // The expectation on RtgObstacleComponent's WARN message is registered before the model is
        // written and the provider runs. The warning raised during the run is therefore matched
        // against it.
        _loggers.expect(RtgObstacleComponent.class)
                .withMessage("crane is in an area blocked by obstacle, and cannot be considered for scheduling", Level.WARN);
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        // A crane inside an obstacle is left out of the model entirely, so the crane list is empty
        // instead of holding a crane with no ranges.
        Assert.assertTrue(model.getCranes().isEmpty());
    }

    @Test
    public void test_craneMiddleOfBlockA1_insideMenWorkingT1()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        // This is the same inside case, with the marker in T1 row 5 instead of A1. It produces the
        // same warning and the same empty crane list.
        yard.withMenWorking(builder.stack("T1", 5, 1));

        _loggers.expect(RtgObstacleComponent.class)
                .withMessage("crane is in an area blocked by obstacle, and cannot be considered for scheduling", Level.WARN);
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), getTransformedConfigProvider(_transformation));
        Assert.assertTrue(model.getCranes().isEmpty());
    }

    @Test
    public void testCraneBetweenOfflineCranes()
    {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        YardModel yard = builder.yard();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        // The first crane is the only one with no status set. The next two are marked UNAVAIL and
        // placed at A1 row 4 and T1 row 6, one on each side of row 5.
        builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)
                .withLastKnownPosition(builder.stack("A1", 4, 1));
        builder.createCrane().coveringEntireLane()
                .withProperty(IRtgCrane.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)
                .withLastKnownPosition(builder.stack("T1", 6, 1));

        harness().writeModel(builder);

        RtgSequencerTestConfigProvider configProvider = getTransformedConfigProvider(_transformation);
        // This flag makes the UNAVAIL cranes act as obstacles. The transform component is already
        // in the config before the flag is set.
        configProvider.setOfflineCranesAsObstacles(true);

        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(), configProvider);
        // get(0) is checked against the crane at row 5: its expected range is the row between the
        // two offline cranes.
        IRtgCrane crane = model.getCranes().get(0);
        // With the offline cranes at rows 4 and 6 acting as obstacles, only row 5 of A1 and of T1
        // remains, which mirrors the two-sided men-working case.
        RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.row("A1", 5));
        RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.row("T1", 5));
    }

    /**
     * Gets the test {@link RtgSequencerTestConfigProvider} and inserts, after the lane component, a component that composes
     * the given transformation into the coordinate transform of the RtgDataReader flow.
     *
     * @param inTransformation -- See {@link #_transformation}.
     * @return The config provider.
     */
    static RtgSequencerTestConfigProvider getTransformedConfigProvider(final AffineTransformation inTransformation)
    {
        // Each call starts from a new test config and adds one extra component to its chain. Tests
        // can still change the returned provider afterwards, as testCraneBetweenOfflineCranes
        // does.
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

        final AffineTransformation transform = inTransformation;
        // The anonymous component captures transform and applies it every time the chain runs.
        // Placing it after RtgLaneComponent fixes its position in the chain, so components placed
        // after it read the composed value.
        configProvider.insertComponentAfter(RtgLaneComponent.class, new IRtgDataProviderComponent()
        {
            @Override
            public void run(IRtgDataProviderContext inContext)
            {
                RtgMixin.LOGGER.debug("transforming coordinate system: " + transform);
                // The component reads the transform already in the context and builds on it rather
                // than replacing it.
                final AffineTransformation prior = (AffineTransformation) inContext.findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
                // In JTS, prior.compose(transform) applies prior first and then transform. With
                // the reflection parameter, a point mapped by prior to (5, 2) ends at (-5, 2).
                // With the identity parameter, the result maps points exactly as prior does.
                final AffineTransformation newTransform = prior.compose(transform);
                // The composed transform is stored under the same key it was read from, so later
                // steps see the mirrored coordinates.
                inContext.putValue(IRtgDataProviderContext.COORDINATE_TRANSFORM, newTransform);
            }
        });

        // This returns the same provider instance, which now holds the inserted component.
        return configProvider;
    }
}
