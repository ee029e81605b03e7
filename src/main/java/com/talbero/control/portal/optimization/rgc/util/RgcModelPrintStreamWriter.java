/*
 * Writes an RGC model's moves to a PrintStream as delimited text, separated by tabs unless another
 * delimiter is given. writeTo prints one header row and then calls writeMoveLine for each move.
 * writeMoveLine has appendMove write the move's ten fields and then adds two '--' cells. Every
 * cell, including the last, is followed by the delimiter.
 */
package com.talbero.control.portal.optimization.rgc.util;

import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;

import java.io.IOException;
import java.io.PrintStream;

public class RgcModelPrintStreamWriter {

    /**
     * Constructor
     *
     * @param inModel a mutable RGC model
     */
    public RgcModelPrintStreamWriter(IRgcModel inModel, char inDelimiter) {
        _model = inModel;
        _delimiter = inDelimiter;
    }

    public RgcModelPrintStreamWriter(IRgcModel inModel) {
        this(inModel, '\t');
    }

    /**
     * Writes to the caller's stream without flushing or closing it.
     */
    public void writeTo(PrintStream inPrintStream) throws IOException {

        //Print headers
        PrintStream ps = inPrintStream;
        // Ten header cells, each followed by the delimiter, so the row ends with a trailing
        // delimiter before the newline.
        ps.append("rgc gkey").append(_delimiter);
        ps.append("rgc name").append(_delimiter);
        ps.append("wi gkey").append(_delimiter);
        ps.append("move state").append(_delimiter);
        ps.append("railcar").append(_delimiter);
        ps.append("unit").append(_delimiter);
        ps.append("move kind").append(_delimiter);
        ps.append("est move time").append(_delimiter);
        ps.append("startWaypoint").append(_delimiter);
        ps.append("endWaypoint").append(_delimiter);
        ps.println();

        //Writing Moves
        for (IRgcMove move : _model.getRgcMoves()) {
            writeMoveLine(inPrintStream, move);
        }
    }

    /**
     * Move rows carry two '--' cells after the ten headed columns, which makes them two cells
     * wider than the header.
     */
    private void writeMoveLine(PrintStream inStream, IRgcMove inMove) throws IOException {
        appendMove(inStream, inMove);
        inStream.append(EMPTY_CELL).append(_delimiter);
        inStream.append(EMPTY_CELL).append(_delimiter);
        inStream.println();
    }

    private void appendMove(PrintStream inStream, IRgcMove inMove) throws IOException {
        // A move with no assigned worker gets 'unassigned' in both the gkey and the name column.
        if (inMove.getAssignedWorker() != null) {
            inStream.append(inMove.getAssignedWorker().getGkey().toString()).append(_delimiter);
            inStream.append(inMove.getAssignedWorker().getNameKey()).append(_delimiter);
        } else {
            inStream.append("unassigned").append(_delimiter).append(("unassigned")).append(_delimiter);
        }
        // The wi gkey and move state are written without a null check, unlike the optional fields
        // below.
        inStream.append(inMove.getWiGkey().toString()).append(_delimiter);
        inStream.append(inMove.getMoveState()).append(_delimiter);

        // Railcar and unit need both the object and its id. From here on, any missing value is
        // written as 'not_processed'.
        if ((inMove.getRailcar() != null) && (inMove.getRailcar().getRailcarId() != null)) {
            inStream.append(inMove.getRailcar().getRailcarId()).append(_delimiter);
        } else {
            inStream.append("not_processed").append(_delimiter);
        }

        if ((inMove.getUnit() != null) && (inMove.getUnit().getUnitId() != null)) {
            inStream.append(inMove.getUnit().getUnitId()).append(_delimiter);
        } else {
            inStream.append("not_processed").append(_delimiter);
        }

        if ((inMove.getMoveKind() != null)) {
            inStream.append(inMove.getMoveKind().getNameKey()).append(_delimiter);
        } else {
            inStream.append("not_processed").append(_delimiter);
        }

        if ((inMove.getEstimatedMoveTime() != null)) {
            inStream.append(inMove.getEstimatedMoveTime().toString()).append(_delimiter);
        } else {
            inStream.append("not_processed").append(_delimiter);
        }

        if ((inMove.getStartWaypoint() != null)) {
            inStream.append(inMove.getStartWaypoint().toString()).append(_delimiter);
        } else {
            inStream.append("not_processed").append(_delimiter);
        }

        if ((inMove.getEndWaypoint() != null)) {
            inStream.append(inMove.getEndWaypoint().toString()).append(_delimiter);
        } else {
            inStream.append("not_processed").append(_delimiter);
        }
    }

    private final IRgcModel _model;

    private final char _delimiter;

    /**
     * Fills the two trailing cells of each move row.
     */
    private static final String EMPTY_CELL = "--";
}
