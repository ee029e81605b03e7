/*
 * Wraps a caller's two-dimensional double table and returns that same array reference, without
 * copying it.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators.config;

public class AgvMoveKindDepthRecord {

	public double[][] _data = new double[3][2];

	public AgvMoveKindDepthRecord(double[][] inData) {
		_data = inData;
	}

	public double[][] getData() {
		return _data;
	}
}
