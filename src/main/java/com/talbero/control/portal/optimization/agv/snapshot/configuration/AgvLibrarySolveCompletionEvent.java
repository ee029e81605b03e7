/*
 * Adds a snapshot slot to the default AGV solve completion event; the slot stays null until
 * setSnapshot is called, and getSnapshot returns the value set last.
 */
package com.talbero.control.portal.optimization.agv.snapshot.configuration;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.solver.events.DefaultAgvSolveCompletionEvent;

public class AgvLibrarySolveCompletionEvent extends DefaultAgvSolveCompletionEvent {

	private AhtProblemSnapshot _snapshot;

	public AhtProblemSnapshot getSnapshot() {
		return _snapshot;
	}

	public void setSnapshot(final AhtProblemSnapshot inSnapshot) {
		_snapshot = inSnapshot;
	}
}
