package com.talbero.control.portal.optimization.zup;

import com.talbero.control.portal.optimization.zup.model.IZupModel;

/**
 * What a zone use planner solve ends with: the input model and, when a schedule was made, the results model.
 */
public interface IZoneUsePlannerSolveCompletionEvent
{

	/**
	 * Returns the scheduling required flag.
	 */
	boolean isSchedulingRequired();

	/**
	 * Returns the input model.
	 */
	IZupModel getInputModel();

	/**
	 * Returns the results model.
	 */
	IZupModel getResultsModel();

}
