/*
 * Writes one row for each move stored under the model's BLOCKED_MOVES resource, showing container
 * id, move kind and the move's user message. After the table is written, it sets a visibility
 * placeholder in the template depending on whether any such moves exist. A missing resource counts
 * as an empty list in both places.
 */
package com.talbero.control.rise.visualization2;

import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.timelines.report.IStringTemplate;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.Collections;
import java.util.List;

/**
 * Writes all moves that were marked as blocked to a table.
 */
public class BlockedMovesTableWriter2 extends AbstractDataTableWriter {

    final YardCraneProblemData _problemData;

    public BlockedMovesTableWriter2(YardCraneProblemData inData, SearchResult inResults) {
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
        List<IRtgMove> blockedMoves = _problemData.getModel().findResourceOptional(RtgModelComponent.BLOCKED_MOVES).orElse(Collections.emptyList());
        for (IRtgMove blockedMove : blockedMoves) {
            rowStart();
            addCell(blockedMove.getContainerId());
            // A move without a kind shows UNKNOWN, and a null user message prints as the text null
            // through String.valueOf.
            String moveKindString = blockedMove.getWiMoveKind() != null ? blockedMove.getWiMoveKind().getName() : "UNKNOWN";
            addCell(moveKindString);
            String blockedReasonString = String.valueOf(blockedMove.getUserMessage());
            addCell(blockedReasonString);
            rowEnd();
        }
    }

    @Override
    public void write(IStringTemplate inTemplate) {
        super.write(inTemplate);

        // Looked up again here rather than kept, so it reflects the model at write time: none for
        // an empty list, initial otherwise.
        if (_problemData.getModel().findResourceOptional(RtgModelComponent.BLOCKED_MOVES).orElse(Collections.emptyList()).isEmpty()) {
            inTemplate.replaceAll("$blockedMoveVisibility", "none");
        } else {
            inTemplate.replaceAll("$blockedMoveVisibility", "initial");
        }
    }
}
