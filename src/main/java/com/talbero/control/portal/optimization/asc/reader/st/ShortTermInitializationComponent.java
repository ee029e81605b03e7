/*
 * Clears duplicate and expired ASC moves through the context's move entity provider before the
 * moves are read.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.control.portal.optimization.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Cleans duplicate and expired ASC moves through the move entity provider
 */
public class ShortTermInitializationComponent extends AbstractAscModelReaderComponent {

	@Override
	protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
		final IAscMoveEntityProvider moveEntityProvider = this.getContext().getAscMoveEntityProvider();
		// Reads the provider from the component's own context rather than from the inContext
		// parameter.
		moveEntityProvider.cleanDuplicateAndExpiredMoves();
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(ShortTermInitializationComponent.class);
}
