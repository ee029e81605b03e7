/*
 * Turns a TLS drive-time matrix response into one yard-level ECI drive-time bus event through the
 * same DriveTimeMatrixUtil path as the event generator. The response's entries and timestamp, plus
 * the adapter's EciEventHelper, go to the utility, which appends the built event to the shared
 * output collection.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.DriveTimeMatrixResponse;
import com.talbero.control.beans.tls.Response;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizFailure;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * {@link AbstractTlsResponseGenerator} implementation to convert TLS Object Model {@link DriveTimeMatrixResponse}(s)
 * to one or more ECI {@link IBusEvent}(s).
 */
public class DriveTimeMatrixResponseGenerator extends AbstractTlsResponseGenerator {

    // -----------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleTlsResponse(
            @NotNull Response inResponse,
            @NotNull String inAdapterId,
            @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
        // The cast throws ClassCastException if any other Response type reaches this generator, so
        // it must be registered only for DriveTimeMatrixResponse.
        DriveTimeMatrixResponse dtdResponse = (DriveTimeMatrixResponse) inResponse;

        //Retrieve EciEventHelper from the cache
        EciEventHelper eciEventHelper = TlsEventGeneratorUtils.failOnNull(getEciEventHelper(inAdapterId), "no eciEventHelper, check adapterId for %s", inAdapterId);

        // The response timestamp becomes the drive-time status time; an empty entry list is sent
        // to failOnNull in the helper instead of producing an event.
        DriveTimeMatrixUtil.handleDriveTimeMatrix(dtdResponse.getDriveTime(), dtdResponse.getTimestamp(), eciEventHelper, inOutEvents);
    }
}
