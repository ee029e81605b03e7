package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscMove;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.api.IDataProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data provider of the CHE dispatcher: the idle AHTs, the work queues that asked for more AHTs
 * and the checks the dispatch strategies make on them.
 */
public interface ICheDispatchDataProvider extends IDataProvider {

	/**
	 * @return the gkeys of the idle AHTs that are candidates for an unladen dispatch
	 */
	@NotNull
	Collection<Long> getIdleAhts();

	/**
	 * @return all idle AHTs
	 */
	@NotNull
	Collection<Che> getAllIdleAhts();

	/**
	 * @return the gkeys of the AHTs available for dispatch
	 */
	@NotNull
	Collection<Long> getAvailableAhtGkeys();

	/**
	 * @return the gkeys of the AHTs that are candidates for a laden dispatch
	 */
	@NotNull
	Collection<Long> getAhtsForLadenDispatch();

	/**
	 * @return whether the CHEs of the dispatch are of the given kinds
	 */
	boolean areChesOfKind(@NotNull Collection<CheKindEnum> inCheKinds);

	/**
	 * @return the work queues that expect an additional AHT
	 */
	@NotNull
	Collection<WorkQueue> getWorkQueuesExpectingAdditionalAht();

	/**
	 * @return those of the given AGVs that are idle and have no pending or active work assignment
	 */
	@Nullable
	Serializable[] getIdleAgvsWithNoPendingOrActiveWa(@NotNull List<Serializable> inAgvGkeys);

	/**
	 * @return those of the given AHTs that are idle and have no pending or active work assignment
	 */
	@Nullable
	Serializable[] filterIdleAhtWithNoPendingOrActiveWorkAssignment(@NotNull List<Serializable> inAhtGkeys);

	/**
	 * @return whether the tier is the next unoccupied tier of the yard stack in the time frame
	 */
	boolean isThisNextUnoccupiedTier(Long inYardStackGkey, Long inTier, @NotNull TimeFrame inTimeFrame);

	/**
	 * @return the name of the work queue of the move
	 */
	@Nullable
	String getWorkQueueName(@NotNull AscMove inAscMove);
}
