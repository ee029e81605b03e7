/*
 * Wraps one work instruction and answers whether a given position lies in a transfer zone of the
 * block that the instruction moves from or to. It is the data source the ASC move checks query.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveRequestDataProvider;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Uses WorkInstruction to determine values required during ASC move validation.
 */
public class AscMoveRequestDataProvider implements IAscMoveRequestDataProvider {

	/**
	 * Held for the provider's lifetime; the work instruction is read again on each call, so its
	 * current from and to positions are always used.
	 */
	private final WorkInstruction _wi;

	/**
	 * Instantiates a new AscMoveRequestDataProvider for {@code inWorkInstruction}.
	 * @param inWorkInstruction the WorkInstruction
	 */
	public AscMoveRequestDataProvider(@NotNull WorkInstruction inWorkInstruction) {
		_wi = inWorkInstruction;
	}

	@Override
	public WorkInstruction getWorkInstruction() {
		return _wi;
	}

	@Override
	public boolean isPositionInTransferZoneOfStowageBlock(LocPosition inPosition) {
		LocPosition fromPosition = _wi.getWiFromPosition();
		LocPosition toPosition = _wi.getWiToPosition();
		// Stays null when neither end of the move is a protected yard position, which makes the
		// method return false.
		LocPosition stowagePos = null;
		// The from position takes precedence: if both ends are protected, the stowage block is
		// judged by the from position.
		if (fromPosition != null && fromPosition.isProtectedYardPosition()) {
			stowagePos = fromPosition;
		} else if (toPosition != null && toPosition.isProtectedYardPosition()) {
			stowagePos = toPosition;
		}
		// inPosition is only dereferenced once a stowage position was found. Example: from is a
		// protected stack slot and inPosition is a transfer-zone position of the same block, so
		// the result is true. A transfer-zone position of another block gives false.
		return stowagePos != null && inPosition.isTransferZone() && ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(stowagePos, inPosition);
	}
}
