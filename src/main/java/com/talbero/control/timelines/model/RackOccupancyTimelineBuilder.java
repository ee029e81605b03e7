/*
 * Builds a transfer-point rack occupancy timeline from two unit-based state handlers: one opened
 * by an AYDR event and revised to RACK_TRANSFER_IN when it ends with ERAC, the other opened by
 * LRAC and revised to RACK_TRANSFER_OUT on AYCO. Intervals left UNKNOWN are dropped.
 */
package com.talbero.control.timelines.model;

import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.transferzone.ITransferZoneManager;

import java.util.Objects;

public class RackOccupancyTimelineBuilder extends StateBasedTimelineBuilder {
	public RackOccupancyTimelineBuilder(String inTpName) {
		super(ITransferZoneManager.getTpRackOccupancyLabel(inTpName),TimelineType.TP_RACK);
		_timeline.setEquipmentId(ITransferZoneManager.getTpRackOccupancyLabel(inTpName));
		addState(new UnitBasedStateHandler(IntervalType.UNKNOWN)
				.startsWith(eventIs("AYDR"))
				.reviseIfEndsWith(eventIs("ERAC"),IntervalType.RACK_TRANSFER_IN)
		);
		addState(new UnitBasedStateHandler(IntervalType.UNKNOWN)
				.startsWith(eventIs("LRAC"))
				.reviseIfEndsWith(eventIs("AYCO"),IntervalType.RACK_TRANSFER_OUT)
		);
	}
	public class UnitBasedStateHandler extends StateBasedTimelineBuilder.StateHandler {
		public UnitBasedStateHandler(IntervalType inIntervalType)  {
			super(inIntervalType);
		}
		@Override
		boolean isEnd(IEvent inEvent) {
			// An end must be a different event carrying the same unit id as the start, so the
			// opening event can never close its own interval.
			if(_currentInterval.getStartEvent()!=inEvent&&Objects.equals(_currentInterval.getStartEvent().getEventUnitId(),inEvent.getEventUnitId()))
				return _endPredicate.apply(inEvent);
			return false;
		}
	}
	@Override
	protected void addIntervalToTimeline(IInterval inInterval,ITimeline inTimeline) {
		// Intervals whose end predicate never revised them stay UNKNOWN and are not added.
		if(!IntervalType.UNKNOWN.equals(inInterval.getIntervalType())) // ignore unknown state
			inTimeline.addInterval(inInterval);
	}

}
