/*
 * Writes the model's moves as a delimited text table to a PrintStream: one header row, then one
 * row per move and, when tracing is on, one row per move step directly after its move. Move rows
 * and step rows share one 34-column layout, built from the same helpers: appendMove fills the move
 * columns, then two step columns, three time columns and two seven-column waypoint blocks. Moves
 * come out with every worker's assigned moves first, in the order of each worker's list, then the
 * unassigned moves. Absent values are written as "--" so columns stay aligned.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class AscModelPrintStreamWriter {
    /**
     * Placeholder for any cell without a value: null times, null transfer type, null waypoints, a
     * duration that lacks one of its times, and the step columns of a move row.
     */
    private static final String EMPTY_CELL = "--";

    private final IAscModel _model;
    private final char _delimiter;
    /**
     * When true, writeTo also emits one row per move step after each move row.
     */
    private boolean _isTraceEnabled;

    /**
     * Creates a model print writer that uses the char as delimiter, e.g., '\t' for tab, ',' for comma, and optionally
     * enables tracing mode.
     *
     * @param inModel model containing data of interest
     * @param inDelimiter delimiter for datacells
     * @param inIsTraceEnabled prints move steps per move if true
     */
    public AscModelPrintStreamWriter(IAscModel inModel, char inDelimiter, boolean inIsTraceEnabled) {
        _model = inModel;
        _delimiter = inDelimiter;
        _isTraceEnabled = inIsTraceEnabled;
    }

    /**
     * Creates a model print writer that uses the char as delimiter, e.g., '\t' for tab, ',' for comma.
     *
     * @param inModel model containing data of interest
     * @param inDelimiter delimiter for datacells
     */
    public AscModelPrintStreamWriter(IAscModel inModel, char inDelimiter) {
        this(inModel, inDelimiter, false);
    }


    /**
     * Creates a model print writer that uses tabs as delimiters. Note that the model print writer should not be used
     * for the purpose of writing to files because the format might get messed up by some text formatters, but it
     * can be used for example for printing files to stdout.
     *
     * @param inModel model containing data of interest
     */
    public AscModelPrintStreamWriter(IAscModel inModel) {
        this(inModel, '\t');
    }


    /**
     * The header lists 34 column names in the exact order that appendMove, the two step cells,
     * appendStartAndEndTimes and the two appendWaypoint calls emit cells, so a column added on one
     * side must be added on the other. Every cell, the last included, is followed by the
     * delimiter, so each line ends with a trailing delimiter.
     */
    public void writeTo(PrintStream inPrintStream) throws IOException {
        PrintStream ps = inPrintStream;
        
        ps.append("assigned sequence").append(_delimiter);
        ps.append("ongoing").append(_delimiter);
        ps.append("crane gkey").append(_delimiter);
        ps.append("crane").append(_delimiter);

        ps.append("move index").append(_delimiter);
        ps.append("move name").append(_delimiter);
        ps.append("move gkey").append(_delimiter);
        ps.append("unit").append(_delimiter);
        ps.append("horizon").append(_delimiter);
        ps.append("move purpose").append(_delimiter);
        ps.append("move category").append(_delimiter);
        ps.append("workflow").append(_delimiter);
        ps.append("transfer type").append(_delimiter);
        ps.append("target time").append(_delimiter);
        ps.append("lateness offset").append(_delimiter);

        ps.append("move step index").append(_delimiter);
        ps.append("move step").append(_delimiter);
        ps.append("start time").append(_delimiter);
        ps.append("end time").append(_delimiter);
        ps.append("duration").append(_delimiter);

        ps.append("start block").append(_delimiter);
        ps.append("start bay index").append(_delimiter);
        ps.append("start cell index").append(_delimiter);
        ps.append("start tier index").append(_delimiter);
        ps.append("start bay coord").append(_delimiter);
        ps.append("start cell coord").append(_delimiter);
        ps.append("start tier coord").append(_delimiter);

        ps.append("end block").append(_delimiter);
        ps.append("end bay index").append(_delimiter);
        ps.append("end cell index").append(_delimiter);
        ps.append("end tier index").append(_delimiter);
        ps.append("end bay coord").append(_delimiter);
        ps.append("end cell coord").append(_delimiter);
        ps.append("end tier coord").append(_delimiter);

        ps.println();

        // Step rows come right after their move row, so with tracing a move and its steps stay
        // grouped.
        for (IAscMove move : getOrderedMoves()) {
            writeMoveLine(inPrintStream, move);
            if(_isTraceEnabled){
                writeMoveStepsForMove(inPrintStream, move);
            }
        }

    }

    private void writeMoveStepsForMove(PrintStream inPrintStream, IAscMove inMove) throws IOException {
        for (IAscMoveStep step : inMove.getMoveSteps()) {
            writeMoveStepLine(inPrintStream, step);
        }
    }


    /**
     * Collects the assigned moves through each worker's list first, so they appear grouped by
     * worker and in that list's order, then appends the remaining moves from the model's own list.
     */
    private Collection<IAscMove> getOrderedMoves() {
        // set up so that all assigned moves are at the top
        List<IAscMove> orderedMoves = new LinkedList<IAscMove>();

        for (IAscWorker worker : _model.getWorkers()) {
            orderedMoves.addAll(worker.getAssignedMoves());
        }

        for (IAscMove move : _model.getMoves()) {
            // Moves flagged as assigned are skipped here because they are expected to have come
            // through a worker's list already; a move flagged assigned but missing from every
            // worker list would not be printed at all.
            if (!move.isAssigned()) {
                orderedMoves.add(move);
            }
        }
        return orderedMoves;
    }

    private void writeMoveLine(PrintStream inStream, IAscMove inMove) throws IOException {
        appendMove(inStream, inMove);

        // A move row has no step, so these two cells are filled with placeholders to keep the
        // later columns aligned with step rows.
        inStream.append(EMPTY_CELL).append(_delimiter);                                     // move step index
        inStream.append(EMPTY_CELL).append(_delimiter);                                     // move step
        appendStartAndEndTimes(inStream, inMove.getStartTime(), inMove.getEndTime());       // start and end time

        appendWaypoint(inStream, inMove.getStartWaypoint());
        appendWaypoint(inStream, inMove.getEndWaypoint());

        inStream.println();
    }

    private void writeMoveStepLine(PrintStream inStream, IAscMoveStep inMoveStep)
            throws IOException {
        // Step rows repeat the full set of columns of their owning move so that each row can be
        // read on its own after filtering or sorting.
        appendMove(inStream, inMoveStep.getMove());

        inStream.append(Integer.toString(inMoveStep.getIndex())).append(_delimiter);  // move step index
        inStream.append(inMoveStep.getOperationType().getNameKey()).append(_delimiter);          // move step

        appendStartAndEndTimes(inStream, inMoveStep.getStartTime(), inMoveStep.getEndTime());
        appendWaypoint(inStream, inMoveStep.getStartWaypoint());
        appendWaypoint(inStream, inMoveStep.getEndWaypoint());

        inStream.println();
    }

    private void appendMove(PrintStream inStream,
                            IAscMove inMove) throws IOException {
        // Writes the 15 move columns, from assigned sequence through lateness offset; the worker
        // helper contributes two of them.
        inStream.append(Integer.toString(inMove.getAssignedSequence())).append(_delimiter); // assigned sequence
        inStream.append(String.valueOf(inMove.isMoveInProgress())).append(_delimiter);      // ongoing
        
        appendWorker(inStream, inMove.getAssignedWorker());                                 // crane

        inStream.append(Integer.toString(inMove.getIndex())).append(_delimiter);            // move index
        inStream.append(inMove.getNameKey()).append(_delimiter);
        inStream.append(Objects.toString(inMove.getMoveGkey())).append(_delimiter);         // move gkey
        appendUnit(inStream, inMove);                                              // unit/twin unit
        inStream.append(inMove.getTimeHorizon().getName()).append(_delimiter);              // horizon
        inStream.append(inMove.getMovePurpose().getName()).append(_delimiter);              // move purpose
        inStream.append(inMove.getMoveCategory().getNameKey()).append(_delimiter);
        inStream.append(inMove.getMoveWorkflow().getNameKey()).append(_delimiter);

        ITransferType transferType = inMove.getTransferType();
        // Transfer type is optional, so a null writes the placeholder instead of a name key.
        inStream.append(transferType == null ? EMPTY_CELL : transferType.getNameKey()).append(_delimiter);

        appendTime(inStream, inMove.getTargetTime());
        inStream.append(Integer.toString(inMove.getLatenessPenaltyOffset())).append(_delimiter);
    }


    /**
     * Writes one time cell, or the placeholder when the time is null.
     */
    private void appendTime(PrintStream inStream, Date inTime) {
        if (inTime != null) {
            // The value comes from AscSchedulerUtils.getRelativeTimeSeconds, given the time and
            // the model's snapshot time, so every time in the table is expressed against that one
            // reference.
            int time = AscSchedulerUtils.getRelativeTimeSeconds(inTime, _model.getSnapshotTime());
            inStream.print(time);
            inStream.append(_delimiter);
        } else {
            inStream.append(EMPTY_CELL).append(_delimiter);
        }
    }

    /**
     * Writes three cells: start, end and duration in whole seconds.
     */
    private void appendStartAndEndTimes(PrintStream inStream, Date inStartTime, Date inEndTime) throws IOException {
        appendTime(inStream, inStartTime);
        appendTime(inStream, inEndTime);

        if (inStartTime != null && inEndTime != null) {
            // Duration comes from the raw dates with long division, truncating toward zero, e.g. a
            // start at 10:00:00.000 and an end at 10:01:30.500 differ by 90500 ms, which prints
            // 90.
            inStream.print((inEndTime.getTime() - inStartTime.getTime()) / 1000);
            inStream.append(_delimiter);
        } else {
            inStream.append(EMPTY_CELL).append(_delimiter);
        }
    }


    /**
     * Fills the two crane columns, gkey then name.
     */
    private void appendWorker(PrintStream inStream, IAscWorker inWorker) throws IOException {
        if (inWorker != null) {
            inStream.append(inWorker.getGkey().toString()).append(_delimiter);
            inStream.append(inWorker.getNameKey()).append(_delimiter);
        } else {
            // A move with no worker still needs both cells, so "unassigned" is written into each.
            inStream.append("unassigned").append(_delimiter).append("unassigned").append(_delimiter);
        }
    }


    /**
     * Writes a single unit cell.
     */
    private void appendUnit(@NotNull PrintStream inStream, @NotNull IAscMove inMove) throws IOException {
        String unitId = inMove.getUnit().getUnitId();

        // A twin move lists both ids in that cell, separated by a comma and a space.
        if (inMove.getTwinUnit() != null) {
            unitId += ", " + inMove.getTwinUnit().getUnitId();
        }
        inStream.append(unitId).append(_delimiter);
    }

    /**
     * Fills seven cells from the waypoint's coordinates: block name, the three indices, then the
     * three coordinates.
     */
    private void appendWaypoint(PrintStream inStream,
                                IAscWaypoint inWaypoint) throws IOException {
        if (inWaypoint != null) {
            IAscCoordinates c = inWaypoint.getCoordinates();
            inStream.print(c.getBlockName()); inStream.print(_delimiter);

            inStream.print(c.getBayIndex()); inStream.print(_delimiter);
            inStream.print(c.getCellIndex()); inStream.print(_delimiter);
            inStream.print(c.getTierIndex()); inStream.print(_delimiter);

            inStream.print(c.getBayCoord()); inStream.print(_delimiter);
            inStream.print(c.getCellCoord()); inStream.print(_delimiter);
            inStream.print(c.getTierCoord()); inStream.print(_delimiter);
        } else {
            // A null waypoint still takes seven cells, matching the seven coordinate columns in
            // the header.
            for (int i = 0; i < 7; i++) {
                inStream.append(EMPTY_CELL).append(_delimiter);
            }
        }
    }
}
