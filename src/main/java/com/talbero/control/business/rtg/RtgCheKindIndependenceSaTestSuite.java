/*
 * Runs the same intrastack move through sequencing and dispatching once for each CHE kind in
 * parameters(), plus once with null. Each test sets the crane's kind in its own way: one updates
 * the stored Che entity after the model is written, the other sets a builder property before
 * writing. A null parameter skips both updates, so the crane keeps the builder's default. Each run
 * expects one sequenced move and one successful dispatch.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests that sequencing and dispatching of a move work regardless of the CHE kind of the crane.
 */
@RunWith(Parameterized.class)
public class RtgCheKindIndependenceSaTestSuite extends BaseN4Test implements RtgMixin {

    @Parameterized.Parameter(0)
    public CheKindEnum _cheKindEnum;

    /**
     * The name pattern puts the CHE kind, or null, into each test run's name.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(new Object[][] {
                {null},
                {CheKindEnum.RTG},
                {CheKindEnum.RMG},
                {CheKindEnum.ASC},
        });
    }

    @Test
    public void testIntrastackMoveWithDirectUpdate() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1));
        harness().writeModel(builder);

        // The Che entity exists only after writeModel, so the kind and automated flag are changed
        // in a separate session after writing and before the sequencer runs.
        if (_cheKindEnum != null) {
            session().openAndRun(() -> {
                Che che = getEntity(Che.class, crane.getCheGkey());
                che.updateCheKindEnum(_cheKindEnum);
                che.setCheIsAutomated(true);
            });
        }

        RtgSequencerResults seqResults = runRtgSequencer(builder.getLaneName());
        seqResults.assertMoveCount(1);

        runRtgDispatcher().assertOneDispatchSuccess();
    }

    @Test
    public void testIntrastackMoveWithPropertyUpdate() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // For null, no CHE_KIND property is set, so the crane is created as in the default case.
        if (_cheKindEnum == null) {
            builder.createCrane().coveringEntireLane();
        } else {
            builder.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_KIND, _cheKindEnum);
        }
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1));
        harness().writeModel(builder);

        RtgSequencerResults seqResults = runRtgSequencer(builder.getLaneName());
        seqResults.assertMoveCount(1);

        runRtgDispatcher().assertOneDispatchSuccess();
    }

}
