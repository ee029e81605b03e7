/*
 * Looks up which of the ongoing moves' WA keys carry one of three fixed EC event types, and stores
 * the resulting key-to-type map on the scheduler model. shouldRun checks that schedule-to-busy is
 * enabled, that some CHE is ready and that some ongoing move exists. doRun then queries the data
 * accessor, times the query and hands the map to the model.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component determines if EC events exist for the ongoing moves.
 */
public class EcEventFinderComponent extends AbstractHtSchedulerDataProviderComponent {


	@Override
	public void doRun() {
		fetchEcEvents();
	}

	@Override
	public boolean shouldRun() {
		// The checks short-circuit left to right, so the model is read only when the flag is on,
		// and the ongoing-move map only when ready CHEs exist.
		return isScheduleToBusyEnabled() && !getModel().getChesReadyForScheduling().isEmpty() && !getModel().getOngoingMoveWaMap().values().isEmpty();
	}

	protected void fetchEcEvents() {
		final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		final Map<Long, String> deliverWaEcEventMap = getWaEcEventTypeMap(getActiveDeliverWaGkeys(), getActiveWaEcEventTypes());
		ct.reportInterval("getWaEcEventTypeMap");
		addOngoingWaEcEventMapToModel(deliverWaEcEventMap);
	}

	protected void addOngoingWaEcEventMapToModel(@NotNull Map<Long, String> inDeliverWaEcEventMap) {
		getModel().addOngoingWaEcEventMap(inDeliverWaEcEventMap);
	}

	protected List<Long> getActiveDeliverWaGkeys() {
		// Several moves may share a WA, and the copy keeps such duplicate keys.
		return new ArrayList<>(getModel().getOngoingMoveWaMap().values());
	}

	protected Map<Long, String> getWaEcEventTypeMap(@NotNull Collection<Long> inWaGkeys, @NotNull List<String> inEcEventsOfInterest) {
		return getDataAccessor().findEcEventByWa(inWaGkeys, inEcEventsOfInterest);
	}

	protected List<String> getActiveWaEcEventTypes() {
		// Fixed, immutable list of event type codes passed to the accessor as the filter.
		return ImmutableList.of("TYDR", "AYDR", "AVDR");
	}

	private static final Logger LOGGER = Logger.getLogger(EcEventFinderComponent.class);
}
