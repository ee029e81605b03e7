package com.talbero.control.eci.emulation;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eventbus.processors.EciOrderDispatchForwardingProcessor;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Should be used to test the runtime side of the ECI. I.e., all of the event processing after adapter configuration.
 */
public class BaseEciEmulationTestCase extends BaseControlTestCase {
	private static final Logger LOGGER = Logger.getLogger(BaseEciEmulationTestCase.class);

	/**
	 * Clients of this <code>BaseEciEmulationTestCase</code> MUST provide the name for the JUnit to use.
	 *
	 * @param inTestName - the name of the JUnit
	 */
	public BaseEciEmulationTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Clients that already hold the emulation test helper pass it here; {@link #getEciEmulationTestHelper()} then
	 * returns it instead of constructing one.
	 *
	 * @param inTestName - the name of the JUnit
	 * @param inEciEmulationTestHelper - the emulation test helper this test uses
	 */
	public BaseEciEmulationTestCase(@NotNull final String inTestName, @NotNull final EciEmulationTestHelper inEciEmulationTestHelper) {
		this(inTestName);
		_eciEmulationTestHelper = inEciEmulationTestHelper;
	}

	/**
	 * Clients that test one given ECI adapter pass its id here; the emulation, user context and ECI DB helper are
	 * then those of that adapter, instead of the unique adapter of the candidate types.
	 *
	 * @param inTestName - the name of the JUnit
	 * @param inEciEmulationTestHelper - the emulation test helper this test uses
	 * @param inEciAdapterId - the id of the ECI adapter this test emulates
	 */
	public BaseEciEmulationTestCase(@NotNull final String inTestName,
	                                @NotNull final EciEmulationTestHelper inEciEmulationTestHelper,
	                                @NotNull final String inEciAdapterId) {
		this(inTestName, inEciEmulationTestHelper);
		_eciAdapterId = inEciAdapterId;
	}

	/**
	 * Testing scenarios that use complex endpoint emulation MAY assign values to this setter before calling
	 * <code>super.setUp</code>. When the <code>inSetupEciEmulationScenarioFn</code> argument is specified, the wired
	 * <code>Runnable</code> is evaluated at the start of <code>setUpEciEmulation()</code>, before
	 * <code>EciEmulationTestHelper.setUp(Class, String, String)</code>.
	 *
	 * @param inSetupEciEmulationScenarioFn - evaluated to set up an emulation scenario. Specify <code>null</code> if
	 *                                      this <code>BaseEciEmulationTestCase</code> class SHALL not do any emulation
	 *                                      scenario setup before starting endpoint emulation.
	 */
	protected void setSetupEciEmulationScenarioFn(@Nullable final Runnable inSetupEciEmulationScenarioFn) {
		_emulationTestHelperSetupFn = inSetupEciEmulationScenarioFn;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setSetupEciEmulationScenarioFn(%s)", inSetupEciEmulationScenarioFn));
		}
	}

	/**
	 * Utility method allows callers to set the testing options for this test.
	 *
	 * @param inEciTestingOptions - the testing options for this/these test(s)
	 * @see TestingOptions
	 */
	protected void setEciTestingOptions(@NotNull final TestingOptions... inEciTestingOptions) {
		// Cloned so later writes to the caller's array do not change the options used here.
		_eciTestingOptions = inEciTestingOptions.clone();
	}

	@Override
	protected void setUp() throws Exception {
		// Live data caching is disabled before super.setUp(), so the base setup already runs
		// without it.
		FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);

		super.setUp();

		// Subclasses returning false must call setUpEciEmulation() themselves. Until then,
		// isEciInitialized() stays false.
		if (startEciEmulationInTestSetup()) {
			setUpEciEmulation();
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// Each teardown step catches and logs RuntimeException, so one failing step does not stop
		// the next step or super.tearDown(). Other throwables still propagate.
		try {
			tearDownEciEmulation();
		} catch (final RuntimeException runtimeException) {
			LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(runtimeException, "tearDownEciEmulation"), runtimeException);
		}

		try {
			// clear the event handler's queue; if there were any event handler messages dispatched when emulation was
			// being tore-down, log a note and do not attempt to forward those messages to the ECI
			final EciOrderDispatchForwardingProcessor eciEventForwarder;
			// A missing bean or a bean of another type throws a RuntimeException, which is logged
			// below.
			eciEventForwarder = (EciOrderDispatchForwardingProcessor) PortalApplicationContext.getBean("eciEventForwarder");
			final int nCanceled = eciEventForwarder.cancelPendingMessages(); // should (happily) be 0 many times

			if (nCanceled > 0) {
				LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: %d event bus message(s) were not forwarded to ECI", nCanceled));
			}
		} catch (final RuntimeException runtimeException) {
			LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(runtimeException, "eciEventForwarder.cancelPendingMessages"), runtimeException);
		}

		super.tearDown();
	}

	/**
	 * Generic utility method helps to ensure that TCs extending <code>BaseEciEmulationTestCase</code> SHALL run the
	 * same emulation set up sequence. This includes
	 * <ul>
	 * <li/>running the emulation scenario setup function, if any
	 * <li/>setting the testing options and setting up the emulation test helper
	 * <li/>starting the emulation scenario
	 * <li/>preparing the log analysis
	 * </ul>
	 * Nothing is set up if none of the candidate ECI adapter types is configured.
	 *
	 * @throws BizViolation
	 */
	@SuppressWarnings("BoundedWildcard")
	protected final void setUpEciEmulation() throws BizViolation {
		// Runs before the configuration check, so the scenario function runs even when the test is
		// then skipped.
		if (_emulationTestHelperSetupFn != null) {
			_emulationTestHelperSetupFn.run();
		}

		//
		// warn the user if the test cannot run and return.
		//
		final String[] candidateEciAdapterTypes = getCandidateEciAdapterTypes();
		// Returning here leaves _isEciInitialized false, so isTestSkippedBecauseEciNotEnabled()
		// reports the skip.
		if (_eciAdapterId != null ? EciEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(_eciAdapterId)
		                          : EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(candidateEciAdapterTypes)) {
			return;
		}

		// Defaults, used when setEciTestingOptions() was never called: DB reset plus automatic
		// enabling of automation features.
		getEciEmulationTestHelper().setTestingOptions(_eciTestingOptions != null
						? _eciTestingOptions
						: new TestingOptions[]{TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES});
		// Order matters here: the helper is set up before the scenario starts, and log analysis is
		// prepared last.
		getEciEmulationTestHelper().setUp(getClass(), getName(), getEmulatedEciAdapterId());

		getEciEmulationTestHelper().startEmulationScenario();

		getEciEmulationTestHelper().setupLogAnalysis();

		// Set only after every step has returned. An exception in any step leaves it false.
		_isEciInitialized = true;
	}

	/**
	 * Tears down the emulation test helper and clears the ECI initialization state.
	 */
	protected final void tearDownEciEmulation() {
		// Runs even when setup was skipped or failed. If no helper exists yet, this call creates
		// one just to tear it down.
		getEciEmulationTestHelper().tearDown();

		if (!_isEciInitialized) {
			return;
		}

		_isEciInitialized = false;
	}

	/**
	 * @return - the once-initialized <code>_eciDbHelper</code> object for accessing the ECI DB
	 */
	@NotNull
	protected EcsDbDatabaseHelper getEciDbHelper() throws BizViolation {
		// Resolved once and cached. Later changes to the candidate adapter types do not affect the
		// cached helper.
		if (_eciDbHelper == null) {
			_eciDbHelper = getEciEmulationTestHelper().getEciDatabaseHelper(getEmulatedEciAdapterId());
		}

		return _eciDbHelper;
	}

	/**
	 * @param inLogger - the <code>Logger</code> reporting the skipped test, if any
	 * @return <code>true</code> if ECI emulation has not been initialized
	 */
	protected boolean isTestSkippedBecauseEciNotEnabled(@NotNull final Logger inLogger) {
		if (isEciInitialized()) {
			return false;
		}

		LogUtils.forceLogAtInfo(inLogger, String.format("test(%s) will not run due to incompatible ECI configuration", getName()));
		return true;
	}

	/**
	 * @return <code>true</code> after ECI initialization has successfully completed
	 */
	@SuppressWarnings({"PublicMethodWithoutLogging"})
	protected boolean isEciInitialized() {
		return _isEciInitialized;
	}

	/**
	 * Fails the test unless an ECI adapter of one of the <code>inCandidateEciAdapterTypes</code> is enabled.
	 *
	 * @param inCandidateEciAdapterTypes - describes the list of types for this/these test method(s)
	 */
	protected void failIfNoEci(final String... inCandidateEciAdapterTypes) {
		// Matching is by exact string. An empty argument list always fails.
		final List<String> enabledEciAdapterTypes = EciConfigurationHelper.getEnabledEciAdapterTypes();
		for (final String eciAdapterType : inCandidateEciAdapterTypes) {
			if (enabledEciAdapterTypes.contains(eciAdapterType)) {
				return;
			}
		}

		fail("this test expects an ECI adapter of type " + Arrays.toString(inCandidateEciAdapterTypes) + " to be enabled");
	}

	/**
	 * Tests that use this method SHOULD override <code>getCandidateEciAdapterTypes()</code> to return the candidate
	 * adapter types.
	 *
	 * @see #getCandidateEciAdapterTypes()
	 */
	protected void failIfNoCandidateEci() {
		failIfNoEci(getCandidateEciAdapterTypes());
	}

	protected void failIfNoAutoDbOrTeamsEci() {
		failIfNoEci("autodb", "teams");
	}

	protected void failIfNoYcEci() {
		failIfNoEci("yardcrane");
	}

	protected void failIfNoTlsEci() {
		failIfNoEci("tls");
	}

	protected void failIfNoDtlsEci() {
		failIfNoEci("dtls");
	}

	/**
	 * @return - the (singular) <code>UserContext</code> for the (singular) matching candidate ECI configuration
	 */
	@NotNull
	protected UserContext getEciUserContext() {
		return EciAdapterHelper.getUserContext(getEmulatedEciAdapterId());
	}

	/**
	 * @return - the id of the ECI adapter given to the constructor; else that of the (singular) matching candidate ECI
	 * configuration
	 */
	@NotNull
	private String getEmulatedEciAdapterId() {
		return _eciAdapterId != null ? _eciAdapterId : EciConfigurationHelper.getRequiredUniqueAdapterIdForType(getCandidateEciAdapterTypes());
	}

	/**
	 * Convenience method starts Hibernate with the user context of this ECI adapter.
	 *
	 * @see #startHibernateWithUser(com.talbero.framework.portal.UserContext)
	 */
	protected void startHibernateWithEciUser() {
		startHibernateWithUser(getEciUserContext());
	}

	/**
	 * This method returns the <code>_eciEmulationTestHelper</code> instance, or lazily constructs one with the
	 * <code>Class</code> returned by <code>getEciEmulationTestHelperClass()</code>.
	 *
	 * @return - the singular <code>EciEmulationTestHelper</code> used by this test
	 */
	@NotNull
	protected EciEmulationTestHelper getEciEmulationTestHelper() {
		if (_eciEmulationTestHelper == null) {
			try {
				final Class<? extends EciEmulationTestHelper> eciEmulationTestHelperClass = getEciEmulationTestHelperClass();
				// Only a public no-argument constructor is found; otherwise NoSuchMethodException
				// is raised and wrapped below.
				final Constructor<? extends EciEmulationTestHelper> constructor = eciEmulationTestHelperClass.getConstructor(/*EMPTY ARGS*/);
				_eciEmulationTestHelper = constructor.newInstance(/*EMPTY ARGS*/);
			} catch (final InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException exception) {
				// The field stays null, so the next call tries to construct the helper again.
				final String complaint = ExceptionUtils.getCaughtThrowableMessage(exception, "re-throwing as BizFailure");
				LOGGER.error(complaint, exception);
				throw BizFailure.wrap(exception);
			}

			LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s)", _eciEmulationTestHelper));
		}
		return _eciEmulationTestHelper;
	}

	/**
	 * This method should be overridden when the endpoint emulation initialization sequence must not run in
	 * <code>setUp()</code>.
	 *
	 * @return - <code>true</code> if the emulation initialization sequence SHALL be called <em>in this class</em>
	 */
	protected boolean startEciEmulationInTestSetup() {
		return true;
	}

	/**
	 * Override this method to provide the list of ECI types to use for this test. By default this is 'base'.
	 *
	 * @return - the <code>String</code>-ified ECI adapter types for this/these test(s)
	 */
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		// A new array on each call, so a caller changing it does not alter the default.
		return new String[]{"base"};
	}

	/**
	 * Emulation test cases SHOULD override this method to provide the <code>Class</code> for the assessment harness.
	 * By default, that <code>Class</code> is <code>EciEmulationTestHelper.class</code>.
	 *
	 * @return - the <code>Class</code> initializer for an <code>EciEmulationTestHelper</code>-extending object
	 */
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return EciEmulationTestHelper.class;
	}

	private boolean _isEciInitialized;

	/**
	 * The id of the ECI adapter this test emulates; when <code>null</code>, the unique adapter of the candidate types.
	 */
	@Nullable
	private String _eciAdapterId;

	private EciEmulationTestHelper _eciEmulationTestHelper;

	/**
	 * Lazily created helper for accessing the ECI DB
	 */
	@Nullable
	private EcsDbDatabaseHelper _eciDbHelper;

	/**
	 * Used in <code>setUpEciEmulation()</code> to set the testing options of the emulation test helper; defaults apply
	 * when <code>null</code>.
	 */
	@Nullable
	private TestingOptions[] _eciTestingOptions;

	/**
	 * Run at the start of <code>setUpEciEmulation()</code>, before <code>EciEmulationTestHelper.setUp(Class, String,
	 * String)</code>, when assigned.
	 *
	 * @see #setUpEciEmulation()
	 */
	@Nullable
	private Runnable _emulationTestHelperSetupFn;
}
