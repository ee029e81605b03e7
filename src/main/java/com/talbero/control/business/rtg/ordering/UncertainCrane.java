package com.talbero.control.business.rtg.ordering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class extends the data for cranes that are in the uncertain crane list with the relevant knowledge
 * about their relation to other cranes.
 */
public class UncertainCrane extends OrderedCrane {

    /**
     * This field holds the crane gkeys of all cranes known to be lower than this one.
     *
     * @see #_knownHigherCranes
     */
    final List<Long> _knownLowerCranes = new ArrayList<>();

    /**
     * This field holds the crane gkeys of all cranes known to be higher than this one.
     *
     * @see #_knownLowerCranes
     */
    final List<Long> _knownHigherCranes = new ArrayList<>();

    /**
     * Gkeys of the cranes this crane conflicts with, mapped to a value describing that conflict.
     */
    private Map<Long, Double> _conflictingCranes = new HashMap<>();


    /**
     * inLastLogin is stored as the last time available.
     */
    public UncertainCrane(Long inCraneGkey, long inLastLogin, long inLastInsert) {
        super(inCraneGkey, inLastLogin, inLastInsert);
    }

    public List<Long> getKnownLowerCranes() {
        return _knownLowerCranes;
    }

    /**
     * The lists are live and may hold duplicates; removeMissingCranes trims them in place.
     */
    public List<Long> getKnownHigherCranes() {
        return _knownHigherCranes;
    }

    /**
     * The live map is returned; removeMissingCranes removes entries through its key set.
     */
    public Map<Long, Double> getConflictingCranes() {
        return _conflictingCranes;
    }

}
