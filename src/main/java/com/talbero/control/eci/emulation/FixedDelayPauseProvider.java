package com.talbero.control.eci.emulation;

import com.talbero.control.util.IPauseProvider;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Not very sophisticated pause provider for emulations that uses fixed period pause(s)
 */
public class FixedDelayPauseProvider implements IPauseProvider
	{
	/**
	 * Constructor.
	 *
	 * @param inPauseDelayMs fixed pause delay
	 */
	public FixedDelayPauseProvider( long inPauseDelayMs )
		{
		_pauseDelayMs = inPauseDelayMs;
		}

	/**
	 * Injects a delay of the configured size.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void pause( @NotNull Map<String, Object> inEciResponseMessageMap )
		{
		if ( LOGGER.isDebugEnabled() )
			{
			LOGGER.debug( String.format( "pause(%sms)", _pauseDelayMs ) );
			}

		try
			{
			// Every call sleeps for the same time, whatever the message holds. A negative delay
			// makes Thread.sleep throw IllegalArgumentException.
			Thread.sleep( _pauseDelayMs );
			}

		// restore the interrupt flag
		catch ( InterruptedException ex )
			{
			LOGGER.warn( "sleep interrupted" );
			// The pause ends early. Setting the flag again lets callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			}
		}

	// associated logger instance
	private static final Logger LOGGER = Logger.getLogger( FixedDelayPauseProvider.class );

	// fixed pause delay
	private final long _pauseDelayMs;
	}
