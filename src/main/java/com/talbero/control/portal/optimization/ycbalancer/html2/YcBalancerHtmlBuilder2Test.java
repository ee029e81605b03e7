/*
 * Builds a small yard model with two cranes and two demand sources, runs the balancer search on it
 * and writes the resulting HTML report to disk. It serves as a smoke test: nothing about the
 * file's contents is asserted.
 */
package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.yard.testharness.YardModelFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;

/**
 * Confidence test for {@link YcBalancerHtmlBuilder2}
 *
 */
public class YcBalancerHtmlBuilder2Test extends BaseN4Test implements YcBalancerMixin {

    /**
     * Overrides the mixin's hook to write the report to build/testresults/<test name>.html, after
     * checking that the model holds both solutions. An IOException from the write is rethrown as
     * UncheckedIOException, so the method needs no throws clause.
     */
    @Override
    public File writeHtmlFile(RiseTestShell inShell) {
        YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.getProblemData();
        IYcBalancerModel model = problemData.getModel();

        Preconditions.checkNotNull(model.getBaselineSolution(), "baselineSolution cannot be null");
        Preconditions.checkNotNull(model.getRecommendedSolution(), "recommendedSolution cannot be null");

        String filename = getTestName() + ".html";
        File outputDir = new File("build/testresults");
        File targetFile = new File(outputDir, filename);

        try {
            new YcBalancerHtmlBuilder2(inShell)
                    .write(targetFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return targetFile;
    }

    @Test
    public void testYcBalancerRiseShell() throws Exception {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        // Each crane's last known position is a stack in a different block, and that block decides
        // which lane the crane is counted under in the summary table.
        builder.createCrane()
                .withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane()
                .withLastKnownPosition(builder.stack("A2", 1, 1));

        // A demand of 5 in T0 is spread over a stack range and a row of A1 and over the whole of
        // A2, with the values 1, 1 and 3 passed for those ranges. A second source of 6 in T1
        // covers block B1, so the report has demand in two time frames.
        builder.createDemandSource(5)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.stack("A1", 1, 2), 1)
                .distributeToRange(builder.row("A1", 5), 1)
                .distributeToRange(builder.block("A2"), 3);

        builder.createDemandSource(6)
                .withTimeFrame(DemandTimeFrame.T1)
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .distributeToRange(builder.block("B1"));

        RiseTestShell shell = createYcBalancerShell(builder);

        // writeHtmlFile requires both solutions to be set in the model, and here they are expected
        // to come from this search run.
        runSearch(shell);

        writeHtmlFile(shell);

    }
}
