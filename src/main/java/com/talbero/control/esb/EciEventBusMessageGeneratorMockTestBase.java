/*
 * Gives subclasses a harness for running an AbstractEciEventGenerator against a mock ECI adapter
 * and checking the bus events or exception it produces. The constructor fixes the adapter type and
 * derives its ID. setUp turns on EciFailure detached mode, installs the mock ECI configuration for
 * that type and ID, and builds a MockEciEventHelper for the adapter. tearDown removes the mock
 * configuration after the superclass teardown. The assertion helpers depend on setUp having run,
 * since they look up the installed adapter and hand its helper to the generator.
 */
package com.talbero.control.esb;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all Mock Unit Tests for subclasses of AbstractEciEventGenerator.
 */
public abstract class EciEventBusMessageGeneratorMockTestBase extends TestCase {

	protected static final String IGNORE_FIELD_VALUE = "<<ignore-field-value>>";

	/**
	 * @param inMockEciAdapterType cannot be NULL
	 * @param inEciEventGenerator cannot be NULL
	 */
	protected EciEventBusMessageGeneratorMockTestBase(@NotNull String inTestName,
													  @NotNull String inMockEciAdapterType,
													  @NotNull AbstractEciEventGenerator inEciEventGenerator) {
		super(inTestName);
		_mockEciAdapterType = inMockEciAdapterType;
		// The ID is the type with 1 appended, so type autodb yields autodb1. setUp installs the
		// mock under this ID, and assertEventGeneration looks the adapter up by it.
		_mockEciAdapterId = _mockEciAdapterType + "1";
		_eventGenerator = inEciEventGenerator;
		LogUtils.forceLogAtInfo(LOGGER, String.format("test(%s) using mockEciAdapterType(%s), mockEciAdapterId(%s)",
													  inTestName, _mockEciAdapterType, _mockEciAdapterId));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// force detached mode for ECI Failure's exceptions
		EciFailure.setDetachedMode(true);

		// install mock ECI configuration so that it returns the mock ECI adapter
		final IEciAdapter adapter = ControlTestUtils.enableMockEciConfiguration(
				new UserContext(-1L,"-mock-test-user-"), _mockEciAdapterType, _mockEciAdapterId, null);
		// The helper takes the ID the installed adapter reports. setUp makes a new helper for
		// every test, so a pending CHE-not-found flag cannot leak from one test to the next.
		_mockEciEventHelper = new MockEciEventHelper(adapter.getAdapterId());

		// capture the time before invoking the event generator
		_testRunTime = new Date();

		LogUtils.forceLogAtInfo(LOGGER, String.format("BEGIN test(%s)", getName()));
	}

	@Override
	protected void tearDown() throws Exception {
		LogUtils.forceLogAtInfo(LOGGER, String.format("END test(%s)", getName()));
		// The mock configuration is removed only after the superclass teardown, so it is still
		// installed while that runs.
		super.tearDown();
		// uninstall the mock ECI configuration
		ControlTestUtils.disableMockEciConfiguration();
	}

	/**
	 * @return the Date/Time when this test has been set up
	 */
	@NotNull
	protected Date getTestRunTime() {
		return _testRunTime;
	}

	protected List<IBusEvent> assertEventGeneration(@NotNull EciMessageAccessor inEciMessageAccessor,
														  @NotNull IBusEvent... inExpectedBusEvents) {
		// The lookup uses the mock ID, so it needs the configuration that setUp installed.
		AbstractEciAdapter adapter =
				EciAdapterHelper.getEciAdapterFactory().getEciAdapter(AbstractEciAdapter.class,
																		_mockEciAdapterId);
		// for now, we don't do anything with field transformer names
		adapter.setInboundFieldTransformerName(null);
		adapter.setOutboundFieldTransformerName(null);

		// The override hands the generator the mock helper, whose getChePrimaryKey returns -1 or
		// throws when told to.
		_eventGenerator.setEciEventHelperOverride(_mockEciEventHelper);

		final List<IBusEvent> eventList = new ArrayList<IBusEvent>(1);
		// Events are appended to eventList and then compared with the expected ones; the list is
		// also returned so callers can check further fields.
		_eventGenerator.generateEciEvents(eventList, inEciMessageAccessor);

		EciEventBusMessageGeneratorTestUtils.assertGeneratedBusEvents(eventList, inExpectedBusEvents);
		return eventList;
	}

	protected void assertExceptionInEventGeneration(@NotNull EciMessageAccessor inEciMessageAccessor,
													@NotNull Class inExpectedExceptionClass,
													@Nullable PropertyKey inExpectedExceptionKey,
													@Nullable Class inExpectedExceptionCauseClass,
													@Nullable PropertyKey inExpectedExceptionCauseKey) {
		Exception exceptionCaught = null;
		try {
			// No expected events are passed here, and any Exception thrown during lookup or
			// generation is captured for the checks below.
			assertEventGeneration(inEciMessageAccessor);
		} catch (Exception exc) {
			exceptionCaught = exc;
		}

		assertNotNull("exception was thrown", exceptionCaught);
		// The classes are compared with equals on getClass, so a subclass of the expected
		// exception type fails this check.
		assertEquals("the class of the exception thrown", inExpectedExceptionClass, exceptionCaught.getClass());

		// A top-level key can be checked only on a BizFailure; any other exception type combined
		// with an expected key fails the test.
		if (inExpectedExceptionKey != null) {
			if (exceptionCaught instanceof BizFailure) {
				PropertyKey messageKey = ((BizFailure) exceptionCaught).getMessageKey();
				assertEquals("the messageKey of the exception thrown", inExpectedExceptionKey, messageKey);
			} else {
				fail("unable to check messageKey for the exception " + exceptionCaught);
			}
		}

		if (inExpectedExceptionCauseClass != null) {
			Throwable cause = exceptionCaught.getCause();
			assertNotNull("null exception cause, expected " + inExpectedExceptionCauseClass, cause);
			assertEquals("the class of the exception cause", inExpectedExceptionCauseClass, cause.getClass());

			if (inExpectedExceptionCauseKey != null) {
				// For the cause, BizViolation is also accepted, the type MockEciEventHelper throws
				// when told to.
				if (cause instanceof BizFailure) {
					PropertyKey messageKey = ((BizFailure) cause).getMessageKey();
					assertEquals("the messageKey of the exception thrown", inExpectedExceptionCauseKey, messageKey);
				} else if (cause instanceof BizViolation) {
					PropertyKey messageKey = ((BizViolation) cause).getMessageKey();
					assertEquals("the messageKey of the exception thrown", inExpectedExceptionCauseKey, messageKey);
				} else {
					fail("unable to check messageKey for the exception " + exceptionCaught);
				}
			}
		}
	}

	/**
	 * @return never NULL
	 */
	@NotNull
	protected String getMockEciAdapterType() {
		return _mockEciAdapterType;
	}

	/**
	 * @return never NULL
	 */
	@NotNull
	protected String getMockEciAdapterId() {
		return _mockEciAdapterId;
	}

	/**
	 * @return never NULL
	 */
	@NotNull
	protected MockEciEventHelper getMockEciEventHelper() {
		return _mockEciEventHelper;
	}

	protected static class MockEciEventHelper extends EciEventHelper {
		MockEciEventHelper(@NotNull String inEciAdapterId) {
			super(inEciAdapterId);
		}

		/**
		 * Returns a dummy key for any CHE, and only throws a "no query results" BizViolation if requested to.
		 * @param inCheShortName cannot be NULL
		 * @return never NULL
		 */
		@Override
		@NotNull
		public Long getChePrimaryKey(@NotNull String inCheShortName) throws BizViolation {
			if (_throwCheNotFoundExceptionOnNextCall) {
				// The flag is cleared before throwing, so only one call fails and later calls
				// return -1 again.
				_throwCheNotFoundExceptionOnNextCall = false;
				throw BizViolation.create(FrameworkPropertyKeys.FRAMEWORK__NO_QUERY_RESULTS,
										  null, "MockEciEventHelper found no such CHE, as instructed");
			}

			return -1L;
		}

		/**
		 * Forces the next call to <code>getChePrimaryKey</code> to throw a "CHE not found" exception.
		 */
		public void setThrowCheNotFoundExceptionOnNextCall() {
			_throwCheNotFoundExceptionOnNextCall = true;
		}

		private boolean _throwCheNotFoundExceptionOnNextCall;
	}

	private static final Logger LOGGER = Logger.getLogger(EciEventBusMessageGeneratorMockTestBase.class);

	private final String _mockEciAdapterType;
	private final String _mockEciAdapterId;
	/**
	 * Null until setUp runs, so getMockEciEventHelper returns a value only after setUp.
	 */
	private MockEciEventHelper _mockEciEventHelper;
	private final AbstractEciEventGenerator _eventGenerator;

	/**
	 * The initializer keeps the field non-null; setUp overwrites it with the time just before the
	 * test body runs.
	 */
	private Date _testRunTime = new Date();
}
