package com.talbero.control.eci.emulation;

import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specialization of the {@link IValueHandoffManager} contract for handoffs between threads.
 * <p>
 * <em>Special Note:</em> This implementation does <em>not</em> notice/catch {@code ThreadDeath} exceptions
 * raised against blocked threads (e.g. in waiting state).
 */
public class InterThreadValueHandoffManager<K, V> implements IValueHandoffManager<K, V>
	{
	/**
	 * These values are passed as the event type to the audit processor at handoff entry and exit.
	 */
	public static final String HANDOFF_AUDITEVENTTYPE_ENTER = "enter";
	public static final String HANDOFF_AUDITEVENTTYPE_EXIT = "exit";

	/**
	 * Constructor.
	 *
	 * @param inMaxWaitTimeHandoffMsec maximum wait time for a handoff to successfully complete (producer or consumer side)
	 */
	public InterThreadValueHandoffManager( @Nullable Long inMaxWaitTimeHandoffMsec )
		{
		_maxWaitTimeHandoffMsec = inMaxWaitTimeHandoffMsec;
		// Handoff logging is on by default.
		_logHandoffNotificationsEnabled = true;
		LogUtils.forceLogAtInfo( LOGGER, String.format( "created handoff manager maxWait(%s msec)", inMaxWaitTimeHandoffMsec ) );
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public String toString()
		{
		return String.format(
				"{handoffMapSize(%s), assertions(%s), _handoffKeyEquivalenceAdapter(%s)}",
				_handoffRendezvousLocationsMap.size(), _assertionCollector, _handoffKeyEquivalenceAdapter );
		}

	/**
	 * Sets a flag that indicates whether handoff notification logging is enabled.
	 *
	 * @param inLogHandoffNotificationsEnabled {@code true} to enable handoff logging
	 */
	public void setLogHandoffNotificationsEnabled( boolean inLogHandoffNotificationsEnabled )
		{
		_logHandoffNotificationsEnabled = inLogHandoffNotificationsEnabled;
		LogUtils.forceLogAtInfo( LOGGER, String.format( "set handoff notifications enabled(%s)", inLogHandoffNotificationsEnabled ) );
		}

	/**
	 * Gets a flag that indicates whether handoff notification logging is enabled.
	 *
	 * @return {@code true} for handoff logging enabled case, else {@code false}
	 */
	public boolean isLogHandoffNotificationsEnabled()
		{
		return _logHandoffNotificationsEnabled;
		}

	/**
	 * Gets the pending handoff list (the keys of the handoffs currently in progress, one per thread).
	 *
	 * @return pending handoff list
	 */
	@NotNull
	public Collection<K> getPendingHandoffList()
		{
		// This is a live view with one entry per thread currently inside handoff, between its
		// enter and exit steps.
		return _handoffStatusMap.values();
		}

	/**
	 * Gets the assertion collector used to report software errors (e.g. strange anomalies).
	 *
	 * @return fail-fast assertion collector
	 */
	@NotNull
	public FailFastAssertionCollector getAssertionCollector()
		{
		return _assertionCollector;
		}

	/**
	 * Registers a handoff audit event processor which will be called at the start (enter) and completion (exit) of each handoff.
	 * <p>
	 * It is recommended that the processor be lightweight, and that it <strong>should not call application events</strong> (as the handoff
	 * itself may be occurring during an application event handler).
	 *
	 * @param inHandoffAuditEventProcessor handoff audit processor
	 */
	public void registerHandoffAuditEventProcessor( @Nullable IHandoffAuditEventProcessor<K> inHandoffAuditEventProcessor )
		{
		_handoffAuditEventProcessor = inHandoffAuditEventProcessor;
		LogUtils.forceLogAtInfo( LOGGER, String.format( "registered handoff audit event processor(%s)", inHandoffAuditEventProcessor ) );
		}

	/**
	 * Hands-off the given value from producer to consumer on an inter-thread basis.
	 * <p>
	 * Supports the following handoff modes:
	 * <ul>
	 *     <li>HANDOFFMODE_ALWAYS_PRODUCER: the calling thread always acts as the producer thread in this handoff</li>
	 *     <li>HANDOFFMODE_ALWAYS_CONSUMER: the calling thread always acts as the consumer thread in this handoff</li>
	 *     <li>HANDOFFMODE_FIRST_IS_PRODUCER: the first thread calling handoff for a key becomes the producer side, second thread calling the consumer side</li>
	 *     <li>HANDOFFMODE_FIRST_IS_CONSUMER: the first thread calling handoff for a key becomes the consumer side, second thread calling the producer side</li>
	 * </ul>
	 * <p>
	 * This method will stop the caller until the handoff is completed (by the other side of the handoff).
	 * Note that if an exception occurs then the method will throw it to the caller; the threads on the producer
	 * and consumer sides then need to decide how to continue.
	 *
	 * @param inActor invoking actor
	 * @param inHandoffKey unique key of the interprocess object transfer (which will be used to match incoming producer/consumer calls)
	 * @param inHandoffValue the object (payload) to transfer to the other (counter-part) side
	 * @param inIsAsynchronous if {@code true} then the producer side will be allowed to complete asynchronously wrt consumer side (effectively handoff is no longer symmetric)
	 * @param inHandoffMode handoff mode (producer, consumer, discovery etc.) to use for this call
	 * @return value transferred over (for producer side it is simply the inHandoffValue, for consumer side it is the transferred value)
	 * @throws java.lang.IllegalArgumentException for unknown handoff modes
	 * @throws java.lang.InterruptedException if the thread was interrupted while waiting for the handoff operation to complete
	 * @throws java.util.concurrent.TimeoutException if the handoff does not complete in time
	 */
	@Override
	@NotNull
	public V handoff( @NotNull Object inActor, @NotNull K inHandoffKey, @NotNull V inHandoffValue, boolean inIsAsynchronous, @NotNull String inHandoffMode )
	  throws TimeoutException, InterruptedException
		{
		// create a handoff queue (blocking for synchronous handoffs, unbounded for asynchronous ones)
		CheckedHandoffQueue<V> newQueue;
		if ( inIsAsynchronous )
			{
			// The queue is unbounded, so the producer's put or offer returns at once without
			// waiting for a consumer.
			newQueue = new CheckedHandoffQueue<>( new LinkedBlockingQueue<V>(), _assertionCollector );
			}
		else
			{
			// A SynchronousQueue has no capacity, so the producer blocks until a consumer takes
			// the value. Fair mode serves waiting threads in arrival order.
			newQueue = new CheckedHandoffQueue<>( new SynchronousQueue<V>( true ), _assertionCollector );
			}

		// use an equivalent handoff key if an adapter has been defined
		K foundHandoffKey = _handoffKeyEquivalenceAdapter == null ? null : _handoffKeyEquivalenceAdapter.findEquivalentHandoffKey( inHandoffKey, _handoffRendezvousLocationsMap.keySet() );
		// Uses the caller's own key when there is no adapter or the adapter finds no match. This
		// lets differently keyed calls meet at the same rendezvous.
		K handoffKeyToUse = foundHandoffKey != null ? foundHandoffKey : inHandoffKey;
		// putIfAbsent is atomic, so exactly one caller per key installs its queue. Every later
		// caller discards the queue it built above.
		CheckedHandoffQueue<V> oldQueue = _handoffRendezvousLocationsMap.putIfAbsent( handoffKeyToUse, newQueue );
		// This is true only for the thread whose queue is now in the map, i.e. the first arrival
		// for this key.
		boolean isQueueCreator = oldQueue == null;

		// determine if this thread is acting as the producer or consumer side on the handoff
		boolean isProducer;
		// Modes are matched as exact, case-sensitive strings.
		switch ( inHandoffMode )
			{
			case "HANDOFFMODE_ALWAYS_PRODUCER":
				isProducer = true; // producer will block if consumer isn't there (to grab the handoff value)
				break;

			case "HANDOFFMODE_ALWAYS_CONSUMER":
				isProducer = false;
				break;

			case "HANDOFFMODE_FIRST_IS_PRODUCER":
				// The first thread to arrive for the key produces and the second consumes. The
				// ALWAYS modes ignore arrival order.
				isProducer = isQueueCreator; // first-completed discovery sees creation of a new queue
				break;

			case "HANDOFFMODE_FIRST_IS_CONSUMER":
				isProducer = !isQueueCreator; // first-completed discovery sees creation of a new queue
				break;

			default:
				String complaint = String.format( "unknown handoff mode(%s)", inHandoffMode );
				LOGGER.error( complaint );
				throw new IllegalArgumentException( complaint );
			}

		// wait for the other side to show up
		if ( _logHandoffNotificationsEnabled )
			{
			LogUtils.forceLogAtInfo( LOGGER,
					String.format( "actor(%s) waiting for handoff of(%s) key(%s) mode(%s)", inActor, inHandoffValue, handoffKeyToUse, inHandoffMode ) );
			}
		// Both sides must use the queue held in the map, never a queue they built but did not
		// install.
		CheckedHandoffQueue<V> handoffQueue = isQueueCreator ? newQueue : oldQueue;
		// Status is recorded before blocking, so getPendingHandoffList shows threads that are
		// still waiting.
		recordStatus( handoffKeyToUse );
		generateAuditEvent( inActor, inHandoffMode, handoffKeyToUse, inIsAsynchronous, HANDOFF_AUDITEVENTTYPE_ENTER );
		V returnValue;
		try
			{
			if ( isProducer )
				{
				// put the handoff object into the queue for the consumer
				doProducerHandoff( handoffQueue, inHandoffValue );
				// The producer gets back its own value, not anything from the consumer.
				returnValue = inHandoffValue;
				}
			else
				{
				// clean map after handoff (the consumer side releases the queue)
				returnValue = doConsumerHandoff( handoffQueue );
				LogUtils.forceLogAtInfo( LOGGER, String.format( "actor(%s) completed handoff for key(%s)", inActor, handoffKeyToUse ) );
				// Only the consumer side releases the map entry. The two-argument remove drops it only
				// while it still maps to this exact queue.
				if ( !_handoffRendezvousLocationsMap.remove( handoffKeyToUse, handoffQueue ) )
					{
					_assertionCollector.fail( String.format( "could not reset handoff manager for key(%s), queue(%s)", handoffKeyToUse, handoffQueue ) );
					}
				}
			}
		catch ( TimeoutException | InterruptedException e )
			{
			// The other side never arrived: release the rendezvous entry and this thread's status.
			_handoffRendezvousLocationsMap.remove( handoffKeyToUse, handoffQueue );
			recordStatus( null );
			throw e;
			}
		// Reached only when the wait completed. A timeout or interrupt above skips the exit
		// audit event and log.
		recordStatus( null );
		generateAuditEvent( inActor, inHandoffMode, handoffKeyToUse, inIsAsynchronous, HANDOFF_AUDITEVENTTYPE_EXIT );
		if ( _logHandoffNotificationsEnabled )
			{
			LogUtils.forceLogAtInfo( LOGGER,
					String.format( "actor(%s) received handoff of(%s) key(%s) mode(%s)", inActor, inHandoffValue, handoffKeyToUse, inHandoffMode ) );
			}

		return returnValue;
		}

	/**
	 * Hooks-up the specified key equivalence adapter instance.
	 * Set to {@code null} to unhook.
	 *
	 * @param inHandoffKeyEquivalenceAdapter new adapter instance
	 */
	public void setHandoffKeyEquivalenceAdapter( @Nullable IHandoffKeyEquivalenceAdapter<K> inHandoffKeyEquivalenceAdapter )
		{
		_handoffKeyEquivalenceAdapter = inHandoffKeyEquivalenceAdapter;
		LogUtils.forceLogAtInfo( LOGGER, String.format( "set handoffKeyEquivalenceAdapter(%s)", _handoffKeyEquivalenceAdapter ) );
		}

	/**
	 * Creates and conditionally processes an audit event for the given handoff parameters.
	 *
	 * @param inActor invoking actor
	 * @param inHandoffMode handoff mode
	 * @param inHandoffKey handoff key
	 * @param inIsAsynchronous asynchrony flag
	 * @param inEventType event type
	 */
	private void generateAuditEvent( @NotNull final Object inActor, @NotNull final String inHandoffMode, @NotNull final K inHandoffKey,
												final boolean inIsAsynchronous, @NotNull String inEventType )
		{
		/**
		 * Fast exit (common case, check here and not in the called process method to avoid unnecessary instance allocations).
		 */
		if ( _handoffAuditEventProcessor == null )
			{
			// Without a processor, no event object is allocated at all.
			return;
			}

		// capture basic audit information before any yields can occur (can't be sure when an event will be processed)
		final String threadName = Thread.currentThread().getName();
		// Thread name and time are taken at the call, not when the processor gets round to using
		// the event.
		final long eventTime = new Date().getTime();

		// The event only exposes values captured here; each getter returns a captured final local.
		_handoffAuditEventProcessor.process( new IHandoffAuditEvent<K>() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public String toString()
				{
				return String
						.format( "{time(%s),actor(%s),type(%s),key(%s),mode(%s),async(%s),thread(%s)}", getTime(), getActor(), getEventType(), getHandoffKey(),
								getHandoffMode(), isAsynchronous(), getThreadName() );
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public String getThreadName()
				{
				return threadName;
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public Object getActor()
				{
				return inActor;
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public String getHandoffMode()
				{
				return inHandoffMode;
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public K getHandoffKey()
				{
				return inHandoffKey;
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean isAsynchronous()
				{
				return inIsAsynchronous;
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public String getEventType()
				{
				return inEventType;
				}

			/**
			 * {@inheritDoc}
			 */
			@Override
			@NotNull
			public Date getTime()
				{
				// Returns a new Date on every call, so a caller changing it cannot alter the
				// captured time.
				return new Date( eventTime );
				}
			} );
		}

	/**
	 * Updates the status map with the given key for this thread.
	 *
	 * @param inHandoffKey associated handoff key
	 */
	private void recordStatus( @Nullable K inHandoffKey )
		{
		// Because handoff blocks its thread, each thread id has at most one pending key.
		Long threadId = Thread.currentThread().getId();
		if ( inHandoffKey == null )
			{
			_handoffStatusMap.remove( threadId );
			return;
			}
		_handoffStatusMap.put( threadId, inHandoffKey );
		}

	/**
	 * Puts the given object into the handoff queue (for the consumer to pick up).
	 *
	 * @param inHandoffQueue producer->consumer queue
	 * @param inHandoffValue producer-side object to transfer over
	 * @throws java.lang.InterruptedException if the thread was interrupted while waiting for the handoff operation to complete
	 * @throws java.util.concurrent.TimeoutException if the handoff does not complete in time
	 */
	private void doProducerHandoff( @NotNull CheckedHandoffQueue<V> inHandoffQueue, @NotNull V inHandoffValue ) throws TimeoutException, InterruptedException
		{
		// producer 'put' without a time limit
		if ( _maxWaitTimeHandoffMsec == null )
			{
			// For a synchronous queue this waits indefinitely for a consumer; for an asynchronous
			// one it returns at once.
			inHandoffQueue.put( inHandoffValue );
			return;
			}

		// offer will wait if necessary until the value is accepted
		if ( !inHandoffQueue.offer( inHandoffValue, _maxWaitTimeHandoffMsec, TimeUnit.MILLISECONDS ) )
			{
			// On timeout the value was not accepted, so no consumer received it.
			throw new TimeoutException( String.format( ERRMSG_HANDOFF_TIMEOUT_TEMPLATE, "producer", _maxWaitTimeHandoffMsec ) );
			}
		}

	/**
	 * Performs the consumer-side handoff.
	 *
	 * @param inHandoffQueue producer->consumer queue
	 * @return one time retrieved (producer) handoff value
	 */
	@NotNull
	private V doConsumerHandoff( @NotNull CheckedHandoffQueue<V> inHandoffQueue ) throws TimeoutException, InterruptedException
		{
		// consumer 'take' or 'poll'
		V receivedHandoffValue;
		if ( _maxWaitTimeHandoffMsec == null )
			{
			// take waits without limit and never returns null.
			receivedHandoffValue = inHandoffQueue.take();
			}
		else
			{
			// wait for a single producer value (or a timeout)
			receivedHandoffValue = inHandoffQueue.poll( _maxWaitTimeHandoffMsec, TimeUnit.MILLISECONDS );
			}

		// check the return value for null (indicates that a handoff timeout occurred)
		if ( receivedHandoffValue == null )
			{
			// Only a timed-out poll yields null here, because take never does.
			throw new TimeoutException( String.format( ERRMSG_HANDOFF_TIMEOUT_TEMPLATE, "consumer", _maxWaitTimeHandoffMsec ) );
			}

		return receivedHandoffValue;
		}

	// associated logger instance
	private static final Logger LOGGER = Logger.getLogger( InterThreadValueHandoffManager.class );

	// fixed error messages
	private static final String ERRMSG_HANDOFF_TIMEOUT_TEMPLATE = "%s handoff did not complete within %s milliseconds";

	// handoff sync points (partial pairs before missing side shows up) indexed by handoff key
	@NotNull
	private final ConcurrentMap<K, CheckedHandoffQueue<V>> _handoffRendezvousLocationsMap = new ConcurrentHashMap<>();

	// current handoff status (from handoff-enter to handoff-exit), indexed by thread id
	@NotNull
	private final ConcurrentMap<Long, K> _handoffStatusMap = new ConcurrentHashMap<>();

	// maximum wait time for a producer/consumer to show-up
	@Nullable
	private final Long _maxWaitTimeHandoffMsec;

	// captures faults detected by this handoff manager
	@NotNull
	private final FailFastAssertionCollector _assertionCollector = new FailFastAssertionCollector();

	// whether notifications are to be logged, also optional processor that is called for handoff audit events
	private boolean _logHandoffNotificationsEnabled;
	@Nullable
	private IHandoffAuditEventProcessor<K> _handoffAuditEventProcessor;

	// optional key equivalence adapter
	@Nullable
	private IHandoffKeyEquivalenceAdapter<K> _handoffKeyEquivalenceAdapter;
	}
