/*
 * Serializable holder of three final names, whose key is built from only the type and zone names.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

import java.io.Serializable;

public class AgvSpecialActionRecord implements Serializable {

	public AgvSpecialActionRecord(final String inTypeName, final String inZoneName, final String inMoveKindName) {
		_typeName = inTypeName;
		_zoneName = inZoneName;
		_moveKindName = inMoveKindName;
	}

	/**
	 * Joins the type name and then the zone name with no separator, so ("ab","c") and ("a","bc")
	 * both give "abc"; a null name is written as the text null.
	 */
	public Serializable synthesizeGkey() {
		return _typeName + _zoneName;
	}

	public String getTypeName() {
		return _typeName;
	}

	public String getZoneName() {
		return _zoneName;
	}

	private final String _typeName;

	private final String _zoneName;

	public String getMoveKindName() {
		return _moveKindName;
	}

	private final String _moveKindName;

}
