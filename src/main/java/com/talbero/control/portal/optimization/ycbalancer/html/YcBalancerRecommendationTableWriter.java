/*
 * Produces one row per crane decision in the recommended solution. Each row shows the crane name,
 * start block, whether the crane changes lanes, its assigned block or move target in each time
 * frame, and its individual impact as a percentage. Each decision is wrapped in a Recommendation
 * that finds the first time frame without an assigned block, which marks a lane change. Rows are
 * ordered by that frame, with cranes that do not change lanes last, then by crane name.
 */
package com.talbero.control.portal.optimization.ycbalancer.html;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Class {@code YcBalancerRecommendationTableWriter} writes a table of the moves recommended by the optimization
 * problem.
 */
public class YcBalancerRecommendationTableWriter extends AbstractGoogleTableWriter {

  /**
   * Adds a leading space and a literal percent sign: 12.5 prints as " 12.5%".
   */
  public static String PERCENT_FORMAT = " %.1f%%";
  private final IYcBalancerModel _model;

  public YcBalancerRecommendationTableWriter(RiseShell inShell) {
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
    // Every element of the decision state is cast to YcBalancerDv, so the state must hold only
    // balancer decisions.
    Arrays.stream(_model.getRecommendedSolution().getDecisionState().array())
            .map(YcBalancerDv.class::cast)
            .map(decision -> new Recommendation(decision))
            .sorted()
            .forEach(Recommendation::writeData);
  }

  class Recommendation implements Comparable<Recommendation> {
    final YcBalancerDv _decision;
    final String _cheName;
    /**
     * Ordinal of the first time frame with no assigned block. Integer.MAX_VALUE means there is
     * none, which also sorts such cranes after every crane that changes lanes.
     */
    int _firstLaneChange = Integer.MAX_VALUE;

    Recommendation(YcBalancerDv inDecision) {
      _decision = inDecision;
      _cheName = inDecision.getCrane().getCheName();
      findFirstLaneChange();
    }

    private void findFirstLaneChange() {
      _decision.getStartBlock();
      for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
        IYcBalancerBlock block = _decision.getAssignedBlockAtTime(t);
        if (block == null) {
          // crane is moving to next lane
          _firstLaneChange = t.ordinal();
          break;
        }
      }
    }

    private boolean hasLaneChange() {
      return _firstLaneChange != Integer.MAX_VALUE;
    }

    void writeData() {
      rowStart();
      addStringCell(_cheName);
      addStringCell(_decision.getStartBlock().getBlockName());
      String recommendation = hasLaneChange() ? "<b>change lanes</b>" : "none";
      addStringCell(recommendation);
      for (DemandTimeFrame t : DemandTimeFrame.VALUES) {
        printLocation(t);
      }
      // The crane's INDIVIDUAL_IMPACT value is cast to Double and scaled; for example, 0.125
      // becomes 12.5.
      double percentageImpact =
              ((Double)_decision.getCrane().getValue(IYcBalancerCrane.INDIVIDUAL_IMPACT))
                      * 100.0;
      addNumberCellWithFormat(percentageImpact, PERCENT_FORMAT);
      rowEnd();
    }

    void printLocation(DemandTimeFrame inTimeFrame) {
      IYcBalancerBlock block = _decision.getAssignedBlockAtTime(inTimeFrame);

      if (block != null) {
        _decision.getLocationBefore(inTimeFrame.ordinal());
        addStringCell(block.getBlockName());
      }

      // no assigned block means the crane is moving to the block of the next time frame
      if (block == null) {
        // The cell for a moving frame names the lane and block assigned in the following frame.
        // For example, if frame 1 has no block, its cell shows frame 2's destination.
        IYcBalancerBlock nextBlock = _decision.getAssignedBlockAtTime(DemandTimeFrame.VALUES[inTimeFrame.ordinal()+1]);
        addStringCell("<b>move to lane " + nextBlock.getLaneName() + ": " + nextBlock.getBlockName() + "<b>");
      }
    }

    @Override
    public int compareTo(@NotNull Recommendation inOther) {
      // Earlier lane changes sort first. Ties, including all cranes without a change, fall back to
      // crane name.
      int comparison = Integer.compare(_firstLaneChange, inOther._firstLaneChange);
      if (comparison != 0) {
        return comparison;
      }
      return _cheName.compareTo(inOther._cheName);
    }
  }

}
