/*
 * Writes one timeline to a CSV file: a 24-column header, then one row per event of each interval,
 * with five interval columns followed by nineteen event columns. write opens the file, emits the
 * header and walks the intervals in the timeline's iteration order, handing each to writeInterval,
 * which calls writeIntervalFields for the leading columns. The timeline label and the running
 * interval index are kept in fields so those helpers can read them without extra parameters.
 */
package com.talbero.control.timelines.report;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes timelines to CSV format.
 *
 */
public class TimelineCsvWriter {
	
	private static final char COMMA = ',';
	
	private final File _outFile;
	
	/**
	 * Written in the second column and only ever incremented, never reset, so a second write on
	 * the same instance continues numbering where the first stopped.
	 */
	private int _intervalCounter;
	private String _timelineLabel;
	
	/**
	 * Constructor
	 * @param inOutFile
	 */
	public TimelineCsvWriter(File inOutFile) {
		_intervalCounter = 0;
		_outFile = inOutFile;
	}
	
	/**
	 * PrintWriter swallows IOExceptions; checkError flushes and reports whether any occurred, so a
	 * silent write failure becomes an exception here.
	 */
	private void checkPrintWriter(PrintWriter inPw) throws IOException {
		 if (inPw.checkError()) {
			 throw new IOException("print writer reports error");
		 }
	}
	
	/**
	 * Write timeline to CSV.
	 * @param inTimeline
	 * @throws IOException
	 */
	public void write(ITimeline inTimeline) throws IOException {
		_timelineLabel = inTimeline.getLabel();
		try(FileWriter fw = new FileWriter(_outFile);
			PrintWriter pw = new PrintWriter(fw)) {
			
			// The header has no line end; each row begins with println instead, so the file ends
			// without a trailing newline.
			pw.append(getHeader());
			for (IInterval interval : inTimeline) {
				writeInterval(interval, pw);
				// Incremented after the interval is written, so the first interval gets index 0;
				// an interval without events writes no rows but still uses up an index.
				_intervalCounter += 1;
			}
			checkPrintWriter(pw);
		} 
	}
	
	
	/**
	 * Applied only to the unit id so a comma inside it cannot shift later columns, e.g. "A,B"
	 * becomes "A;B"; null is passed through and prints as "null".
	 */
	private static String replaceComma(String inString) {
		return (inString == null ? null : inString.replace(COMMA, ';'));
	}
	
	private void writeInterval(IInterval inInterval, PrintWriter inPw) {
		for (IEvent event : inInterval) {
			inPw.println();
			writeIntervalFields(inInterval, event, inPw);
			// event columns
			inPw.print(event.getEventGkey());
			inPw.print(COMMA);
			
			inPw.print(event.getEventTimestamp().getTime());
			inPw.print(COMMA);
			inPw.print(event.getEventTimestamp());
			inPw.print(COMMA);
			
			inPw.print(event.getEventType());
			inPw.print(COMMA);
			
			inPw.print(event.getEventChe());
			inPw.print(COMMA);
			
			inPw.print(event.getEceventSubType());
			
			inPw.print(COMMA);
			
			inPw.print(event.getEventCode());
			inPw.print(COMMA);
			
			inPw.print(replaceComma(event.getEventUnitId()));
			inPw.print(COMMA);
			
			WaMovePurposeEnum movePurpose = event.getWaMovePurpose();
			inPw.print(movePurpose == null ? "null" : movePurpose.getName());
			inPw.print(COMMA);
			
			inPw.print(event.getEventMoveKind());
			inPw.print(COMMA);
			inPw.print(event.getEventWorkQueue());
			inPw.print(COMMA);
			
			inPw.print(event.isEventTwinMove());
			inPw.print(COMMA);
			
			inPw.print(event.getEventWaGkey());
			inPw.print(COMMA);
			inPw.print(event.getEventUnitReference());
			inPw.print(COMMA);
			inPw.print(event.getEventTransactionId());
			inPw.print(COMMA);
			
			inPw.print(event.getEventLocId());
			inPw.print(COMMA);
			inPw.print(event.getEventLocSlot());
			inPw.print(COMMA);
			
			inPw.print(event.getEventOperationalPosId());
			inPw.print(COMMA);
			inPw.print(event.getEventWiEmt());
		}
	}
	
	// write timeline and interval labels, the start/end marker and the duration column
	private void writeIntervalFields(IInterval inInterval, IEvent inEvent, PrintWriter inPw) {
		inPw.print(_timelineLabel);
		inPw.print(COMMA);
		inPw.print(_intervalCounter);
		inPw.print(COMMA);
		inPw.print(inInterval.getLabel());
		inPw.print(COMMA);
		// Compared by identity, and an event that is both start and end is marked START. Only
		// START rows carry the duration; END and X rows leave that column empty but still emit its
		// comma so columns stay aligned.
		if (inEvent == inInterval.getStartEvent()) {
			inPw.append("START").append(COMMA).print(inInterval.getDurationMillis());
			inPw.print(COMMA);
		} else if (inEvent == inInterval.getEndEvent()) {
			inPw.append("END").append(COMMA).append(COMMA);
		} else {
			inPw.append("X").append(COMMA).append(COMMA);
		}
	}
	
	private String getHeader() {
		StringBuilder sb = new StringBuilder();
		return sb.append("timeline,index,intervalLabel,startOrEnd,duration,").append("gkey,utc_millis,timestamp,type,che_name,sub_type,type_description,")
				.append("unit_id_name,move_purpose,move_kind,work_queue,is_twin_move,work_assignment_gkey,unit_reference,tran_id,")
				.append("locid,loc_slot,ops_pos_id,last_est_move_time")
				.toString();
	}

}
