/*
 * Tests TransferPointStatusEventBusProcessor by calling process directly rather than publishing on
 * the bus, against yard 1111 test data. Each test first calls resetTestData, which reloads the
 * data and records the bin's MoveKindAllowed key and its initial move kinds. The test then builds
 * an event from the data's destination position, optionally presets the stack status, and runs the
 * processor. Finally it opens a new Hibernate session and checks either the move kinds against the
 * recorded baseline or the persisted charging state. getTestEvent reads _data, so resetTestData
 * must run before it.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.TransferPointStatusUpdateUtil;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each phase opens and ends its own Hibernate session, so the assertions read what the processor
 * committed rather than in-session objects.
 */
public class TransferPointStatusEventBusProcessorSaTestSuite extends BaseMockEciControlTestCase {
	/**
	 * Ten characters: the processor writes the charging flag at index 9, which is a space here and
	 * 'C' in the charging constant.
	 */
	private static final String STACK_STATUS_CLEAR = "          ";
	private static final String STACK_STATUS_CHARGING = "         C";
	/**
	 * The stack status and move-kind assertions use this bin name, while the event's bin comes
	 * from the test data's destination position; the tests only pass if both refer to the same
	 * bin.
	 */
	private static final String TP_BIN_NAME = "020411";
	/**
	 * Set by resetTestData; used to check that the processor updated the existing MoveKindAllowed
	 * row rather than creating another.
	 */
	private Serializable _moveKindsAllowedGkey;
	/**
	 * Baseline move kinds taken before the processor runs, used to decide whether the lane type
	 * changed them.
	 */
	private String _initialMoveKindsAllowed;
	private BasicAgvRepositionTestData _data;

	public TransferPointStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Runs the processor directly with an OTR lane type TP location and expects the lane type to be updated on the tp.
	 * @throws BizViolation
	 */
	public void testTransferPointStatusEventBusProcessorWithoutEventBus() throws BizViolation {
		// OTR is expected to replace the move kinds with exactly OTR's set.
		executeTestAndAssertForGivenLaneType(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.OTR);
	}

	/**
	 * Runs the processor directly with a TOS lane type TP location and expects the move kinds to stay unchanged.
	 * @throws BizViolation
	 */
	public void testTransferPointStatusEventBusProcessorForLaneTypeTosWithoutEventBus() throws BizViolation {
        // TOS is expected to leave the move kinds as they were.
        executeTestAndAssertForGivenLaneType(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.TOS);
	}

	/**
	 * Runs the processor directly with an isCharging setting, on a tp that previously was not charging.
	 * @throws BizViolation
	 */
	public void testTransferPointStatusEventBusProcessorForIsChargingStateWithoutEventBus() throws BizViolation {
		resetTestData();
		// Starting from all spaces makes the test observe a change from not charging to charging.
		setStackStatus(TP_BIN_NAME, STACK_STATUS_CLEAR);
		IBusEvent busEvent = getTestEvent(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.TOS, true);
		try {
			LOGGER.debug("Publishing Event");
			TransferPointStatusEventBusProcessor processor = new TransferPointStatusEventBusProcessor();
			// Properties are passed as null and the collector is discarded; only exceptions fail
			// the test, through the catch below.
			processor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
		} catch (Exception e) {
			fail("Publish could not be completed: " + e.getMessage());
		}
		assertPersistedIsChargingChar(true);
		LOGGER.debug("Event published successfully: " + busEvent.toString());
	}

	/**
	 * Runs the processor directly with a not-charging setting, on a tp that previously was charging.
	 * @throws BizViolation
	 */
	public void testTransferPointStatusEventBusProcessorForIsNotChargingWithoutEventBus() throws BizViolation {
        resetTestData();
		// Presetting 'C' at index 9 makes the false flag observable as a change to 'N'.
		setStackStatus(TP_BIN_NAME, STACK_STATUS_CHARGING);
		IBusEvent busEvent = getTestEvent(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.AGV, false);
		try {
			LOGGER.debug("Publishing Event");
			TransferPointStatusEventBusProcessor processor = new TransferPointStatusEventBusProcessor();
			processor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
		} catch (Exception e) {
			fail("Publish could not be completed: " + e.getMessage());
		}
        assertPersistedIsChargingChar(false);
		LOGGER.debug("Event published successfully " + busEvent.toString());
	}

	private void executeTestAndAssertForGivenLaneType(@NotNull TransferPointStatusUpdateUtil.TransferPointStatusLaneType inLaneType) throws BizViolation {
		resetTestData();
		// Lane-type tests always send charging false, so they also write 'N' into the stack
		// status.
		IBusEvent busEvent = getTestEvent(inLaneType, false);
		try {
			LOGGER.debug("Publishing Event");
			TransferPointStatusEventBusProcessor processor = new TransferPointStatusEventBusProcessor();
			processor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
		} catch (Exception e) {
			fail("Publish could not be completed: " + e.getMessage());
		}
		assertLaneTypeUpdate(inLaneType);
		LOGGER.debug("Event published successfully. " + busEvent.toString());
	}

	/**
	 * Builds a value object holding only the bin's gkey and name and adds the charging flag. The
	 * helper then wraps it with the lane type's code string into an
	 * ECI_TRANSFER_POINT_STATUS_UPDATED event.
	 */
	private IBusEvent getTestEvent(@NotNull TransferPointStatusUpdateUtil.TransferPointStatusLaneType inTransferPointStatusLaneType, boolean inIsCharging) {
		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(_data.getAutoDbPosDestinationAscTz());
		assertNotNull("locPosition is null", locPosition);
		AbstractBin bin = locPosition.getPosBin();
		ValueObject abstractBinGkeyAndName = bin.getValueObject(new MetafieldIdList(new MetafieldId[]{BinField.ABN_GKEY, BinField.ABN_NAME}));
		abstractBinGkeyAndName.setFieldValue(EciBizMetafield.ECI_IS_CHARGING_FLAG, inIsCharging);
		// The adapter id is looked up by the "autodb" and "teams" type strings.
		EciEventHelper autodbEventHelper = new EciEventHelper(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
		return autodbEventHelper.createEciTransferPointStatusEvent(BusEventTypeEnum.ECI_TRANSFER_POINT_STATUS_UPDATED, abstractBinGkeyAndName, inTransferPointStatusLaneType.getCode());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The timer logs at WARN level, so this line appears even when debug logging is off.
		_codeTimer.report("BEGIN test: " + getName());
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Opens and ends its own session around findOrCreate, so a missing row is created here rather
	 * than failing the lookup.
	 */
	private MoveKindAllowed getMoveKindAllowedForTest() {
		startHibernateAtYard1111();
		AbstractBin bin = getYardBinFromBinName(TP_BIN_NAME);
		MoveKindAllowed mka = MoveKindAllowed.findOrCreateMoveKindAllowed(bin, getYrd1111());
		assertNotNull(mka);
		endHibernate();
		return mka;
	}

	private void assertLaneTypeUpdate(@NotNull TransferPointStatusUpdateUtil.TransferPointStatusLaneType inTransferPointStatusLaneType) {
		startHibernateAtYard1111();
		MoveKindAllowed mka = getMoveKindAllowedForTest();
		assertNotNull(mka);
		// Equal keys show the processor updated the row captured by resetTestData.
		assertEquals(mka.getPrimaryKey(), _moveKindsAllowedGkey);
		if (inTransferPointStatusLaneType.equals(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.TOS)) {
			assertTrue(_initialMoveKindsAllowed.equals(mka.getMovekindallowedMoveKinds()));
		} else {
			assertFalse(_initialMoveKindsAllowed.equals(mka.getMovekindallowedMoveKinds()));
			Collection<WiMoveKindEnum> expectedMoveKindsSet = inTransferPointStatusLaneType.getMoveKinds();
			// Both checks are needed: the first proves every expected kind is allowed, and the
			// second proves no other kind is allowed.
			assertTrue(mka.areMoveKindsAllowed(expectedMoveKindsSet));
			assertTrue(mka.areOnlyTheseMoveKindsAllowed(expectedMoveKindsSet));
		}

		endHibernate();
	}

	private void assertPersistedIsChargingChar(boolean inExpectIsCharging) {
		startHibernateAtYard1111();
		AbstractBin bin = getYardBinFromBinName(TP_BIN_NAME);
		// Reads the charging state back through the yard utilities instead of inspecting the raw
		// characters.
		assertEquals(inExpectIsCharging, getYardUtils().isBinChargingTp(bin));
		endHibernate();
	}

	private void resetTestData() throws BizViolation {
		startHibernateAtYard1111();
		_data = BasicAgvRepositionTestData.getTestData();
		// reset runs in its own session before the baseline is read, so the baseline reflects the
		// freshly reset data.
		_data.reset();
		endHibernate();
		MoveKindAllowed mka = getMoveKindAllowedForTest();
		startHibernateAtYard1111();
		_initialMoveKindsAllowed = mka.getMovekindallowedMoveKinds();
		_moveKindsAllowedGkey = mka.getPrimaryKey();
		endHibernate();
	}

	private void setStackStatus(@NotNull String inStackName, @NotNull String inStackStatusValue) {
		startHibernateAtYard1111();
		AbstractBin stack = getYardBinFromBinName(inStackName);
		assertNotNull(stack);
		StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
		assertNotNull(stackStatus);
		// Written directly on the entity inside the session; endHibernate then persists it before
		// the processor runs.
		stackStatus.setStackstatusStatusChars(inStackStatusValue);
		endHibernate();
	}

	/**
	 * Declared after the methods but initialised at construction, before setUp uses it.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
	private static final Logger LOGGER = Logger.getLogger(TransferPointStatusEventBusProcessorSaTestSuite.class);

	/**
	 * Exposes the data loaded by the last resetTestData call; it is null until that call.
	 */
	public BasicAgvRepositionTestData getTestData() {
		return _data;
	}
}
