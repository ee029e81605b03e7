/*
 * Gathers monitoring events in memory. Each recordEvent call wraps its arguments in a
 * BasicAscMonitoringEvent and appends it to a list. The iterator walks that list in the order the
 * events were recorded. Duplicate events are kept, and this class has no method that clears the
 * list.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.argo.business.atoms.EventEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class BasicAscMonitoringEventCollector implements IAscMonitoringEventCollector {

	@Override
	public void recordEvent(@NotNull String inEntityName, @NotNull Long inEntityGkey, @NotNull String inReason,
			@NotNull Serializable inCheGkey, @NotNull EventEnum inEventEnum) {

		IAscMonitoringEvent event = new BasicAscMonitoringEvent(inEntityName,inEntityGkey,inReason,
																inCheGkey, inEventEnum);
		_events.add(event);
	}

	@Override
	public Iterator<IAscMonitoringEvent> iterator() {
		return _events.iterator();
	}

	private Collection<IAscMonitoringEvent> _events = new ArrayList<IAscMonitoringEvent>();
}
