/*
 * Mutable holder pairing a transfer point bin key with its transfer zone block bin key; the
 * move-kind-allowed text starts null and is filled later through the package-visible setter by the
 * database accessor.
 */
package com.talbero.control.business.dispatch.access;

/**
 * Tracks a transfer point's information
 */
public class TransferPoint {
	
	private Long _blockBinGkey;
	private Long _tpBinGkey;
	private String _moveKindAllowed;
	
	public TransferPoint(Long inBlockBinGkey, Long inTpBinGkey) {
		super();
        _blockBinGkey = inBlockBinGkey;
        _tpBinGkey = inTpBinGkey;
	}
	
	protected Long getBlockBinGkey() {
		return _blockBinGkey;
	}
	
	protected Long getTpBinGkey() {
		return _tpBinGkey;
	}

	protected String getMoveKindAllowed() {
		return _moveKindAllowed;
	}
	
	protected void setMoveKindAllowed(String inMoveKindAllowed) {
		this._moveKindAllowed = inMoveKindAllowed;
	}	
}
