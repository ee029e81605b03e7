/*
 * Handles a TLS backreach status response by writing a single info-level log entry. The entry
 * holds the request id, the QC id and location, and one line per lane with its availability and
 * its container id-name pairs. No bus events are added, so inOutEvents stays as the caller passed
 * it.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.control.beans.tls.BackreachStatusResponse;
import com.talbero.control.beans.tls.LaneStatus;
import com.talbero.control.beans.tls.ReportingContainerIdentification;
import com.talbero.control.beans.tls.Response;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Logs the content of a TLS BackreachStatusResponse.
 */
public class BackreachStatusResponseGenerator extends AbstractTlsResponseGenerator {

    @Override
    protected void handleTlsResponse(@NotNull Response inResponse, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents){
        // The cast requires the converted response to be a BackreachStatusResponse; any other
        // Response type raises ClassCastException.
        handleBackreachStatusResponse((BackreachStatusResponse) inResponse);
    }

    private void handleBackreachStatusResponse(@NotNull final BackreachStatusResponse inBackreachStatusResponse) {
        LogUtils.forceLogAtInfo(LOGGER,"BackReachStatusResponse for request :" + inBackreachStatusResponse.getRequestID() +
                "\nQC ID:" + inBackreachStatusResponse.getQCID() +
                ",QC Location:"+inBackreachStatusResponse.getQCLocation()+
                ",Lane Status:"+"\n" + getLaneStatusReport(inBackreachStatusResponse.getLaneStatus()));
    }

    /**
     * Each lane becomes one line ending in a newline; an empty list gives an empty report.
     */
    private String getLaneStatusReport(List<LaneStatus> inLaneStatus) {
        StringBuilder stringBuilder = new StringBuilder();
        for(LaneStatus ls: inLaneStatus){
            stringBuilder.append("Lane ID:"+ls.getLaneID()+", Availability Status:"+ls.getAvailability().value()+",Container Info [ID - Name] :"+getContainerIds(ls.getContainer())+"\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Each container is rendered as "[id-name], " with the separator kept after the last one, so
     * two containers give "[C1-N1], [C2-N2], ".
     */
    private String getContainerIds(List<ReportingContainerIdentification> inContainer) {
        StringBuilder stringBuilder = new StringBuilder();
        for(ReportingContainerIdentification container : inContainer){
            stringBuilder.append("["+container.getContainerID()+"-"+container.getContainerName()+"], " );
        }
        return stringBuilder.toString();
    }


    private static final Logger LOGGER = Logger.getLogger(BackreachStatusResponseGenerator.class);
}
