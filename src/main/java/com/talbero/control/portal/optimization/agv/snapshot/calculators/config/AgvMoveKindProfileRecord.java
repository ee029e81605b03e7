/*
 * Holds a caller's one-dimensional int array and returns the same reference, without copying it.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

public class AgvMoveKindProfileRecord {

	public int[] _data = new int[3];

	public AgvMoveKindProfileRecord(int[] inData) {
		_data = inData;
	}

	public int[] getData() {
		return _data;
	}
}
