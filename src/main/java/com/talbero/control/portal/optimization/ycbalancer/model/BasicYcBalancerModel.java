/*
 * Holds the inputs and results of one YC Balancer planning run: the block layout, demand profile
 * and values, cranes, stowage blocks, ordered lanes, transition costs, and the baseline and
 * recommended solutions. The layout, demand profile, demand values and both solutions are
 * write-once, and each of their setters rejects null and throws IllegalStateException if called a
 * second time. Cranes sit in a list with a gkey index that is rebuilt during lookup, and crane
 * pinning goes through that lookup.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.ZeroTransitionCost;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.business.layout.IBlockGroupLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A basic implementation of a IYcBalancerModel. This class contains
 * all of the relevant data for a YC Balancer model, as long as the block layout remains unchanged.
 * <p>
 * Model consists of:
 * - YC Block Layout for all stowage blocks:
 * - YC objects;
 * - demand objects;
 * - reference date for start of YC Balancer planning window
 */
public class BasicYcBalancerModel implements IYcBalancerModel, HasTypedMap {
    /**
     * Extra typed properties, handed out live through getTypedMap.
     */
    protected final TypedMap _typedMap = TypedMap.create();

    protected final Date _refDate;

    protected IBlockGroupLayout _layout;
    protected IDemandProfile _demandProfile;
    protected IDemandValues _demandValues;
    protected final List<IYcBalancerCrane> _cranes = new ArrayList<>();
    /**
     * Gkey index over _cranes; findCraneByGkey rebuilds it whenever its size differs from the size
     * of the list.
     */
    protected final Map<Long, IYcBalancerCrane> _craneMap = new HashMap<>(); // lazily constructed
    protected final Map<String, IYcBalancerBlock> _blocks = new HashMap<>();
    /**
     * Insertion order equals lane index order, because addBalancerLane only accepts the next
     * index.
     */
    protected final Map<String, IYcBalancerLane> _lanes = new LinkedHashMap<>();
    /**
     * Both costs start as ZeroTransitionCost, so their getters never return null, even before a
     * setter runs.
     */
    protected IYcTransitionCosts _travelCosts = new ZeroTransitionCost();
    protected IYcTransitionCosts _configurationCosts = new ZeroTransitionCost();

    protected ListMultimap<Long, IYcBalancerBlock> _pinnedCranes = ArrayListMultimap.create();
    protected Solution _baselineSolution;
    protected Solution _recommendedSolution;


    /**
     * The reference date defaults to the current date, truncated to whole seconds.
     */
    public BasicYcBalancerModel() {
        // Truncates to whole seconds, so 5123 ms becomes 5 s and then 5000 ms.
        long epochSec = System.currentTimeMillis() / 1000;
        _refDate = new Date(epochSec * 1000);
    }

    public TypedMap getTypedMap() {
        return _typedMap;
    }

    @Override
    public IBlockGroupLayout getLayout() {
        return _layout;
    }

    @Override
    public void setLayout(@NotNull final IBlockGroupLayout inLayout) {
        // The state check runs before the null check, so a null first call throws
        // NullPointerException and leaves the layout unset; the other write-once setters behave
        // the same way.
        Preconditions.checkState(_layout == null, "block group layout has already been set");
        _layout = Preconditions.checkNotNull(inLayout);
    }

    @Override
    public IDemandProfile getDemandProfile() {
        return _demandProfile;
    }

    @Override
    public void setDemandProfile(@NotNull final IDemandProfile inProfile) {
        Preconditions.checkState(_demandProfile == null, "demand profile has already been set");
        _demandProfile = Preconditions.checkNotNull(inProfile);
    }

    @Override
    public IDemandValues getDemandValues() {
        return _demandValues;
    }

    @Override
    public void setDemandValues(@NotNull final IDemandValues inDemandValues) {
        Preconditions.checkState(_demandValues == null, "demand values have already been set");
        _demandValues = Preconditions.checkNotNull(inDemandValues);
    }

    @Override
    public List<IYcBalancerCrane> getCranes() {
        // Returns the live list, so anything added through it changes its size and makes the next
        // lookup rebuild the gkey index.
        return _cranes;
    }

    @Override
    public void addCrane(final IYcBalancerCrane inCrane) {
        // No null or duplicate check is made; the gkey index picks up the new crane on the next
        // findCraneByGkey.
        _cranes.add(inCrane);
    }

    @Override
    @Nullable
    public IYcBalancerCrane findCraneByGkey(final Long inGkey) {
        // The sizes differ after any addCrane, so the index is rebuilt from scratch. If two cranes
        // share a gkey, the later one in the list wins, the map stays smaller than the list, and
        // the rebuild repeats on every lookup.
        if (_craneMap.size() != _cranes.size()) {
            _craneMap.clear();
            _cranes.stream().forEach(c -> {
                IYcBalancerCrane crane = _craneMap.put(c.getCheGkey(), c);
            });
        }

        // Returns null when no crane carries this gkey.
        return _craneMap.get(inGkey);
    }

    @Override
    public Date getReferenceDate() {
        return _refDate;
    }

    @Override
    public void addBalancerBlock(@NotNull final IYcBalancerBlock inBlock) {
        // A non-stowage block throws IllegalStateException rather than IllegalArgumentException.
        Preconditions.checkState (inBlock.getBlock().isStowageBlock());
        // Keyed by block name, so a second block with the same name replaces the first.
        _blocks.put(inBlock.getBlock().getBlockName(), inBlock);
    }

    @Override
    public Map<String, IYcBalancerBlock> getBalancerBlocks() {
        return _blocks;
    }

    @Override
    public void addBalancerLane(@NotNull final IYcBalancerLane inLane) {
        Preconditions.checkNotNull(inLane);
        // Lanes must arrive with indexes 0, 1, 2 and so on. A duplicate name replaces its entry
        // without growing the map, so the next lane must repeat that index.
        Preconditions.checkArgument(inLane.getIndex() == _lanes.size());
        _lanes.put(inLane.getLaneName(), inLane);
    }

    @Override
    public Map<String, IYcBalancerLane> getBalancerLanes() {
        return _lanes;
    }

    @Override
    public Solution getBaselineSolution() {
        return _baselineSolution;
    }

    @Override
    public void setBaselineSolution(@NotNull final Solution inSolution) {
        Preconditions.checkState(_baselineSolution == null, "baseline solution has already been set");
        _baselineSolution = Preconditions.checkNotNull(inSolution);
    }

    @Override
    public Solution getRecommendedSolution() {
        return _recommendedSolution;
    }

    @Override
    public void setRecommendedSolution(@NotNull final Solution inSolution) {
        Preconditions.checkState(_recommendedSolution == null, "recommended solution has already been set");
        _recommendedSolution = Preconditions.checkNotNull(inSolution);
    }

    @Override
    @NotNull
    public IYcTransitionCosts getTravelCosts() {
        return _travelCosts;
    }

    @Override
    public void setTravelCosts(@NotNull final IYcTransitionCosts inTravelCosts) {
        // Unlike the write-once setters, the costs may be replaced any number of times, but never
        // with null.
        _travelCosts = Preconditions.checkNotNull(inTravelCosts);
    }

    @Override
    @NotNull
    public IYcTransitionCosts getConfigurationCosts() {
        return _configurationCosts;
    }

    @Override
    public void setConfigurationCosts(@NotNull final IYcTransitionCosts inConfigurationCosts) {
        _configurationCosts = Preconditions.checkNotNull(inConfigurationCosts);
    }

    @Override
    public void pinCraneInModel(@NotNull final Long inCraneGkey, @NotNull final List<IYcBalancerBlock> inPinnedBlocks) {
        final IYcBalancerCrane craneToPin = this.findCraneByGkey(inCraneGkey);
        // An unknown gkey is ignored silently; the pinned blocks are stored on the crane, not in
        // this model.
        if (craneToPin != null) {
            craneToPin.setPinnedBlocks(inPinnedBlocks);
        }
    }
}
