/*
 * Holds a fixed pairing of an RGC model with the calculators that act on it, exposed through the
 * problem-snapshot interface and marked Serializable.
 */
package com.talbero.control.portal.optimization.rgc.snapshot;

import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class CompositeRgcSnapshot implements IRgcProblemSnapshot, Serializable {
	private final IRgcModel _model;
	private final IRgcCalculators _calculators;

	/**
	 * Callers must pass non-null values, because both getters are annotated NotNull.
	 */
	public CompositeRgcSnapshot(IRgcModel inModel, IRgcCalculators inCalculators) {
		_calculators = inCalculators;
		_model = inModel;
	}

	@NotNull
	@Override
	public IRgcCalculators getCalculators() {
		return _calculators;
	}

	@NotNull
	@Override
	public IRgcModel getModel() {
		return _model;
	}
}
