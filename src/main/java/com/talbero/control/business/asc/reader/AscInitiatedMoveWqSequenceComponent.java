package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.ICandidateMove;

import org.apache.log4j.Logger;

/**
 * Work queue sequence component which applies only to ASC initiated moves created by the AGV move component.
 */
public class AscInitiatedMoveWqSequenceComponent extends AscWorkQueueSequenceComponent {

    protected static final Logger LOGGER = Logger.getLogger(AscInitiatedMoveWqSequenceComponent.class);

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    public boolean apply(ICandidateMove inCandidateMove) {
        // The constant-first equals also handles a null component id; only moves from the AGV move
        // component qualify.
        return super.apply(inCandidateMove) && inCandidateMove.isAscInitiatedMove() &&
                "AGV_MOVE_COMPONENT".equals(inCandidateMove.getComponentId());
    }
}
