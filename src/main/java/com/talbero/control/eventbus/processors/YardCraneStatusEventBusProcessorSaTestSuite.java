/*
 * Checks that an ECI ASC status-updated bus event for a yard crane CHE is processed and that the
 * CHE's database record then shows the values the event carried. The order of steps is fixed.
 * setUp prepares the yardcrane ECI emulation and sets _isEciInitialized, which decides whether the
 * test runs. resetTestData then resets the test data and turns a fixed ECI location string into
 * the N4 LocPosition in _locPosition, which is both sent in the event and expected back. The test
 * publishes the event built by getTestEvent, waits for the processor's after-test component to see
 * a matching event, and then compares the CHE's fields, collecting every mismatch rather than
 * stopping at the first.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.yardcrane.emulation.YcEmulationTestHelper;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YardCraneStatusEventBusProcessorSaTestSuite extends BaseControlTestCase {

	public YardCraneStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Returns without failing when setUp found no yardcrane adapter, so environments without one
	 * pass silently. The database is checked only after a matching event has arrived.
	 */
	public void testYcCheStatusUpdatedEvent() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseYcNotEnabled(LOGGER)) {
			return;
		}
		resetTestData();

		final MuleTestComponent ascStatusEventBusProcessorTestComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, _ascStatusEventBusProcessor.getAfterTestComponentBeanId());

		final String expectedEventBusMessageType = BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName();
		// The queue is obtained before publishing, so a matching event that arrives quickly is
		// still captured; it matches on the type's name, while the event itself is built with the
		// type's key.
		final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(ascStatusEventBusProcessorTestComponent, new BusEventMatcher(expectedEventBusMessageType));

		try {
			ascStatusEventBusProcessorTestComponent.setActive(true);

			publishEvent(getTestEvent());
			// Yields null if no matching event arrives within TIMEOUT seconds (60), which is
			// turned into a test failure.
			final IBusEvent busEvent = busEventQueue.poll(TIMEOUT, TimeUnit.SECONDS);
			if (null == busEvent) {
				fail(String.format(WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE, expectedEventBusMessageType));
				return;
			}
		} finally {
			// Runs even on timeout or exception, so the component is not left active or holding a
			// callback for later tests.
			ascStatusEventBusProcessorTestComponent.setEventCallback(null);
			ascStatusEventBusProcessorTestComponent.setActive(false);
		}
		assertDatabaseStateAsExpected();
	}

	/**
	 * Opens its own session, so it reads what the processor wrote rather than anything cached from
	 * building the event. CHE_LAST_POSITION is not among the event's attributes, so its expected
	 * value comes only from the constant. CheLastTime is checked only for presence because the
	 * event stamps it with the time it was built.
	 */
	private void assertDatabaseStateAsExpected() {
		startHibernateAtYard1111();
		final Che che = _data.getFetchChe();
		final String cheShortName = _data.getFetchCheName();

		assertNotNull("Test Data Fetch Che is null", che);
		assertDataField(cheShortName, che.getCheShortName());
		assertDataField(WORKSTATUS_WORKING, che.getCheAutoCheWorkStatus());
		assertDataField(ONLINESTATUS_AUTO, che.getCheAutoCheTechnicalStatus());
		assertDataField(_locPosition, che.getCheLastKnownLocPos());
		assertDataField(CHE_LAST_POSITION, che.getCheLastPosition());
		assertDataField(CHE_STATUS_ENUM, che.getCheStatusEnum());
		assertDataField(ONLINESTATUS_AUTO, che.getCheAutoCheTechnicalStatus());
		assertDataField(SEQUENCE_STATUS, che.getCheAutoCheOperationalStatus());

		assertNotNull("CheLastTime is null", che.getCheLastTime());

		endHibernate();
	}

	/**
	 * Reports through the collector instead of asserting, so one run lists every field that
	 * differs.
	 */
	private void assertDataField(@Nullable final Object inExpectedValue, @Nullable final Object inActualValue) {
		final String mismatch = getMismatch(inExpectedValue, inActualValue);
		if (null != mismatch) {
			_assertionCollector.fail(mismatch);
		}
	}

	/**
	 * A null expected value matches only a null actual value; otherwise equals decides. For
	 * example, expected "AUTO" with actual null gives "(expected(AUTO) != actual(null))", and
	 * expected null with actual "X" also falls through to the message.
	 */
	@Nullable
	private static String getMismatch(@Nullable final Object inExpectedValue, @Nullable final Object inActualValue) {
		if (null == inExpectedValue) {
			if (null == inActualValue) {
				return null;
			}
		} else if (inExpectedValue.equals(inActualValue)) {
			return null;
		}
		return String.format(COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE, inExpectedValue, inActualValue);
	}


	/**
	 * Any exception from the publish call becomes a test failure with the caught message, rather
	 * than propagating.
	 */
	private void publishEvent(@NotNull final IBusEvent inBusEvent) {
		final IEventBusClient publisher = (IEventBusClient)PortalApplicationContext.getBean("eventBusPublisher");
		try {
			LOGGER.debug(String.format("publishing event(%s)", inBusEvent));
			publisher.publish(inBusEvent, null, getAssertNoErrorsTimingEventHandler());
		} catch (Exception e) {
			fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
		}
	}

	/**
	 * The gkey and id are read inside a session opened with the ECI user context, and the session
	 * is closed before the event map is built.
	 */
	@NotNull
	private IBusEvent getTestEvent() {
		startHibernateWithUser(getEciUserContext());
		final Che che = _data.getFetchChe();
		assertNotNull(che);
		final Serializable cheGkey = che.getCheGkey();
		final Serializable cheId = che.getCheId();
		endHibernate();

		final Map<MetafieldId, Serializable> eventAttributes = new HashMap<>(11);

		eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
		eventAttributes.put(EciBizMetafield.ECI_CHE_ID, cheId);
		// Sent as an explicit null entry, so the key is present in the map with no unit.
		eventAttributes.put(EciBizMetafield.ECI_UNIT_ID, null);
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_WORK_STATUS, WORKSTATUS_WORKING);
		// SEQUENCE_STATUS fills both the job step state and the operational status; only the
		// operational status is asserted later.
		eventAttributes.put(ArgoField.CHE_JOB_STEP_STATE_ENUM, SEQUENCE_STATUS);
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, SEQUENCE_STATUS);
		eventAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, ONLINESTATUS_AUTO);
		eventAttributes.put(ArgoField.CHE_STATUS_ENUM, CHE_STATUS_ENUM);
		// LocPosition is not typed as Serializable, so it goes in through the raw map
		((Map)eventAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, _locPosition);
		eventAttributes.put(ArgoField.CHE_LAST_TIME, new Date());


		final String eventType = BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getKey();
		// The event names the entity "Che" and uses CHE_GKEY as its key field, whose value is the
		// gkey read above.
		return new BaseBusEvent(getEciUserContext(), eventType, "Che",  ArgoField.CHE_GKEY, eventAttributes);
	}

	/**
	 * Logs at a forced info level so the skip is visible whatever the logger's configured level.
	 */
	protected boolean isTestSkippedBecauseYcNotEnabled(@NotNull final Logger inLogger) {
		if (isEciInitialized()) {
			return false;
		}
		LogUtils.forceLogAtInfo(inLogger, String.format("test(%s) requiring YARDCRANE ECI will not run; environment not configured for YARDCRANE", getName()));
		return true;
	}

	protected boolean isEciInitialized() {
		return _isEciInitialized;
	}

	/**
	 * If a warning is logged that yardcrane adapter types are not configured, the method returns
	 * early and leaves _isEciInitialized false. The flag is set only after the emulation helper is
	 * set up and the CONTROL ESB context has started.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + this.getName());

		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("yardcrane")) {
			return;
		}

		final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("yardcrane");

		_userContext = _ycEmulationTestHelper.getEciUserContext(eciAdapterId);
		_ycEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
		_ycEmulationTestHelper.setUp(this.getClass(), getName(), eciAdapterId);

		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
		_isEciInitialized = true;

		ControlTestUtils.loadSystemProvidedCodeExtensions();

	}

	/**
	 * May return null, which is passed straight into the ECI-to-N4 transform in resetTestData.
	 */
	@Nullable
	private static String getUniqueYardCraneAdapterId() {
		return EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(null, "yardcrane"));
	}

	@Override
	protected void tearDown() throws Exception {
		_codeTimer.report("END test: " + this.getName());
		super.tearDown();
	}

	/**
	 * Builds the location "ASC03.RMG.03ASC.009" from the constants and converts it through the
	 * adapter's ECI-to-N4 transform. The result is a value object wrapping an EciPosition, whose
	 * LocPosition becomes _locPosition.
	 */
	private void resetTestData() throws BizViolation {
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();

		startHibernateAtYard1111();

		_data.reset();
		ControlTestUtils.initServiceOrXrayTz("RECHARGE", "01WS");

		endHibernate();

		String lastKnownLocation = String.format("%s.%s.%s.%s", YC_TESTCHE_ASC03, LOC_BAY_TYPE, YC_TEST_BLOCK, LOC_BAY);

		Map<MetafieldId, Object> beforeTransformMap = new HashMap<>(1);
		beforeTransformMap.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, lastKnownLocation);

		Map<MetafieldId, Object> afterTransformMap = EciExtensionUtils.transformEciToN4(getUniqueYardCraneAdapterId(), beforeTransformMap);
		ValueObject cheLastKnownEciPosVao = (ValueObject) afterTransformMap.get(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		EciPosition cheLastKnownEciPos = (EciPosition) cheLastKnownEciPosVao.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		// A missing position or one whose type is UNKNOWN stops the test with a BizFailure before
		// any event is published.
		if (null == cheLastKnownEciPos || LocTypeEnum.UNKNOWN.equals(cheLastKnownEciPos.getLocPosition().getPosLocType())) {
			String complaint = String.format("cheLastKnown position '%s' is unknown", lastKnownLocation);
			LOGGER.error(complaint);
			throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
		} else {
			_locPosition = cheLastKnownEciPos.getLocPosition();
			assertNotNull("unable to retrieve N4 locPosition from test YARDCRANE location value", _locPosition);
			LogUtils.forceLogAtInfo(LOGGER, String.format("cheLastKnownEciPos PosSlot(%s)", _locPosition.getPosSlot()));
		}
	}

	protected UserContext getEciUserContext() {
		return _userContext;
	}

	/**
	 * Values sent in the event and expected back on the CHE; CHE_LAST_POSITION is only expected,
	 * never sent.
	 */
	private static final CheStatusEnum CHE_STATUS_ENUM = CheStatusEnum.WORKING;
	/**
	 * Joined with the bay type, block and bay into the ECI location string in resetTestData.
	 */
	private static final String YC_TESTCHE_ASC03 = "ASC03";
	private static final String YC_TEST_BLOCK = "03ASC";
	private static final String CHE_LAST_POSITION = "Y:03009";

	private static final String ONLINESTATUS_AUTO = "AUTO";
	private static final String WORKSTATUS_WORKING = "WORKING";
	private static final String SEQUENCE_STATUS = "WAITING_FOR_INSTRUCTION";

	private static final String LOC_BAY_TYPE = "RMG";
	private static final String LOC_BAY = "009";

	/**
	 * Filled with the expected value first and the actual value second.
	 */
	private static final String COMPLAINT_NOT_UPDATED_AS_EXPECTED_TEMPLATE = "(expected(%s) != actual(%s))";
	private static final String WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE = "expected event bus message(%s) not produced within allowed timeframe";
	/**
	 * In seconds, as used by the queue poll.
	 */
	private static final int TIMEOUT = 60;
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	private final BasicInterBlockJobAltTestData _data = BasicInterBlockJobAltTestData.getTestData();
	/**
	 * Null until resetTestData succeeds; getTestEvent and the assertions both read it.
	 */
	private LocPosition _locPosition;
	/**
	 * Used only to look up the bean id of its after-test component on the event bus.
	 */
	private final AscStatusEventBusProcessor _ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
	private final EciEmulationTestHelper _ycEmulationTestHelper = new YcEmulationTestHelper();
	/**
	 * False until setUp has completed the ECI setup; a false value makes the test skip itself.
	 */
	private boolean _isEciInitialized;
	private UserContext _userContext;

	private static final Logger LOGGER = Logger.getLogger(YardCraneStatusEventBusProcessorSaTestSuite.class);

}
