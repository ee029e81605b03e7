package com.talbero.control.eci.emulation;

import com.talbero.control.business.atoms.TestEsbConfigurationTypeEnum;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test helper for ECI emulation scenarios run against an emulation ESB context.
 */
@SuppressWarnings({"OverlyCoupledClass", "ThisEscapedInObjectConstruction", "MagicNumber", "OverlyLongMethod", "RawUseOfParameterizedType"})
public class EciEmulationTestHelper extends EciTestHelper {

	/**
	 * A factory method for creating an {@link IEciEmulationOrderProcessor} instance which collects only those ECI order messages whose type is one of the specified {@code inEciOrderMessageTypes} into the user-specified {@code inOutEciOrderMessageQueue}; all other messages are ignored.
	 *
	 * @param inOutEciOrderMessageQueue a queue into which matching ECI order maps will be collected
	 * @param inEciOrderMessageTypes    the types of ECI maps to collect and include in {@code inOutEciOrderMessageQueue}
	 *
	 * @return an {@link IEciEmulationOrderProcessor} which adds matching ECI maps to {@code inOutEciOrderMessageQueue}
	 */
	@NotNull
	public static IEciEmulationOrderProcessor createCollectingEciEmulationOrderProcessor( @NotNull final Collection<Map<String, Object>> inOutEciOrderMessageQueue,
																						  @NotNull final String... inEciOrderMessageTypes ) {

		// The types are matched by a linear scan of the varargs array. With no types given, every
		// message is ignored; duplicate type names are harmless.
		final Collection<String> eciOrderMessageTypes = Arrays.asList( inEciOrderMessageTypes );

		// This processor always reports "RUNNING" and never reports itself busy. Its shutdown does
		// nothing, so it needs no teardown of its own.
		return new IEciEmulationOrderProcessor() {

			@NotNull
			@Override
			public String getLifecycleState( ) {

				return "RUNNING";
			}

			@Override
			public boolean isProcessing( ) {

				return false;
			}

			@Override
			public void shutdownEmulation( ) {

				// nothing to shut down
			}

			@Override
			@Nullable
			public Object processMap( @NotNull final Map<String, Object> inMap ) {

				final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor( inMap );

				// A message is collected only when its ECI message type equals one of the
				// requested types exactly.
				if ( eciOrderMessageTypes.contains( eciMessageAccessor.getEciMessageType( ) ) ) {

					// forcibly always write log msg at (at least) DEBUG
					LogUtils.forceLogAtDebug( LOGGER, String.format( "received(%s)", inMap ) );

					// The map instance received is added to the caller's collection, not a copy of
					// it.
					inOutEciOrderMessageQueue.add( inMap );
				} else {

					if ( LOGGER.isDebugEnabled( ) ) {
						LOGGER.debug( String.format( "ignoring(%s)", inMap ) );
					}
				}

				// The result is null whether the message was collected or ignored.
				return null;
			}
		};
	}

	/**
	 * Returns the emulation {@link EsbConfigurationTypeEnum} instance for the specified adapter id.
	 *
	 * @param inAdapterId the adapter id
	 *
	 * @return the emulation {@link EsbConfigurationTypeEnum} instance named {@code eci-emulation-esb.<adapter id>}
	 */
	@NotNull
	public static EsbConfigurationTypeEnum getEciEmulationEsbConfigurationTypeEnum( @NotNull final String inAdapterId ) {

		// For example, adapter id "A1" yields the enum named "eci-emulation-esb.A1".
		return TestEsbConfigurationTypeEnum.getEnum( String.format( "eci-emulation-esb.%s", inAdapterId ) );
	}

	/**
	 * Returns an {@link EciEmulationTestHelper}, if any, currently residing within the ESB context for the specified {@code inEsbConfigurationTypeEnum}. This method delegates to {@link #getEciEmulationTestHelperContainer} and then retrieves the {@link EciEmulationTestHelper} within.
	 *
	 * @param <T>                             the subclass type of {@link EciEmulationTestHelper} to retrieve
	 * @param inEciEmulationTestHelperClass   the subclass type of {@link EciEmulationTestHelper} to retrieve
	 * @param inEsbConfigurationTypeEnum      the {@link EsbConfigurationTypeEnum} instance whose {@link EciEmulationTestHelperContainer} is to be used
	 *
	 * @return an {@link EciEmulationTestHelper}, if any, currently residing within the ESB context for {@code inEsbConfigurationTypeEnum}
	 */
	@Nullable
	public static <T extends EciEmulationTestHelper> T getActiveEciEmulationTestHelper( @NotNull final Class<T> inEciEmulationTestHelperClass,
																					   @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum ) {

		// acquire reference to emulation test container
		final EciEmulationTestHelperContainer<EciEmulationTestHelper> eciEmulationTestHelperContainer = getEciEmulationTestHelperContainer( EciEmulationTestHelperContainer.class, inEsbConfigurationTypeEnum );

		// A null container means the ESB context is not running. A non-null container may still
		// hold no helper. The class argument is never checked at run time, because the cast below
		// is unchecked. A helper of another subclass therefore fails with ClassCastException only
		// where the caller uses the result.
		if ( eciEmulationTestHelperContainer == null ) { // let invoking code determine if null is acceptable or if failure condition should be reported

			return null;
		}

		// return emulation test helper known to be active at specified container, which may or may not be an instance of the subclass sought by calling code
		return (T)eciEmulationTestHelperContainer.getEciEmulationTestHelper( );
	}

	/**
	 * Returns an {@link EciEmulationTestHelper}, if any, currently residing within the emulation ESB context for the adapter specified by {@code inAdapterId}.
	 *
	 * @param <T>                           the subclass type of {@link EciEmulationTestHelper} to retrieve
	 * @param inEciEmulationTestHelperClass the subclass type of {@link EciEmulationTestHelper} to retrieve
	 * @param inAdapterId                   the adapter id
	 *
	 * @return an {@link EciEmulationTestHelper}, if any, currently residing within the emulation ESB context for the adapter specified by {@code inAdapterId}
	 */
	@Nullable
	public static <T extends EciEmulationTestHelper> T getActiveEciEmulationTestHelper( @NotNull final Class<T> inEciEmulationTestHelperClass,
																					   @NotNull final String inAdapterId ) {

		// The adapter id is mapped to its context through the "eci-emulation-esb.<adapter id>"
		// naming rule.
		return getActiveEciEmulationTestHelper( inEciEmulationTestHelperClass, getEciEmulationEsbConfigurationTypeEnum( inAdapterId ) );
	}

	/**
	 * Returns the {@link IEciEmulationTestHelperContainer} bean of the ESB context for {@code inEsbConfigurationTypeEnum}, or null if that ESB context is not running.
	 *
	 * @param inEciEmulationTestHelperContainerClass the container type to return
	 * @param inEsbConfigurationTypeEnum             the {@link EsbConfigurationTypeEnum} identifying the ESB context
	 *
	 * @return the container bean, or null if the ESB context is not running
	 */
	@SuppressWarnings( { "AccessStaticViaInstance", "CastToConcreteClass" } )
	@Nullable
	public static <T extends IEciEmulationTestHelperContainer> T getEciEmulationTestHelperContainer( @NotNull final Class<T> inEciEmulationTestHelperContainerClass,
																									 @NotNull final EsbConfigurationTypeEnum inEsbConfigurationTypeEnum ) {

		// Only TRUE counts as running; FALSE and the third tri-state value both give null.
		if ( !BooleanTriStateEnum.TRUE.equals( ESBServerHelper.isESBContextRunning( inEsbConfigurationTypeEnum, null ) ) ) { // let invoking code determine if null is acceptable or if failure condition should be reported

			return null;
		}

		// establish reference to emulation container, which may or may not hold the EciEmulationTestHelper sought
		final IEciEmulationTestHelperContainer eciEmulationTestHelperContainer = ControlEsbUtil.getEsbBean( IEciEmulationTestHelperContainer.class, inEsbConfigurationTypeEnum, "EciEmulationTestHelperContainer" );

		// This is an unchecked cast to the requested type; the bean is looked up under the fixed
		// name "EciEmulationTestHelperContainer".
		return (T)eciEmulationTestHelperContainer;
	}

	/**
	 * Starts the emulation ESB context from the given configuration files unless it is already active, and registers this instance with the context's {@link EciEmulationTestHelperContainer}, if any.
	 *
	 * @param inTestEsbConfigurationTypeEnum the {@link EsbConfigurationTypeEnum} instance identifying the emulation ESB context
	 * @param inEmulationEsbConfigFiles      the ESB configuration files defining the emulation context
	 *
	 * @throws BizViolation on failure to start the emulation ESB context
	 */
	public void loadAndStartEciEmulationEsbContextIfNeeded( @NotNull final EsbConfigurationTypeEnum inTestEsbConfigurationTypeEnum,
															@NotNull final String[] inEmulationEsbConfigFiles ) throws BizViolation {

		// When the context is already active, this instance is not registered with the container.
		// Whatever helper was registered earlier stays the active one.
		if ( EsbTestUtils.isEsbContextActive( inTestEsbConfigurationTypeEnum ) ) {

			// ESB context was already started, so it is used as is
			LogUtils.forceLogAtInfo( LOGGER, String.format( "using already active test ESB context(%s)", inTestEsbConfigurationTypeEnum ) );

			return;
		}

		LogUtils.forceLogAtInfo( LOGGER, String.format( "starting test ESB context(%s)", inTestEsbConfigurationTypeEnum ) );

		// start up the relevant ESB context having the emulation content specified by the passed in ESB paths
		EsbTestUtils.startTestEsbContextWithFiles( inTestEsbConfigurationTypeEnum, inEmulationEsbConfigFiles );

		// This lookup must follow the start, because it returns null unless the ESB context is
		// running.
		final EciEmulationTestHelperContainer<EciEmulationTestHelper> eciEmulationTestHelperContainer = getEciEmulationTestHelperContainer( EciEmulationTestHelperContainer.class, inTestEsbConfigurationTypeEnum );

		if ( eciEmulationTestHelperContainer != null ) {

			LogUtils.forceLogAtInfo( LOGGER, String.format( "setting active ECI emulation test helper instance(%s)", this ) );

			eciEmulationTestHelperContainer.setEciEmulationTestHelper( this );
		} else {

			// Without a container, getActiveEciEmulationTestHelper returns null for this context.
			LOGGER.warn( String.format( "no active ECI emulation test helper instance was found at name(%s) within test ESB context(%s); continuity of emulation context across clients not guaranteed", "EciEmulationTestHelperContainer", inTestEsbConfigurationTypeEnum ) );
		}
	}

	/**
	 * Completes initialization of the emulation context and starts collecting its handoff audit events.
	 *
	 * @return the active {@link EsbConfigurationTypeEnum} of the emulation context
	 *
	 * @throws BizViolation on failure to initialize the emulation context
	 */
	@NotNull
	public EsbConfigurationTypeEnum startEmulationScenario( ) throws BizViolation {

		final EciEmulationContext eciEmulationContext = getEciEmulationContext( );

		// Initialization completes before the audit processor is registered on the active handoff
		// manager.
		eciEmulationContext.completeInitialization( );

		// collect handoff audit events for analysis on tear down
		eciEmulationContext.getActiveObjectHandoffManager( ).registerHandoffAuditEventProcessor(
				new IHandoffAuditEventProcessor<String>( ) {

					// Events are appended to a synchronized list, so concurrent process calls are
					// serialized. The list is only read and cleared in preTearDownInstanceData.
					@Override
					public void process( @NotNull final IHandoffAuditEvent<String> inHandoffAuditEvent ) {

						// for now, simply collect the event
						_handoffAuditEventList.add( inHandoffAuditEvent );
					}
				}
		);

		return eciEmulationContext.getActiveEsbConfigurationTypeEnum( );
	}

	/**
	 * Stops the ESB context of the emulation context, if any.
	 */
	@Deprecated
	public void stopEmulationScenario( ) {

		// If the context has no ESB configuration type, nothing is stopped.
		final EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationContext( ).getEsbConfigurationTypeEnum( );

		if ( esbConfigurationTypeEnum != null ) {

			EsbTestUtils.stopEsbContext( esbConfigurationTypeEnum );
		}
	}

	/**
	 * Factory method to acquire a base {@link EciEmulationScenario} instance.
	 *
	 * @return a base {@link EciEmulationScenario} instance
	 */
	@NotNull
	public EciEmulationScenario createStandardEmulationScenario( ) {

		// Each scenario pauses 1000 ms between steps and waits at most 5 minutes (300000 ms) for a
		// handshake.
		return new EciEmulationScenario( ).setPauseProvider( new FixedDelayPauseProvider( INTERSTEP_COMMANDUPDATE_DELAY_MSEC ) ).setHandshakeTimeoutMsec( HANDSHAKE_MAXWAIT_MSEC );
	}

	// This is synchronized with setEciEmulationContext, so a replaced context is seen by other
	// threads. It logs at INFO on every call.
	@NotNull
	public synchronized EciEmulationContext getEciEmulationContext( ) {

		// forcibly always write log msg at (at least) INFO
		LogUtils.forceLogAtInfo( LOGGER, String.format( "retrieving ECI emulation context(%s)", _eciEmulationContext ) );

		return _eciEmulationContext;
	}

	@NotNull
	public synchronized EciEmulationTestHelper setEciEmulationContext( @NotNull final EciEmulationContext inEciEmulationContext ) {

		// The replaced context is not cleared; preTearDownInstanceData clears only the current
		// one.
		_eciEmulationContext = inEciEmulationContext;

		return this;
	}

	@Override
	protected void preSetupCompleted( ) {

		super.preSetupCompleted( );

		Category eciEmulationGateClassLogger;

		final Class<?>[] eciEmulationClassesToForceDebug = new Class<?>[] {
				EciEmulationContext.class,
				InterThreadValueHandoffManager.class,
				ResourceAccessLockingQueue.class
		};

		for ( final Class<?> eciEmulationGateClass : eciEmulationClassesToForceDebug ) {

			eciEmulationGateClassLogger = Logger.getLogger( eciEmulationGateClass );

			// The level is raised only when DEBUG is not already enabled, so a logger at TRACE
			// keeps its level. The level is not restored afterwards.
			if ( !eciEmulationGateClassLogger.isDebugEnabled( ) ) {

				// forcibly always write log msg at INFO
				LogUtils.forceLogAtInfo( LOGGER, String.format( "forcibly enabling DEBUG level for logger(%s)", eciEmulationGateClass.getName( ) ) );

				eciEmulationGateClassLogger.setLevel( Level.DEBUG );
			}
		}
	}

	@Override
	protected void preDetachTestComponents( ) {

		super.preDetachTestComponents( );

		// the order processor is taken from the emulation context
		final IEciEmulationOrderProcessor eciEmulationOrderProcessor = getEciEmulationContext( ).getEciEmulationOrderProcessor( );

		// No order processor may have been set, in which case there is nothing to shut down.
		if ( eciEmulationOrderProcessor != null ) {

			eciEmulationOrderProcessor.shutdownEmulation( );
		}
	}

	@Override
	protected void postDetachTestComponents( ) {

		super.postDetachTestComponents( );

		// Teardown order is: shut down the order processor in preDetachTestComponents, then stop
		// the ESB context here.
		stopEmulationScenario( );
	}

	@Override
	protected void preTearDownInstanceData( ) {

		super.preTearDownInstanceData( );

		// The analysis must run before the clears, because it reads the event list and the
		// context's handoff manager. If it throws EciFailure, the clears below are skipped.
		performEmulationCompletionAnalysis( );

		_eciEmulationContext.clear( );

		_handoffAuditEventList.clear( );
	}

	@SuppressWarnings( { "ObjectEquality" } )
	@NotNull
	private EciEmulationTestHelper performEmulationCompletionAnalysis( ) {

		// forcibly always write log msg at (at least) INFO
		LogUtils.forceLogAtInfo( LOGGER, String.format( "%s handoff audit event(s):", _handoffAuditEventList.size( ) ) );

		int i = 1;

		// write handoff audit events, if any, to log
		for ( final IHandoffAuditEvent<String> event : _handoffAuditEventList ) {

			// forcibly always write log msg at (at least) INFO
			LogUtils.forceLogAtInfo( LOGGER, String.format( " %s.) handoffEvent(%s)", i++, event ) );
		}

		final InterThreadValueHandoffManager<String, String> handoffManager = getEciEmulationContext( ).getObjectHandoffManager( );

		if ( handoffManager == null ) {

			// forcibly always write log msg at (at least) INFO
			LogUtils.forceLogAtInfo( LOGGER, "no handoff manager found" );
		} else {

			final Collection<String> pendingHandoffs = handoffManager.getPendingHandoffList( );

			if ( pendingHandoffs.isEmpty( ) ) {

				// forcibly always write log msg at (at least) INFO
				LogUtils.forceLogAtInfo( LOGGER, "no pending handoffs / all handoffs have completed" );
			} else {

				// For example, one pending entry logs "handoff pending" and three log "handoffs
				// pending".
				LOGGER.warn( String.format( "handoff%s pending at(%s)", pendingHandoffs.size( ) == 1 ? "" : "s", pendingHandoffs ) );
			}

			final FailFastAssertionCollector assertionCollector = handoffManager.getAssertionCollector( );

			// doAssert is called only when the collector has already recorded a failure. Its
			// AssertionCollectorException is rethrown as an EciFailure.
			if ( assertionCollector.isFailure( ) ) {

				try {

					assertionCollector.doAssert( LOGGER );
				}
				catch ( final AssertionCollectorException assertionCollectorException ) {

					throw EciFailure.wrap( assertionCollectorException );
				}
			}
		}

		return this;
	}

	private static final Logger LOGGER = Logger.getLogger( EciEmulationTestHelper.class );

	// This is a boxed Long equal to 300000 ms.
	private static final Long HANDSHAKE_MAXWAIT_MSEC = TimeUnit.MINUTES.toMillis( 5L );
	private static final long INTERSTEP_COMMANDUPDATE_DELAY_MSEC = 1000L; // 1 second

	@NotNull
	private EciEmulationContext _eciEmulationContext = new EciEmulationContext( );

	@NotNull
	private final List<IHandoffAuditEvent<String>> _handoffAuditEventList = Collections.synchronizedList( new ArrayList<IHandoffAuditEvent<String>>( 4 ) );
}
