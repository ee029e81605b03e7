/*
 * Wraps a caller's two-dimensional int table and returns that same array reference, without
 * copying it.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

public class AgvActionStagingByPeriodRecord {
	
	public int[][] _data = new int[5][2];

	public AgvActionStagingByPeriodRecord(int[][] inData) {
		_data = inData;
	}

	public int[][] getData() {
		return _data;
	}
}
