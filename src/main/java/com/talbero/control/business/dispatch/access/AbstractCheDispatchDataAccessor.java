/*
 * Abstract base joining the data-provider superclass with the CHE dispatch accessor interface; it
 * declares only a class logger and leaves every lookup to subclasses.
 */
package com.talbero.control.business.dispatch.access;

import com.talbero.external.optimization.AbstractDataProvider;

import org.apache.log4j.Logger;

/**
 * Provides basic CHE dispatching data.
 *
 */
public abstract class AbstractCheDispatchDataAccessor extends AbstractDataProvider implements ICheDispatchDataAccessor {

    private static final Logger LOGGER = Logger.getLogger(AbstractCheDispatchDataAccessor.class);
}
