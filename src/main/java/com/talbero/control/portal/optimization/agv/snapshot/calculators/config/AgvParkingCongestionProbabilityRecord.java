/*
 * Wraps a caller's two-dimensional double table; the constructor replaces the default array, and
 * getData returns that same reference.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

public class AgvParkingCongestionProbabilityRecord {

	public double[][] _data = new double[3][2];

	public AgvParkingCongestionProbabilityRecord(double[][] inData) {
		_data = inData;
	}

	public double[][] getData() {
		return _data;
	}
}
