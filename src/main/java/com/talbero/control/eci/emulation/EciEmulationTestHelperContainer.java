package com.talbero.control.eci.emulation;

import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container for an {@link EciEmulationTestHelper} or subclass, held as a bean within the emulation ESB context.
 */
public class EciEmulationTestHelperContainer<T extends EciEmulationTestHelper> implements IEciEmulationTestHelperContainer {

	/**
	 * The container is created empty; its helper stays null until setEciEmulationTestHelper is
	 * called.
	 */
	public EciEmulationTestHelperContainer( ) {

		LogUtils.forceLogAtInfo( LOGGER, "created" );
	}

	@NotNull
	@Override
	public String toString( ) {

		return String.format( "{%s}", _eciEmulationTestHelper );
	}

	@Nullable
	public T getEciEmulationTestHelper( ) {

		return _eciEmulationTestHelper;
	}

	/**
	 * Sets container's {@link EciEmulationTestHelper} reference.
	 *
	 * @param inEciEmulationTestHelper the {@link EciEmulationTestHelper} reference to be contained
	 */
	public void setEciEmulationTestHelper( @Nullable final T inEciEmulationTestHelper ) {

		// Null is accepted. A later call replaces the earlier helper, because only one is held.
		_eciEmulationTestHelper = inEciEmulationTestHelper;
	}

	////////////////////////////////////////////////////////////////////////////
	private static final Logger LOGGER = Logger.getLogger( EciEmulationTestHelperContainer.class );

	private T _eciEmulationTestHelper;
}
