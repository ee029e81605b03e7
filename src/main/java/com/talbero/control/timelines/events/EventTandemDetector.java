package com.talbero.control.timelines.events;

import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Extracts the QC tandem event pairs from a list of Events.
 */

public class EventTandemDetector {

    private static final Logger LOGGER = Logger.getLogger(EventTandemDetector.class);

    /**
     * All work happens in the constructor. The passed events are marked in place, and the instance
     * itself keeps no state.
     */
    public EventTandemDetector(List<IEvent> inListEvents) {
    	detectTandems(inListEvents);
    }


    // -----------------------  private -------------------------

	/**
	 * extracts the QC tandems Events pairs and fills the tandem fields in the Event pairs.
	 * 
	 * @param inEvents : list of EcEvent.
	 */
	private void detectTandems(List<IEvent> inEvents) {
		// we group the Events by transaction id(+work queue+che name), then inside
		// each group we filter the candidates of the two QC event types
		// and mark the tandem pairs if any

		// build a multimap by transaction Id
		Multimap<String, IEvent> groups = Multimaps.index(inEvents, e -> e.getEventTransactionId()
				+ e.getEventWorkQueue() + e.getEventChe());

		// Multimaps.index keeps input order inside each group, so "first two" below means the
		// first two in list order.
		for (Collection<IEvent> events : groups.asMap().values()) {
			// per transaction Id processing
			detectTandemsQCFL(events);
			// Each group is scanned for type 42 and for type 43 on its own, so one group can yield
			// one pair of each type.
			detectTandemsQCPL(events);
		}
	}


	// extract the tandem candidates of event type 43 and mark them

	private void detectTandemsQCPL(Collection<IEvent> inEvents) {

		// build the TandemCandidate: event type 43, sub type 1, not a twin move
		Collection<IEvent> tandemCandidate = Collections2.filter(inEvents, ev -> Objects.nonNull(ev.getEventType())
		        && ev.getEventType().equals(43L)
		        && ev.getEceventSubType().equals(1L)
		        && !ev.isEventTwinMove());

		// Collections2.filter returns a lazy view. The predicate runs while markTandemPairs
		// iterates.
		markTandemPairs(tandemCandidate);
	}

	// extract the tandem candidates of event type 42 and mark them
	private void detectTandemsQCFL(Collection<IEvent> inEvents) {

		// build the TandemCandidate: event type 42, sub type 1, not a twin move
		Collection<IEvent> tandemCandidate = Collections2.filter(inEvents, ev -> Objects.nonNull(ev.getEventType())
		        && ev.getEventType().equals(42L)
		        && ev.getEceventSubType().equals(1L)
		        && !ev.isEventTwinMove());

		markTandemPairs(tandemCandidate);
	}

	// sample the list and mark tandem pairs - we take only the first two elements found
	private void markTandemPairs(Collection<IEvent> inTandemCandidate) {

		// and finally mark the pairs of EcEvents as tandem
		Iterator<IEvent> it = inTandemCandidate.iterator();
        // Only the first two candidates are considered. A third candidate in the same group is
        // never paired.
        IEvent ev1 = it.hasNext() ? it.next() : null;
        IEvent ev2 = it.hasNext() ? it.next() : null;

        // operate only in the case of non null values, distinct units and event times within 20 minutes
		if (ev1 == null || ev2 == null) {
			return;
		}
        // Events with a missing unit id never count as the same unit, so they can pair. Minutes
        // are truncated: 20m59s (1,259,000 ms) gives 20 and passes.
        if (! sameUnitId(ev1,ev2) && diffMinutesTimeStamps(ev1, ev2) <= 20) {
            markTandem(ev1, ev2);
			return;
		}
	}

	// compute time diff in minutes
	private long diffMinutesTimeStamps(IEvent inEvent1, IEvent inEvent2) {
        // Both timestamps are dereferenced directly, relying on the @NotNull contract of
        // getEventTimestamp.
        Date d1 = inEvent1.getEventTimestamp();
        Date d2 = inEvent2.getEventTimestamp();
        long diff = Math.abs(d2.getTime() - d1.getTime());
        return TimeUnit.MILLISECONDS.toMinutes(diff);
	}

	// make sure that the 2 input ec events point to each other as tandem pair
	private void markTandem(IEvent inEvent1, IEvent inEvent2) {

		// Both directions are set, so each event's getTandemPairEvent returns the other.
		inEvent1.setTandem(inEvent2);
		inEvent2.setTandem(inEvent1);
	}

	// we check if the two container have the same UnitId value
	// false if either of them has no UnitId
	private boolean sameUnitId(IEvent inEvent1, IEvent inEvent2) {
		if (inEvent1.hasUnitId() && inEvent2.hasUnitId()) {
			return inEvent1.getEventUnitId().equals(inEvent2.getEventUnitId());
		}
		return false;
	}

}
