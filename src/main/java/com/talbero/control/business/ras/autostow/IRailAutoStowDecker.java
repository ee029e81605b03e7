package com.talbero.control.business.ras.autostow;

import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.future.SearchResult;

import org.jetbrains.annotations.NotNull;

/**
 * Decks units onto rail cars by a search.
 */
public interface IRailAutoStowDecker {
	/** @return the objective */
	Objective getObjective(@NotNull RiseShell inShell);

	/** Searches for best slot. */
	SearchResult searchForBestSlot(@NotNull RiseShell inShell);

	/** Executes the decking. */
	RasPosition executeDecking(@NotNull RailAutoStowProblemData inProblemData);

	/** Executes the review. */
	ObjectiveScore executeReview(@NotNull RailAutoStowProblemData inProblemData);
}
