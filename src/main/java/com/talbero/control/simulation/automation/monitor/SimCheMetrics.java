/*
 * A metric tied to one machine key that keeps a double running total beside the base class value,
 * plus an average that leaves out the first increment. Formatting prefers the average, then the
 * double total, then the base class output.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.optimization.portal.simulation.SimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;

import java.io.Serializable;

public class SimCheMetrics extends SimulationMetrics {

	public SimCheMetrics(Serializable gkey, ISimulationMetricType inMetricType,	Serializable inCheGkey) {
		super(gkey, inMetricType);
		_cheGkey = inCheGkey;
		_dValue = 0;
		_firstDValue = 0;
		_dAverage = 0;
		_incrementCount = 0;
	}
	
	public Serializable getCheGkey() { return _cheGkey; }

	public double getDValue() { return _dValue; }

	public void setValue(double inValue) {
		_firstDValue = inValue;
		_dValue = inValue;
		_incrementCount = 1;
	}

	/**
	 * The first increment after creation or setValue is remembered so that computeAverage can
	 * leave it out.
	 */
	public double incrementValue(double inValue) {
		if (_incrementCount == 0) _firstDValue = inValue;
		_incrementCount++;
		return _dValue += inValue;
	}
	
	/**
	 * Averages the increments after the first: adding 10, 20 and 30 gives (60 - 10) / 2 = 25. With
	 * one increment or none it returns the total.
	 */
	public double computeAverage() {
		if (_incrementCount > 1) {
			_dAverage = (_dValue - _firstDValue) / (_incrementCount - 1);
		} else {
			_dAverage = _dValue;
		}
		return _dAverage;
	}
	
	public String toFormattedString() {
		String returnVal = "";  
		if (_dAverage != 0) {
			returnVal = String.format("Metric %s : %s : %3.1f\n", getKey(), getType() , _dAverage);
		} else if (_dValue != 0) {
			returnVal = String.format("Metric %s : %s : %3.1f\n", getKey(), getType() , _dValue);
		} else {
			returnVal = super.toFormattedString();
		}
		return returnVal;
	}
	
	public String toString() {
		String metricsValue = "";  
		if (_dAverage != 0) {
			metricsValue = String.format("%s,%s,%3.1f", getCheGkey(), getType() , _dAverage);
		} else if (_dValue != 0) {
			metricsValue = String.format("%s,%s,%3.1f", getCheGkey(), getType() , _dValue);
		} else {
			metricsValue = String.format("%s,%s,%d", getCheGkey(), getType() , getValue());
		}
		return metricsValue;
	}
	
	private double _firstDValue, _dValue, _dAverage;
	private Serializable _cheGkey;
	private int _incrementCount;
}
