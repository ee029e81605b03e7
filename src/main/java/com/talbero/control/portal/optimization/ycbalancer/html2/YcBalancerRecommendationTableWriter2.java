/*
 * Renders one row per crane decision of the recommended solution: the crane's start block, whether
 * it changes lanes, its block in each time frame, and its individual impact. Each decision is
 * wrapped in a Recommendation, which finds the first time frame with no assigned block and treats
 * that frame as the move. Rows are sorted so cranes that move earliest come first, and each
 * Recommendation writes its own cells through the enclosing writer.
 */
package com.talbero.control.portal.optimization.ycbalancer.html2;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.control.rise.visualization2.AbstractDataTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the final results of the Crane Balancer!
 *
 */
public class YcBalancerRecommendationTableWriter2 extends AbstractDataTableWriter {

    public static String PERCENT_FORMAT = " %.1f%%";

    private final IYcBalancerModel _model;

    public YcBalancerRecommendationTableWriter2(RiseShell inShell) {
        YcBalancerProblemData problemData = (YcBalancerProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
        _model = problemData.getModel();
    }

    @Override
    protected void addColumns() {
        addStringColumn("crane");
        addStringColumn("start block");
        addStringColumn("recommendation");

        for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
            addStringColumn(t.name());
        }

        addNumberColumn("crane impact");
    }

    @Override
    protected void addData() {
        // Every element of the decision state array is cast to YcBalancerDv, so a decision of any
        // other type would throw here.
        Arrays.stream(_model.getRecommendedSolution().getDecisionState().array())
                .map(YcBalancerDv.class::cast)
                .map(decision -> new Recommendation(decision))
                .sorted()
                .forEach(Recommendation::writeData);
    }

    /**
     * Declared as an inner class so that writeData can call the enclosing writer's rowStart,
     * addCell and rowEnd.
     */
    class Recommendation implements Comparable<Recommendation> {
        final YcBalancerDv _decision;
        final String _cheName;
        /**
         * Ordinal of the first time frame without an assigned block; Integer.MAX_VALUE means the
         * crane never changes lanes.
         */
        int _firstLaneChange = Integer.MAX_VALUE;

        Recommendation(YcBalancerDv inDecision) {
            _decision = inDecision;
            _cheName = inDecision.getCrane().getCheName();
            findFirstLaneChange();
        }

        private void findFirstLaneChange() {
            _decision.getStartBlock();
            // Scans the frames in order and stops at the first gap, so a crane with no block in T1
            // and in T3 records 1.
            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                IYcBalancerBlock block = _decision.getAssignedBlockAtTime(t);
                if (block == null) {
                    _firstLaneChange = t.ordinal();
                    break;
                }
            }
        }

        private boolean hasLaneChange() {
            return _firstLaneChange != Integer.MAX_VALUE;
        }

        void writeData() {
            DecimalFormat df = new DecimalFormat("0.0%");

            rowStart();
            addCell(_cheName);
            addCell(_decision.getStartBlock().getBlockName());

            String recommendation = hasLaneChange() ? "<b>change lanes</b>" : "none";
            addCell(recommendation);

            for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
                printLocation(t);
            }

            // The crane's impact is read as a Double fraction and shown as a percentage, for
            // example 0.125 becomes "12.5%".
            double percentageImpact = (Double) _decision.getCrane().getValue(IYcBalancerCrane.INDIVIDUAL_IMPACT);
            addCell(df.format(percentageImpact));

            rowEnd();
        }

        /**
         * A frame with a block shows the block's name. A frame without one is treated as the move
         * step and shows the lane and block assigned in the following frame, for example "move to
         * lane B: B1".
         */
        void printLocation(DemandTimeFrame inTimeFrame) {
            IYcBalancerBlock block = _decision.getAssignedBlockAtTime(inTimeFrame);
            if (block != null) {
                _decision.getLocationBefore(inTimeFrame.ordinal());

                addCell(block.getBlockName());
            }

            if (block == null) {
                IYcBalancerBlock nextBlock = _decision.getAssignedBlockAtTime(DemandTimeFrame.VALUES[inTimeFrame.ordinal() + 1]);
                addCell("<b>move to lane " + nextBlock.getLaneName() + ": " + nextBlock.getBlockName() + "</b>");
            }
        }

        @Override
        public int compareTo(@NotNull Recommendation inOther) {
            // Cranes are ordered by the frame of their first lane change, so a crane moving in T0
            // comes before one moving in T1, and cranes that never move sort last. Ties are broken
            // by crane name.
            int comparison = Integer.compare(_firstLaneChange, inOther._firstLaneChange);
            if (comparison != 0) {
                return comparison;
            }

            return _cheName.compareTo(inOther._cheName);
        }
    }
}
