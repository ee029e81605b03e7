/*
 * Holds a publisher's configuration: the constructor copies the given properties into a private
 * set, and each accessor call pairs that set with a defaults set that subclasses may fill in.
 */
package com.talbero.control.util.flowlog;

import com.talbero.control.util.PropertiesAccessor;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractFlowSequencePublisher implements IFlowSequencePublisher {
	public AbstractFlowSequencePublisher(@NotNull final Properties inProperties) {
		// Copies the entries, so later changes to the caller's Properties object are not seen
		// here.
		_properties.putAll(inProperties);
		LOGGER.debug(String.format("created '%s'; properties = %s", getClass().getName(), _properties));
	}

	@Override
	@NotNull
	public PropertiesAccessor getPropertiesAccessor() {
		return new PropertiesAccessor(_properties, _defaultProperties);
	}


	@NotNull
	protected final Properties _defaultProperties = new Properties();

	@NotNull
	private final Properties _properties = new Properties();

	private static final Logger LOGGER = Logger.getLogger(AbstractFlowSequencePublisher.class);
}
