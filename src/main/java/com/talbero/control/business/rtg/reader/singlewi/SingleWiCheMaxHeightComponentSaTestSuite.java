/*
 * Checks CheMaxHeightComponent under the single-WI configuration. One test runs the sequencer on
 * lane A, where another container sits on top of an intrastack move's source, and reads the
 * heights recorded on the resulting rehandle move. The other test confirms that the component is
 * part of the system config.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.CheMaxHeightComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link CheMaxHeightComponent} in the single WI configuration.
 */
public class SingleWiCheMaxHeightComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    /**
     * Nominal 8'6 container height in millimetres; two stacked give 2 × 2591 = 5182.
     */
    static final long NOM86_HEIGHT_MM = 2591L;

    /**
     * In conjunction with {@link RtgTestUtils#getRtgSequencerSingleWiConfigForSystem()}, a rehandle of a default 8'6 container
     * should record a starting height of 5182mm and an ending height no greater than that.
     */
    @Test
    public void testRehandle() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // The container at tier 2 sits on the move's source at tier 1, so a rehandle is expected
        // before the lift.
        builder.createContainer(builder.coordinate("A1", 1, 1, 2));
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));
        harness().writeModels(builder);

        // Exactly one rehandle and one intrastack move are expected.
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
                .assertMoveCount(1, WaMovePurposeEnum.REHANDLE)
                .assertMoveCount(1, WaMovePurposeEnum.INTRASTACK);

        // The rehandle is found by its move purpose, and the test fails with AssertionError if
        // none exists.
        IRtgCandidateMove rehandleMove = results.getCandidateMoves()
                                                .stream()
                                                .filter(m -> m.getWaMovePurpose().equals(WaMovePurposeEnum.REHANDLE))
                                                .findFirst()
                                                .orElseThrow(AssertionError::new);

        // Equals 2 × NOM86_HEIGHT_MM, the height of the two stacked containers.
        long expectedHeight = 5182L;
        Assert.assertEquals(expectedHeight, rehandleMove.findResource(CheMaxHeightComponent.START_HEIGHT_MM).longValue());
        // The end height is only bounded from above.
        Assert.assertTrue(rehandleMove.findResource(CheMaxHeightComponent.END_HEIGHT_MM).longValue() <= expectedHeight);
    }

    @Test
    public void testComponentIsPresent() {
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
        Assert.assertNotNull(configProvider.getComponent(CheMaxHeightComponent.class));
    }
}
