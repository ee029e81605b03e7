package com.talbero.control.portal.optimization;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A partial order of elements: relations tell which element must come before which.
 *
 * @see BasicPrecedenceTree
 */
public interface IPrecedenceTree<T extends IKeyedObject> {

    /**
     * The name under which a precedence tree is kept among the calculators: "IPrecedenceTree", the simple name
     * of this interface.
     */
    static final String NAME_KEY = IPrecedenceTree.class.getSimpleName();

    /**
     * Returns every element that must come before the given one, directly or transitively.
     */
    Collection<T> findAllPrecedingElements(T inElement);

    /**
     * Returns true if the first element must come before the second, directly or transitively.
     */
    boolean hasPrecedenceRelation(T inBefore, T inAfter);

    /**
     * Returns true if a relation between the two elements was added directly.
     */
    boolean hasDirectPrecedenceRelation(T inBefore, T inAfter);

    /**
     * Adds the relation that the first element must come before the second.
     */
    void addPrecedenceRelation(@NotNull T inBefore, @NotNull T inAfter);

    /**
     * Drops the relations that follow from others.
     */
    void reduce();

    /**
     * Returns true if adding relations has met a cycle.
     */
    boolean isCycleDetected();

}
