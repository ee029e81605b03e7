/*
 * Cached work instruction that carries its from and to positions and its links to the previous and
 * next work instruction of its unit's chain. The provider sets all four after construction.
 * toString prints the gkey and the two positions rather than the entity.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.inventory.business.moves.WorkInstruction;

public class CachedWorkInstruction extends AbstractCachedEntity<WorkInstruction> {

	public CachedWorkInstruction(WorkInstruction inWorkInstruction) {
		super(inWorkInstruction);
	}

	public LocPosition getFromPosition() {
		return _fromPosition;
	}

	public LocPosition getToPosition() {
		return _toPosition;
	}

	public CachedWorkInstruction getNextWi() {
		return _nextWi;
	}

	public CachedWorkInstruction getPreviousWi() {
		return _prevWi;
	}

	public boolean hasPreviousWi() {
		return _prevWi != null;
	}

	public boolean hasNextWi() {
		return _nextWi != null;
	}

	protected void setFromPosition(final LocPosition inFromPosition) {
		_fromPosition = inFromPosition;
	}

	protected void setToPosition(final LocPosition inToPosition) {
		_toPosition = inToPosition;
	}

	protected void setNextWi(final CachedWorkInstruction inNextWi) {
		_nextWi = inNextWi;
	}

	protected void setPrevWi(final CachedWorkInstruction inPrevWi) {
		_prevWi = inPrevWi;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("WorkInstruction[").append(getGkey());
		sb.append(":").append(_fromPosition);
		sb.append(">").append(_toPosition);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Either position may be null when neither the work instruction, its neighbour nor the unit
	 * facility visit supplies one.
	 */
	private LocPosition              _fromPosition;
	private LocPosition              _toPosition;
	/**
	 * The links are null at the ends of the chain and for single-entry chains.
	 */
	private CachedWorkInstruction _nextWi;
	private CachedWorkInstruction _prevWi;
}
