/*
 * Names a QC CHE and its transfer point. TestDataCreator keys it by CHE name when creating and
 * purging QCs.
 */
package com.talbero.control.data.util;

public class QcData {

	public QcData(String inQcCheName, String inQcTp) {
		_cheName = inQcCheName;
		_qcTp = inQcTp;
	}

	public String getQcTp() {
		return _qcTp;
	}

	public String getCheName() {
		return _cheName;
	}

	/**
	 * Compares only the CHE name, which must be non-null. The transfer point is ignored.
	 */
	@Override
	public boolean equals(Object inObj) {
		boolean lResult = false;
		if (inObj == null || !(inObj instanceof QcData))
			return lResult;

		if (this == inObj) {
			lResult = true;
		}
		else {
			lResult = _cheName.equals(((QcData)inObj).getCheName());
		}
		return lResult;
	}

	@Override
	public int hashCode() {
		return _cheName.hashCode();
	}

	private String _qcTp;
	private String _cheName;
}
