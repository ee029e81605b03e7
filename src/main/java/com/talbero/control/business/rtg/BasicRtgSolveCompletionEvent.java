/*
 * Wraps a solved RTG model as an IRtgSolveCompletionEvent and hands the same model back through
 * getModel.
 */
package com.talbero.control.business.rtg;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;

public class BasicRtgSolveCompletionEvent implements IRtgSolveCompletionEvent {

	private final IRtgModel _model;

	public BasicRtgSolveCompletionEvent(IRtgModel inModel) {
		_model = inModel;
	}

	@Override
	public IRtgModel getModel() {
		return _model;
	}

}
