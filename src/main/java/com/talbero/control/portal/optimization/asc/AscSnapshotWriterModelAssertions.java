package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;

/**
 * Extension of the model assertions with stricter workflow checks and no home waypoint validation.
 */
public class AscSnapshotWriterModelAssertions extends AscModelAssertions {

	/**
	 * Constructor that takes the model in
	 * @param inModel - The model
	 */
	public AscSnapshotWriterModelAssertions(final IAscModel inModel) {
		super(inModel);
	}

	@Override
	protected void validateWorkflows() {
		super.validateWorkflows();
		for(IMoveWorkflow workflow : _model.getMoveWorkflows()) {
			// Every workflow must have at least 3 operations, in addition to the base checks.
			assertTrue("workflows should have 3 or more steps", workflow.getOperations().size() >= 3);
			// Compared without regard to case, so any capitalisation of "Ongoing" is rejected.
			assertFalse("Ongoing workflow is no longer allowed", "Ongoing".equalsIgnoreCase(workflow.getNameKey()));
		}
	}

	@Override
	protected void validateHomeWaypoints() {
		//NO-OP
	}
}
