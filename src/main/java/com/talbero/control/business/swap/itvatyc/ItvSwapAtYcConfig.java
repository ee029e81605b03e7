/*
 * Holds three swap-at-yardcrane settings, two flags and a move-time threshold, and serves them
 * through the IItvSwapAtYcConfig getters. Each setter returns this, so a caller can chain the
 * setters while building one instance.
 */
package com.talbero.control.business.swap.itvatyc;

public class ItvSwapAtYcConfig implements IItvSwapAtYcConfig {

	public ItvSwapAtYcConfig setAhtTwinSwapAtYcEnabled(boolean inAhtTwinSwapAtYcEnabled) {
		_isAhtTwinSwapAtYcEnabled = inAhtTwinSwapAtYcEnabled;
		return this;
	}

	public ItvSwapAtYcConfig setAscInitiatedAhtSwapEnabled(boolean inAscInitiatedAhtSwapEnabled) {
		_isAscInitiatedAhtSwapEnabled = inAscInitiatedAhtSwapEnabled;
		return this;
	}

	public ItvSwapAtYcConfig setAhtSwapAtYcMoveTimeThresholdSecs(int inAhtSwapAtYcMoveTimeThresholdSecs) {
		_ahtSwapAtYcMoveTimeThresholdSecs = inAhtSwapAtYcMoveTimeThresholdSecs;
		return this;
	}

	@Override
	public boolean isAhtTwinSwapAtYcEnabled() {
		return _isAhtTwinSwapAtYcEnabled;
	}

	@Override
	public boolean isAscInitiatedAhtSwapEnabled() {
		return _isAscInitiatedAhtSwapEnabled;
	}

	@Override
	public int getAhtSwapAtYcMoveTimeThresholdSecs() {
		return _ahtSwapAtYcMoveTimeThresholdSecs;
	}

	/**
	 * Fields that no setter touches keep the Java defaults, so both flags read false and the
	 * threshold reads 0.
	 */
	private boolean _isAhtTwinSwapAtYcEnabled;
	private boolean _isAscInitiatedAhtSwapEnabled;
	private int _ahtSwapAtYcMoveTimeThresholdSecs;

}
