/*
 * Declares the model the RGC scheduler solver works from. It exposes a current and an original RGC
 * model, the move matrix, counts of moves, tracks, active rows, RGCs and priority moves, the span
 * of the moves, an anchor line, five calculators and the configuration provider. Every object
 * getter is declared non-null.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.framework.util.BizViolation;
import com.vividsolutions.jts.geom.LineString;

import org.jetbrains.annotations.NotNull;

/**
 * Model object used by the RGC scheduler solver, giving access to the move matrix and the calculators.
 *
 */
public interface IRgcSchedulerSolverModel {
	/**
	 * Declared to throw BizViolation, so callers must handle a failed initialization.
	 */
	void initialize() throws BizViolation;

	@NotNull
	IRgcModel getRgcModel();

	/**
	 * Separate from getRgcModel, so the original and current models are reached through different
	 * getters.
	 */
	@NotNull
	IRgcModel getOriginalRgcModel();

	@NotNull
	IRgcSchedulerMoveMatrix getMoveMatrix();

	int getNumMoves();

	int getNumTracks();

	int getNumActiveRows();

	int getNumRgcs();

	/**
	 * A JTS LineString geometry.
	 */
	@NotNull
	LineString getAnchorLineString();

	int getNumPriorityMoves();

	/**
	 * Measured in centimeters, as a double.
	 */
	double getSpanOfMovesInCentimeters();

	@NotNull
	IRailAlignmentCalculator getRailAlignmentCalculator();

	@NotNull
	IRgcMoveTimeCalculator getMoveTimeCalculator();

	@NotNull
	IRgcCheZoneCalculator getCheZoneCalculator();

	@NotNull
	IRgcPositionCalculator getPositionCalculator();

	@NotNull
	IRgcResultsModelCalculator getResultsModelCalculator();

	@NotNull
	IRgcSchedulerConfigurationProvider getConfigProvider();
}
