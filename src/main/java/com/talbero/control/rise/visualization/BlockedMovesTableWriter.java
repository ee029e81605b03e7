/*
 * Writes one table row per move in the model's blocked-moves resource, giving the container ID,
 * move kind and the move's user message; an absent resource yields no rows.
 */
package com.talbero.control.rise.visualization;

import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.Collections;
import java.util.List;

public class BlockedMovesTableWriter extends AbstractGoogleTableWriter {

    final YardCraneProblemData _problemData;

    public BlockedMovesTableWriter(YardCraneProblemData inData, SearchResult inResults) {
        _problemData = inData;
    }

    @Override
    protected void addColumns() {
        addStringColumn("containerID");
        addStringColumn("moveKind");
        addStringColumn("blockedReason");
    }

    @Override
    protected void addData() {
        List<IRtgMove> blockedMoves = _problemData.getModel().findResourceOptional(RtgModelComponent.BLOCKED_MOVES)
                .orElse(Collections.emptyList());
        for (IRtgMove blockedMove : blockedMoves) {

            rowStart();

            addStringCell(blockedMove.getContainerId());
            // A move with no move kind is shown as UNKNOWN, so its kind is never dereferenced as
            // null.
            String moveKindString = (blockedMove.getWiMoveKind() != null) ? blockedMove.getWiMoveKind().getName() : "UNKNOWN";
            addStringCell(moveKindString);

            // String.valueOf turns a null message into the text null, so the cell is never left
            // empty.
            String blockedReasonString = String.valueOf(blockedMove.getUserMessage());
            addStringCell(blockedReasonString);

            rowEnd();
        }
    }

}
