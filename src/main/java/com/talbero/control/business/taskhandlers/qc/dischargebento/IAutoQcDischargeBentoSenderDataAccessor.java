package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.framework.util.ValueHolder;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the data that the automated QC discharge message sender needs.
 */
public interface IAutoQcDischargeBentoSenderDataAccessor {
	/** Find unit refs and qc was in transaction. */
	List<ValueHolder> findUnitRefsAndQcWasInTransaction(@NotNull Long inQcCheId, @NotNull String inQcTransactionId);

	/** Find ec events of type for unit refs. */
	List<ValueHolder> findEcEventsOfTypeForUnitRefs(@NotNull String[] inRequiredEcEventDescriptions, @NotNull Set<String> inUnitRefIds);
}
