package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.framework.util.ValueHolder;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the data that the automated QC discharge message sender needs.
 */
public interface IAutoQcDischargeBentoSenderDataAccessor {
	/** Finds the unit refs and qc was in transaction. */
	List<ValueHolder> findUnitRefsAndQcWasInTransaction(@NotNull Long inQcCheId, @NotNull String inQcTransactionId);

	/** Finds the ec events of type for unit refs. */
	List<ValueHolder> findEcEventsOfTypeForUnitRefs(@NotNull String[] inRequiredEcEventDescriptions, @NotNull Set<String> inUnitRefIds);

	/** Finds the wis for discharge processing. */
	List<ValueHolder> findWisForDischargeProcessing();

	/** Finds the che by name. */
	ValueHolder findCheByName(@Nullable String inCheShortName);

	/** Finds the first active wa for che. */
	ValueHolder findFirstActiveWaForChe(@Nullable Long inCheGkey);
}
