/*
 * Maps a raw measure value into 0 to 1 so that larger values score lower: at or above the upper
 * bound gives 0, at or below the lower bound gives 1, and values between fall linearly.
 */
package com.talbero.control.portal.optimization.objective;

public class MaximizeLinearScaling implements Scaling {
	private final double _lowerBound;
	private final double _upperBound;
	private final double _range;

	public MaximizeLinearScaling(Measure inMeasure) {
		this(inMeasure.getDefaultLowerBound(), inMeasure.getDefaultUpperBound());
	}

	public MaximizeLinearScaling(double inLowerBound, double inUpperBound) {
		// Equal bounds pass; only a reversed pair is rejected.
		if (inUpperBound < inLowerBound) {
			throw new IllegalArgumentException("lower bound must be less than upper bound");
		}
		_lowerBound = inLowerBound;
		_upperBound = inUpperBound;
		_range = (inUpperBound - inLowerBound);
	}

	@Override
	public String getDisplayName() {
		return "maximize";
	}

	@Override
	public double scale(double inOriginalValue) {
		if (inOriginalValue >= _upperBound)
			return 0.0;

		if (inOriginalValue <= _lowerBound)
			return 1.0;

		// Example: bounds 0 and 100 with value 25 give (100 - 25) / 100 = 0.75; with equal bounds
		// the two clamps above catch every value, so a zero range is never divided by.
		return (_upperBound - inOriginalValue) / _range;
	}

	@Override
	public double getLowerBound() {
		return _lowerBound;
	}

	@Override
	public double getUpperBound() {
		return _upperBound;
	}

	@Override
	public String toString() {
		return "MaximizeLinearScaling{" +
			   "_lowerBound=" + _lowerBound +
			   ", _upperBound=" + _upperBound +
			   '}';
	}
}
