/*
 * Resets every ASC move the context's entity provider reports as visible. Each one loses its
 * promoted flag and is placed in the IMMINENT time horizon, with no filtering by state or purpose.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

public class ShortTermPromotionComponent extends AbstractAscModelReaderComponent {

	// --------------------------------------------------------------------------
	/**
	 * Clears the promoted flag and sets the time horizon to imminent for all the visible ASC Moves
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		IAscMoveEntityProvider moveEntityProvider = inContext.getAscMoveEntityProvider();
		// The changes are made directly on the entities returned by findVisibleMoves; no explicit
		// save call is made here.
		for (AscMove m : moveEntityProvider.findVisibleMoves()) {
			// This runs for every visible move, so a promotion set by an earlier pass is cleared
			// as well.
			m.setAscmovePromoted(Boolean.FALSE);
			m.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	// --------------------------------------------------------------------------
	// -- Fields

	private static final Logger LOGGER = Logger.getLogger(ShortTermPromotionComponent.class);
}
