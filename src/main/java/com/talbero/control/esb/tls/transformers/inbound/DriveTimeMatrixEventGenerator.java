/*
 * Turns a TLS drive-time matrix event into one yard-level ECI drive-time bus event. The event's
 * entries and timestamp go, with the adapter's EciEventHelper, to DriveTimeMatrixUtil, which
 * builds the bus event and appends it to the shared output collection.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.DriveTimeMatrixEvent;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * {@link AbstractTlsEventGenerator} implementation to convert TLS Object Model {@link DriveTimeMatrixEvent}(s)
 * to one or more ECI {@link IBusEvent}(s).
 */
public class DriveTimeMatrixEventGenerator extends AbstractTlsEventGenerator {

    // -----------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTlsEvent(
            @NotNull Event inEvent,
            @NotNull String inAdapterId,
            @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {

        // The cast throws ClassCastException if any other Event type reaches this generator, so it
        // must be registered only for DriveTimeMatrixEvent.
        DriveTimeMatrixEvent driveTimeEvent = (DriveTimeMatrixEvent) inEvent;

        //Retrieve EciEventHelper from the cache
        EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no inEciEventHelper, check adapterId for %s", inAdapterId);

        // The event timestamp becomes the drive-time status time; an empty entry list is sent to
        // failOnNull inside the helper, not turned into an empty event.
        DriveTimeMatrixUtil.handleDriveTimeMatrix(driveTimeEvent.getDriveTime(), driveTimeEvent.getTimestamp(), eciEventHelper, inOutEvents);
    }
}
