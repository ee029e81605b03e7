/*
 * Collects the demand ranges produced by distribution, in the order they were added, and tracks
 * the distinct sources behind them. Lookups return read-only views or a fresh filtered list, each
 * keeping insertion order.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlockRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DemandProfile implements IDemandProfile {
    // TODO: do we really need a list? It may be convenient to have the next two retrievals return the same order.
    private final List<DemandRange> _demand = new ArrayList<>(128);
    /**
     * Identity-based set: adding the same source twice stores it once, while two distinct but
     * equal sources are both kept.
     */
    private final Set<IDemandSource> _sources = Collections.newSetFromMap(new IdentityHashMap<>(128));

    @Override
    public Collection<DemandRange> getAllDemandRanges() {
        // Read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableCollection(_demand);
    }

    @Override
    public void addDemandRange(final DemandRange inDemandRange) {
        _demand.add(inDemandRange);
        _sources.add(inDemandRange.getDemandSource());
    }

    @Override
    public Collection<DemandRange> findDemandRangesIn(final IBlockRange inBlockRange) {
        // Keeps the ranges that lie within the given block range, by its contains test, in
        // insertion order.
        return _demand.stream()
                .filter(r -> inBlockRange.contains(r.getBlockRange()))
                .collect(Collectors.toList());
    }

    @Override
    public Set<IDemandSource> getAllDemandSources() {
        return Collections.unmodifiableSet(_sources);
    }
}
