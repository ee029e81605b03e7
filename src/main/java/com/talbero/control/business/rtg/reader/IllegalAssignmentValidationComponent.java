/*
 * Blocks every included RTG candidate move that no crane in the model may legally take, attaching
 * a warning that lists why each crane was refused. doRun first loads the shared illegal-assignment
 * table and the crane list into fields, then checks each included move against them, so
 * blockMoveIfNoLegalAssignments relies on doRun having set both.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IllegalAssignmentValidationComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(IllegalAssignmentValidationComponent.class);

	/**
	 * Filled from the context on each run; holds the reasons other components recorded for
	 * refusing crane and move pairs.
	 */
	protected IllegalAssignments<IRtgCandidateMove, IRtgCrane> _illegalAssignments;
	protected Collection<IRtgCrane> _cranes;

	@Override
	protected void doRun() {
		_illegalAssignments = findResource(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS);
		_cranes = getRtgModel().getCranes();

		//Loop through the moves and block any that have no legal crane assignments
		getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::blockMoveIfNoLegalAssignments);
	}

	/**
	 * A move stays untouched if at least one crane is allowed. Otherwise it is blocked, and the
	 * reasons gathered across all cranes go into the message.
	 */
	protected void blockMoveIfNoLegalAssignments(IRtgCandidateMove inMove) {
		if (!_illegalAssignments.isAnyAssignmentAllowed(inMove, _cranes)) {
			Set<String> reasons = _illegalAssignments.getReasonsForIllegalAssignment(inMove, _cranes);
			// The reason set is rendered with Set.toString, e.g. a single MOVE_EXCEEDS_CHE_HEIGHT
			// reason becomes [MOVE_EXCEEDS_CHE_HEIGHT].
			UserMessage userMessage = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS, reasons.toString());
			inMove.setStateBlocked(Level.WARN, userMessage);
		}
	}
}
