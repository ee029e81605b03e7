/*
 * Excludes each dispatchable move in a snapshot, with the reason "Invalid transfer type", when
 * AgvModelHelper rejects its transfer type for an ASH move. Moves that are not dispatchable are
 * left untouched.
 */
package com.talbero.control.business.ash.reader;

import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

import org.jetbrains.annotations.NotNull;

public class MoveTransferTypeValidationComponent implements IMoveTransferTypeValidationComponent {
	@Override
	public void excludeMovesWithInvalidTransferType(@NotNull AhtProblemSnapshot inSnapshot) {
		for (IAhtMove move : inSnapshot.getMoves()) {
			if (move.isDispatchable() && !AgvModelHelper.validateTransferTypeForAshMove(move)) {
				move.excludeMove("Invalid transfer type");
			}
		}
	}
}
