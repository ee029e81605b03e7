package com.talbero.control.eci.emulation;

import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Terminate processing at first assertion failure (simple class for emulation testing).
 */
public class FailFastAssertionCollector extends AssertionCollector
	{
	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public String toString()
		{
		// Reports only how many failures were collected, not the failures themselves.
		return String.format(
				"{failures(%s)}", _failuresAndUncaughtThrowables.size() );
		}

	/**
	 * Gets a flag that indicates whether to send errors to the logging system.
	 *
	 * @return {@code true} for error (with exception) logging enabled, else {@code false}
	 */
	public boolean isLogAssertionFailures()
		{
		return _logAssertionFailures;
		}

	/**
	 * Sets a flag that indicates whether assertion failures should be sent to the logging system.
	 * If this flag is enabled then each handled assertion error is logged as an error.
	 *
	 * @param inLogAssertionFailures {@code true} to enable error (with exception) logging for each assertion
	 */
	public void setLogAssertionFailures( boolean inLogAssertionFailures )
		{
		_logAssertionFailures = inLogAssertionFailures;
		}

	/**
	 * Gets a flag which indicates if the assertion collector has collected at least one failure.
	 *
	 * @return {@code true} if the collector has found a failure, else {@code false}
	 */
	public boolean isFailure()
		{
		// Nothing shown ever removes entries, so once this returns true it stays true.
		return !_failuresAndUncaughtThrowables.isEmpty();
		}

	/**
	 * Adds the failure to the collection of assertion failures (or caught exceptions).
	 *
	 * @param inFailure assertion failure
	 */
	public final void addFailure( @NotNull Throwable inFailure )
		{
		_failuresAndUncaughtThrowables.add( inFailure );
		}

	/**
	 * Gets the collected assertion failures (or exceptions caught by the collector itself).
	 *
	 * @return failure list
	 */
	@NotNull
	public final Collection<Throwable> getAssertionFailures()
		{
		// This is a read-only view over the live list, so failures added later still show up
		// through it.
		return Collections.unmodifiableList( _failuresAndUncaughtThrowables );
		}

	/**
	 * Error handler for this collector.
	 * <p>
	 * This implementation logs the message, if {@link #setLogAssertionFailures( boolean )} has been invoked
	 * with {@code true} and then just re-throws.
	 *
	 * @param inError assertion error
	 * @throws AssertionError always, to terminate the controlled scope
	 */
	@Override
	protected void handleAssertionError( @NotNull AssertionError inError ) throws AssertionError
		{
		// The base handler runs first. Whatever it does, this override always rethrows afterwards,
		// so processing stops at the first failure.
		super.handleAssertionError( inError );

		// log assertion if requested, then terminate
		if ( _logAssertionFailures )
			{
			LOGGER.error( String.format( "caught(%s(%s))", inError.getClass().getSimpleName(), inError.getMessage() ), inError );
			}
		// The same error instance is rethrown, so the caller sees its original stack trace.
		throw inError;
		}

	// associated logger instance
	private static final Logger LOGGER = Logger.getLogger( FailFastAssertionCollector.class );

	// false is the default behaviour
	private boolean _logAssertionFailures;
	}
