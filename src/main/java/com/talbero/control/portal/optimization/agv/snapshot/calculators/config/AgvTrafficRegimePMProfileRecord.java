/*
 * Wraps a caller's two-dimensional int table; the constructor replaces the default array, and
 * getData returns that same reference.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

public class AgvTrafficRegimePMProfileRecord {

	public int[][] _data = new int[3][2];

	public AgvTrafficRegimePMProfileRecord(int[][] inData) {
		_data = inData;
	}

	public int[][] getData() {
		return _data;
	}
}
