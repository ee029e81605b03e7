/*
 * Checks that an agv_status ECI message, built field by field, turns into the expected bus events
 * when run through AgvStatusEventGenerator. Each test builds a message, passes it to
 * assertEventBusMessagesGeneratedForEciMessage, which runs a fresh generator and checks how many
 * events came out, and then inspects the first event or the battery-state events. Tests that need
 * yard data first rebuild it inside yard 1111 sessions and load _locPosition, which
 * assertTestResults then uses as the expected last position, so the reset must come before the
 * message is generated. Battery tests also write stack status characters and clear them again
 * afterwards.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eventbus.processors.AgvStatusBatteryEventBusProcessor;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvStatusTransformerSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * Value for the ORIENTATION field of several test messages.
	 */
	private static final Integer CHE_ORIENTATION = 270;
	
	private static final Logger LOGGER = Logger.getLogger(AgvStatusTransformerSaTestSuite.class);

	private static final String TEST_AGV01_NAME = "AGV01";
	private static final String BLOCKNAME_ASC01 = "01ASC";
    private static final String BLOCKNAME_WSTZ01 = "01WS";

	/**
	 * Formats to "WSTP.01WS.1", the position given to the WS transfer zone that resetTestData
	 * creates and the location sent in the WS tests.
	 */
	private static final String WSTZ01_POSITION = String.format("WSTP.%s.1", BLOCKNAME_WSTZ01);
	
	/**
	 * Slot loaded into _locPosition by resetTestData, whose position name is then set to
	 * "Y-YRD1111-010421.1", the yard prefix followed by this slot.
	 */
	private static final String WSTZ01_SLOT = "010421.1";
	
	/**
	 * Two name:value entries for two RECH stacks of block 01ASC; assertDualBatteryFactorsValidity
	 * expects exactly these two, in this order, with preferences 100 and 60.
	 */
	private static final String BATTERYSTATIONFACTORS_ASC01 = "RECH.01ASC.1:100 RECH.01ASC.2:60";
	/**
	 * Ten spaces; the charging value below differs only by a C as its last character.
	 */
	private static final String STACK_STATUS_CLEAR = "          ";
	private static final String STACK_STATUS_CHARGING = "         C";
    /**
     * Both the 20ft and 40ft tests expect their event to resolve to the same yard position, the
     * slot SLOT named POS with OPS_POS_ID as its operational id.
     */
    private static final String POSITION_20FT = "CLTP.3TZ.1.001.1";
    private static final String POSITION_40FT = "CLTP.3TZ.1.002.1";
    private static final String SLOT = "3T0021.1";
    private static final String POS = "Y-YRD1111-3T0021.1";
    private static final String OPS_POS_ID = "CLTP.3TZ.1.002";

    public AgvStatusTransformerSaTestSuite(@NotNull String inName) {
		super(inName);
	}

	/**
	 * An "UNDEFINED" location must give a null known LocPosition and a last position of the
	 * UNKNOWN prefix char, a colon and the raw text, e.g. "<prefix>:UNDEFINED".
	 */
	public void testNullLocationForUndefinedAutoDbLocation() {
		EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
			"UNDEFINED",
			"AUTOMATIC",
			"GREEN",
			CHE_ORIENTATION,
			"YES",
			null,
			"GREEN");

		// The capacity is only an initial size; the helper appends the events and asserts exactly
		// one.
		Collection<IBusEvent> busEvents = new ArrayList<>(1);
		assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

		// The count of one asserted above means next() reads the single generated event.
		ValueSource firstBusEvent = busEvents.iterator().next();
		assertNotNull("null result returned", firstBusEvent);

		// Verify that the CHE lastKnownLocPos is set to null.
		assertNull(firstBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));
		// Verify that the CHE last position is the new position.
		final String expectedCheLastPos = LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN) + ":" +
			"UNDEFINED";
		assertEquals((Object) expectedCheLastPos,
			firstBusEvent.getFieldValue(ArgoField.CHE_LAST_POSITION));
	}

	/**
	 * Same location check as above, but with orientation, lift capability and both battery values
	 * left null, and the operational status checked as copied through.
	 */
	public void testAgvLogOnWithUndefinedPosition() {
		EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
			"UNDEFINED",
			"AUTOMATIC",
			"GREEN",
			null,
			null,
			null,
			null);

		Collection<IBusEvent> busEvents = new ArrayList<>(1);
		assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

		ValueSource firstBusEvent = busEvents.iterator().next();
		assertNotNull("null result returned", firstBusEvent);

		// Verify the operational status and that the CHE lastKnownLocPos is set to null.
		assertTrue("AUTOMATIC".equals(firstBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS)));
		assertNull(firstBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));
		// Verify that the CHE last position is the new position.
		final String expectedCheLastPos = LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN) + ":" +
			"UNDEFINED";
		assertEquals((Object) expectedCheLastPos,
			firstBusEvent.getFieldValue(ArgoField.CHE_LAST_POSITION));
	}

	/**
	 * Each of these three tests sends a different malformed position string through the shared
	 * assertion below.
	 */
	public void testAgvStatusUpdateWithWrongPositionPrefix() {
		assertAgvStatusUpdateWithInvalidPosition("JACK.LONDON.SQ");
	}

	public void testUpdateWrongPositionValues() {
		assertAgvStatusUpdateWithInvalidPosition("WSTP.LONDON.SQ");
	}

	public void testUpdateTooLongPositionValues() {
		assertAgvStatusUpdateWithInvalidPosition("WSTP.DEFINITELY.INVALID");
	}

	/**
	 * Even an unparseable position must yield one event: the known LocPosition stays null and the
	 * raw string is kept behind the UNKNOWN prefix, e.g. "<prefix>:JACK.LONDON.SQ".
	 */
	private void assertAgvStatusUpdateWithInvalidPosition(@NotNull String inPositionStr) {
		EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
			inPositionStr,
			"AUTOMATIC",
			"GREEN",
			null,
			null,
			null,
			null);

		Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
		assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

		ValueSource firstBusEvent = busEvents.iterator().next();
		assertNotNull("null result returned", firstBusEvent);

		// Verify the operational status and that the invalid position is kept as an unknown last position.
		assertTrue("AUTOMATIC".equals(firstBusEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS)));
		assertNull(firstBusEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));
		final String expectedCheLastPos = LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN) + ":" +
			inPositionStr;
		assertEquals((Object) expectedCheLastPos,
			firstBusEvent.getFieldValue(ArgoField.CHE_LAST_POSITION));
	}

	/**
	 * A YELLOW technical status in AUTOMATIC mode is expected to give ONLINEREPAIR; passing false
	 * leaves the suspend-auto-dispatch field out of the expected values.
	 */
	public void testAgvGeneratorAutomaticYellow() throws BizViolation {
        resetTestData(WSTZ01_SLOT);

        // Bring AGV01 to the WSTZ01 position
        EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
            WSTZ01_POSITION,
            "AUTOMATIC",
            "YELLOW",
            CHE_ORIENTATION,
            "YES",
            null,
            "GREEN");

        Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

        ValueSource firstBusEvent = busEvents.iterator().next();
        assertNotNull("null result returned", firstBusEvent);

		// Verify that the CHE status is ONLINEREPAIR.
        assertTestResults(firstBusEvent, CheStatusEnum.ONLINEREPAIR, false, false);
	}

	/**
	 * The stored CHE is made RED with auto dispatch not suspended, in its own session that ends
	 * before the generator runs; a GREEN message must then give WORKING and carry the suspend
	 * field with value false.
	 */
	public void testAutoSuspendStatus() throws BizViolation {
        resetTestData(WSTZ01_SLOT);

        // Set the test CHE's technical status to RED without suspending auto dispatch.
        startHibernateAtYard1111();
        // checkNotNull throws at once if the thread yard or the CHE is missing, so the test stops
        // before any message is built.
        Yard yard = Preconditions.checkNotNull(ContextHelper.getThreadYard());
        Che che = Preconditions.checkNotNull(Che.findCheByShortName(TEST_AGV01_NAME, yard));
        che.setCheAutoCheTechnicalStatus("RED");
        che.setCheSuspendAutoDispatch(false);
        endHibernate();

        // Bring AGV01 to the WSTZ01 position
        EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
            WSTZ01_POSITION,
            "AUTOMATIC",
            "GREEN",
            CHE_ORIENTATION,
            "YES",
            null,
            "GREEN");

        Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

        ValueSource firstBusEvent = busEvents.iterator().next();
        assertNotNull("null result returned", firstBusEvent);

		assertTestResults(firstBusEvent, CheStatusEnum.WORKING, true, false);
	}

    /**
     * After the transtainer setup, the loaded position is renamed to POS and given OPS_POS_ID so
     * that it matches what the generator is expected to resolve for the 20ft position.
     */
    public void test20FtPosInTranstainerTz(){
        resetTestDataForTranstainerBlocks(SLOT);
        _locPosition.setPosName(POS);
        _locPosition.updatePosOperationalPosId(OPS_POS_ID);
        // trigger ECI message for 20Ft
        EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
                POSITION_20FT,
                "AUTOMATIC",
                "GREEN",
                null,
                "YES",
                null,
                null);

        Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

        // Check generated Bus events
        ValueSource firstBusEvent = busEvents.iterator().next();
        assertNotNull("No bus event generated", firstBusEvent);
        assertTestResults(firstBusEvent, CheStatusEnum.WORKING, false, false);
    }

    /**
     * Same setup and expectations as the 20ft test; only the reported position differs, and it
     * must resolve to the same slot.
     */
    public void test40FtPosInTranstainerTz(){
        resetTestDataForTranstainerBlocks(SLOT);
        _locPosition.setPosName(POS);
        _locPosition.updatePosOperationalPosId(OPS_POS_ID);
        // trigger ECI Message for 40ft
        EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
                POSITION_40FT,
                "AUTOMATIC",
                "GREEN",
                null,
                "YES",
                null,
                null);

        Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);

        // Check generated Bus events
        ValueSource firstBusEvent = busEvents.iterator().next();
        assertNotNull("No bus event generated", firstBusEvent);
        assertTestResults(firstBusEvent, CheStatusEnum.WORKING, false, false);
    }

	/**
	 * A negative count asks for at least one event; of all events, exactly one must be
	 * ECI_AGV_BATTERY_STATE_UPDATED, and its factor list is checked against
	 * BATTERYSTATIONFACTORS_ASC01.
	 */
	public void testAgvGeneratorForAutomaticBatteryStateYellow() throws BizViolation {
        resetTestData(WSTZ01_SLOT);

        // Bring AGV01 to the WSTZ01 position with Battery Station Factors information.
        EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
            WSTZ01_POSITION,
            "AUTOMATIC",
            "YELLOW",
            CHE_ORIENTATION,
            "YES",
            BATTERYSTATIONFACTORS_ASC01,
            "YELLOW");

        Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);

		// Should produce at least one event, including a ECI_AGV_BATTERY_STATE_UPDATED update.
        assertEventBusMessagesGeneratedForEciMessage(-1, eciMessageMutator, busEvents);

		// Collects the factor list of every battery-state event so the count of such events can be
		// asserted as one.
		Collection<List<ValueHolder>> batteryStationFactorUpdates = new LinkedList<List<ValueHolder>>();
		// Verify that a ECI_AGV_BATTERY_STATE_UPDATED event was created with battery station factor information.
		for (IBusEvent busEvent : busEvents) {
			if (!BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.getName().equals(busEvent.getEventType())) {
				continue;
			}
			// The factor field holds a raw List, cast here to the ValueHolder list the generator
			// is expected to produce.
			@SuppressWarnings("unchecked")
			List<ValueHolder> batteryStationFactors = (List<ValueHolder>) busEvent.getFieldValue(
				EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS);
			assertNotNull(batteryStationFactors);
			batteryStationFactorUpdates.add(batteryStationFactors);
		}
		assertEquals("incorrect number of battery station factors updates produced",
			1,
			batteryStationFactorUpdates.size());
		for (List<ValueHolder> batteryStationFactorsUpdate : batteryStationFactorUpdates) {
			assertDualBatteryFactorsValidity(batteryStationFactorsUpdate);
		}
	}

    /**
     * YES must map to true; NO and any other value, such as JSV, must map to false. Each call
     * builds its own message and event list.
     */
    public void testAgvStatusIsChargingUpdates() {
        assertIsChargingEventGeneration("YES", true);
        assertIsChargingEventGeneration("NO", false);
        assertIsChargingEventGeneration("JSV", false);
    }

	/**
	 * The slot's stack is marked charging before the message, then the first battery-state event
	 * is fed to AgvStatusBatteryEventBusProcessor; the test passes if processing completes.
	 */
	public void testAgvBatteryStateUpdateWithoutBatteryStationFactors() throws BizViolation {
		resetTestData(WSTZ01_SLOT);
		setStackStatus(WSTZ01_SLOT, STACK_STATUS_CHARGING);

		EciMessageMutator eciMessageMutator = getEciMessageMutator(TEST_AGV01_NAME,
			WSTZ01_POSITION,
			"AUTOMATIC",
			"YELLOW",
			null,
			null,
			null,
			"YELLOW");

		Collection<IBusEvent> busEvents = new ArrayList<IBusEvent>(1);

		// Should produce at least one event, including a ECI_AGV_BATTERY_STATE_UPDATED update.
		assertEventBusMessagesGeneratedForEciMessage(-1, eciMessageMutator, busEvents);

		// Process the first ECI_AGV_BATTERY_STATE_UPDATED update, then clear the stack status again.
		for (IBusEvent busEvent : busEvents) {
			if (!BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.getName().equals(busEvent.getEventType())) {
				continue;
			}

			// A new processor is created for the event, and null is passed as the second argument
			// of process.
			IEventBusProcessor agvStatusBatteryEventBusProcessor = new AgvStatusBatteryEventBusProcessor();

			//
			// THIS IS THE ACTUAL PROCESSING RELEVANT TO THE TEST - ALL THE REST IS JUST SCAFFOLDING
			//
			agvStatusBatteryEventBusProcessor.process(busEvent,
				null,
				MessageCollectorFactory.createMessageCollector());

			// The status is cleared on this path and on the failure path below, so later tests
			// start with a clear stack; returning here means only the first battery event is
			// processed.
			setStackStatus(WSTZ01_SLOT, STACK_STATUS_CLEAR);
			return;
		}
		// Reached only when no ECI_AGV_BATTERY_STATE_UPDATED event was generated.
		setStackStatus(WSTZ01_SLOT, STACK_STATUS_CLEAR);
		fail("no ECI_AGV_BATTERY_STATE_UPDATED event created");
	}

	/**
	 * Reports the test start on the timer, logs the current level of this logger, and raises the
	 * generator's logger to DEBUG so its output shows up in the test log.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + this.getName());
		LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: logger(%s) level is %s", LOGGER.getName(), LOGGER.getLevel()));
		Logger.getLogger(AgvStatusEventGenerator.class.getName()).setLevel(Level.DEBUG);
	}

	/**
	 * Assertions gathered in _assertionCollector are checked only after super.tearDown has run, so
	 * a failure there does not skip the base clean-up.
	 */
	@Override
	protected void tearDown() throws Exception {
		_codeTimer.report("END test: " + this.getName());
		super.tearDown();
		_assertionCollector.doAssert(LOGGER);
	}

	/**
	 * A negative expected count means "at least the absolute value" messages.
	 */
	private static void assertEventBusMessagesGeneratedForEciMessage(
		int inExpectedNumberOfMessagesProduced,
		@NotNull EciMessageAccessor inEciMessageAccessor,
		@NotNull Collection<IBusEvent> inOutEventBusMessages) {
		// A new generator is used for each call and appends its events to the caller's collection.
		// Example: -1 requires at least one event, 0 requires exactly none, and 2 requires exactly
		// two.
		IEciEventGenerator agvStatusEventGenerator = new AgvStatusEventGenerator();

		agvStatusEventGenerator.generateEciEvents(inOutEventBusMessages, inEciMessageAccessor);

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Results in events: " + inOutEventBusMessages);
		}
		if (0 <= inExpectedNumberOfMessagesProduced) {
			assertEquals("unexpected number of event bus message(s) produced",
				inExpectedNumberOfMessagesProduced,
				inOutEventBusMessages.size());
		} else {
			// Negating turns, for example, -1 into a minimum of 1.
			int minimumExpectedCount = -inExpectedNumberOfMessagesProduced;
			int actualCount = inOutEventBusMessages.size();
			assertTrue(String.format("actual number(%s) of event bus message(s) less than minimum(%s) expected",
				actualCount, minimumExpectedCount),
				actualCount >= minimumExpectedCount);
		}
	}

    /**
     * Sends a minimal message holding only the adapter id, CHEID and ISCHARGING, so no location or
     * status fields are present.
     */
    private void assertIsChargingEventGeneration(@NotNull String inIsChargingEciValue, boolean inIsChargingExpectedEventValue) {
        LOGGER.info("running is charging update test for ECI value " + inIsChargingEciValue +
            ", expected value " + inIsChargingExpectedEventValue);
        EciMessageMutator eciMessageMutator = new EciMessageMutator("agv_status")
            .setEciMessageField("eciAdapterId", getMockEciAdapterId())
            .setEciMessageField("CHEID", TEST_AGV01_NAME)
            .setEciMessageField("ISCHARGING", inIsChargingEciValue)
            ;
        Collection<IBusEvent> busEvents = new ArrayList<>(1);
        assertEventBusMessagesGeneratedForEciMessage(1, eciMessageMutator, busEvents);
        ValueSource firstBusEvent = busEvents.iterator().next();
        assertNotNull("firstBusEvent is null", firstBusEvent);
        Object isChargingEventValueObject = firstBusEvent.getFieldValue(ArgoField.CHE_IS_CHARGING);
        // The event value must be a real Boolean, not the raw ECI string, before it is unboxed and
        // compared.
        assertTrue(isChargingEventValueObject instanceof Boolean);
		assertEquals(inIsChargingExpectedEventValue, ((Boolean)isChargingEventValueObject).booleanValue());
    }

	/**
	 * Rebuilds the WS test data in one yard 1111 session: all AGVs, moves and history are purged,
	 * AGV01 is created UNASSIGNED, and an ASC block gets a WS transfer zone for VeslDisch and
	 * VeslLoad. Afterwards it loads _locPosition for the slot.
	 */
	private void resetTestData(@NotNull String inSlot) {
		startHibernateAtYard1111();
			// Normally this AGV (or every possible AGV) would be LogOn to AutoDb.
			// So the AGV should be "clean", which means no prior prime mover
			// linkage. If any moves leftover when running the full test suite,
			// no big loss.
			ControlTestUtils.purgeAllAgvs();
			ControlTestUtils.purgeMovesAndHistory();
			ControlTestUtils.initAhtChe(TEST_AGV01_NAME, CheKindEnum.AGV, "UNASSIGNED");
			StackBlock ascBlock = ControlTestUtils.initAscBlock(BLOCKNAME_ASC01);

			ControlTestUtils.initWsTz(ascBlock,
				BLOCKNAME_WSTZ01,
				WSTZ01_POSITION,
				WiMoveKindEnum.VeslDisch,
				WiMoveKindEnum.VeslLoad);

		endHibernate();

		loadLocPositionVariable(inSlot);
		// This name is what assertTestResults expects as CHE_LAST_POSITION for the WS tests.
		_locPosition.setPosName("Y-YRD1111-010421.1");
	}

    /**
     * Builds an RTG block and a 3TZ transtainer zone linked to it with COLLOW, inside a yard 1111
     * session whose errors throwIfError rethrows; unlike resetTestData, moves and history are not
     * purged.
     */
    private void resetTestDataForTranstainerBlocks(@NotNull String inSlot){
        // We run this setup within a session for yard 1111.
        sessionForYard1111().invokeRunnable(() -> {
            // Normally this AGV (or every possible AGV) would be LogOn to AutoDb.
            // So the AGV should be "clean", which means no prior prime mover
            // linkage.
            ControlTestUtils.purgeAllAgvs();
            ControlTestUtils.initAhtChe(TEST_AGV01_NAME, CheKindEnum.AGV, "UNASSIGNED");

            // RTG block, just for having a block for the TZ
            StackBlock rtgBlock = ControlTestUtils.initAscBlock(
                    "3RTG",
                    YardTestUtils.getDefaultRtgBlockFieldChanges(),
                    YardTestUtils.getDefaultRtgSectionFieldChanges(),
                    1, 3,
                    1, 2);

            assertNotNull("Could not find or create the RTG Block", rtgBlock);

            //Abandon any existing associations
            YardTestUtils.purgeAllTZAssociations(rtgBlock.getAbnGkey());
            //Now create the transtainer tz block.
            StackBlock transTzBlock = ControlTestUtils.initTz(rtgBlock, "3TZ",
                    null, null, YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
                    YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
                    1, 2,
                    1, 1,
                    TZBlockAssociationEnum.COLLOW);
            assertNotNull("Could not find or create the TZ Block", transTzBlock);
        }).throwIfError();

        loadLocPositionVariable(inSlot);
    }

	/**
	 * Creates a YARD LocPosition for the slot in yard 1111 and stores it in _locPosition; the
	 * field is assigned inside the lambda, so the null check follows the session.
	 */
	private void loadLocPositionVariable(@NotNull String inSlot) {
        sessionForYard1111().invokeRunnable(() -> {
            Yard yard1111 = ContextHelper.getThreadYard();
            _locPosition = LocPosition.createLocPosition(LocTypeEnum.YARD,
                    yard1111.getLocId(),
                    yard1111.getLocGkey(),
                    inSlot,
                    null,
                    null);
        }).throwIfError();

		// Fails the test when createLocPosition returned null for the slot.
		if (null == _locPosition) {
			fail(String.format("failed to create N4 locPosition from given slot(%s)", inSlot));
		}
	}

	/**
	 * Builds the expected values: the given status, FULL lift status, _locPosition's name and
	 * object, and the AGV name. The suspend field is expected only when the flag is set;
	 * checkValues compares them with the event. _locPosition must already be loaded.
	 */
	private void assertTestResults(@NotNull ValueSource inBusEventValues,
								   @NotNull CheStatusEnum inExpectedCheStatus,
								   boolean inExpectSuspendAutoDispatchField,
								   boolean inExpectedCheSuspendAutoDispatchValue) {
		ValueObject expectedValues = new ValueObject("");
		expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, inExpectedCheStatus);
		expectedValues.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
		expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION, _locPosition.getPosName());
		expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _locPosition);
		expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, TEST_AGV01_NAME);

		if (inExpectSuspendAutoDispatchField) {
			expectedValues.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, inExpectedCheSuspendAutoDispatchValue);
		}

		checkValues(expectedValues, inBusEventValues);
	}

	/**
	 * Requires exactly two holders. Each stack is loaded by primary key in a global-user session,
	 * must sit under block 01ASC, and must carry preferences 100 and 60 in that order.
	 */
	private void assertDualBatteryFactorsValidity(@NotNull List<ValueHolder> inBatteryStationFactors) {
		assertEquals("inBatteryStationFactors is not of expected size", 2, inBatteryStationFactors.size());

		ValueHolder valueHolder1 = inBatteryStationFactors.get(0);
		assertNotNull(valueHolder1);
		ValueHolder valueHolder2 = inBatteryStationFactors.get(1);
		assertNotNull(valueHolder2);

		startHibernateWithGlobalUser();
		Serializable entityPrimaryKey = valueHolder1.getEntityPrimaryKey();
		assertNotNull(entityPrimaryKey);
		YardStack yardStack1 = (YardStack) HibernateApi.getInstance().get(YardStack.class, entityPrimaryKey);
		assertNotNull(yardStack1);

		entityPrimaryKey = valueHolder2.getEntityPrimaryKey();
		assertNotNull(entityPrimaryKey);
		YardStack yardStack2 = (YardStack) HibernateApi.getInstance().get(YardStack.class, entityPrimaryKey);
		assertNotNull(yardStack2);

		// The level-2 ancestor of each stack is the bin whose name is compared with the block
		// name.
		AbstractBin block1 = yardStack1.findAncestorBinAtLevel(2L);
		assertNotNull(block1);
		assertEquals(BLOCKNAME_ASC01, block1.getAbnName());
		AbstractBin block2 = yardStack2.findAncestorBinAtLevel(2L);
		assertNotNull(block2);
		assertEquals(BLOCKNAME_ASC01, block2.getAbnName());

		// The preference is read as a Number and compared by its int value, so any numeric type
		// passes.
		Number preference1 = (Number) valueHolder1.getFieldValue(
			EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE);
		assertNotNull(preference1);
		assertEquals("preference not equal", 100, preference1.intValue());

		Number preference2 = (Number) valueHolder2.getFieldValue(
			EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE);
		assertNotNull(preference2);
		assertEquals("preference not equal", 60, preference2.intValue());
		endHibernate();
	}

	/**
	 * Finds the named bin in yard 1111, finds or creates its StackStatus and overwrites the status
	 * characters; the session ends before returning.
	 */
	private void setStackStatus(@NotNull String inStackName,
								@NotNull String inStackStatusValue) {
		startHibernateAtYard1111();
		AbstractBin stack = getYardBinFromBinName(inStackName);
		assertNotNull(stack);
		StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
		assertNotNull(stackStatus);
		stackStatus.setStackstatusStatusChars(inStackStatusValue);
		endHibernate();
	}

	/**
	 * Builds an agv_status message with one field per parameter plus the mock adapter id; tests
	 * pass null for values they leave unset.
	 */
	private EciMessageMutator getEciMessageMutator(@Nullable String inCheId,
												   @Nullable String inLoc,
												   @Nullable String inOpStatus,
												   @Nullable String inTechStatus,
												   @Nullable Integer inCheOrientation,
												   @Nullable String inLiftCapable,
												   @Nullable String inBatteryFactors,
												   @Nullable String inBatteryState) {
		return new EciMessageMutator("agv_status")
			.setEciMessageField("eciAdapterId", getMockEciAdapterId())
			.setEciMessageField("CHEID", inCheId)
			.setEciMessageField("LOCATION", inLoc)
			.setEciMessageField("OPERATIONALSTATUS", inOpStatus)
			.setEciMessageField("TECHNICALSTATUS", inTechStatus)
			.setEciMessageField("ORIENTATION", inCheOrientation)
			.setEciMessageField("LIFTCAPABILITY", inLiftCapable)
			.setEciMessageField("BATTERYSTATIONFACTORS", inBatteryFactors)
			.setEciMessageField("BATTERYSTATE", inBatteryState);
	}

	/**
	 * Reports the start and end of each test from setUp and tearDown.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

	/**
	 * Set by loadLocPositionVariable and read by assertTestResults; it stays unset until a reset
	 * helper runs, and the tests that do not reset do not call assertTestResults.
	 */
	private LocPosition _locPosition;
}
