package com.talbero.control.portal.optimization.ycbalancer.rise;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerLane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.optimization.rise.problem.ProblemData;

import java.io.Serializable;
import java.util.Comparator;

/**
 *  <p> This class contains the problem data for the YC Balancer service. </p>
 */
public class YcBalancerProblemData implements ProblemData, Serializable {

    final IYcBalancerModel _model;
    final IYcBalancerCrane[] _cranes;
    final IYcBalancerBlock[] _blocks;
    final IYcBalancerLane[] _lanes;

    /**
     * Creates problem data using the given model
     *
     * @param inModel model
     */
    public YcBalancerProblemData(IYcBalancerModel inModel) {
        _model = inModel;
        _cranes = createCraneArray(inModel);
        _blocks = createBlockArray(inModel);
        _lanes = createLaneArray(inModel);
    }

    /**
     * Creates an array of the cranes in the model, assigning each crane without an index its array position
     *
     * @param inModel model
     * @return array of cranes
     */
    static IYcBalancerCrane[] createCraneArray(IYcBalancerModel inModel) {
        // Array order follows getCranes() iteration. Cranes with a negative index get their slot,
        // so afterwards every crane's index equals its array position; a preset index that
        // disagrees throws IllegalArgumentException.
        IYcBalancerCrane[] arr = inModel.getCranes().toArray(new IYcBalancerCrane[0]);
        for (int i = 0; i < arr.length; i++) {
            IYcBalancerCrane crane = arr[i];

            // corner case - cranes could be created with an index. let's make sure if we do that its
            // done correctly
            if (crane.getIndex() < 0) {
                crane.setIndex(i);
            } else {
                Preconditions.checkArgument(i == crane.getIndex(), "illegal crane index");
            }
        }
        return arr;
    }

    /**
     * After sorting, indices must be exactly 0..n-1 with no gap or duplicate, e.g. indices {0, 2}
     * fail at slot 1.
     */
    static IYcBalancerBlock[] createBlockArray(IYcBalancerModel inModel) {
        IYcBalancerBlock[] arr = inModel.getBalancerBlocks()
                .values()
                .stream()
                .sorted(Comparator.comparingInt(IYcBalancerBlock::getIndex))
                .toArray(IYcBalancerBlock[]::new);

        for (int i = 0; i < arr.length; i++) {
            Preconditions.checkArgument(i == arr[i].getIndex(), "illegal block index");
        }

        return arr;
    }

    /**
     * Sorted by index only; unlike blocks, gaps or duplicate lane indices are not rejected.
     */
    static IYcBalancerLane[] createLaneArray(IYcBalancerModel inModel) {
        return inModel.getBalancerLanes()
                .values()
                .stream()
                .sorted(Comparator.comparingInt(IYcBalancerLane::getIndex))
                .toArray(IYcBalancerLane[]::new);
    }

    public IYcBalancerModel getModel() {
        return _model;
    }

    /**
     * Returns the internal array itself; slot i holds the crane whose index is i.
     */
    public IYcBalancerCrane[] getCranes() {
        return _cranes;
    }

    public IYcBalancerBlock[] getBlocks() {
        return _blocks;
    }

    public IYcBalancerLane[] getLanes() {
        return _lanes;
    }

    public int getCraneCount() {
        return _cranes.length;
    }

    public int getBlockCount() {
        return _blocks.length;
    }

    public int getLaneCount() {
        return _lanes.length;
    }

    /**
     * At least one per time frame, or two per crane if that is more, e.g. 6 frames and 4 cranes
     * give max(6, 8) = 8.
     */
    public int getMaxExpectedTransitions() {
        return Math.max(DemandTimeFrame.count(), getCraneCount() * 2);
    }
}
