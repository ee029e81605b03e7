/*
 * Records which source-target pairs must not be combined; in the model these are move-crane pairs.
 * Each pair keeps a set of reason strings in a Guava HashBasedTable. A pair counts as forbidden as
 * soon as it has an entry, whatever its reasons, and the class offers no way to remove one. Keys
 * are hashed, so S and T need consistent equals and hashCode.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class IllegalAssignments<S, T> implements Serializable{

    protected final Table<S,T, Set<String>> _illegalAssignments = HashBasedTable.create();

    /**
     * The reason set is created lazily, the first time a pair is seen. Repeated reasons collapse
     * into one entry.
     */
    public void addIllegalAssignment (S inS, T inT, String inReason) {
        Preconditions.checkNotNull(inS);
        Preconditions.checkNotNull(inT);
        Set<String> reasons = _illegalAssignments.get(inS, inT);
        if (reasons == null) {
            reasons = new HashSet<>(2);
            _illegalAssignments.put(inS, inT, reasons);
        }
        reasons.add(inReason);
    }

    /**
     * For a new pair, the set is seeded with inReasons, and the following addAll then re-adds the
     * same values with no effect. An empty inReasons still creates an entry. The pair then becomes
     * forbidden with no reasons listed.
     */
    public void addIllegalAssignment (S inS, T inT, Set<String> inReasons) {
        Preconditions.checkNotNull(inS);
        Preconditions.checkNotNull(inT);
        Set<String> reasons = _illegalAssignments.get(inS, inT);
        if (reasons == null) {
            reasons = Sets.newHashSet(inReasons);
            _illegalAssignments.put(inS, inT, reasons);
        }
        reasons.addAll(inReasons);
    }

    public boolean isAssignmentAllowed (S inS, T inT) {
        return ! _illegalAssignments.contains(inS, inT);
    }

    /**
     * Returns true if at least one target has no entry. An empty collection returns false.
     */
    public boolean isAnyAssignmentAllowed (S inS, Collection<T> inValues) {
        return inValues.stream().anyMatch(v -> isAssignmentAllowed(inS, v));
    }

    /**
     * Merges the reasons of every target into one set. Example: crane X has {OUTSIDE_CHE_RANGE}
     * and crane Y has {OUTSIDE_CHE_RANGE, MOVE_EXCEEDS_CHE_HEIGHT}, giving two strings. Targets
     * with no entry add nothing, so the result is empty when all pairs are allowed.
     */
    public Set<String> getReasonsForIllegalAssignment (S inS, Collection<T> inValues) {
        return  inValues.stream() // process all values
                .map(v -> _illegalAssignments.get(inS, v))  // get the reasons for each illegal assignment
                .filter(Objects::nonNull)   // ignore missing entries
                .flatMap(Collection::stream) // join all sets
                .collect(Collectors.toSet());

    }

    /**
     * The iterator cannot remove cells. The reason set inside each cell is still the live table
     * value, so changing it changes the stored reasons.
     */
    public Iterable<Table.Cell<S ,T, Set<String>>> getTableCells(){
       return Iterables.unmodifiableIterable(_illegalAssignments.cellSet());
    }

    /**
     * Counts forbidden pairs, not reasons. A pair with three reasons counts once.
     */
    public int size(){
        return _illegalAssignments.size();
    }
}
