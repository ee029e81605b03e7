/*
 * Holds the balancer's view of one yard crane: its fixed name and key, last known position,
 * capacity, an optional further key and a list of blocks pinned to it. Name and key are checked
 * for null at construction, the index is write-once, and capacity must not be negative. A typed
 * map is exposed through HasTypedMap for extra per-crane values.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class BasicYcBalancerCrane implements HasTypedMap, IYcBalancerCrane {

    protected final TypedMap _typedMap = TypedMap.create();
    protected final String _cheName;
    protected final Long _cheGkey;
    protected ICoordinate _lastKnownPosition;
    protected double _capacity;
    /**
     * -1 until setIndex assigns it.
     */
    private int _index = -1;
    protected Optional<Long> _lcpGkey = Optional.empty();
    /**
     * An empty immutable list until setPinnedBlocks replaces it with a mutable copy.
     */
    protected List<IYcBalancerBlock> _pinnedBlocks = ImmutableList.of();

    public BasicYcBalancerCrane(String inCheName, Long inCheGkey) {
        _cheName = Preconditions.checkNotNull(inCheName);
        _cheGkey = Preconditions.checkNotNull(inCheGkey);
    }

    @Override
    public String getCheName() {
        return _cheName;
    }

    @Override
    public Long getCheGkey() {
        return _cheGkey;
    }

    @Override
    public ICoordinate getLastKnownPosition() {
        return _lastKnownPosition;
    }

    @Override
    public void setLastKnownPosition(ICoordinate inCoordinate) {
        _lastKnownPosition = inCoordinate;
    }

    @Override
    public int getIndex() {
        return _index;
    }

    @Override
    public void setIndex(int inIndex) {
        Preconditions.checkArgument(inIndex >= 0);
        // Write-once like the block index: the first non-negative value is kept, and later calls
        // must repeat it.
        if (_index < 0) {
            _index = inIndex;
        } else {
            Preconditions.checkArgument(inIndex == _index, "cannot change index after it has been set");
        }
    }

    @Override
    public void setPinnedBlocks(List<IYcBalancerBlock> inPinnedBlocks) {
        // The copy means later changes to the caller's list don't reach this crane; the getter
        // returns this copy without wrapping it.
        _pinnedBlocks = new ArrayList<>(inPinnedBlocks);
    }

    @Override
    public List<IYcBalancerBlock> getPinnedBlocks() {
        return _pinnedBlocks;
    }

    public TypedMap getTypedMap() {
        return _typedMap;
    }

    @Override
    public double getCraneCapacity() {
        return _capacity;
    }

    @Override
    public void setCraneCapacity(double inCraneCapacity) {
        // Rejects negative values; NaN also fails the check, because any comparison with NaN is
        // false.
        Preconditions.checkArgument(inCraneCapacity >= 0);
        _capacity = inCraneCapacity;
    }

    @Override
    public Optional<Long> getLcpGkey() {
        return _lcpGkey;
    }

    @Override
    public void setLcpGkey(Long inLcpGkey) {
        // Optional.of throws on null, so once set, the key can be replaced but never cleared.
        _lcpGkey = Optional.of(inLcpGkey);
    }

    @Override
    public String toString() {
        return "YcBalancerCrane{" +
                "_cheName='" + _cheName + '\'' +
                '}';
    }
}
