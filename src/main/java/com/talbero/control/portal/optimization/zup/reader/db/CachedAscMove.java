/*
 * Cached ASC move that holds links to its cached CHE and to an optional cached work instruction.
 * BasicAscMoveEntityProvider sets both after construction, and wi stays null for moves that have
 * no work instruction.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.control.business.asc.AscMove;

public class CachedAscMove extends AbstractCachedEntity<AscMove> {
	public CachedAscMove(AscMove inEntity) {
		super(inEntity);
	}

	public CachedChe getChe() {
		return _che;
	}

	protected void setChe(CachedChe inChe) {
		_che = inChe;
	}

	public CachedWorkInstruction getWi() {
		return _wi;
	}

	protected void setWi(CachedWorkInstruction inWi) {
		_wi = inWi;
	}

	private CachedChe              _che;
	private CachedWorkInstruction _wi;
}
