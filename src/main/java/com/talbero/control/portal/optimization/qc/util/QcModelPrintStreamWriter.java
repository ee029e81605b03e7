/*
 * Writes an IQcModel as delimited text to a PrintStream. It first writes a header and one line per
 * move. Only when the model has a schedule does it add a second header and one line per move and
 * trolley state of that move's flow. Dates are written as the model's relative time from
 * toRelativeTime. Every cell, including the last one on a line, is followed by the delimiter,
 * which defaults to a tab.
 */
package com.talbero.control.portal.optimization.qc.util;

import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class QcModelPrintStreamWriter {

  private final IQcModel _model;
  private final char _delimiter;
  /**
   * Written in place of each missing cell: the three arrival cells when a move has no transport
   * arrival, and the three ongoing-move cells when the move is not ongoing.
   */
  private static final String EMPTY_CELL = "--";

  public QcModelPrintStreamWriter(IQcModel inModel, char inDelimiter) {
    _model = inModel;
    _delimiter = inDelimiter;
  }

  public QcModelPrintStreamWriter(IQcModel inModel) {
    this(inModel, '\t');
  }

  public void writeTo(PrintStream inPrintStream) throws IOException {
    
    // Moves
    writeMovesHeader(inPrintStream);
    for (IQcMove move : _model.getMoves()) {
      writeMoveLine(inPrintStream, move);
    }
    
    // Schedule
    if (_model.getSchedule() != null) {
      writeScheduleHeader(inPrintStream);
      for (IQcMove m : _model.getMoves()) {
        for (QcMoveState t : m.getMoveFlow().trolleys()) {
          writeScheduleLine(inPrintStream, m, t);
        }
      }
    }
  }

  protected void writeMovesHeader(PrintStream inPrintStream) {
    inPrintStream.append("move").append(_delimiter);
    inPrintStream.append("move_index").append(_delimiter);
    inPrintStream.append("move_flow").append(_delimiter);
    inPrintStream.append("emt").append(_delimiter);
    inPrintStream.append("arrival").append(_delimiter);
    inPrintStream.append("arrival_time").append(_delimiter);
    inPrintStream.append("arrival_state").append(_delimiter);
    inPrintStream.append("ongoing").append(_delimiter);
    inPrintStream.append("current_state").append(_delimiter);
    inPrintStream.append("last_known_move_time").append(_delimiter);
    inPrintStream.println();
  }

  protected void writeScheduleHeader(PrintStream inStream) {
    inStream.append("move").append(_delimiter);
    inStream.append("move_index").append(_delimiter);
    inStream.append("move_flow").append(_delimiter);
    inStream.append("emt").append(_delimiter);
    inStream.append("trolley").append(_delimiter);
    inStream.append("start_time").append(_delimiter);
    inStream.append("end_time").append(_delimiter);
    inStream.println();
  }
  
  /**
   * Maps null to the literal text null instead of calling the model, so a move without an emt
   * shows null in its emt column.
   */
  private String dateToRelativeTime(@Nullable Date inDate) {
    return inDate == null ? "null" : Integer.toString(_model.toRelativeTime(inDate));
  }

  /**
   * Writes ten cells that match writeMovesHeader; a move with no arrival that is not ongoing gives
   * its name, index, flow and emt, then six -- cells, each followed by the delimiter.
   */
  private void writeMoveLine(PrintStream inStream, IQcMove inMove) {
    inStream.append(inMove.getNameKey()).append(_delimiter);
    inStream.append(Integer.toString(inMove.getIndex())).append(_delimiter);
    inStream.append(inMove.getMoveFlow().getNameKey()).append(_delimiter);

    // Emt
    inStream.append(dateToRelativeTime(inMove.getEmt())).append(_delimiter);
    
    // Arrival
    ITransportArrival arrival = inMove.getTransportArrival();
    if (arrival != null) {
      inStream.append(arrival.getNameKey());
      inStream.append(_delimiter);
      inStream.print(dateToRelativeTime(arrival.getArrivalTime()));
      inStream.append(_delimiter);
      inStream.append(arrival.getArrivalState().name());
      inStream.append(_delimiter);
    } else {
      for (int i = 0; i < 3; i++) {
        inStream.append(EMPTY_CELL).append(_delimiter);
      }
    }

    // Ongoing move, current state and last know move time
    if (inMove.isOngoingMove()) {
        inStream.append(Boolean.TRUE.toString())
          .append(_delimiter);
          inStream.append(inMove.getCurrentMoveState().getNameKey())
          .append(_delimiter);
        inStream.print(dateToRelativeTime(inMove.getLastKnownMoveTime()));
        inStream.append(_delimiter);
    } else {
      for (int i = 0; i < 3; i++) {
        inStream.append(EMPTY_CELL).append(_delimiter);
      }
    }
    inStream.println();
  }

  private void writeScheduleLine(PrintStream inStream, IQcMove inMove, QcMoveState inState) {
    inStream.append(inMove.getNameKey()).append(_delimiter);
    inStream.append(Integer.toString(inMove.getIndex())).append(_delimiter);
    inStream.append(inMove.getMoveFlow().getNameKey()).append(_delimiter);
 // Emt
    inStream.append(dateToRelativeTime(inMove.getEmt())).append(_delimiter);
    inStream.append(inState.getNameKey()).append(_delimiter);
    // Looks up the interval that the schedule holds for this move and trolley state; writeTo calls
    // this only when getSchedule() is non-null.
    IQcMoveInterval i = _model.getSchedule().getScheduledInterval(inState, inMove);
    inStream.print(i.getStartTime());
    inStream.print(_delimiter);
    inStream.print(i.getEndTime());
    inStream.print(_delimiter);

    inStream.println();
  }

}
