/*
 * Ties one yard block to its coverage function and demand inside the balancer model, along with
 * lane membership and several indices. The constructor pulls the demand from the coverage
 * function, and the block from that demand, once, so all three stay consistent. Index and lane can
 * each be set only once, while the crane limit and vertex index may be changed freely. Lane
 * comparison works on interned name references.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.talbero.yard.business.layout.IBlock;

public class BasicYcBalancerBlock implements IYcBalancerBlock {

    private final IBlockCoverageFunction _coverageFunction;
    private final IBlockDemand _blockDemand;
    private final String _laneName;
    private final IBlock _block;
    /**
     * Holds Integer.MAX_VALUE until setCraneLimit is called.
     */
    private int _craneLimit = Integer.MAX_VALUE;
    /**
     * -1 means not yet assigned; the lane index and vertex index use the same marker.
     */
    private int _index = -1;
    private IYcBalancerLane _lane;
    private int _laneIndex = -1;
    private int _vertexIndex = -1;

    public BasicYcBalancerBlock(IBlockCoverageFunction inCoverageFunction, String inLaneName) {
        _coverageFunction = inCoverageFunction;
        _blockDemand = inCoverageFunction.getBlockDemand();
        _block = _blockDemand.getBlock();
        // Interning lets isSameLane compare names by reference; a null lane name throws here.
        _laneName = inLaneName.intern();
    }

    @Override
    public int getIndex() {
        return _index;
    }

    @Override
    public void setIndex(int inIndex) {
        Preconditions.checkArgument(inIndex >= 0);
        // Write-once: the first non-negative value is stored, and later calls pass only if they
        // repeat that same value.
        if (_index < 0) {
            _index = inIndex;
        } else {
            Preconditions.checkArgument(inIndex == _index, "cannot change index after it has been set");
        }
    }

    @Override
    public IBlock getBlock() {
        return _block;
    }

    @Override
    public Long getBlockGkey() {
        return _block.getBlockGkey();
    }

    @Override
    public int getCraneLimit() {
        return _craneLimit;
    }

    @Override
    public void setCraneLimit(int inLimit) {
        _craneLimit = inLimit;
    }

    @Override
    public IBlockDemand getDemand() {
        return _blockDemand;
    }

    @Override
    public IBlockCoverageFunction getCoverageFunction() {
        return _coverageFunction;
    }


    @Override
    public boolean isSameBlock(IYcBalancerBlock inOther) {
        // Identity, not equality: two wrappers around the same yard block count as different
        // blocks here.
        return inOther == this;
    }

    @Override
    public boolean isSameLane(IYcBalancerBlock inOther) {
        // The reference comparison holds only when the other block's lane name is also interned,
        // as this class does in its constructor.
        return inOther.getLaneName() == _laneName;
    }

    @Override
    public String getLaneName() {
        return _laneName;
    }

    @Override
    public String getBlockName() {
        return _block.getBlockName();
    }

    @Override
    public void setLane(IYcBalancerLane inLane) {
        // Setting the same lane again is allowed, a different one fails, and null is rejected
        // right after.
        Preconditions.checkState(_lane == null || _lane == inLane, "lane has already been set");
        _lane = Preconditions.checkNotNull(inLane);
        // The lane's index is copied now, so getLaneIndex reports the index the lane had at this
        // call.
        _laneIndex = inLane.getIndex();

    }

    @Override
    public IYcBalancerLane getLane() {
        return _lane;
    }

    @Override
    public int getLaneIndex() {
        return _laneIndex;
    }

    @Override
    public int getVertexIndex() {
        return _vertexIndex;
    }

    @Override
    public void setVertexIndex(int inIndex) {
        _vertexIndex = inIndex;
    }

    @Override
    public String toString() {
        return "YcBalancerBlock{" +
                "_block=" + _block.getBlockName() +
                '}';
    }

}
