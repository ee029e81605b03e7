package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.JobStepEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A part of TlsEventBus InBound Framework.
 * Handles JobStepEvent from TLS
 *
 */
public class JobStepEventGenerator extends AbstractTlsEventGenerator {

    /**
     * Process the inbound JobStepEvent by handling each method contained in the inbound JobStep event.
     *
     * @param inEvent     the inbound TLS event
     * @param inAdapterId the TLS adapter
     */
    @Override
    protected void handleTlsEvent(@NotNull final Event inEvent, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents) {
        // The cast assumes this generator is only registered for JobStepEvent; any other Event
        // type fails here with a ClassCastException.
        handleJobStepEvent((JobStepEvent)inEvent, inAdapterId, inOutEvents);
    }

    /**
	 * Method for handling job step. Only one at a time.
	 * @param inJobStepEvent
	 * @param inAdapterId
	 * @param inOutEvents
	 */
	private void handleJobStepEvent(@NotNull final JobStepEvent inJobStepEvent, @NotNull final String inAdapterId, @NotNull final Collection<IBusEvent> inOutEvents) {
        // Neither branch adds to inOutEvents, so a job step event never produces a PNR_PASSED bus
        // event. Both branches only log the incoming PNRPassed, Completed and ETC values.
        if (inJobStepEvent.isPNRPassed()) {
        	LogUtils.forceLogAtInfo(LOGGER, String.format("No longer generating a PNR_PASSED BusEvent [PNRPassed=(%s), Completed=(%s), ETC=(%s)]",
        		inJobStepEvent.isPNRPassed(), inJobStepEvent.isCompleted(), inJobStepEvent.getETC()));
        }
        else {
			LogUtils.forceLogAtInfo(LOGGER, String.format("No reason for sending a PNR_PASSED BusEvent [PNRPassed=(%s), Completed=(%s), ETC=(%s)]",
				inJobStepEvent.isPNRPassed(), inJobStepEvent.isCompleted(), inJobStepEvent.getETC()));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(JobStepEventGenerator.class);

}
