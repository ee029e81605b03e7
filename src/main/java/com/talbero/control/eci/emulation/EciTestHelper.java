package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.DatabaseDumperHelper;
import com.talbero.control.database.StandardEciDatabaseDumpUtil;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.util.EciTestConfiguration;
import com.talbero.control.esb.mule.ITestComponentHandler;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.CapturingAppender;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.LongDateRange;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.control.util.TestNotConfiguredException;
import com.talbero.control.util.XsltTransformerUtil;
import com.talbero.control.util.ZippedTestResultsHelper;
import com.talbero.control.util.flowlog.FlowLogTransformer;
import com.talbero.control.util.flowlog.FlowSequencePublisherFactory;
import com.talbero.control.util.flowlog.IFlowSequencePublisher;
import com.talbero.control.util.flowlog.IFlowSequencePublisherFactory;
import com.talbero.control.util.flowlog.IMessageFlowSegment;
import com.talbero.control.util.log.ILogEvent;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.tck.functional.EventCallback;

/**
 * Per-test helper: call setUp, optionally setupLogAnalysis and registerHandlers, then tearDown.
 * tearDown clears all per-test state, so one instance can serve the next test. Testing options
 * must be set again before each setUp. The publish-results flag is never reset and carries over.
 */
public class EciTestHelper
{
	/**
	 * Indicates whether the {@link EciTestConfiguration} emitted a warning (and hence not starting any test) because one or more
	 * of the specified ECI adapters was not configured.
	 *
	 * @param inEciAdapterIds String[] one more ECI adapter IDs required by the caller
	 *
	 * @return boolean flag; {@code true} if a warning was logged (indicating a false unit test execution, {@code false} otherwise
	 *
	 * @deprecated Use {@link EciTestHelper#isEciAdapterTypesNotConfiguredWarningLogged(java.lang.String...)} instead
	 */
	@Deprecated
	public static boolean isEciAdaptersNotConfiguredWarningLogged(@NotNull String... inEciAdapterIds)
	{
		return isEciAdaptersNotConfiguredWarningLogged(new HashSet(Arrays.asList(inEciAdapterIds)));
	}

	/**
	 * Returns whether the application configuration did not enable any ECI adapter of the specified type(s).
	 *
	 * @param inEciAdapterTypes String[] one more ECI adapter types required by the caller
	 *
	 * @return boolean {@code true} if none of the specified types is enabled and a warning was logged, {@code false} otherwise
	 */
	public static boolean isEciAdapterTypesNotConfiguredWarningLogged(@NotNull String... inEciAdapterTypes)
	{
		return isEciAdapterTypesNotConfiguredWarningLogged(new HashSet(Arrays.asList(inEciAdapterTypes)));
	}

	/**
	 * Establishes one or more testing option(s) used by subsequent test executions.
	 *
	 * @param inTestingOptions TestingOptions[] zero or more testing options, at least one of which must be a non-NULL reference
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper setTestingOptions(@NotNull TestingOptions... inTestingOptions)
	{
		// The EnumSet ignores duplicates and throws NullPointerException on a null element.
		getTestingOptions().addAll(Arrays.asList(inTestingOptions));
		return this;
	}

	/**
	 * Revokes one or more testing option(s) currently established by a prior {@link #setTestingOptions(TestingOptions...)} invocation.
	 *
	 * @param inTestingOptions TestingOptions[] zero or more testing options, at least one of which must be a non-NULL reference
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper unsetTestingOptions(@NotNull TestingOptions... inTestingOptions)
	{
		// Removing an option that is not set has no effect.
		getTestingOptions().removeAll(Arrays.asList(inTestingOptions));
		return this;
	}

	/**
	 * Indicates if all of passed testing options are set.
	 *
	 * @param inTestingOptions TestingOptions[] zero or more testing options, at least one of which must be a non-NULL reference
	 *
	 * @return boolean TRUE means passed option or options are set
	 */
	public boolean isAllTestingOptionsSet(@NotNull TestingOptions... inTestingOptions)
	{
		// Holds the option set's lock while iterating. With no options passed, the loop is skipped
		// and the result is true.
		synchronized (_testingOptions)
		{
			for (TestingOptions testingOption : inTestingOptions)
			{
				if (!_testingOptions.contains(testingOption))
				{
					return false;
				}
			}

			return true; // all passed options were found
		}
	}

	/**
	 * Encapsulates typical JUnit set-up steps.
	 *
	 * @param inTestClass Class reference used by implementation to publish subsequent test results
	 * @param inTestName String name of test currently executing
	 * @param inEciAdapterIds String[] collection of ECI adapter IDs which must be enabled.
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 * @throws TestNotConfiguredException indicates that the application configuration did not support the caller or has not yet
	 *            been properly configured
	 * @throws BizViolation Mule runtime exceptions
	 */
	@NotNull
	public EciTestHelper setUp(@NotNull Class<?> inTestClass, @NotNull String inTestName, @NotNull String... inEciAdapterIds)
			throws TestNotConfiguredException, BizViolation
	{
		// Duplicate IDs collapse in the set. preSetupCompleted runs only if the private setUp
		// returns normally; any exception skips the hook.
		setUp(inTestClass, inTestName, new HashSet(Arrays.asList(inEciAdapterIds)));
		preSetupCompleted();
		return this;
	}

	/**
	 * Detaches one or more test component(s) from their listener, if any, for an associated message bus endpoint.
	 *
	 * @param inOutMuleTestComponents MuleTestComponent[] one or more test components, which must be non-NULL and which are deactivated
	 *            by this method invocation
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper detachTestComponents(@NotNull MuleTestComponent... inOutMuleTestComponents)
	{
		Collection<MuleTestComponent> activeTestComponentSet = getActiveTestComponentSet();

		for (MuleTestComponent testComponent : inOutMuleTestComponents)
		{
			testComponent.setActive(false);
			testComponent.setEventCallback(null);
			activeTestComponentSet.remove(testComponent);
		}

		return this;
	}

	/**
	 * Releases resources acquired by prior {@link #setUp(Class,String,String...)}  invocation(s) and made accessible via method(s) defined
	 * in this class.
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper tearDown()
	{
		try
		{
			// run pre-detach callback, then detach all remaining active test components:
			preDetachTestComponents(); // hook method
			Set<MuleTestComponent> activeTestComponentSet = getActiveTestComponentSet();
			// Copies the set to an array first, because detachTestComponents removes each entry
			// from this same set. Iterating the live set while removing would throw
			// ConcurrentModificationException.
			detachTestComponents(activeTestComponentSet.toArray(new MuleTestComponent[activeTestComponentSet.size()]));
			postDetachTestComponents(); // hook method

			// turn off automation features if they were enabled by setUp invocation:
			if (isAllTestingOptionsSet(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES))
			{
				AutomationTestUtils.disableAutomationFeatures();
			}

			// Flow logs are concluded before the adapter data is dumped. Publishing needs the
			// results output, which is closed only in the finally block.
			concludeLogAnalysis(); // analyze transporter log outputs for message flow analysis, if enabled
			preserveEciAdapterData();

			preTearDownInstanceData(); // called before instance data is reset

			LogUtils.forceLogAtInfo(LOGGER, "tearDown: all steps completed");
		}
		finally
		{
			// Runs even when an earlier step throws, so the results output is closed and fields
			// are nulled before the instance is reused.
			tearDownInstanceData(); // reset instance data prior to re-use by subsequent test execution
		}

		return this;
	}

	/**
	 * Initiate capture of "flowlog" event(s) by adding a capturing appender to the root logger.
	 * <p/>
	 * Restrictions:
	 * <ul>
	 * <li>capture ends only when {@link #haltLogAnalysis()}, {@link #concludeLogAnalysis()} or {@link #tearDown()} method is called</li>
	 * <li>if not configured to publish test (flow sequence) result(s), then calling this method throws a {@link BizViolation}</li>
	 * </ul>
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 * @throws BizViolation if test results are not being published
	 */
	@NotNull
	public EciTestHelper setupLogAnalysis() throws BizViolation
	{
		// The property bags are null when publishing is disabled or setUp has not run.
		if (_flowLogPropertyBags == null)
		{
			throw BizViolation.create(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, null,
			                          "can't do log analysis since not publishing test results");
		}

		Collection<IFlowSequencePublisher> flowSequencePublishers = new LinkedList<>();
		IFlowSequencePublisherFactory flowSequencePublisherFactory = new FlowSequencePublisherFactory();
		for (Properties flowSequencePublisherProperties : _flowLogPropertyBags)
		{
			flowSequencePublishers.add(flowSequencePublisherFactory.createFlowSequencePublisher(flowSequencePublisherProperties));
		}
		_flowSequencePublishers = flowSequencePublishers;

		_rawFlowlogEventList = new LinkedList<>();

		// set up a log4j capturing appender that feeds the flow log transformer
		_flowLogTransformer = new FlowLogTransformer();
		// Each captured event is also appended as a formatted line to the raw list, which
		// concludeLogAnalysis only logs at debug level.
		_flowLogTransformer.setRawdataSubscriber(newAppendingLogEntrySubscriber(_rawFlowlogEventList));
		_capturingAppender = new CapturingAppender(_flowLogTransformer);
		// The appender is on the root logger, so events from every logger are captured until
		// haltLogAnalysis removes it.
		Logger.getRootLogger().addAppender(_capturingAppender);

		return this;
	}

	/**
	 * Stops capturing "flowlog" events by removing the capturing appender, if any, from the root logger.
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper haltLogAnalysis()
	{
		if (_capturingAppender != null)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("halting capture of flowlog messages for later analysis");
			}

			// The field is cleared after removal, so repeated halts, including the one inside
			// concludeLogAnalysis, do nothing more.
			Logger.getRootLogger().removeAppender(_capturingAppender);
			_capturingAppender = null;
		}
		return this;
	}

	/**
	 * Ends capture of "flowlog" log4j event(s) (which is initiated by an earlier {@link #setupLogAnalysis()} method invocation) and
	 * optionally logs and publishes event results. Publishing failures are logged as warnings rather than thrown.
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper concludeLogAnalysis()
	{
		// Capture stops first, so this method's own logging and the publishing below do not feed
		// back into the flow sequence.
		haltLogAnalysis(); // first stop logging ASAP...

		if (_rawFlowlogEventList != null)
		{
			if (_rawFlowlogEventList.isEmpty())
			{
				LOGGER.warn("no flowlog event(s) received; no flow sequence available (are logging level(s) set appropriately?)");
			}

			if (LOGGER.isDebugEnabled())
			{
				for (String rawFlowlogEvent : _rawFlowlogEventList)
				{
					LOGGER.debug("flowlog event: " + rawFlowlogEvent);
				}
			}
		}

		// raw events are no longer needed
		_rawFlowlogEventList = null;

		// Returns early when log analysis was never set up or publishing is disabled. The raw list
		// has already been dropped either way.
		if ((_flowLogTransformer == null) || (_flowSequencePublishers == null) || (_zippedTestResultsHelper == null))
		{
			LOGGER.info("no flow log publication; not configured");
			return this;  // nothing to do...
		}

		List<IMessageFlowSegment> flowSegmentList = _flowLogTransformer.getFlowSequence();
		if (flowSegmentList.isEmpty())
		{
			LOGGER.warn("no flow log segment(s) generated; no flow sequence results will be published");
			return this;  // nothing to do...
		}

		// Each publisher writes its own artifact. An IOException from one is only logged, so the
		// rest still publish. Runtime exceptions are not caught.
		for (IFlowSequencePublisher publisher : _flowSequencePublishers) // publish in sequence-configured format(s)
		{
			try
			{
				publishFlowSequence(publisher, flowSegmentList);
			}
			catch (IOException ioException)
			{
				LOGGER.warn(String.format("failure while publishing flow sequence to '%s'",
				                          publisher.getClass().getName()), ioException);
			}
		}

		return this;
	}

	/**
	 * If the current test has been enabled to persist ECI adapter data for later reporting, this method preserves
	 * that data in one or more output file(s).
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper preserveEciAdapterData()
	{
		// Needs publishing enabled and a prior setUp. The adapter IDs are kept even when not
		// publishing, so the results helper alone decides here.
		if ((_zippedTestResultsHelper != null) && (_eciAdapterIds != null))
		{
			IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
			for (String eciAdapterId : _eciAdapterIds)
			{
				try
				{
					IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
					// Only JDBC adapters have a database to dump; other adapter types are skipped
					// without logging.
					if (eciAdapter instanceof JdbcEciAdapter)
					{
						preserveJdbcEciAdapterData((JdbcEciAdapter) eciAdapter);
					}
				}
				catch (IOException | BizFailure | XMLStreamException | SQLException exception)
				{
					LOGGER.error(String.format("exception caught(%s)",
					                           exception.getMessage()), exception);
				}
			}

			return this;
		}

		LOGGER.info("no ECS data will be preserved; not configured");
		return this;
	}

	@NotNull
	public EcsDbDatabaseHelper getEciDatabaseHelper(@NotNull String inEciAdapterId) throws BizFailure
	{
		// Builds a new helper on every call; nothing is cached.
		return new EcsDbDatabaseHelper(
				EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, inEciAdapterId));
	}

	/**
	 * Returns the user context of the ECI adapter with the passed ID.
	 *
	 * @param inEciAdapterId String ID of ECI adapter used by the caller
	 *
	 * @return {@link UserContext} user context associated with the ECI adapter
	 */
	@NotNull
	public UserContext getEciUserContext(@NotNull final String inEciAdapterId)
	{
		return EciAdapterHelper.getUserContext(inEciAdapterId);
	}

	/**
	 * Returns a new {@link ITestComponentHandler} instance.
	 *
	 * @param inMessageHandler {@link EventCallback} non-NULL message event handler
	 * @param inTestComponents {@link MuleTestComponent}[] non-NULL and non-empty array of {@link MuleTestComponent}
	 *
	 * @return {@link ITestComponentHandler} new handler instance implemented using passed arguments
	 */
	@NotNull
	public ITestComponentHandler createTestComponentHandler(
			@NotNull final EventCallback inMessageHandler, @NotNull final MuleTestComponent... inTestComponents)
	{
		// The handler returns the exact array passed in, not a copy.
		return new ITestComponentHandler()
		{
			@Override
			@NotNull
			public EventCallback getHandler()
			{
				return inMessageHandler;
			}

			@Override
			@NotNull
			public MuleTestComponent[] getTestComponents()
			{
				return inTestComponents;
			}
		};
	}

	/**
	 * Attaches passed handler(s) to their respective component as a callback, and automatically enables that component as the final
	 * step of this methods execution.
	 *
	 * @param inMessageHandlers {@link ITestComponentHandler}s message handler array (may be empty or NULL); this argument itself is not
	 *            retained, but the handlers it contains are
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 * @see ITestComponentHandler
	 */
	@NotNull
	public EciTestHelper registerHandlers(@Nullable ITestComponentHandler... inMessageHandlers)
	{
		// A null array is allowed, but a null element inside it would throw NullPointerException
		// at getHandler.
		if (inMessageHandlers == null)
		{
			return this; // nothing to do
		}

		for (ITestComponentHandler testComponentHandler : inMessageHandlers)
		{
			attachTestComponents(testComponentHandler.getHandler(), testComponentHandler.getTestComponents());
		}

		return this;
	}

	/**
	 * Adds passed event callback to each passed test component, tracks and activates those components.
	 *
	 * @param inEventCallback EventCallback non-NULL event callback to be added to each test component
	 * @param inOutMuleTestComponents MuleTestComponent[] one or more test components, which must be non-NULL and which are activated
	 *            by this method invocation
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 */
	@NotNull
	public EciTestHelper attachTestComponents(
			@NotNull EventCallback inEventCallback, @NotNull MuleTestComponent... inOutMuleTestComponents)
	{
		Collection<MuleTestComponent> activeTestComponentSet = getActiveTestComponentSet();
		for (MuleTestComponent testComponent : inOutMuleTestComponents)
		{
			// Components are tracked in a set, so attaching one twice tracks it once. tearDown can
			// then detach everything that is still active.
			activeTestComponentSet.add(testComponent);
			testComponent.addEventCallback(inEventCallback);
			testComponent.setActive(true);
		}

		return this;
	}

	/**
	 * Configures whether scenario test results are published.
	 *
	 * @param inPublishScenarioResults if {@code TRUE} results will be published; this property is initialized to {@code true}
	 */
	public void setPublishScenarioResults(final boolean inPublishScenarioResults)
	{
		// tearDown does not reset this value. It takes effect at the next setUp, where results
		// output is created or skipped.
		_publishScenarioResults = inPublishScenarioResults;
	}

	/**
	 * Called only after setUp has finished without exception.
	 */
	protected void preSetupCompleted()
	{
		// hook method for subclasses
	}

	/**
	 * Hook for subclasses, called by {@link #tearDown()} before all remaining active test components are detached.
	 */
	protected void preDetachTestComponents()
	{
		// hook method for subclasses
	}

	/**
	 * Hook for subclasses, called by {@link #tearDown()} after all remaining active test components have been detached.
	 */
	protected void postDetachTestComponents()
	{
		// hook method for subclasses
	}

	/**
	 * For use by overriding subclass(es), this method gives subclass(es) the ability to execute tear-down instance data methods prior to
	 * {@link #tearDownInstanceData()} being called.
	 */
	protected void preTearDownInstanceData()
	{
		// hook method for subclasses
	}

	/**
	 * For subclasses which use this class.
	 *
	 * @return the currently-executing test class; returns {@code null} if no test results are being published
	 */
	@Nullable
	protected Class<?> getTestClass()
	{
		// Null when publishing is disabled or setUp has not run, because the results helper then
		// is null.
		return _zippedTestResultsHelper == null ? null : _zippedTestResultsHelper.getTestClass();
	}

	/**
	 * For subclasses which use this class.
	 *
	 * @return the currently-executing test name; returns {@code null} if no test results are being published
	 */
	@Nullable
	protected String getTestName()
	{
		return _zippedTestResultsHelper == null ? null : _zippedTestResultsHelper.getTestName();
	}

	/**
	 * Indicates whether the {@link EciTestConfiguration} emitted a warning (and hence not starting any test) because none of the
	 * specified ECI adapter types were enabled by the application configuration.
	 *
	 * @param inEciAdapterTypes Collection<String> zero one more ECI adapter types required by the caller
	 *
	 * @return boolean {@code true} if a warning was logged (indicating a false unit test execution, {@code false} otherwise
	 */
	private static boolean isEciAdapterTypesNotConfiguredWarningLogged(@NotNull Collection<String> inEciAdapterTypes)
	{
		List<String> enabledEciAdapterTypes = EciConfigurationHelper.getEnabledEciAdapterTypes();
		// Any one enabled type is enough, unlike the ID check, which needs all IDs. An empty type
		// collection logs the warning and returns true.
		for (String eciAdapterType : inEciAdapterTypes) // return success if any types is enabled
		{
			if (enabledEciAdapterTypes.contains(eciAdapterType))
			{
				return false;
			}
		}

		// log warning if no enabled ECI adapter type(s) were found:
		LOGGER.warn(String.format("no enabled ECI adapter of type(%s) was found; enabledEciAdapterTypes(%s)",
		                          inEciAdapterTypes, enabledEciAdapterTypes));
		return true;
	}

	/**
	 * Indicates whether the {@link EciTestConfiguration} emitted a warning (and hence not starting any test) because one or more of the
	 * specified ECI adapters was not configured.
	 *
	 * @param inEciAdapterIds Collection<String> zero one more ECI adapter IDs required by the caller
	 *
	 * @return boolean {@code true} if a warning was logged (indicating a false unit test execution, {@code false} otherwise
	 *
	 * @deprecated Use {@link EciTestHelper#isEciAdapterTypesNotConfiguredWarningLogged(java.lang.String...)} instead
	 */
	@Deprecated
	private static boolean isEciAdaptersNotConfiguredWarningLogged(@NotNull Set<String> inEciAdapterIds)
	{
		// containsAll on an empty set is true, so no IDs means no warning.
		if (EciConfigurationHelper.getEciConfiguration().getEnabledEciAdapterIds().containsAll(inEciAdapterIds))
		{
			return false;
		}

		// log warning:
		LOGGER.warn(String.format("ECI adapter(%s) not configured", inEciAdapterIds));
		return true;
	}

	/**
	 * Gets a log event subscriber that appends a one-line description of each received log event to the passed string list.
	 *
	 * @param inOutStringList Collection<String> (required) passed string list to which log entries are appended
	 *
	 * @return Function<ILogEvent,Void> subscriber implementation that appends one-line formatted entries to passed
	 *         {@code Collection<String>} string list
	 */
	@NotNull
	private static Function<ILogEvent, Void> newAppendingLogEntrySubscriber(@NotNull final Collection<String> inOutStringList)
	{
		return new Function<ILogEvent, Void>()
		{
			@Override
			@Nullable
			public Void apply(@Nullable ILogEvent inLogEvent)
			{
				// Asserts run only with -ea. Without them, a null event fails on getTimestamp.
				assert inLogEvent != null;
				// "%<t" reuses the timestamp argument for each field, building yyMMddHHmmssSSS.
				// The two %s then take the thread name and the text, giving "<15 digits>: [thread]
				// text".
				inOutStringList.add(String.format("%ty%<tm%<td%<tH%<tM%<tS%<tL: [%s] %s",
				                                  inLogEvent.getTimestamp(),
				                                  inLogEvent.getThreadName(),
				                                  inLogEvent.getText()));
				return null;
			}
		};
	}

	/**
	 * Creates implementation instance members.
	 *
	 * @param inTestClass Class<?> non-NULL class of test currently being executed by the caller
	 * @param inTestName String the test name, without package or class prefix but exactly matching the method name of the caller
	 * @param inEciAdapterIds Set<String> zero or more ECI adapter IDs required by caller's test scenario; execution halts if any of
	 *            those ECI adapters are not enabled
	 *
	 * @return EciTestHelper provides a fluent-style interface
	 * @throws TestNotConfiguredException indicates that the application configuration did not support the caller or has not yet been
	 *            properly configured
	 */
	@NotNull
	private EciTestHelper setUp(@NotNull Class<?> inTestClass, @NotNull String inTestName, @NotNull Set<String> inEciAdapterIds)
			throws TestNotConfiguredException
	{
		// Instance data, including the results output, is created before the configuration checks
		// below. If setUp then throws, tearDown must still run to close that output.
		setUpInstanceData(inTestClass, inTestName, inEciAdapterIds);

		// Uses the all-IDs-required check: every listed adapter must be enabled. An empty ID set
		// always passes.
		if (isEciAdaptersNotConfiguredWarningLogged(inEciAdapterIds))
		{
			throw new TestNotConfiguredException(
					String.format("Test(s) not configured; ECI adapter(s) required by test (%s) not enabled", inEciAdapterIds));
		}

		IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();
		EciTestConfiguration eciTestConfiguration = new EciTestConfiguration(
				eciConfiguration, EciAdapterHelper.getEciAdapterFactory(), inTestName, inTestClass);
		// A test configured with the "norun" option is stopped here as not configured, before any
		// automation flags or adapter resets are touched.
		if (eciTestConfiguration.isTestOption("norun"))
		{
			throw new TestNotConfiguredException(
					String.format("Test(s) not configured; option(%s) was specified", "norun"));
		}

		// enable automation "feature" flags if requested by testing option:
		if (isAllTestingOptionsSet(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES))
		{
			AutomationTestUtils.enableAutomationFeatures();
		}

		// ensure automation "feature" flags are enabled:
		if (!AutomationTestUtils.isAutomationFeaturesEnabled())
		{
			throw new IllegalStateException("Test(s) not properly configured; required ECI / Automation features are not enabled");
		}

		// add all ECI adapters that should be reset to a new, temporary set before actually calling the ECI adapters-to-reset API:
		Set<String> eciAdaptersToReset = new HashSet<>(2); // default should handle most test case scenarios
		for (String eciAdapterId : inEciAdapterIds)
		{
			// Boolean.valueOf gives true only for "true", ignoring case. A missing property (null)
			// or any other text means no reset. The result is never null, so the unboxing below
			// cannot throw.
			Boolean resetOnStartupFlag = Boolean.valueOf(eciConfiguration.adapterProperties(eciAdapterId).getProperty("reset-on-startup"));
			if (resetOnStartupFlag)
			{
				eciAdaptersToReset.add(eciAdapterId);
			}
		}

		if (!eciAdaptersToReset.isEmpty())
		{
			// A reset needs both the adapter's "reset-on-startup" setting and the ENABLE_DBRESET
			// option. With only the setting, the skip is logged and the data is left as is.
			boolean isReset = isAllTestingOptionsSet(TestingOptions.ENABLE_DBRESET);
			String messageTemplate = isReset
			                         ? "resetting ECI adapter(%s) due to '%s' ECI setting or testing option..."
			                         : "NOT resetting ECI adapter(%s) due to '%s' ECI setting or testing option (not enabled)";

			LogUtils.forceLogAtInfo(LOGGER, String.format(messageTemplate, eciAdaptersToReset, "reset-on-startup"));
			if (isReset)
			{
				try
				{
					eciTestConfiguration.resetEciAdapters(eciAdaptersToReset);
				}
				catch (IOException | ScriptExecutionException exception)
				{
					// A reset failure is reported as "not configured" with the cause attached, so
					// the test does not run against partly reset data.
					throw new TestNotConfiguredException(String.format("unable to reset ECI adapter set(%s)", eciAdaptersToReset), exception);
				}
			}
		}

		// reconfigure the EventBus and wait for it to be ready:
		try
		{
			// The event bus is reconfigured last, after any adapter reset, and setUp waits until
			// it is ready. A failure here also becomes TestNotConfiguredException.
			EsbTestUtils.reconfigureAndWaitForEsbContext(EsbConfigurationTypeEnum.EVENT_BUS, null);
		}
		catch (BizViolation inBizViolation)
		{
			throw new TestNotConfiguredException("wait for EVENT_BUS re-initialization failed", inBizViolation);
		}

		LogUtils.forceLogAtInfo(LOGGER, "setUp: complete");
		return this;
	}

	/**
	 * Releases all resources acquired by prior {@link #setUpInstanceData(Class,String,Set)} invocation(s) and resets instance data.
	 */
	private void tearDownInstanceData()
	{
		// close test output first:
		if (_zippedTestResultsHelper != null)
		{
			try
			{
				// A close failure is logged and swallowed, so the fields below are still cleared.
				_zippedTestResultsHelper.close();
			}
			catch (Exception exception)
			{
				LOGGER.error(String.format("%s(%s) caught and ignored while closing test results output file",
				                           exception.getClass().getSimpleName(), exception.getMessage()), exception);
			}
		}

		// clear member fields, including testing options:
		_testingOptions.clear();
		_activeTestComponentSet.clear();
		_zippedTestResultsHelper = null;
		_capturingAppender = null;
		_rawFlowlogEventList = null;
		_flowLogTransformer = null;
		_flowSequencePublishers = null;
		_flowLogPropertyBags = null;
		_zippedTestResultsHelper = null;
		_eciAdapterIds = null;

		LogUtils.forceLogAtInfo(LOGGER, "tearDownInstanceData: complete");
	}

	/**
	 * Returns a actively-modifiable collection of <em>enabled</em> test components of the associated message bus endpoint.
	 *
	 * @return Collection<MuleTestComponent> non-NULL modifiable collection of test components of the associated Mule ESB message bus
	 *         endpoint
	 */
	@NotNull
	private Set<MuleTestComponent> getActiveTestComponentSet()
	{
		return _activeTestComponentSet;
	}

	/**
	 * @return Collection<TestingOptions> member field that stores enabled options
	 */
	@NotNull
	private Collection<TestingOptions> getTestingOptions()
	{
		return _testingOptions;
	}

	/**
	 * Initializes implementation instance members which are destroyed in caller's call to {@link #tearDownInstanceData()}.
	 *
	 * @param inTestClass Class<?> non-NULL test class
	 * @param inTestName String non-NULL and non-empty test name
	 * @param inEciAdapterIds Set<String> non-NULL and non-empty set of ECI adapter IDs for which data can be preserved
	 */
	private void setUpInstanceData(@NotNull Class<?> inTestClass, @NotNull String inTestName, @NotNull Set<String> inEciAdapterIds)
	{
		// The IDs are stored before the publish check, so preserveEciAdapterData sees them even
		// when publishing is off.
		_eciAdapterIds = inEciAdapterIds.toArray(new String[inEciAdapterIds.size()]);
		// When not publishing, the property bags stay null, so setupLogAnalysis throws
		// BizViolation for this test.
		if (!_publishScenarioResults)
		{
			_zippedTestResultsHelper = null;
			return;
		}

		// publish scenario results; setup flow sequence output destinations from ECI property bags:
		_zippedTestResultsHelper = new ZippedTestResultsHelper(inTestClass, inTestName, new Date());

		// use published test title as default title for flow sequence publishers:
		Properties defaultFlowSequencerProperties = new Properties();
		// The published test title becomes the default "title" of every flow sequence publisher. A
		// bag's own title can still override it.
		String publishedTitle = _zippedTestResultsHelper.getPublishedTitle(inTestClass.getSimpleName(), inTestName, "Flow");
		defaultFlowSequencerProperties.setProperty("title", publishedTitle);

		// now collect configured flow sequence publisher properties using corresponding factory:
		IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();  // contains transport configuration
		// Publisher settings are the raw "flowlog" subproperties under "com.talbero.eci". Each
		// resulting bag creates one publisher in setupLogAnalysis.
		_flowLogPropertyBags = FlowSequencePublisherFactory.getFlowSequencePublisherProperties(
				new PropertiesAccessor(
						eciConfiguration.getPropertiesAccessor().getRawSubproperties("com.talbero.eci", "flowlog")),
				defaultFlowSequencerProperties);
	}

	/**
	 * Called by {@link #preserveEciAdapterData()}, this method digs into the database associated with passed database {@code
	 * inJdbcEciAdapter} connection and dumps its contents to one or more test output file entry or entries. The raw database dump is
	 * written as XML, and then a {@code DatabaseReportHtml.xsl} stylesheet is used to generate a human-readable HTML report file.
	 *
	 * @param inJdbcEciAdapter {@link JdbcEciAdapter} non-NULL adapter whose database is used as the {@link DatabaseDumperHelper}
	 *            data source
	 *
	 * @throws XMLStreamException
	 *             XML stream reading/writing exceptions
	 */
	private void preserveJdbcEciAdapterData(@NotNull JdbcEciAdapter inJdbcEciAdapter)
			throws SQLException, IOException, XMLStreamException
	{
		// A local copy for the assert. The caller only calls this when the results helper is
		// non-null.
		ZippedTestResultsHelper zippedTestResultsHelper = _zippedTestResultsHelper;
		assert zippedTestResultsHelper != null;

		String eciAdapterId = inJdbcEciAdapter.getAdapterId();

		String publisherName = String.format("%s-%s", DatabaseDumperHelper.class.getSimpleName(), eciAdapterId);
		// The dump is limited to DATABASEREPORT_MAXRECORDS_PERTABLE records per table, which
		// bounds the in-memory buffer below.
		DatabaseDumperHelper databaseDumperHelper =
				new DatabaseDumperHelper(StandardEciDatabaseDumpUtil.getDatabaseDumperConfiguration(inJdbcEciAdapter,
				                                                                                    new LongDateRange(),
				                                                                                    DATABASEREPORT_MAXRECORDS_PERTABLE));
		String[] tableNames = databaseDumperHelper.getTableNames();
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("JDBC eciAdapter(%s) has tables(%s)", eciAdapterId, Arrays.asList(tableNames)));
		}

		// generate database dump data:
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		databaseDumperHelper.renderTableContentsToXmlDocument(Collections.emptyMap(), byteArrayOutputStream, tableNames);

		// write it to the output ZIP file:
		String databaseDumpRawOutputFilename = zippedTestResultsHelper.getPublishedArtifactFilename(publisherName, "xml");

		// try-with-resources closes the raw entry's stream before the HTML entry's stream is
		// opened below.
		try (OutputStream databaseDumpRawOutputStream =
				     new BufferedOutputStream(zippedTestResultsHelper.newZipEntryOutputStream(databaseDumpRawOutputFilename)))
		{
			databaseDumpRawOutputStream.write(byteArrayOutputStream.toByteArray());
		}
		LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: raw ECS database dump for JDBC eciAdapter(%s) written to file(%s)",
		                                              eciAdapterId, databaseDumpRawOutputFilename));

		// generate HTML report and write it to the output ZIP file:
		String databaseDumpHtmlOutputFilename = zippedTestResultsHelper.getPublishedArtifactFilename(publisherName, "htm");
		Class<?> testClass = getTestClass();
		assert testClass != null;
		String testName = getTestName();
		String publishedTitle = zippedTestResultsHelper.getPublishedTitle(
				testClass.getSimpleName(), testName == null ? "noname" : testName, String.format("%s ECI Adapter Database Report", eciAdapterId));

		// Both streams close even if the transform throws. The stylesheet is loaded through
		// ArgoUtils by its fixed path.
		try (InputStream stylesheetInputStream = ArgoUtils.getFileInputStream(DATABASEREPORT_XSL_FILENAME);
		     OutputStream databaseDumpHtmlOutputStream =
				     new BufferedOutputStream(zippedTestResultsHelper.newZipEntryOutputStream(databaseDumpHtmlOutputFilename)))
		{
			// use stylesheet to render HTML report of database dumper document
			Properties reportParameters = new Properties();
			reportParameters.setProperty(DATABASEREPORT_PARAMETER_TITLE, publishedTitle);

			XsltTransformerUtil.generateReport(stylesheetInputStream,
			                                   databaseDumpHtmlOutputStream,
			                                   new ByteArrayInputStream(byteArrayOutputStream.toByteArray()),
			                                   reportParameters);
		}

		LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: HTML ECS database dump for JDBC eciAdapter(%s) written to file(%s)",
		                                              eciAdapterId, databaseDumpHtmlOutputFilename));
	}

	private void publishFlowSequence(
			@NotNull IFlowSequencePublisher inFlowSequencePublisher, @NotNull List<IMessageFlowSegment> inMessageFlowSegmentList)
			throws IOException
	{
		// The publisher's "format" property is passed as the artifact's format argument, next to
		// the publisher's class name.
		String format = inFlowSequencePublisher.getPropertiesAccessor()
				.getResolvedStringPropertyValue("format");
		String publisherName = inFlowSequencePublisher.getClass().getSimpleName();

		assert _zippedTestResultsHelper != null;
		String sequenceOutputFilename = _zippedTestResultsHelper.getPublishedArtifactFilename(publisherName, format);
		// Closed in finally. A close failure is only traced, so an exception from
		// publishFlowSequence is the one that propagates.
		OutputStream sequenceOutputStream = _zippedTestResultsHelper.newZipEntryOutputStream(sequenceOutputFilename);
		try
		{
			inFlowSequencePublisher.publishFlowSequence(inMessageFlowSegmentList, sequenceOutputStream);
			LogUtils.forceLogAtInfo(LOGGER, "NOTE: flow sequence written to: " + sequenceOutputFilename);
		}
		finally
		{
			try
			{
				sequenceOutputStream.close();
			}
			catch (IOException ioException)
			{
				ExceptionUtils.traceIgnoredException(LOGGER, ioException);
			}
		}
	}

	private static final Logger LOGGER = Logger.getLogger(EciTestHelper.class);

	/**
	 * Location of the stylesheet used to generate HTML reports of ECI adapter database tables.
	 *
	 * @see #preserveJdbcEciAdapterData
	 */
	private static final String DATABASEREPORT_XSL_FILENAME = "/eci/db/reports/DatabaseReportHtml.xsl";

	/**
	 * The stylesheet parameter name for the {@link #DATABASEREPORT_XSL_FILENAME} used to specify a custom title.
	 */
	private static final String DATABASEREPORT_PARAMETER_TITLE = "report-title";

	/**
	 * Upper limit of records dumped from each table into the database report.
	 */
	private static final Long DATABASEREPORT_MAXRECORDS_PERTABLE = Long.valueOf(200L);

	/**
	 * If set to {@code true} (which is the default), then scenario test results are published.
	 */
	private boolean _publishScenarioResults = true;

	/**
	 * Member field for test components registered by {@link #registerHandlers(ITestComponentHandler...)} &mdash; specifically, the
	 * convenience method {@link #attachTestComponents(EventCallback, MuleTestComponent...)}.
	 */
	@NotNull
	private final Set<MuleTestComponent> _activeTestComponentSet = new HashSet(4);

	/**
	 * An EnumSet gives fixed enum order. It throws on null elements and is not synchronized by
	 * itself.
	 */
	@NotNull
	private final Collection<TestingOptions> _testingOptions = EnumSet.noneOf(TestingOptions.class);

	/**
	 * Raw flowlog event descriptions collected between {@link #setupLogAnalysis()} and {@link #concludeLogAnalysis()} invocation(s).
	 */
	@Nullable
	private Collection<String> _rawFlowlogEventList;
	/**
	 * Created and initialized by {@link #setupLogAnalysis()} and accessed by {@link #concludeLogAnalysis()}.
	 */
	@Nullable
	private FlowLogTransformer _flowLogTransformer;
	/**
	 * Member field that has an non-NULL object reference between associated calls to {@link #setupLogAnalysis()} (that instantiates this member
	 * field) and to {@link #haltLogAnalysis()}.
	 */
	@Nullable
	private Appender _capturingAppender;
	/**
	 * Initialized to one or more flow sequence publisher objects created from the flowlog properties bags.
	 */
	@Nullable
	private Iterable<IFlowSequencePublisher> _flowSequencePublishers;
	/**
	 * The flowlog publication property bags individually interpreted by the flow sequence publisher factory.
	 */
	@Nullable
	private Properties[] _flowLogPropertyBags;
	/**
	 * Member field that stores the {@link com.talbero.control.util.ZippedTestResultsHelper}.
	 */
	@Nullable
	private ZippedTestResultsHelper _zippedTestResultsHelper;
	/**
	 * Contains ID(s) of each ECI adapter which must be enabled at the time {@link #setUp(Class,String,Set)} is called.
	 */
	@Nullable
	private String[] _eciAdapterIds;
}
