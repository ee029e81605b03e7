package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.talbero.yard.business.layout.IBlockRange;

import org.jetbrains.annotations.NotNull;

/**
 * Share of one demand source assigned to one stowage block range.
 */
public class DemandRange {
    private final IDemandSource _demandSource;
    private final IBlockRange _blockRange;
    private final double _demand;

    /**
     * @param inDemand       > 0.0
     */
    public DemandRange(@NotNull final IDemandSource inDemandSource,
                       @NotNull final IBlockRange inBlockRange,
                       final double inDemand) {
        // Demand must lie in (0, source demand]; zero or negative shares are rejected rather than
        // skipped.
        Preconditions.checkArgument(inDemand > 0.0, "demand must be greater than 0.0");
        Preconditions.checkArgument(inDemand <= inDemandSource.getDemand(), "demand cannot exceed demand source");
        // A transfer-zone range fails here with IllegalArgumentException.
        Preconditions.checkArgument(inBlockRange.isStowageBlock(), "demand cannot be distributed to a transfer zone");
        _demandSource = Preconditions.checkNotNull(inDemandSource);
        _blockRange = Preconditions.checkNotNull(inBlockRange);
        _demand = inDemand;
    }

    /**
     * @return the demand source object, giving access to the hint about how this demand
     *         was arrived at.
     */
    public IDemandSource getDemandSource() {
        return _demandSource;
    }

    /**
     * @return the time frame of the demand source.
     */
    public DemandTimeFrame getTimeFrame() {
        // May be null if the source's time frame was never set.
        return _demandSource.getTimeFrame();
    }

    /**
     * @return the block range to which this demand belongs.
     */
    public IBlockRange getBlockRange() {
        return _blockRange;
    }

    /**
     * @return the demand allocated to the specified block range.
     */
    public double getDemand() {
        return _demand;
    }

    /**
     * @return get the priority multiplier for this demand
     */
    public double getPriorityMultiplier() {
        return getDemandSource().getPriorityMultiplier();
    }


    /**
     * Delegates every field except demand to the source, so any unset source values print as null.
     */
    public String getSummaryString() {
        return
                "DemandSource:'" +
                        getDemandSource().getDescription() +
                        "' MoveKind:'" +
                        getDemandSource().getMoveKind() +
                        "' Confidence:'" +
                        getDemandSource().getConfidence() +
                        "' Priority Multiplier:'" +
                        getDemandSource().getPriorityMultiplier() +
                        "' Demand:'" +
                        getDemand() + "'";
    }

    @Override
    public String toString() {
        return "DemandRange{" +
                "_demandSource=" + _demandSource +
                ", _blockRange=" + _blockRange +
                ", _demand=" + _demand +
                '}';
    }
}
