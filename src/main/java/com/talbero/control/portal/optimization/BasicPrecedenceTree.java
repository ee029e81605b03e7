package com.talbero.control.portal.optimization;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This implementation of a partial-order set is based on a Multimap where a key represents a follower and
 * values element that must precede it. The precedence relation is therefore {value -> key}. In other words,
 * Multimap.get(X) returns a list of elements that must precede element X.
 * If traversal from some element backwards is required, findAllPrecedingElements should be used.
 * Cycles are not allowed: adding a relation that would create one is reported by {@link #handleDetectedCycle}.
 *
 * @see #_relationships
 *
 */
public class BasicPrecedenceTree<T extends IKeyedObject> implements IPrecedenceTree<T>, Serializable {

    /**
     * Finds all elements that must precede this element immediately or transitively. <CODE>inElement</CODE>
     * must not be null. If it was not added to this collection, then this method returns an empty collection.
     *
     * @param inElement i.e. value
     * @return all elements that precede this element
     */
    @Override
    public Collection<T> findAllPrecedingElements(final T inElement) {
        Preconditions.checkNotNull(inElement);
        // The visited set lets each element be expanded once, even when several paths lead to it.
        final Set<T> visited = new HashSet<T>();
        final Set<T> preceding = new HashSet<T>();
        // inElement itself lands in the result only if it can be reached from itself, which
        // addPrecedenceRelation prevents.
        findPrecedingRecursive(inElement, preceding, visited);
        return preceding;
    }

    /**
     * This is a recursive traversal. For each in-element Y we iterate over all in-elements X such that
     * predecessor(Y,X) = true. Note that one of those in-elements X in {X} could be Y, in such case we will get stuck
     * in an infinite recursion. In order to avoid this, we collect the set of visited elements which keeps track of
     * elements that had been processed.
     */
    protected void findPrecedingRecursive(final T inElement, final Set<T> inPreceding, final Set<T> inVisited) {
        // add returns false for an element already seen, so shared predecessors are not walked
        // again and recursion always ends. Recursion depth grows with the longest precedence
        // chain.
        if (inVisited.add(inElement)) {
            for (final T preceding : getDirectlyPrecedingElements(inElement)) {
                inPreceding.add(preceding);
                findPrecedingRecursive(preceding, inPreceding, inVisited);
            }
        }
    }

    /**
     * For two elements x,y determines whether x precedes y. Both elements
     * must be non-null. If either of them was not added to this collection, then method returns <CODE>false</CODE>.
     *
     * @return precedence between two elements
     */
    @Override
    public boolean hasPrecedenceRelation(final T inBefore, final T inAfter) {
        // Runs a full transitive search on every call, so cost grows with the number of
        // predecessors of inAfter.
        return findAllPrecedingElements(inAfter).contains(inBefore);
    }


    private Collection<T> getDirectlyPrecedingElements(final T inElement) {
        // HashMultimap.get never returns null. An element never added simply has an empty
        // collection of predecessors.
        return _relationships.get(inElement);
    }

    /**
     * Asserts whether there is a precedence relationship between elements. Note that transitive relations are not
     * considered, i.e. even if A -> B and B -> C, the method return false: hasDirectPrecedenceRelation(A, C) -> false.
     */

    @Override
    public boolean hasDirectPrecedenceRelation(final T inBefore, final T inAfter) {
        return getDirectlyPrecedingElements(inAfter).contains(inBefore);
    }
    
    /**
     * Adds a precedence relation between two elements which means that one element must precede another immediately.
     * <CODE>inBefore</CODE> and <CODE>inAfter</CODE>
     * must be non-null elements. The cycle handler is invoked if they
     * are equal, or if inAfter already precedes inBefore, which means there is a cycle.
     */
    @Override
    public void addPrecedenceRelation(@NotNull final T inBefore, @NotNull final T inAfter) {
        Preconditions.checkNotNull(inBefore);
        Preconditions.checkNotNull(inAfter);
        // A cycle means inAfter already precedes inBefore. Example: with A -> B stored, adding B
        // -> A finds A among the predecessors of B and is rejected.
        if (Objects.equals(inBefore, inAfter) || findAllPrecedingElements(inBefore).contains(inAfter)) {
            handleDetectedCycle(inBefore, inAfter);
        } else {
            // Stored reversed: key is the follower, value its predecessor. HashMultimap ignores a
            // pair that is already present.
            _relationships.put(inAfter, inBefore);
        }
    }

    /**
     * "Reduce" tries to remove redundant precedence relations, e.g. transitive relations. For instance,
     * assume a precedence tree A -> B -> C -> D and A -> D. The relation A -> D is redundant and may be removed.
     * Computing redundant relations is expensive, so reduce() has to be invoked manually.
     */
    @Override
    public void reduce() {
        final Set<T> allElements = new HashSet<T>();
        // Elements come from both sides, so elements with no predecessors are included too.
        allElements.addAll(_relationships.values());
        allElements.addAll(_relationships.keySet());
        for (T x : allElements) {
            for (T y : allElements) {
                // Three nested loops, each doing a transitive search, so cost rises steeply with
                // the element count.
                if (hasPrecedenceRelation(x, y)) {
                    for (T z : allElements) {
                        // If x reaches y and y directly precedes z, the direct edge x -> z is
                        // redundant. Example: A -> B -> C -> D plus A -> D. With x=A, y=C, z=D,
                        // the pair (D, A) is removed and reachability stays the same.
                        if (hasDirectPrecedenceRelation(y, z)) {
                            _relationships.remove(z, x);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isCycleDetected() {
        return _cycleDetected;
    }

    protected void handleDetectedCycle(@NotNull final T inBefore, @NotNull final T inAfter) {
        // The flag is set before throwing, so isCycleDetected stays true after the exception is
        // caught. The relation is never stored.
        _cycleDetected = true;
        throw new IllegalStateException(getClass().getSimpleName() + ": a cycle was detected in job precedence relations" +
                " for " + inBefore + " followed by " + inAfter);
    }

    /**
     * Keys and values are hashed, so T must keep equals and hashCode stable while stored.
     */
    private final Multimap<T, T> _relationships = HashMultimap.create();

    protected boolean _cycleDetected;
}
