package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component filters out the moves/Pow pairs from the model that cannot be scheduled,
 * such as moves whose unit is a plugged reefer.
 */
public class FilterMovesComponent extends AbstractHtSchedulerDataProviderComponent {

	@Override
	protected void doRun() {
		// The candidate multimap is only read. The result goes to the model as a separate ready
		// set.
		filterMovesNotReadyForScheduling(getModel().getCandidateWiMap());
	}

	@Override
	protected boolean shouldRun() {
		// Both are required: candidate moves and at least one CHE ready for scheduling.
		return !getModel().getCandidateWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
	}

	/**
	 * @param inCandidateMovesMap - map used as input
	 *                            This methods walks through all candidate wis found, and puts them back on model, if they qualify for scheduling.
	 *                            Moves whose unit is a plugged reefer are left out.
	 */
	protected void filterMovesNotReadyForScheduling(@NotNull Multimap<Long, IHtCandidateMove> inCandidateMovesMap) {
		// ArrayListMultimap keeps each POW's moves in order and allows duplicates.
		Multimap<Long, IHtCandidateMove> movesReadyForScheduling = ArrayListMultimap.create();

		for (Long powGkey : inCandidateMovesMap.keySet()) {
			for (IHtCandidateMove wi : inCandidateMovesMap.get(powGkey)) {
				if (isWiUnitPluggedReefer(wi)) {
					LOGGER.debug("Filtering move " + wi.describeWi() + ", reefer unit not yet unplugged");
					continue;
				}
				// Example: POW 1 with move A (plugged reefer) and move B gives ready 1→B. A POW
				// whose moves are all filtered gets no key at all.
				movesReadyForScheduling.put(powGkey, wi);
			}
		}
		// The ready set is added even when every move was filtered.
		getModel().addWisReadyForScheduling(movesReadyForScheduling);
	}


	/**
	 * This is a protected hook, so subclasses can change the plug check without rewriting the
	 * loop.
	 */
	protected boolean isWiUnitPluggedReefer(@NotNull IHtCandidateMove inMove) {
		return inMove.isWiUnitPluggedReefer();
	}

	protected static final Logger LOGGER = Logger.getLogger(FilterMovesComponent.class);
}
