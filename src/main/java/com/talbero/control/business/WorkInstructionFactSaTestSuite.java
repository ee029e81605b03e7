/*
 * Tests WorkInstructionFact against yard 1111 once it has been switched to the WIFACT model. The
 * checks cover four areas: whether a unit has relevant holds for several kinds of destination, the
 * estimated move time with and without push-rate offsets, whether a transfer-zone slot counts as
 * occupied under the rack-validation setting, and whether a 40-foot reefer counts as stowed in a
 * reefer slot. Most database tests build their data in a series of short Hibernate sessions, each
 * closed in a finally block before the next opens, and pass gkeys rather than entities from one
 * session to the next. Mock-based tests stub WorkInstruction, WorkQueue and PointOfWork with
 * EasyMock instead of persisting data. tearDown turns push-rate use off and the rack setting back
 * to false, so a test that enables them does not leak into the next one.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.testharness.N4TestAdapter;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

public class WorkInstructionFactSaTestSuite extends BaseControlTestCase {

	/**
	 * Yard model code that setUp applies to yard 1111 before every test.
	 */
	private static final String YARD_MODEL_CODE = "WIFACT";

	private static final String STACK_STATUS_RACK = "      R";

	public WorkInstructionFactSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs after the base setUp, so the base fixture exists before the yard model is replaced.
		changeModelForYard1111(YARD_MODEL_CODE);
	}

	@Override
	protected void tearDown() throws Exception {
		// super.tearDown runs first, then push-rate use is disabled; the finally block still
		// resets the rack setting if either call throws.
		try {
			super.tearDown();
			enableUsePushRateTime(false);
		} finally {
			// The setting is changed inside its own yard 1111 session, and throwIfError rethrows
			// any failure from the lambda instead of dropping it.
			sessionForYard1111().invokeRunnable(() ->
				setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, false)
			).throwIfError();
		}
	}

	/*
	 * Verifies that WorkInstructionFact doesUnitHaveRelevantHolds returns false for a work instruction without a UFV.
	 */
	public void testHoldsWhereWiHasNoUfv() throws Exception {
		Long wiGkey = null;
		try {
			startHibernateAtYard1111();

			Yard yard = ContextHelper.getThreadYard();
			// Create a work instruction without a UFV.
			WorkInstruction wi = WorkInstruction.createWorkInstruction();
			LocPosition yardPos = null;
			yardPos = LocPosition.createYardPosition(yard, "B221G.2", null, EquipBasicLengthEnum.BASIC20, false);

			// Only a position is set on this work instruction, so it has no unit facility visit
			// for the holds check to inspect.
			wi.setFieldValue(MovesField.WI_POSITION, yardPos);
			HibernateApi.getInstance().save(wi);
			assertNotNull("A work instruction should have been created", wi);
			wiGkey = (Long)wi.getWiGkey();
			
			// The helper loads the work instruction again by gkey, so the check runs against the
			// saved row rather than this in-memory object.
			assertOnDoesUnitHaveRelevantHolds(wiGkey);
		} catch (BizViolation bv) {
			// A BizViolation from creating the position or saving becomes a test failure instead
			// of an error.
			failOnException("", bv);
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * Puts a unit-load hold on an inter-block job's unit and dispatches the carry WI. It then
	 * expects the move to the first transfer zone to report no relevant holds.
	 */
	public void testHoldsWhereDestinationIsTzNextWiExists() throws Exception {
		Long wiGkey = null;
		Unit unit = null;
		WorkInstruction tzWi = null;
		// The unit's gkey is carried between sessions because the Unit loaded in the first session
		// is not reused; the next session reloads it with hydrate.
		Serializable unitGkey = null;
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		try {
			startHibernateAtYard1111();
			testData.reset();
			
			unit = testData.getUfv().getUfvUnit();
			unitGkey = unit.getUnitGkey();
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			unit = Unit.hydrate(unitGkey);
			
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId());
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId()));
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			// Dispatching the carry WI happens in its own session after the hold is committed;
			// getMoveTo1stTz then returns the transfer-zone WI used for the check.
			testData.dispatchCarryWi();
			
			tzWi = testData.getMoveTo1stTz();
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			IWorkInstructionFact wi = new WorkInstructionFact(tzWi);
			wiGkey = wi.getWiGkey();
			
			assertOnDoesUnitHaveRelevantHolds(wiGkey);
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * Differs from the previous test because the carry WI is replanned straight to the origin
	 * transfer-zone position, and no dispatch step runs first.
	 */
	public void testHoldsWhereDestinationIsTzNoNextWi() throws Exception {
		Long wiGkey = null;
		BasicInterBlockJobTestData testData = null;
		Unit unit = null;
		
		try {
			startHibernateAtYard1111();
			testData = BasicInterBlockJobTestData.getTestData();
			testData.reset();
			
			unit = testData.getUfv().getUfvUnit();
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId());
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId()));
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			// The WI returned by the replan is wrapped in a fact only to read its gkey; the helper
			// checks holds on a freshly hydrated copy.
			WorkInstruction tzWi = testData.replanCarryWiTo(testData.getOriginTzPosition());
			IWorkInstructionFact wi = new WorkInstructionFact(tzWi);
			wiGkey = wi.getWiGkey();
			
			assertOnDoesUnitHaveRelevantHolds(wiGkey);
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * Verifies that WorkInstructionFact returns false for a unit with a load hold and a work instruction destination of a yard stack
	 */
	public void testHoldsWhereDestinationIsYardStack() throws Exception {
		// Same hold setup as the transfer-zone tests, but uses an intra-block job whose carry WI
		// goes to a yard stack.
		Long wiGkey = null;
		Unit unit = null;
		BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
		try {
			startHibernateAtYard1111();
			testData.reset();
			
			unit = testData.getUfv().getUfvUnit();
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId());
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId()));
		} finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			IWorkInstructionFact wi = new WorkInstructionFact(testData.getCarryWi());
			wiGkey = wi.getWiGkey();
			
			assertOnDoesUnitHaveRelevantHolds(wiGkey);
		} finally {
			endHibernate();
		}
	}
	
	/*
	 * Verifies that the work instruction fact returns false for a unit with a load hold when the destination is an X-ray
	 */
	public void testHoldsWhereDestinationIsXRay() throws Exception {
		// Builds an X-ray job, changes its carry WI, then adds a unit-load hold, with each step in
		// its own session.
		Long wiGkey = null;
		BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
		Unit unit = null;
		Serializable unitGkey = null;
		
		try {
			startHibernateAtYard1111();
			testData.reset();
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			unit = testData.getUfv().getUfvUnit();
			unitGkey = unit.getUnitGkey();
	
			WorkInstruction carryWi = testData.getCarryWi();
			// The estimated move time is cleared and the move kind set to VeslLoad before the hold
			// is created; these edits are committed when this session ends.
			carryWi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, null);
			carryWi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
		} finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			unit = Unit.hydrate(unitGkey);
			
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId());
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), unit.getUnitId()));
		} finally {
			endHibernate();
		}
		
		try {
			startHibernateAtYard1111();
			new CheFact(testData.getCarryChe());
			// The carry WI is read from the test data inside this last session, after the earlier
			// sessions have committed the move-kind change and the hold.
			IWorkInstructionFact wi = new WorkInstructionFact(testData.getCarryWi());
			wiGkey = wi.getWiGkey();
			
			assertOnDoesUnitHaveRelevantHolds(wiGkey);
		} finally {
			endHibernate();
		}
	}

	/*
	 * Verifies that when push rate flag is on and the push rate offset is set WiFact uses the push rate time going
	 * into estimated move time.
	 */
	@SuppressWarnings("unchecked")
	public void testWiFactUsesPushRateOffset() {
		// Push-rate use is switched on for this test only; tearDown switches it off again.
		enableUsePushRateTime(true);
		
		final WorkInstruction wi = (WorkInstruction) EasyMock.createNiceMock(WorkInstruction.class);
		PointOfWork pow = (PointOfWork) EasyMock.createNiceMock(PointOfWork.class);
		WorkQueue wq = (WorkQueue) EasyMock.createNiceMock(WorkQueue.class);

		// The WI reports a push-rate offset of 120 seconds, and its point of work (reached through
		// the work queue) has a base offset of 0 and a push rate of 60.
		EasyMock.expect(wi.getWiPushrateTimeOffsetNotNull()).andReturn(120L).anyTimes();
		EasyMock.expect(wi.getWiPushrateTimeOffset()).andReturn(120L).anyTimes();
		EasyMock.expect(wi.getWiWorkQueue()).andReturn(wq).anyTimes();
		EasyMock.expect(wq.getWqPowViaWorkShift()).andReturn(pow).anyTimes();
		EasyMock.expect(pow.getPointofworkBasePushrateOffset()).andReturn(0L).anyTimes();
		EasyMock.expect(pow.getPointofworkPushRate()).andReturn(60L).anyTimes();
		EasyMock.expect(wi.getWiToPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiFromPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();
		EasyMock.expect(wi.getWiMoveStage()).andReturn(WiMoveStageEnum.PLANNED).anyTimes();
		EasyMock.expect(wi.getWiUyv()).andReturn(null).anyTimes();
		// The mocks must be replayed before use; as nice mocks, any call not stubbed here returns
		// null, zero or false.
		EasyMock.replay(wi, wq, pow);
		sessionForYard1111().invokeRunnable(() -> {
			// Partial mock: the real WorkInstructionFact constructor and logic run, and only
			// getWiMoveTimeProvider is replaced with a provider fixed to timeNow. This keeps the
			// expected time free of clock drift.
			WorkInstructionFact wiFact = EasyMock.createMockBuilder(WorkInstructionFact.class).withConstructor(wi).addMockedMethod("getWiMoveTimeProvider").createMock();
			Date timeNow = ArgoUtils.timeNow();
			EasyMock.expect(wiFact.getWiMoveTimeProvider()).andReturn(new WiMoveTimeProviderOverriden(timeNow)).anyTimes();
			EasyMock.replay(wiFact);

			// The overriding provider returns timeNow plus the relative offset from the real
			// provider bean, so this assertion requires that offset to be 120 seconds for the
			// stubbed values.
			Date expectedMoveTime = DateUtils.addSeconds(timeNow, 120);
			assertEquals("The calculated move time should be equals", expectedMoveTime, wiFact.getWiEstimatedMoveTime());

			// Both resets run after the check; wi is reset outside the session, once the lambda
			// has finished with it.
			EasyMock.reset(wiFact);
		}).throwIfError();
		EasyMock.reset(wi);
	}

    /**
     * Move-time provider that uses a fixed "now" but takes the push-rate offset from the real
     * wiMoveTimeProvider bean, so only the clock is replaced.
     */
    private class WiMoveTimeProviderOverriden implements IWiMoveTimeProvider {
        final private Date _timeNow;

        private WiMoveTimeProviderOverriden(final Date inTimeNow) {
            _timeNow = inTimeNow;
        }

        @Override
        public boolean hasValidMoveTime(@NotNull final WorkInstruction inWi) {
            // Every WI is treated as having a valid move time, so the fact never falls back to
            // another source when this provider is used.
            return true;
        }

        @Override
        public Date getWiMoveTime(@NotNull final WorkInstruction inWi) {
            return getWiMoveTime(inWi, _timeNow);
        }

        @Override
        public Date getWiMoveTime(@NotNull WorkInstruction inWi, @NotNull final Date inTimeToAddOffsetTo) {
            // The offset in seconds is narrowed from long to int for DateUtils.addSeconds; a
            // negative offset moves the time earlier.
            return DateUtils.addSeconds(inTimeToAddOffsetTo, (int)getPushrateTimeRelativeOffset(inWi));
        }

        @Override
        public long getPushrateTimeRelativeOffset(@NotNull final WorkInstruction inWi) {
            // The real provider looked up below computes the relative offset for the given WI.
            return getWiMoveTimeProvider().getPushrateTimeRelativeOffset(inWi);
        }

        @Override
        public Date getValidatedWiMoveTime(@NotNull WorkInstruction inWi, @Nullable final Date inAddOffsetToTime) {
            // A null base time falls back to the fixed _timeNow, so callers always get a date from
            // the same clock.
            return getWiMoveTime(inWi, inAddOffsetToTime != null ? inAddOffsetToTime : _timeNow);
        }

        IWiMoveTimeProvider getWiMoveTimeProvider() {
            // Looked up from the Roastery bean registry on every call rather than cached.
            return (IWiMoveTimeProvider)Roastery.getBean("wiMoveTimeProvider");
        }

    }

	/*
	 * Verifies that the estimated move time is null when the WI has no push rate offset and no move time.
	 */
	public void testWiFactUsesPushRateOffsetIsNull() {
		// With push-rate use on and an offset of -1 from the WI mock, the fact is expected to
		// produce no estimated move time.
		enableUsePushRateTime(true);
		
		final WorkInstruction wi = (WorkInstruction)EasyMock.createNiceMock(WorkInstruction.class);
		// Only the offset and the two positions are stubbed; the nice mock returns null for any
		// other getter, including the WI's own estimated move time.
		EasyMock.expect(wi.getWiPushrateTimeOffsetNotNull()).andReturn(-1L).anyTimes();
		EasyMock.expect(wi.getWiToPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiFromPosition()).andReturn(null).anyTimes();

		EasyMock.replay(wi);
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstructionFact wiFact = new WorkInstructionFact(wi);
			DateUtils.addSeconds(ArgoUtils.timeNow(), 120);
			assertNull("Expecting move time to be null", wiFact.getWiEstimatedMoveTime());
		}).throwIfError();
	}

	/*
	 * Perhaps this should be tested where a WI has a QC as source or destination.
	 */
	public void testWiFactUsesQuayCraneEmt() {
		// Push-rate use is not enabled by this test, and the WI mock supplies its own estimated
		// move time, which the fact is expected to return unchanged.
		final Date expectedMoveTime = DateUtils.addSeconds(ArgoUtils.timeNow(), 120);
		final WorkInstruction wi = (WorkInstruction) EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(wi.getWiToPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiFromPosition()).andReturn(null).anyTimes();
		EasyMock.expect(wi.getWiEstimatedMoveTime()).andReturn(expectedMoveTime).anyTimes();
		EasyMock.replay(wi);
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstructionFact wiFact = new WorkInstructionFact(wi);
			assertEquals("The calculated move time should be equals", expectedMoveTime, wiFact.getWiEstimatedMoveTime());
		}).throwIfError();
	}

	/**
	 * Changes the push-rate flag through the yard 1111 test user context; tests call it with true
	 * and tearDown calls it with false.
	 */
	private void enableUsePushRateTime(final boolean inEnable) {
		ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), inEnable);
	}

	/**
	 * Covers WorkInstructionFact#isSlotOccupiedInTz(LocPosition).
	 */
	public void testIsSlotOccupiedInTz() {
		// ASC test units (initialized programmatically)
		final String ufvId1 = "TESTATTZ001";
		final String ufvId2 = "TESTTOTZ002";
		final String ufvId3 = "TESTTOTZ003";
		final String ufvId4 = "TESTTOTZ004";
		
		// unit positions in the ASC block
		final String ufv1Pos = "010281.1";
		// Units 2 and 3 are created on the positions later used as transfer points tp1 and tp2; no
		// unit from this test is placed at ufv4Pos (tp3).
		final String ufv2Pos = "010431.1";
		final String ufv3Pos = "010411.1";
		final String ufv4Pos = "010011.1";

		UnitYardVisit[] uyvs = new UnitYardVisit[4]; // array so the lambdas can fill it

		// Create and initialize units in yard
		this.sessionForYard1111().invokeRunnable(()->{
			// Units left by an earlier run are purged by equipment id before the units are created
			// again.
			InventoryTestUtils.purgeUnitsByEqId(ufvId1);
			InventoryTestUtils.purgeUnitsByEqId(ufvId2);
			InventoryTestUtils.purgeUnitsByEqId(ufvId3);
			InventoryTestUtils.purgeUnitsByEqId(ufvId4);

			// Sets up the ASC block and its equipment, which must exist before units can be
			// created at block positions.
			ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "ASC01");
			uyvs[0] = ControlTestUtils.createUnitInYard(ufvId1, "4200", ufv1Pos);
			uyvs[1] = ControlTestUtils.createUnitInYard(ufvId2, "2200", ufv2Pos);
			uyvs[2] = ControlTestUtils.createUnitInYard(ufvId3, "2200", ufv3Pos);
			// The fourth unit is created at the same position as the first unit.
			uyvs[3] = ControlTestUtils.createUnitInYard(ufvId4, "2200", ufv1Pos);
		}).throwIfError();

		// Create WorkInstructions for the units
		this.sessionForYard1111().invokeRunnable(()->{
			Yard yard = ContextHelper.getThreadYard();
			LocPosition tp1 = LocPosition.createYardPosition(yard, ufv2Pos, null, EquipBasicLengthEnum.BASIC20, false);
			LocPosition tp2 = LocPosition.createYardPosition(yard, ufv3Pos, null, EquipBasicLengthEnum.BASIC20, false);
			LocPosition tp3 = LocPosition.createYardPosition(yard, ufv4Pos, null, EquipBasicLengthEnum.BASIC20, false);

			// The occupancy checks below are only meaningful if all three positions are transfer
			// zones.
			assertTrue("Tp pos is not a Tz " + tp1, tp1.isTransferZone());
			assertTrue("Tp pos is not a Tz " + tp2, tp2.isTransferZone());
			assertTrue("Tp pos is not a Tz " + tp3, tp3.isTransferZone());

			// Confirms that units 2 and 3 really sit on tp1 and tp2 before any occupancy is
			// asserted.
			assertEquals("unexpected ufv LKPS ", tp1, uyvs[1].getUyvUfv().getUfvLastKnownPosition()  );
			assertEquals("unexpected ufv LKPS ", tp2, uyvs[2].getUyvUfv().getUfvLastKnownPosition()  );

			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("XYASC", WqTypeEnum.YARD);
			wq.setActive(Boolean.TRUE);

			// test the 1st part
			WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(uyvs[0], wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, tp1 );
			HibernateApi.getInstance().save(wi1);
			assertNotNull("A work instruction should have been created", wi1);
			IWorkInstructionFact testWi1 = new WorkInstructionFact(wi1);
			assertNotNull(testWi1);

			WorkInstruction wi2 = InventoryTestUtils.createWorkInstruction(uyvs[3], wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, tp1 );
			HibernateApi.getInstance().save(wi2);
			assertNotNull("A work instruction should have been created", wi2);
			IWorkInstructionFact testWi2 = new WorkInstructionFact(wi2);
			assertNotNull(testWi2);

				// With the rack setting off, every call returns false, even for tp1 and tp2, which
				// hold units.
				setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, false);
				// B221G.2 is a position outside the ASC block; it reports not occupied whether the
				// setting is on or off.
				LocPosition yardPos = LocPosition.createYardPosition(yard, "B221G.2", null, EquipBasicLengthEnum.BASIC20, false);
				assertFalse("Expected invalid posBin " + yardPos,testWi1.isSlotOccupiedInTz(yardPos) );

				assertFalse("Expected the slot should not be occupied " + tp1,testWi1.isSlotOccupiedInTz(tp1) );
				assertFalse("Expected the slot should not be occupied " + tp2,testWi1.isSlotOccupiedInTz(tp2) );
				assertFalse("Expected the slot should not be occupied " + tp3, testWi1.isSlotOccupiedInTz(tp3));

				assertFalse("Expected the slot should not be occupied " + tp1,testWi2.isSlotOccupiedInTz(tp1) );
				assertFalse("Expected the slot should not be occupied " + tp2,testWi2.isSlotOccupiedInTz(tp2) );
				assertFalse("Expected the slot should not be occupied " + tp3, testWi2.isSlotOccupiedInTz(tp3));

			{
				// With the setting on, tp1 and tp2 report occupied for both work instructions,
				// while tp3 stays free.
				setSetting(ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP, true);
				assertFalse("Expected invalid posBin " + yardPos, testWi1.isSlotOccupiedInTz(yardPos));

				assertTrue("Expected the slot should be occupied " + tp1, testWi1.isSlotOccupiedInTz(tp1));
				assertTrue("Expected the slot should be occupied " + tp2, testWi1.isSlotOccupiedInTz(tp2));
				assertFalse("Expected the slot should not be occupied " + tp3, testWi1.isSlotOccupiedInTz(tp3));

				assertTrue("Expected the slot should be occupied " + tp1, testWi2.isSlotOccupiedInTz(tp1));
				assertTrue("Expected the slot should be occupied " + tp2, testWi2.isSlotOccupiedInTz(tp2));
				assertFalse("Expected the slot should not be occupied " + tp3, testWi2.isSlotOccupiedInTz(tp3));

			}

			// test the 2nd part: move the units off the TPs and flush
			{
				// Moves unit 2 off tp1 and flushes, so the occupancy queries see the new last
				// known position without a commit.
				LocPosition yardPos1 = LocPosition.createYardPosition(yard, "010261.1", null, EquipBasicLengthEnum.BASIC20, false);
				uyvs[1].getUyvUfv().updateLastKnownPositionForCargo(yardPos1);
				HibernateApi.getInstance().saveOrUpdate(uyvs[1].getUyvUfv());
				HibernateApi.getInstance().flush();
				assertTrue("Expected the slot should be occupied " + tp1, testWi1.isSlotOccupiedInTz(tp1));
				assertTrue("Expected the slot should be occupied " + tp2, testWi1.isSlotOccupiedInTz(tp2));
				// After unit 2 leaves, wi2 sees tp1 as free, but wi1 still reports tp1 occupied;
				// the result depends on which WI asks.
				assertFalse("Expected the slot should be occupied " + tp1, testWi2.isSlotOccupiedInTz(tp1));
				assertTrue("Expected the slot should be occupied " + tp2, testWi2.isSlotOccupiedInTz(tp2));
				assertFalse("Expected the slot should not be occupied " + tp3, testWi2.isSlotOccupiedInTz(tp3));

				// Unit 3 is then moved off tp2 to the same yard position and flushed.
				uyvs[2].getUyvUfv().updateLastKnownPositionForCargo(yardPos1);
				HibernateApi.getInstance().saveOrUpdate(uyvs[2].getUyvUfv());
				HibernateApi.getInstance().flush();
				assertFalse("Expected the slot should not be occupied " + tp1, testWi2.isSlotOccupiedInTz(tp1));
				assertFalse("Expected the slot should not be occupied " + tp2, testWi2.isSlotOccupiedInTz(tp2));

				// With both units off their transfer points, wi1 now also reports tp1 and tp2 as
				// free.
				assertFalse("Expected the slot should not be occupied " + tp1, testWi1.isSlotOccupiedInTz(tp1));
				assertFalse("Expected the slot should not be occupied " + tp2, testWi1.isSlotOccupiedInTz(tp2));

			}

		}).throwIfError();
	}

	@Test
	public void test40ftReeferWantsPowerOverhangingSlot(){

		// Builds an RTG lane model with a reefer range given by builder.rows("A1", 4, 4), and a
		// 40-foot reefer vessel-load move that lifts from coordinate A1 5,1,1.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		builder.addReeferRange(builder.rows("A1", 4, 4));
			IRtgMove rtgMove = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).withReefer(false, true)
					.from(builder.coordinate("A1", 5, 1, 1))
					.to(builder.coordinate("T1", 5, 1, 1))
					.withLength40(); 

		// The harness writes the built model to the database before the session opens, so the
		// move's lift WI can be loaded by gkey.
		TestHarness harness = N4TestAdapter.create(new TestFixture[]{RtgFixture.INSTANCE}).harness();
		harness.writeModel(builder);
		harness.session().openAndRun(() -> {
			// The lift WI is read by the gkey the builder recorded on the move, and the fact is
			// expected to treat the 40-foot reefer as stowed in a reefer slot.
			WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, rtgMove.getLiftWiGkey());
			WorkInstructionFact wiFact= new WorkInstructionFact(wi);
			assertTrue(wiFact.isReeferStowedInReeferSlot());
		});
	}

	/**
	 * Hydrates the {@link WorkInstruction} for the given gkey and asserts that doesUnitHaveRelevantHolds returns false.
	 */
	protected void assertOnDoesUnitHaveRelevantHolds(@NotNull Long inWiGkey) throws Exception {
		// Opens a session and always closes it in the finally block; the WI is loaded fresh by
		// gkey, and holds are evaluated on a new fact built from it.
		startHibernateAtYard1111();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			WorkInstructionFact wiFact = new WorkInstructionFact(wi);
			boolean hasHolds = wiFact.doesUnitHaveRelevantHolds();
			// Every holds test in this class expects false, including those that first placed a
			// unit-load hold on the unit.
			assertFalse("The method should have returned false", hasHolds);
		} finally {
			endHibernate();
		}
	}
}
