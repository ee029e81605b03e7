package com.talbero.control.portal.optimization.rtg.rise.soln;

/**
 * Brings the yard crane results up to date after one kind of neighbourhood move, without rebuilding them all.
 */
public interface IYardCraneResultsUpdater<T>
{
    /**
     * Updates the results for the given move.
     */
    void update(T inMove);
}
