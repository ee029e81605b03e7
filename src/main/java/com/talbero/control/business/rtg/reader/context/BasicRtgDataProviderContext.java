/*
 * Holds the per-run state shared by RTG data providers. That state is a typed map of resources
 * (seeded with an obstacle list), a mutable list of candidate moves, an immutable set of current
 * moves, and a per-stack inventory cache. createCandidateMove wraps a move and appends it to the
 * candidate list. setCurrentMoves then takes the given moves out of that list and into the current
 * set, so it belongs after the candidates are created. Stack inventory is queried from the yard
 * once per stack gkey and the same list is reused afterwards.
 */
package com.talbero.control.business.rtg.reader.context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Basic implementation of {@link IRtgDataProviderContext}.
 * Stack inventory looked up through this context is cached per stack gkey.
 */
public class BasicRtgDataProviderContext implements IRtgDataProviderContext {

    private final TypedMap _map;
    private final List<IRtgCandidateMove> _candidateMoves;
    private Collection<IRtgCandidateMove> _currentMoves;
    private final Map<Long, List<UnitFacilityVisit>> _inventory;

    public BasicRtgDataProviderContext() {
        _map = TypedMap.create();
        _candidateMoves = new ArrayList<>();
        _currentMoves = Collections.emptySet();
        _inventory = new HashMap<>();

        // OBSTACLES starts as an empty mutable list so components can add obstacles to it
        // directly.
        _map.putValue(IRtgDataProviderContext.OBSTACLES, new ArrayList<>());
    }

    @Override
    public List<IRtgCandidateMove> getCandidateMoves() {
        // The live internal list is returned, so changes made by callers change the context's
        // candidates.
        return _candidateMoves;
    }

    @Override
    public IRtgCandidateMove createCandidateMove(IRtgMove inMove) {
        RtgCandidateMove candidate = new RtgCandidateMove(inMove);
        _candidateMoves.add(candidate);
        return candidate;
    }

    @Override
    public void setCurrentMoves(Collection<IRtgCandidateMove> inCurrentMoves) {
        // Remove the current moves from the candidate moves collection.
        _candidateMoves.removeAll(inCurrentMoves);
        // The collection is copied, so later changes to the caller's collection do not alter the
        // current moves.
        _currentMoves = ImmutableSet.copyOf(inCurrentMoves);
    }

    @Override
    public Collection<IRtgCandidateMove> getCurrentMoves() {
        return _currentMoves;
    }

    public TypedMap getTypedMap() {
        return _map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UnitFacilityVisit> getInventoryInStack(@NotNull Long inStackGkey) {
        // The first lookup for a gkey stores its result, and every later call returns that same
        // instance. Nothing here removes entries, so inventory changes after the first lookup are
        // not seen.
        return _inventory.computeIfAbsent(inStackGkey, this::findInventory);
    }

    /**
     * The query result is wrapped in an immutable copy before it is cached.
     */
    protected List<UnitFacilityVisit> findInventory(@NotNull Long inStackGkey) {
        return ImmutableList.copyOf(InventoryUtil.findUfvsListForYardStackAscendingTierOrder(inStackGkey));
    }
}
