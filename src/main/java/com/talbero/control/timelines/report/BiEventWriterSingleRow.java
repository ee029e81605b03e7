/*
 * Writes events to events_single.txt by default, or to the FILENAME2 resource, passing each
 * event's unit id, trimmed by trimStringToMaxSize, to the four-argument appendEvent.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.events.IEvent;

import java.io.PrintWriter;

public class BiEventWriterSingleRow extends BIEventWriter {

    @Override
    protected String getFileName() {
        return findResource(FILENAME2, "events_single.txt");
    }

    @Override
    protected void appendEvent(PrintWriter inPw, IEvent inEvent, IEvent inNext) {
        appendEvent(inPw, trimStringToMaxSize(inEvent.getEventUnitId()), inEvent, inNext);
    }
}
