package com.talbero.control.business.ash.reader;

import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the backreach priority of the load moves of a snapshot.
 */
public interface ILoadMoveBackreachPriorityComponent {
    /** Processes the load moves. */
    void processLoadMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Multimap<Long, IAhtMove> inMoveMap);
}
