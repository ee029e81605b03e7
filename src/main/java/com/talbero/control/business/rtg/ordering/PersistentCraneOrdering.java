package com.talbero.control.business.rtg.ordering;

import com.google.common.collect.Streams;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the ordered and uncertain cranes in two lists that callers change directly; UncertainCrane
 * extends OrderedCrane, so both lists share the gkey accessor.
 */
public class PersistentCraneOrdering {
    private final List<OrderedCrane> _orderedCranes = new LinkedList<>();
    private final List<UncertainCrane> _uncertainCranes = new LinkedList<>();

    /**
     * Returns always the same instance of the list.
     *
     * @return list of ordered cranes
     */
    public List<OrderedCrane> getOrderedCranes() {
        return _orderedCranes;
    }
    /**
     * Returns always the same instance of the list.
     * @return list of uncertain cranes
     */
    public List<UncertainCrane> getUncertainCranes() {
        return _uncertainCranes;
    }

    /**
     * Removes all crane elements from the lists if the crane is not anymore part of the ordering.
     *
     * @param inActiveCraneGkeys gkeys of the active cranes
     */
    public void removeMissingCranes(Set<Long> inActiveCraneGkeys) {
        _orderedCranes.removeIf(crane -> !inActiveCraneGkeys.contains(crane.getCraneGkey()));
        _uncertainCranes.removeIf(crane -> !inActiveCraneGkeys.contains(crane.getCraneGkey()));

        // Runs after the removal, so only surviving uncertain cranes are visited, and none of them
        // keeps a relation to a removed crane.
        for (UncertainCrane uncertainCrane : _uncertainCranes) {
            uncertainCrane.getKnownLowerCranes().retainAll(inActiveCraneGkeys);
            uncertainCrane.getKnownHigherCranes().retainAll(inActiveCraneGkeys);
            // Retaining on the key set removes the matching map entries.
            uncertainCrane.getConflictingCranes().keySet().retainAll(inActiveCraneGkeys);
        }
    }

    /**
     * Returns the crane gkeys of currently included cranes
     *
     * @return part of ordering list
     */
    public Set<Long> getIncludedCraneGkeys() {
        // A gkey found in both lists is returned once.
        return Streams.concat(_orderedCranes.stream(), _uncertainCranes.stream())
            .map(OrderedCrane::getCraneGkey).collect(Collectors.toSet());
    }
}
