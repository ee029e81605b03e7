package com.talbero.control.business.ash.brpriority;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Assigns workers to moves by drive time.
 */
public interface IDtmBasedAssignmentProviderComponent {
    /** Creates the dtm based job assignment. */
    List<IWorkerJobAssignment> createDtmBasedJobAssignment(@NotNull Collection<IAhtWorker> inWorkers, @NotNull Collection<IAhtMove> inMoves);
}
