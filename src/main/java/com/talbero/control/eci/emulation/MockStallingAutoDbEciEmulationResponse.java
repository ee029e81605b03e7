package com.talbero.control.eci.emulation;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Simple automated testing-only emulation response that stalls at given update counts.
 */
public class MockStallingAutoDbEciEmulationResponse implements IEciEmulationResponse, IStallable
	{
	/**
	 * Constructor.
	 *
	 * @param inMaxUpdateCount maximum update (get request) count
	 * @param inStallPoints point where the emulation will stall
	 * @param inOutStallQueue queue receiving the stall point values (for monitoring/waiting in the test method)
	 * @param inOutUnstallQueue queue receiving the unstall point values (for monitoring/waiting in the test method)
	 */
	public MockStallingAutoDbEciEmulationResponse(
			int inMaxUpdateCount, @NotNull Set<Integer> inStallPoints,
			@NotNull Queue<Integer> inOutStallQueue, @NotNull Queue<Integer> inOutUnstallQueue )
		{
		_maxUpdateCount = inMaxUpdateCount;
		// This is a read-only view; later changes to the caller's set are still seen here.
		_stallPoints = Collections.unmodifiableSet( inStallPoints );
		_stallQueue = inOutStallQueue;
		_unstallQueue = inOutUnstallQueue;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean update( @NotNull Map<String, Object> inIgnoredEciMessageMap )
		{
		// Accepts every message without looking at it.
		return true;
		}

	/**
	 * Increments the update counter until either the max update count or a stall point is hit.
	 *
	 * @return flag that indicates whether auto update should continue
	 */
	@Override
	public boolean advance()
		{
		// terminate if the maximum number of updates has been reached
		if ( _emulationUpdateCounter == _maxUpdateCount )
			{
			// The counter starts at 0, so a maximum of 0 stops at once. Because the test is
			// equality, a negative maximum is never reached.
			return false;
			}

		// move the emulation forward and decide whether to stall or not
		_emulationUpdateCounter++;
		// Example: max 3, stall points {2}. Successive calls return true (1), false (2, stall),
		// true (3), then false (stopped at max).
		return !_stallPoints.contains( _emulationUpdateCounter );
		}

	/**
	 * Keeps asking for updates (which return a fixed 'true').
	 *
	 * @return {@code false} so we keep asking
	 */
	@Override
	public boolean deliver()
		{
		// Returning false keeps the caller asking for updates.
		return false;
		}


	/**
	 * The update(s) for this emulation will not terminate the job(s).
	 *
	 * @return constant {@code false}
	 */
	@Override
	public boolean isJobTerminating()
		{
		return false;
		}

	/**
	 * Keeps track of the stall point.
	 */
	@Override
	public void stall()
		{
		LOGGER.debug( String.format( "stalled at(%s)", _emulationUpdateCounter ) );
		// Each queue receives the counter value at the moment of the event, so the test can wait
		// on it.
		_stallQueue.add( _emulationUpdateCounter );
		}

	/**
	 * Keeps track of the unstall point.
	 */
	@Override
	public void unstall()
		{
		LOGGER.debug( String.format( "unstalled at(%s)", _emulationUpdateCounter ) );
		_unstallQueue.add( _emulationUpdateCounter );
		}

	// associated logger instance
	private static final Logger LOGGER = Logger.getLogger( MockStallingAutoDbEciEmulationResponse.class );

	// update counter and the count at which updates stop
	private int _emulationUpdateCounter;
	private final int _maxUpdateCount;

	// update(s) at this point will be considered stall points in the emulation test(s)
	private final Set<Integer> _stallPoints;

	// stall/unstall tracking queues
	private final Queue<Integer> _stallQueue;
	private final Queue<Integer> _unstallQueue;
	}
