package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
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
 * Tests how men working in the yard restrict the ranges a single-WI crane
 * may work in, under different coordinate system transformations.
 */
@SuppressWarnings("Duplicates")
@RunWith(Parameterized.class)
public class RtgObstacleComponentSingleWiSaTestSuite extends BaseN4Test
    implements SingleWiRtgMixin {

  /**
   * Every test runs once per transformation, so each expected range must hold whether row x-values
   * rise left to right or are mirrored.
   */
  @Parameterized.Parameter(0)
  public AffineTransformation _transformation;

  @Parameterized.Parameters
  public static Object[] getParameters() {
    // Identity keeps the yard layout as it is; reflectionInstance(0, 1) mirrors about the y axis
    // (x becomes -x), so "left" and "right" of the crane swap in model coordinates.
    return new Object[] {
        new AffineTransformation(), // identity transformation
        AffineTransformation.reflectionInstance(0, 1) // invert x values
    };
  }

  @Test
  public void test_craneMiddleOfBlockA1_menWorkingLeftA1() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    // The crane starts in A1 row 5 and could otherwise reach every row of the lane, so any range
    // lost in these tests is lost to the men working.
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working in a row to the left of the crane position
    yard.withMenWorking(builder.stack("A1", 1, 1));

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model.getCranes()); // if not, only one crane was expected
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 3); //there will be 3 (sub)ranges
      // one range is rows 2 through 10 (row 1 removed because it contained men)
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 2, 10));
      // next range is rows 1 through 10 for the A2 block
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 10));
    }
  }

  @Test
  public void test_craneMiddleOfBlockA1_menWorkingRightA1() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working in a row to the right of the crane position
    yard.withMenWorking(builder.stack("A1", 8, 1));

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model.getCranes()); // if not, only one crane was expected
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2); //there will be 2 (sub)ranges
      // one range is the rows before the row containing men working
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 1, 7));
    }
  }

  @Test
  public void test_craneMiddleOfBlockA1_menWorkingRightA2() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working in a row of the next block
    yard.withMenWorking(builder.row("A2", 3));

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model.getCranes()); // if not, only one crane was expected
      // Men in A2 row 3 leave A2 rows 1-2 reachable; rows 3-10 of A2 are lost because the crane
      // cannot travel past the men.
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 3); //there will be 3 (sub)ranges
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 2));
    }
  }

  @Test
  public void test_craneMiddleOfBlockA1_menWorkingRightA2_leftEdge() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working in the first row of the next block
    yard.withMenWorking(builder.row("A2", 1));

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model.getCranes()); // if not, only one crane was expected
      // Men in A2 row 1 leave no reachable rows in A2, so the only asserted range is the whole of
      // A1.
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
    }
  }

  @Test
  public void test_craneMiddleOfBlockA1_menWorkingRightA2_rightEdge() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working in the last row of the next block
    yard.withMenWorking(builder.stack("A2", 10, 1));

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model.getCranes()); // if not, only one crane was expected
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 3); //there will be 3 (sub)ranges
      // one range is the whole A1 block
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.block("A1"));
      // next range is rows 1 through 9 for the A2 block (row 10 removed because it contained men)
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A2", 1, 9));
    }
  }

  @Test
  public void test_craneMiddleOfBlockA1_menWorkingLeftAndRightA1() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working in the rows directly adjacent to the crane position
    yard.withMenWorking(builder.stack("A1", 4, 1));
    yard.withMenWorking(builder.stack("A1", 6, 1));

    harness().writeModel(builder);
    IRtgModel model2 = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model2.getCranes());
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2);
      // With men in rows 4 and 6 on both sides, the crane is confined to its own row 5.
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.row("A1", 5));
    }
  }

  @Test
  public void test_craneLeftEdgeOfBlockA1_menWorkingRightA1() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 1, 1));

    // set the men working in a row to the right of the crane position
    yard.withMenWorking(builder.stack("A1", 4, 1));

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      IRtgCrane crane = Iterables.getOnlyElement(model.getCranes()); // if not, only one crane was expected
      RtgObstacleComponentSaTestSuite.assertCheRangeCount(crane, 2); //there will be 2 (sub)ranges
      // With the crane at the A1 edge and men in row 4, only rows 1-3 stay reachable, the same as
      // the mirrored case of men to the left.
      RtgObstacleComponentSaTestSuite.assertCheRange(crane, yard.rows("A1", 1, 3));
    }
  }

  @Test
  public void test_craneMiddleOfBlockA1_insideMenWorkingA1() {
    RtgModelBuilder builder = newBuilderForLaneA();
    YardModel yard = builder.yard();
    builder.createCrane().coveringEntireLane()
        .withLastKnownPosition(builder.stack("A1", 5, 1));

    // set the men working at the crane position
    yard.withMenWorking(builder.stack("A1", 5, 1));

    // The expectation is registered before the run so that the warning logged during
    // runRtgSequencerDataProvider is matched.
    _loggers.expect(RtgObstacleComponent.class)
            .withMessage("crane is in an area blocked by obstacle, and cannot be considered for scheduling",
                         Level.WARN);

    harness().writeModel(builder);
    IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName(),
        getTransformedConfigProvider(_transformation));
    {
      // if crane is in the middle of a location blocked by men working, it should be disabled
      Assert.assertTrue(model.getCranes().isEmpty());
    }
  }

  /**
   * Reconfigures the sequencer config to implicitly transform x & y coordinates
   * according to the input transformation.
   */
  static RtgSequencerTestConfigProvider getTransformedConfigProvider(final AffineTransformation inTransformation) {
    // Starts from the single-WI test config; only the coordinate transform is changed.
    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    // Inserted after RtgLaneComponent so that every component running later sees the composed
    // transform.
    configProvider.insertComponentAfter(RtgLaneComponent.class, new IRtgDataProviderComponent() {
      @Override
      public void run(IRtgDataProviderContext inContext) {
        SingleWiRtgMixin.LOGGER.debug("transforming coordinate system: " + inTransformation);
        AffineTransformation original = inContext.findResource(IRtgDataProviderContext.COORDINATE_TRANSFORM);
        // JTS compose applies inTransformation after the existing transform and updates original
        // in place, returning it.
        AffineTransformation composed = original.compose(inTransformation);
        inContext.putValue(IRtgDataProviderContext.COORDINATE_TRANSFORM, composed);
      }
    });
    return configProvider;
  }
}
