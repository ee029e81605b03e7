/*
 * Wraps a caller's two-dimensional int table and returns that same array reference, without
 * copying it.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

public class AgvEarlyFetchPenaltyRecord {

	public int[][] _data = new int[5][3];

	public AgvEarlyFetchPenaltyRecord(int[][] inData) {
		_data = inData;
	}

	public int[][] getData() {
		return _data;
	}
}
