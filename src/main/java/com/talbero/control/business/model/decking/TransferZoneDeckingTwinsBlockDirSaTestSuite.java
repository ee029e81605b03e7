/*
 * Exercises the transfer-zone decker through findOrCreateRequiredTransferWorkInstruction on the
 * inherited control manager, and pins which transfer-zone bin each instruction of a pair gets, for
 * loads and discharges, as the compass direction of the ASC block and its transfer-zone blocks
 * changes. Each round builds or updates blocks and stack statuses, creates the instructions, sets
 * the WI door and the unit's current door, commits, reloads the instructions by key in a new
 * session, calls the decker and compares bin names. Sessions come either from
 * startHibernateAtYard1111 and endHibernate pairs or from lambdas run through
 * sessionForYard1111().invokeRunnable, and one-slot arrays carry keys from one lambda to the next.
 * Rounds inside a method reuse the same unit visits and purge moves and history between rounds.
 * Tests change shared stored state, such as which transfer zone allows the WS move kind, and later
 * tests read that state.
 */
package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Transfer zone decking tests for twin work instructions with differing door directions.
 * <p>
 * Transfer zone decking tests for twin loads where both the stacking block and its wheeled
 * transfer zone face east. The assertions check that the block direction decides which slot each
 * twin gets.
 * <p>
 * Every round keeps the WI door at FWD and changes only the unit door. EAST and FWD expect LA0031
 * then LA0011, while WEST and AFT expect the reverse order.
 * <p>
 * Checks where outbound twin loads land in a wheeled transfer zone when both the ASC block and the
 * transfer zone face west, for each current door direction of the units.
 * <p>
 * Tests where twin load work instructions are decked in a transfer zone when the ASC block and its
 * transfer-zone blocks all face west.
 * <p>
 * Runs one long scenario through findOrCreateRequiredTransferWorkInstruction for a twin pair of
 * discharges. Fields such as _controlManager, _vesselVisitKey and _hibernateApi, and helpers such
 * as purgeMovesAndHistory, are not declared here and so come from BaseTzDeckingTestCase. Each case
 * builds fresh work instructions, reloads them in a new session, runs the transfer, and asserts
 * which transfer zone bin each twin gets. The cases share the database, so their order matters.
 * <p>
 * Twin moves between two south-facing ASC blocks, each paired with its own wheeled transfer zone
 * block (0DCMP with WD, 0ECMP with WE). Every phase runs in its own session, so the decker sees
 * the state committed by earlier phases.
 * <p>
 * Transfer zone decking tests for twin moves where the ASC blocks and the TZ blocks face opposite
 * compass directions. They use _vesselVisitKey, _qcCheKey, _controlManager and _hibernateApi
 * inherited from BaseTzDeckingTestCase.
 * <p>
 * Transfer zone decking tests for twin work instructions on blocks with a set direction.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * Start of the equipment ids built by the lambda-style tests. UFV_PREFIX + BLOCK_PREFIXA +
	 * "01" gives "TEST0A01", the same id the other tests write as a literal, so every test that
	 * works on block 0A acts on the same two unit ids, TEST0A01 and TEST0A02. Changing this prefix
	 * would split the lambda tests from the literal-id tests, and the purgeUnit calls in one group
	 * would no longer reach units created by the other.
	 */
	private static final String UFV_PREFIX = "TEST";
	/**
	 * Passed to the DeckingTestUtils create calls where the other tests pass the literal "0A". It
	 * matches the 0ACMP ASC block that createAllBlocksForTZDeckingTests pairs with WA and LA, and
	 * the ASC-side bins that some assertions expect, such as 0A0011 and 0A0013. It is also the
	 * middle part of the equipment ids built from UFV_PREFIX.
	 */
	private static final String BLOCK_PREFIXA = "0A";
	private static final String BLOCK_PREFIXB = "0B";
	private static final String BLOCK_PREFIXC = "0C";
	private static final String BLOCK_PREFIXD = "0D";
	private static final String BLOCK_PREFIXE = "0E";
	private static final String BLOCK_PREFIXF = "0F";
	private static final String BLOCK_PREFIXG = "0G";
	/**
	 * Name of the transfer zone that createAllBlocksForTZDeckingTests pairs with 0ACMP under
	 * ROWHIGH. The lambda tests find or create it with default wheeled field changes, reset its
	 * stack status and allow the WS move kind on it, and their assertions expect bins whose names
	 * begin with WA.
	 */
	private static final String TZ_WS_NAMEA = "WA";
	/**
	 * Name of the extra transfer zone that createAllBlocksForTZDeckingTests attaches to the same
	 * ASC block under ROWLOW. The lambda tests switch WS off on it so that WA is the only zone
	 * left for the decker, and each of their finally blocks switches WS back on and resets its
	 * stack status.
	 */
	private static final String TZ_LS_NAMEA = "LA";
	private static final String TZ_WS_NAMEB = "WB";
	private static final String TZ_WS_NAMEC = "WC";
	private static final String TZ_WS_NAMED = "WD";
	private static final String TZ_WS_NAMEE = "WE";
	private static final String TZ_WS_NAMEF = "WF";
	private static final String TZ_WS_NAMEG = "WG";

	/**
	 * JUnit 3 convention: the TestSuite built in suite() creates one instance per test method
	 * through this constructor and passes the method name, which the base constructor receives.
	 * Because of this each test runs on a fresh instance, so only static fields keep values from
	 * one test to the next.
	 */
	public TransferZoneDeckingTwinsBlockDirSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * TestSuite(Class) finds every public void test* method by reflection and wraps each in its
	 * own instance. That is why the set-up flag below is static: an instance field would be false
	 * again in every test.
	 */
	public static Test suite() {
		return new TestSuite(TransferZoneDeckingTwinsBlockDirSaTestSuite.class);
	}

	/**
	 * Runs the base set-up first, then sets the log4j logger named after this class to DEBUG. In
	 * log4j a logger whose name falls under that dotted name, and that has no level of its own,
	 * inherits this level through the name hierarchy.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();

		Logger.getLogger(TransferZoneDeckingTwinsBlockDirSaTestSuite.class.getName()).setLevel(Level.DEBUG);
	}

	/**
	 * Two load instructions with the same position arguments and block 0A but opposite doors: the
	 * first has EAST as both its WI door and its unit's current door, the second WEST for both.
	 * They are decked in one list through the 10-argument overload. The expected result is
	 * lopsided: only the EAST unit ends with a WA bin, while the WEST unit's last instruction
	 * still starts from an ASC-side bin. The try/finally puts LA's WS permission back even when an
	 * assertion fails.
	 */
	public void testTwinLoadDifferentDoorDir() throws Exception {
		try {
			// UFV_PREFIX + BLOCK_PREFIXA + "01" is "TEST0A01", and the next id ends in "02". Both
			// ids are final locals, so the lambdas below can capture them.
			final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXA + "01";
			final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXA + "02";

			// Block set-up runs and completes in its own session, so the session that creates the
			// instructions starts after the zone statuses and move-kind flags have been written.
			sessionForYard1111().invokeRunnable(() -> {
				ControlTestUtils.purgeAllEcEvents();
				// find or create stack block
				FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
				// WA is found or created with default wheeled field changes. It is then allowed
				// the WS move kind and has its stack status reset, so every WA slot starts from
				// the initial status in each run.
				StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEA, fieldChanges);
				setWSMoveKindAllowedForTZ(tzBlock, true);
				YardTestUtils.initializeStackStatusForBlock(tzBlock);

				// make sure that the second block is not used in the tests
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				// findStackBlock is used here, not findOrCreate, so LA is only reset and closed to
				// WS when an earlier set-up has already created it. If it is absent, the null
				// check skips the step and WA is the only zone anyway.
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, false);
				}
			}).throwIfError();

			//Create load plans
			final Serializable[] wiGkeys = new Serializable[2];
			sessionForYard1111().invokeRunnable(() -> {
				// Both instructions get the same position strings "01.01.82" and "0011.1", the
				// same QC che key and block 0A. Only the equipment id and the doors set below tell
				// them apart.
				WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIXA, true);
				assertNotNull(loadWi1);

				// For this unit both the current door on the unit visit and the door on the WI are
				// EAST, and for the second unit both are WEST, so the two units disagree on both
				// fields at once.
				loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
				loadWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
				// Only the key is kept, not the entity, because the object belongs to this
				// session. The next lambda runs in a new session and loads a fresh instance by
				// this key.
				wiGkeys[0] = loadWi1.getWiGkey();

				WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId2, null, BLOCK_PREFIXA, true);
				assertNotNull(loadWi2);

				loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
				loadWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
				wiGkeys[1] = loadWi2.getWiGkey();
			}).throwIfError();

			//Run decking
			sessionForYard1111().invokeRunnable(() -> {
				// Reloading by key in a new session hands the decker instances that reflect the
				// doors committed by the previous session, not the objects that were changed in
				// memory there.
				final WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);

				final WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				final List<WorkInstruction> wiList = new ArrayList<>();
				wiList.add(loadWi1);
				wiList.add(loadWi2);

				final List<QueueJob> updatedReservations = new ArrayList<>();
				// 10-argument overload: the WI list, null, a reservation list that other tests
				// expect to stay empty, 0, an undefined transfer-type request, null, false, null,
				// null and UNDEFINED urgency. The return value is ignored here, and the outcome is
				// read back in the next session through the unit visits.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			}).throwIfError();

			// The check goes through the unit visit's last work instruction and that instruction's
			// from-position bin, not through the load WI itself. This is how the test tells
			// whether a leg starting in the transfer zone was recorded for the unit.
			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				// For the EAST unit that bin is WA0411, so its recorded last leg starts in the WA
				// transfer zone.
				assertEquals("WA0411", loadWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

				WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				// For the WEST unit the same path gives 0A0011, a bin in ASC block 0A, so unlike
				// the first unit it has no leg that starts in WA.
				assertEquals("0A0011", loadWi2.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
			}).throwIfError();

		} finally {
			// Runs whether or not the assertions passed. LA is reset and WS is allowed on it
			// again, so tests that rely on LA taking WS moves see that state even when this one
			// fails.
			sessionForYard1111().invokeRunnable(() -> {
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, true);
				}
			}).throwIfError();
		}
	}

	/**
	 * Same blocks, positions and door split as testTwinLoadDifferentDoorDir. The only change is
	 * the 11-argument overload with a trailing false. With that flag both units land in WA: the
	 * EAST unit in WA0431 and the WEST unit in WA0411, where the 10-argument call left the WEST
	 * unit without a WA leg.
	 */
	public void testTwinLoadDifferentDoorDirSameLane() throws Exception {
		try {
			final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXA + "01";
			final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXA + "02";

			sessionForYard1111().invokeRunnable(() -> {
				ControlTestUtils.purgeAllEcEvents();
				// find or create stack block
				final FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
				StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEA, fieldChanges);
				setWSMoveKindAllowedForTZ(tzBlock, true);
				YardTestUtils.initializeStackStatusForBlock(tzBlock);
				// make sure that the second block is not used in the tests
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, false);
				}
			}).throwIfError();

			//Create load plans
			final Serializable[] wiGkeys = new Serializable[2];
			sessionForYard1111().invokeRunnable(() -> {
				// The same position strings for both instructions, as in the previous test, so no
				// position difference can decide which unit goes where.
				WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIXA, true);
				assertNotNull(loadWi1);

				loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
				loadWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
				wiGkeys[0] = loadWi1.getWiGkey();

				WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId2, null, BLOCK_PREFIXA, true);
				assertNotNull(loadWi2);

				loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
				loadWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
				wiGkeys[1] = loadWi2.getWiGkey();
			}).throwIfError();

			//Run decking
			sessionForYard1111().invokeRunnable(() -> {
				final WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				final WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				final List<WorkInstruction> wiList = new ArrayList<>();
				wiList.add(loadWi1);
				wiList.add(loadWi2);

				final List<QueueJob> updatedReservations = new ArrayList<>();
				// The trailing false picks the 11-argument overload. Because everything else
				// matches the previous test, this flag is the one input behind the different
				// result asserted below.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
						null, null, QueueJob.JobUrgency.UNDEFINED, false);

			}).throwIfError();

			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				// EAST unit: last leg from WA0431. WEST unit, next: WA0411. Compare 0A0011 for the
				// WEST unit in testTwinLoadDifferentDoorDir.
				assertEquals("WA0431", loadWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

				WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				assertEquals("WA0411", loadWi2.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
			}).throwIfError();

		} finally {
			// Same restore as in the previous test. Without it LA would stay closed to WS for the
			// tests that follow.
			sessionForYard1111().invokeRunnable(() -> {
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, true);
				}
			}).throwIfError();
		}
	}

	/**
	 * Twin discharges whose WI doors are both WEST while the units' current doors differ, FWD on
	 * the first and AFT on the second. They are decked after every WA stack gets a transfer-type
	 * status. Through the 10-argument overload both instructions are expected on the same bin,
	 * FDEC, not on WA bins. Unlike the load tests it first purges moves, history, EC events and
	 * both units.
	 */
	public void testTwinDischargeDifferentDoorDirGroundedTz() {
		try {
			final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXA + "01";
			final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXA + "02";

			sessionForYard1111().invokeRunnable(() -> {
				// Moves and history are purged as well as EC events, so instructions and events
				// from earlier tests on the same equipment ids are not present when the new
				// discharges are created.
				purgeMovesAndHistory();
				ControlTestUtils.purgeAllEcEvents();
				ControlTestUtils.purgeUnit(equipmentId1);
				ControlTestUtils.purgeUnit(equipmentId2);
				// find or create stack block
				FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
				StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEA, fieldChanges);
				// WA is reset here, before the whole-block status is written below, so the range
				// write starts from the initial status.
				YardTestUtils.initializeStackStatusForBlock(tzBlock);
				// make sure that the second block is not used in the tests
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, false);
				}
				//Mark all as discharge only
				YardTestUtils.findOrCreateStackStatusForRange(tzBlock, tzBlock.getMinRow(), tzBlock.getMaxRow(), tzBlock.getMinColumn(), tzBlock.getMaxColumn(),
						StackStatusUtils.getStatusCharsTransferType("      D", ' '));
				// WS is allowed on WA only after its statuses are written. LA was closed to WS
				// above, so WA is the only wheeled zone left open to WS.
				setWSMoveKindAllowedForTZ(tzBlock, true);
			}).throwIfError();

			//Create discharge plans
			final Serializable[] wiGkeys = new Serializable[2];
			sessionForYard1111().invokeRunnable(() -> {
				// Unlike the load tests, the two discharges get different position strings,
				// "B00100.1" with "0011.1" and "B00300.1" with "0013.1", and they are twinned
				// before any door is set.
				WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, BLOCK_PREFIXA, true);
				WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0013.1", equipmentId2, null, BLOCK_PREFIXA, true);

				ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

				// The WI doors agree, both WEST, while the unit doors differ, FWD and AFT; the
				// test name refers to this case.
				dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
				dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
				dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
				dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

				// getPrimaryKey here, getWiGkey in the load tests. Both values are used only as
				// keys for _hibernateApi.load in the next session.
				wiGkeys[0] = dischWi1.getPrimaryKey();
				wiGkeys[1] = dischWi2.getPrimaryKey();
			}).throwIfError();

			//Run decking
			sessionForYard1111().invokeRunnable(() -> {
				final WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				final WorkInstruction dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				final List<WorkInstruction> wiList = new ArrayList<>();
				wiList.add(dischWi1);
				wiList.add(dischWi2);

				final List<QueueJob> updatedReservations = new ArrayList<>();
				// Same 10-argument overload and undefined transfer-type request as
				// testTwinLoadDifferentDoorDir, with no trailing flag.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
						null, null, QueueJob.JobUrgency.UNDEFINED);

				// The assertions run in the same session on the objects that were passed in, so
				// the position the call gives each discharge can be read from dischWi1 and
				// dischWi2 without a reload.
				assertTrue(updatedReservations.isEmpty());

				//Assert WIs went to the same toPos
				assertEquals("FDEC", dischWi1.getWiPosition().getPosBin().getAbnName());
				assertEquals("FDEC", dischWi2.getWiPosition().getPosBin().getAbnName());
			}).throwIfError();

		} finally {
			sessionForYard1111().invokeRunnable(() -> {
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, true);
				}
			}).throwIfError();
		}
	}

	/**
	 * Identical set-up to testTwinDischargeDifferentDoorDirGroundedTz. Only the 11-argument call
	 * with a trailing false differs. Where the 10-argument call put both discharges on FDEC, here
	 * they are split across WA: the FWD unit on WA0411 and the AFT unit on WA0431.
	 */
	public void testTwinDischargeDifferentDoorDirGroundedTzWithFlag() {
		try {
			final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXA + "01";
			final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXA + "02";

			sessionForYard1111().invokeRunnable(() -> {
				purgeMovesAndHistory();
				ControlTestUtils.purgeAllEcEvents();
				ControlTestUtils.purgeUnit(equipmentId1);
				ControlTestUtils.purgeUnit(equipmentId2);
				// find or create stack block
				FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
				StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEA, fieldChanges);
				YardTestUtils.initializeStackStatusForBlock(tzBlock);
				// make sure that the second block is not used in the tests
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, false);
				}
				//Mark all as discharge only
				YardTestUtils.findOrCreateStackStatusForRange(tzBlock, tzBlock.getMinRow(), tzBlock.getMaxRow(), tzBlock.getMinColumn(), tzBlock.getMaxColumn(),
						StackStatusUtils.getStatusCharsTransferType("      D", ' '));
				setWSMoveKindAllowedForTZ(tzBlock, true);
			}).throwIfError();

			//Create discharge plans
			final Serializable[] wiGkeys = new Serializable[2];
			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, BLOCK_PREFIXA,
						true);
				WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0013.1", equipmentId2, null, BLOCK_PREFIXA,
						true);

				ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

				dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
				dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
				dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
				dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

				wiGkeys[0] = dischWi1.getPrimaryKey();
				wiGkeys[1] = dischWi2.getPrimaryKey();
			}).throwIfError();

			//Run decking
			sessionForYard1111().invokeRunnable(() -> {
				final WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				final WorkInstruction dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				final List<WorkInstruction> wiList = new ArrayList<>();
				wiList.add(dischWi1);
				wiList.add(dischWi2);

				final List<QueueJob> updatedReservations = new ArrayList<>();
				// The trailing false is the only difference from the previous test's call, and it
				// is what moves the expected bins from FDEC into WA.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
						null, null, QueueJob.JobUrgency.UNDEFINED, false);

				assertTrue(updatedReservations.isEmpty());

				// The FWD unit goes to WA0411 and the AFT unit to WA0431. Both WI doors are WEST,
				// so only the unit doors and the positions tell the two apart.
				assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
				assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());
			}).throwIfError();

		} finally {
			sessionForYard1111().invokeRunnable(() -> {
				StackBlock additionalTz = YardTestUtils.findStackBlock(TZ_LS_NAMEA);
				if (additionalTz != null) {
					YardTestUtils.initializeStackStatusForBlock(additionalTz);
					setWSMoveKindAllowedForTZ(additionalTz, true);
				}
			}).throwIfError();
		}
	}

	/**
	 * Used only to log a banner before each decker call. In the first banner of the east high-row
	 * test, "EE -> FF" stands for both units with current door EAST and both WIs with door FWD,
	 * which is exactly what that round sets.
	 */
	private static final Logger LOGGER = Logger.getLogger( TransferZoneDeckingTwinsSaTestSuite.class );

	/**
	 * With an east facing block and transfer zone, checks the transfer zone slots given to twin loads
	 * for several current door directions of the units.
	 */
	public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockEastHighRowTz() throws
		Exception
	{
		// Five rounds share two unit visits. Each round purges moves, creates the two load WIs
		// again on the same unit visits, sets both WI doors to FWD and the unit doors to one pair
		// of values, reloads, decks and checks the returned transfer WIs. With east-facing WA as
		// the only WS zone, EAST and FWD units give WA0431 then WA0411, while WEST, AFT and the
		// WEST/ANY pair give WA0411 then WA0431.
		String equipmentId1 = "TEST0A01";
		String equipmentId2 = "TEST0A02";
		// Block set-up runs in its own session and is committed by endHibernate before the session
		// that creates the load WIs is opened.
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllEcEvents();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		// EAST is applied to both the ASC block 0ACMP and WA. LA is created with default wheeled
		// field changes and no direction set by this method.
		fieldChanges.setFieldChange( YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST );
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock( "0ACMP", fieldChanges );
		fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		fieldChanges.setFieldChange( YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST );
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock( "WA", fieldChanges );
		StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock( "LA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges() );

		// Only WA may take WS moves, so every round of this method expects WA bins. The method
		// moves the permission to LA again at its very end.
		setWSMoveKindAllowedForTZ( blTzPair._tzBlock, true );
		setWSMoveKindAllowedForTZ( additionalTz, false );

		YardTestUtils.initializeStackStatusForBlock( blTzPair._tzBlock );
		YardTestUtils.initializeStackStatusForBlock( additionalTz );
		endHibernate();
		startHibernateAtYard1111();
		// The first round passes null for the unit visit. The two unit visits are then read back
		// from the new WIs and reused in every later round.
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true );
		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", true );
		assertNotNull( loadWi1 );
		assertNotNull( loadWi2 );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );

		UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
		UnitFacilityVisit ufv2 = loadWi2.getWiUfv();
		// These keys are kept for the whole method. Each later round reloads the unit visits by
		// them and builds new WIs on them, so all five rounds act on the same two units.
		Serializable ufv1Key = ufv1.getPrimaryKey();
		Serializable ufv2Key = ufv2.getPrimaryKey();

		// Both WI doors are FWD in every round of this method. Only the unit doors change, so the
		// five rounds isolate the effect of the current door.
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		Serializable wi1Key = loadWi1.getPrimaryKey();
		Serializable wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		// Unit doors are written in their own session after the WI doors were committed.
		// _hibernateApi.get returns the unit visit for each stored key.
		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.EAST );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.EAST );
		endHibernate();
		startHibernateAtYard1111();

		// The WIs are reloaded after the door commit, so the decker works on instances from this
		// session that carry both doors.
		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
		// Declared once and reassigned in every round; tzWi1 and tzWi2 always take index 0 and 1
		// of the latest result.
		List<WorkInstruction> tzWiList;
		WorkInstruction tzWi1;
		WorkInstruction tzWi2;
		LOGGER.debug( "===== Loads EE -> FF Block E TZ ROWHIGH =====" );
		// The asserts read the returned list by index, 0 and then 1, and expect a different bin at
		// each index, so the test depends on the result listing the transfer WIs in that order.
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		// EAST units: the first transfer WI lands in WA0431 and the second in WA0411.
		assertEquals( "WA0431", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi2.getWiPosition().getPosBin().getAbnName() );
		// Purging runs in a session of its own, and another session is opened before the WIs are
		// rebuilt, so the next round starts from committed data without the previous round's
		// moves.
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		// Passing the reloaded ufv1 instead of null hands the helper the unit visit from the first
		// round, which keeps the units and their keys the same.
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		// WEST/WEST unit doors; the expected order flips to WA0411 then WA0431.
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.WEST );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.WEST );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		// The WI list and the reservation list are reused in every round. Clearing them before
		// each call stops the previous round's WIs from being decked again and keeps old entries
		// out of the isEmpty check.
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads WW -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		// WEST units: WA0411 for the first transfer WI, WA0431 for the second, the reverse of the
		// EAST round.
		assertEquals( "WA0411", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.WEST );
		// The second unit's door is ANY, not WEST. The expected bins equal those of the WEST/WEST
		// round, WA0411 then WA0431.
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.ANY );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads WA -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		// Unit doors equal to the WI doors, FWD on both sides. In this east-facing layout FWD
		// gives the same order as EAST: WA0431 then WA0411.
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.FWD );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.FWD );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads FF -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi2.getWiPosition().getPosBin().getAbnName() );
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();

		endHibernate();
		startHibernateAtYard1111();

		ufv1 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv1Key );
		ufv2 = (UnitFacilityVisit) _hibernateApi.get( UnitFacilityVisit.class, ufv2Key );
		loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true );
		loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking( _vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true );
		ControlTestUtils.twinUpPlans( loadWi1, loadWi2 );
		loadWi1.updateWiDoorDirection( DoorDirectionEnum.FWD );
		loadWi2.updateWiDoorDirection( DoorDirectionEnum.FWD );
		// AFT units, traced below, give WA0411 then WA0431, the same as the WEST round.
		ufv1.updateCurrentDoorDir( DoorDirectionEnum.AFT );
		ufv2.updateCurrentDoorDir( DoorDirectionEnum.AFT );
		wi1Key = loadWi1.getPrimaryKey();
		wi2Key = loadWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		loadWi1 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi1Key );
		loadWi2 = (WorkInstruction) _hibernateApi.load( WorkInstruction.class, wi2Key );
		wiList.clear();
		wiList.add( loadWi1 );
		wiList.add( loadWi2 );
		updatedReservations.clear();

		LOGGER.debug( "===== Loads AA -> FF Block E TZ ROWHIGH =====" );
		tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction( wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
																				QueueJob.JobUrgency.UNDEFINED );

		assertTrue( updatedReservations.isEmpty() );
		tzWi1 = tzWiList.get( 0 );
		tzWi2 = tzWiList.get( 1 );
		assertNotNull( tzWi1 );
		assertNotNull( tzWi1.getWiPosition() );
		assertNotNull( tzWi1.getWiPosition().getPosBin() );
		assertEquals( "WA0411", tzWi1.getWiPosition().getPosBin().getAbnName() );
		assertNotNull( tzWi2 );
		assertNotNull( tzWi2.getWiPosition() );
		assertNotNull( tzWi2.getWiPosition().getPosBin() );
		assertEquals( "WA0431", tzWi2.getWiPosition().getPosBin().getAbnName() );
		// Moves WS from WA to LA as the method ends. That state stays in the database for the
		// tests that follow, including the low-row tests, which do not set these flags themselves.
		setWSMoveKindAllowedForTZ( blTzPair._tzBlock, false );
		setWSMoveKindAllowedForTZ( additionalTz, true );
		endHibernate();
	}

    // Create Twin Load WIs in Block E (East direction), TZ row blocked at max row
    public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockEastLowRowTz() throws Exception {
        // Same four unit-door rounds as the east high-row test, but WA's last row is temp-blocked
        // and every expected bin is in LA: EAST and FWD units give LA0031 then LA0011, WEST and
        // AFT units LA0011 then LA0031. This method never sets the WS flags, so it runs with
        // whatever WA and LA flags are stored, for example WA off and LA on as the east high-row
        // test leaves them.
        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();

        ControlTestUtils.purgeAllEcEvents();

        // Use ASC block - 0ACMP
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
        // LA is found or created with default wheeled field changes, so this method does not set
        // its direction.
        StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        startHibernateAtYard1111();

        purgeMovesAndHistory();
        // Passing getMaxRow as both row bounds limits the write to WA's last row, across every
        // column. With that row temp-blocked, the expected bins move from WA to LA.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
                blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(),
                blTzPair._tzBlock.getMaxColumn(),
                StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
        );

        // LA is reset, while WA's other rows keep whatever status they already had, since only
        // WA's last row is written here.
        YardTestUtils.initializeStackStatusForBlock(additionalTz);

        endHibernate();

        startHibernateAtYard1111();

        // Create Twin WIs
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", true);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", true);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();

        UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
        UnitFacilityVisit ufv2 = loadWi2.getWiUfv();

        Serializable ufv1Key = ufv1.getPrimaryKey();
        Serializable ufv2Key = ufv2.getPrimaryKey();

        // WIs get FWD door, units get EAST door
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        List<WorkInstruction> wiList = new ArrayList<>();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        List<QueueJob> updatedReservations = new ArrayList<>();

        LOGGER.debug("===== Loads EE -> FF Block E TZ ROWLOW =====");

        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        // Compare the east high-row test: the same EAST/FWD inputs gave WA0431 then WA0411. Here
        // the same index order comes out on LA0031 then LA0011.
        WorkInstruction tzWi1 = tzWiList.get(0);
        WorkInstruction tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0031 and LA0011
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Purge TZ WIs, then recreate load WIs with another unit door direction
        purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();

        // The unit visit keys from the first round bring back the same two units, whose door is
        // then overwritten for this round.
        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block E TZ ROWLOW =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        // WEST units flip the order to LA0011 then LA0031, matching WA0411 then WA0431 in the
        // high-row test.
        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0011 and LA0031
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Purge TZ WIs, then recreate load WIs with another unit door direction
        purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads FF -> FF Block E TZ ROWLOW =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        // FWD units behave like EAST units here, as they did with WA in the high-row test.
        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0031 and LA0011
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Purge TZ WIs, then recreate load WIs with another unit door direction
        purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", true);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", true);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.AFT);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads AA -> FF Block E TZ ROWLOW =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        // AFT units behave like WEST units: LA0011 first.
        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        // Expect TZ WIs in LA0011 and LA0031
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();

        // Removes the moves this method created, in its own session, before the method ends.
        purgeMovesAndHistory();

        endHibernate();
    }

    /**
     * West-facing version of the east high-row test, with 0ACMP, WA and LA all facing west and WS
     * allowed only on WA. EAST units give WA0411 then WA0431 and WEST units WA0431 then WA0411,
     * the reverse of the east layout. FWD units give WA0431 then WA0411 and AFT units WA0411 then
     * WA0431, unchanged from the east layout. So here FWD goes with WEST and AFT with EAST.
     */
    public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockWestHighRowTz() throws Exception {

        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();

        ControlTestUtils.purgeAllEcEvents();

        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
        // The WEST field changes object is passed for LA as well, so unlike the east high-row
        // test, LA is also set to face west.
        StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);

        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        setWSMoveKindAllowedForTZ(additionalTz, false);

        YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
        YardTestUtils.initializeStackStatusForBlock(additionalTz);

        endHibernate();
        startHibernateAtYard1111();

        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
        UnitFacilityVisit ufv2 = loadWi2.getWiUfv();

        Serializable ufv1Key = ufv1.getPrimaryKey();
        Serializable ufv2Key = ufv2.getPrimaryKey();

        // Only the WI doors are set in this session. The unit doors are written in the next one,
        // after these values are committed.
        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);

        endHibernate();
        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        List<WorkInstruction> wiList = new ArrayList<>();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        List<QueueJob> updatedReservations = new ArrayList<>();

        // First round: both unit doors EAST, both WI doors FWD, against west-facing blocks.
        LOGGER.debug("===== Loads EE -> FF Block W TZ ROWHIGH =====");
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );
        assertTrue(updatedReservations.isEmpty());

        WorkInstruction tzWi1 = tzWiList.get(0);
        WorkInstruction tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // EAST units give the reverse of the east-facing test: WA0411 for the first transfer WI.
        assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0431", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();

        purgeMovesAndHistory();

        endHibernate();
        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block W TZ ROWHIGH =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );
        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // WEST units: WA0431 first, which is what EAST units got in the east-facing layout.
        assertEquals("WA0431", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0411", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();

        purgeMovesAndHistory();

        endHibernate();
        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads FF -> FF Block W TZ ROWHIGH =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );
        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // FWD units keep the east-facing result, WA0431 then WA0411, while EAST and WEST units
        // swapped.
        assertEquals("WA0431", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0411", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();

        purgeMovesAndHistory();

        endHibernate();
        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.AFT);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);


        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads AA -> FF Block W TZ ROWHIGH =====");
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                wiList,
                null,
                updatedReservations,
                0,
                QueueServerClass.getUndefinedTransferTypeRequest(),
                null,
                false,
                null,
                null,
                QueueJob.JobUrgency.UNDEFINED
        );

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // AFT units: WA0411 then WA0431, again the same as the AFT round of the east-facing test.
        assertEquals("WA0411", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("WA0431", tzWi2.getWiPosition().getPosBin().getAbnName());

        // As in the east high-row test, WS moves from WA to LA at the end, and that state is
        // stored for the tests that follow.
        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, false);
        setWSMoveKindAllowedForTZ(additionalTz, true);

        endHibernate();
    }

    /**
     * West-facing version of the low-row test. WA's last row is temp-blocked, so every expected
     * bin is in LA, and as in the east low-row test no WS flags are set here. Besides the four
     * unit-door rounds it adds a round with the second WI door UNKNOWN, and a round whose position
     * strings put "B00300.1" on the first WI, which reverses the expected order.
     */
    public void testCreateOutboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirectionBlockWestLowRowTz() throws Exception {

        String equipmentId1 = "TEST0A01";
        String equipmentId2 = "TEST0A02";

        startHibernateAtYard1111();
        ControlTestUtils.purgeAllEcEvents();

        // Create the ASC block and the transfer zone blocks, all facing west
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
        blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

        // LA gets the same WEST field changes as WA.
        StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);

        startHibernateAtYard1111();
        purgeMovesAndHistory();

        // Unlike the east low-row test, WA is reset first. Afterwards only its last row carries
        // the temp-blocked status, on top of freshly initialised rows.
        YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMaxRow(),
                blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
        YardTestUtils.initializeStackStatusForBlock(additionalTz);

        endHibernate();

    //1) Loads in EE->FF Block W TZ: ROWLOW Resulting Tz TZ2


        startHibernateAtYard1111();

        // The first round passes null for the unit visit. The unit visits are read back from these
        // WIs and reused by key in rounds 2 to 6.
        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

        assertNotNull(loadWi1);
        assertNotNull(loadWi2);

        UnitFacilityVisit ufv1 = loadWi1.getWiUfv();
        UnitFacilityVisit ufv2 = loadWi2.getWiUfv();

        Serializable ufv1Key = ufv1.getPrimaryKey();
        Serializable ufv2Key = ufv2.getPrimaryKey();

        // twin them up
        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.EAST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.EAST);

        Serializable wi1Key = loadWi1.getPrimaryKey();
        Serializable wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

        LOGGER.debug("===== Loads EE -> FF Block W TZ ROWLOW =====");

        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        // EAST units against west-facing blocks give LA0011 then LA0031, the reverse of the EAST
        // round in the east low-row test.
        WorkInstruction tzWi1 = tzWiList.get(0);
        WorkInstruction tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //2)	Loads in WW->FF Block W TZ: ROWLOW  Resulting Tz TZ1

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // WEST units: LA0031 then LA0011.
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //3)	Loads in WW->FU  Block W TZ: ROWLOW Resulting Tz TZ1

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        // In this round the unit doors are set before the WI doors. The two writes touch different
        // objects, so the order does not matter.
        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        // The second WI's door is UNKNOWN instead of FWD. The expected bins are the same as in the
        // WEST/WEST round, LA0031 then LA0011.
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FU Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //4)	Loads in FF->FF Block W TZ: ROWLOW	Resulting Tz TZ1

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.FWD);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.FWD);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads FF -> FF Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // FWD units match WEST units here, LA0031 then LA0011, as FWD matched WEST in the west
        // high-row test.
        assertEquals("LA0031", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

        //5)	Loads in AA->FF Block W TZ: ROWLOW Resulting Tz TZ2

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.AFT);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads AA -> FF Block W TZ ROWLOW =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // AFT units: LA0011 then LA0031, the same order as EAST units.
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();


        //6)	Loads in WW->FF Block W TZ: ROWLOW Leading twin is 'twinned with next'

        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

        startHibernateAtYard1111();

        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Key);
        ufv2 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv2Key);

        // The first WI now gets "B00300.1" and the second "B00100.1", not the strings of the
        // earlier rounds. With the doors of round 2 (units WEST, WIs FWD) the expected bins come
        // out reversed, LA0011 then LA0031, so these position strings, not only the doors, decide
        // the order.
        loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0011.1", equipmentId1, ufv1, "0A", Boolean.TRUE);
        loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0013.1", equipmentId2, ufv2, "0A", Boolean.TRUE);

        ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

        loadWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
        loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);

        ufv1.updateCurrentDoorDir(DoorDirectionEnum.WEST);
        ufv2.updateCurrentDoorDir(DoorDirectionEnum.WEST);

        wi1Key = loadWi1.getPrimaryKey();
        wi2Key = loadWi2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();

        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
        loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

        wiList.clear();
        wiList.add(loadWi1);
        wiList.add(loadWi2);

        updatedReservations.clear();

        LOGGER.debug("===== Loads WW -> FF Block W TZ ROWLOW Leading twin is 'twinned with next' =====");

        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());

        tzWi1 = tzWiList.get(0);
        tzWi2 = tzWiList.get(1);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("LA0011", tzWi1.getWiPosition().getPosBin().getAbnName());

        assertNotNull(tzWi2);
        assertNotNull(tzWi2.getWiPosition());
        assertNotNull(tzWi2.getWiPosition().getPosBin());
        assertEquals("LA0031", tzWi2.getWiPosition().getPosBin().getAbnName());

        endHibernate();

    }

	/**
	 * Test that twin work instructions have correct twin flip assignments depending on block direction.
	 * @throws Exception - if test fails
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirection() throws Exception {

		// Discharge pairs in two halves, east-facing blocks first and then west-facing. Each half
		// varies the WI door with unit doors mostly FWD, first with WA as the WS zone and then
		// with LA. The east half also feeds put-to-AGV events, decks a platform pair whose second
		// unit stays in block 0A, and checks that REFINE keeps an LA bin. Results are read from
		// the discharge WIs in the same session as the call.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		startHibernateAtYard1111();

		ControlTestUtils.purgeAllEcEvents();
		// A QC che is set up here. Its key, not the inherited _qcCheKey, is passed to every create
		// call in this method.
		Che qcChe = ControlTestUtils.initQcChe("QC011", "QC01TZ", false);
		Serializable qcCheKey = qcChe.getPrimaryKey();

		//Create blocks
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);
		fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
		// LA receives the same EAST field changes object as WA, so both zones face east in this
		// half.
		StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);
		//Initialize stack status
		YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
		YardTestUtils.initializeStackStatusForBlock(additionalTz);
		//Set WS as an allowed move kind for the wheeled TZ only
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		setWSMoveKindAllowedForTZ(additionalTz, false);
		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		assertNotNull(dischWi1);
		assertNotNull(dischWi2);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		// WI doors EAST and unit doors FWD. twinUpPlans runs again afterwards, as in the outbound
		// tests.
		dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		Serializable wi1Key = dischWi1.getPrimaryKey();
		Serializable wi2Key = dischWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();
		endHibernate();
		startHibernateAtYard1111();
		// Reloaded after two session round-trips, so the decker sees only committed state.
		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();		
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

		// FF ===== Discharges; blocks are EAST; only WHEELED TZ allowed move kinds include WORKSPACE
		LOGGER.debug("===== Discharges FF -> EE Block E TZ ROWHIGH =====");
		// The call's return value is not kept. The asserts read the positions written onto the
		// reloaded discharge WIs themselves.
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// Units FWD with WIs EAST give WA0431 then WA0411, the same order the east high-row load
		// test got with EAST units and FWD WIs.
		assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> WW Block E TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// With WI doors WEST the order reverses: WA0411 then WA0431.
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// Platform variant with a different argument list: no leading position string, and the
		// last argument is true for the first WI and false for the second.
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId1, null, "0A", true);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0013.1", equipmentId2, null, "0A", false);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();

		endHibernate();
		startHibernateAtYard1111();

		// Each put-to-AGV event names one unit and its carry position on the AGV: FWD for the
		// first unit and AFT for the second, both with door FWD. With these events the expected
		// bins equal those of the round without events, WA0411 then WA0431.
		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);

		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> WW Block E TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		// EC events are purged as well as moves here, so the put-to-AGV events of the previous
		// round are not present in the rounds that follow.
		ControlTestUtils.purgeAllEcEvents();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();


		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> FF Block E TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// WI doors FWD give WA0431 then WA0411, the same as EAST WI doors in this east-facing
		// layout.
		assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> AA Block E TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// WI doors AFT give WA0411 then WA0431, the same as WEST.
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		//Allow WS only for the additional TZ from now on
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, false);
		setWSMoveKindAllowedForTZ(additionalTz, true);

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		// From here LA is the only WS zone, and the same four WI-door cases are repeated against
		// it.
		dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		//FF ===== Discharges; blocks are EAST; only WS TZ allowed move kinds include WORKSPACE
		LOGGER.debug("===== Discharges FF -> EE Block E TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		// EAST WI doors give LA0031 then LA0011, following the WA results with 0431 turned into
		// 0031 and 0411 into 0011.
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> WW Block E TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// WEST WI doors: LA0011 then LA0031, as WA0411 then WA0431 in the WA half.
		assertEquals("LA0011", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0031", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> FF Block E TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// FWD WI doors: LA0031 then LA0011, the same as EAST.
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		// The first unit's door is UNKNOWN and the second stays FWD. The expected bins below equal
		// those of the FWD/FWD round.
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		// UF ===== Discharges; blocks are EAST
		LOGGER.debug("===== Discharges UF -> FF Block E TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		// FF ===== Discharges; blocks are EAST
		LOGGER.debug("===== Discharges FF -> AA Block E TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// AFT WI doors: LA0011 then LA0031, the same as WEST.
		assertEquals("LA0011", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0031", dischWi2.getWiPosition().getPosBin().getAbnName());
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();
		//Reset the rack statuses and give the max row of the additional TZ transfer type D
		setTPRackStatusesForWholeEndTZRow("LA", "00");
		// LA's last row is purged before new statuses are written, so the 'D' status replaces
		// whatever earlier statuses left in that row instead of mixing with them.
		YardTestUtils.purgeStackStatusForRange(additionalTz, additionalTz.getMaxRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn());
		YardTestUtils.findOrCreateStackStatusForRange(additionalTz, additionalTz.getMaxRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn(),
				StackStatusUtils.getStatusCharsTransferType("      D", 'D'));
		endHibernate();

		startHibernateAtYard1111();
		// A platform pair again, now with WI doors AFT and unit doors EAST for the first and WEST
		// for the second, so the two units disagree.
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId1, null, "0A", true);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0013.1", equipmentId2, null, "0A", false);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		// getMockControlManagerNoYardPathCheck, from the base class, supplies the manager used for
		// the next two calls in place of _controlManager.
		IControlManager controlManagerNoYardPathCheck = getMockControlManagerNoYardPathCheck();
		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges WE -> AA Block E TZ ROWLOW =====");
		// An asynchronous transfer-type request with false, not the undefined request used by the
		// earlier rounds.
		controlManagerNoYardPathCheck.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
																  QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// Only the first WI gets an LA bin, LA0031. The second keeps a position in the ASC block,
		// bin 0A0013, so the pair is split.
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("0A0013", dischWi2.getWiPosition().getPosBin().getAbnName());
		endHibernate();
		startHibernateAtYard1111();

		// Only the first WI is reloaded and decked again, with
		// TransferZoneRedeckingPreference.REFINE in the eighth argument. The assert checks that
		// refining leaves it on LA0031.
		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);

		wiList.clear();
		wiList.add(dischWi1);

		updatedReservations.clear();

		controlManagerNoYardPathCheck.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
																  QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());

		// The whole LA range, min to max row, is purged and rewritten as temp-blocked, replacing
		// the single-row 'D' status written above.
		YardTestUtils.purgeStackStatusForRange(additionalTz, additionalTz.getMinRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn());
		YardTestUtils.findOrCreateStackStatusForRange(additionalTz, additionalTz.getMinRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn(),
				StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
		endHibernate();

		// BLOCKS are WEST

		startHibernateAtYard1111();

		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();
		// The same three block names are passed to findOrCreateStackBlock again, now with WEST
		// field changes, and the WA and LA stack statuses are reset. The assertions that follow
		// expect the west-facing orders.
		fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);
		fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.WEST);
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
		additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);
		//Initialize stack status
		YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
		YardTestUtils.initializeStackStatusForBlock(additionalTz);
		//Set WS as an allowed move kind for the wheeled TZ only
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		setWSMoveKindAllowedForTZ(additionalTz, false);
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		assertNotNull(dischWi1);
		assertNotNull(dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		//FF ===== Discharges; blocks are WEST ; only WHEELED TZ allowed move kinds include WORKSPACE
		LOGGER.debug("===== Discharges FF -> EE Block W TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// West-facing blocks with WI doors EAST give WA0411 then WA0431, the reverse of the
		// east-facing EAST round.
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		// This round and the FWD round after it make no twinUpPlans call. The two WIs are still
		// passed to the decker together in one list.
		dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);

		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> WW Block W TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// WI doors WEST: WA0431 then WA0411.
		assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> FF Block W TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// WI doors FWD: WA0431 then WA0411, the same as in the east-facing half.
		assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> AA Block W TZ ROWHIGH =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// WI doors AFT: WA0411 then WA0431, also unchanged from the east-facing half.
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		//Allow WS only for the additional TZ from now on
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, false);
		setWSMoveKindAllowedForTZ(additionalTz, true);

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		// No twinUpPlans call in this round either. The doors match the EAST round of the WA half.
		dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		//FF ===== Discharges; blocks are WEST; only WS TZ allowed move kinds include WORKSPACE
		LOGGER.debug("===== Discharges FF -> EE Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertNotNull(dischWi1.getWiPosition());
		assertNotNull(dischWi1.getWiPosition().getPosBin());
		// LA with EAST WI doors: LA0011 then LA0031. Only this round checks that the first
		// position and its bin are non-null before comparing names.
		assertEquals("LA0011", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0031", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		// FF ===== Discharges; blocks are WEST
		LOGGER.debug("===== Discharges FF -> WW Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// LA with WEST WI doors: LA0031 then LA0011.
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> FF Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// FWD WI doors: LA0031 then LA0011, the same as WEST in this west-facing half.
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		// FF ===== Discharges; blocks are WEST
		LOGGER.debug("===== Discharges FF -> WW Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// The WEST round is run a second time with the same inputs and gets the same bins, so an
		// earlier purge-and-recreate cycle does not shift the result.
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		// The second unit's door is ANY. The expected bins equal those of the FWD/FWD round.
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.ANY);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		// FA ===== Discharges; blocks are WEST; current door directions differ
		LOGGER.debug("===== Discharges FA -> FF Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> AA Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// AFT WI doors: LA0011 then LA0031.
		assertEquals("LA0011", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0031", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// Compared with the previous round, the two WIs swap position strings, there is no
		// twinUpPlans call, and the doors are unchanged. The expected bins reverse to LA0031 then
		// LA0011.
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> AA Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// Both WIs get the same first position string, "01.03.82". Put-to-AGV events give the
		// first unit carry AFT and the second carry FWD, both with door FWD, and the expected bins
		// are LA0031 then LA0011.
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "01.03.82", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "01.03.82", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();		
		endHibernate();
		startHibernateAtYard1111();

		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges FF -> AA Block W TZ ROWLOW =====");
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0011", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();
		//Do move for AGV
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "01.03.82", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "01.03.82", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		endHibernate();
		startHibernateAtYard1111();

		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

		endHibernate();
	}

    // ==========================================================================
    // Private instance variables
    // ==========================================================================
    private final AscTasks _ascTasks = new AscTasks();
    /**
     * Task handlers used to drive an AGV and an ASC through a load: travel to the ASC, arrival,
     * ASC lift and landing, then AGV loaded. Each test instance creates its own pair.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * Two transfer points in different blocks using dir=s
     * Both TPs should be in the same row
     */
    public void testSelectDirectInterchangeTPsDifferentBlocksTZRowHigh() throws Exception {
        // Two south-facing ASC blocks, 0DCMP and 0ECMP, each with its own transfer zone, WD and
        // WE. Equipment ids with an odd number go to block 0D and those with an even number to 0E,
        // matching the block argument of each create call. Each step decks only one WI of a pair.
        // AGV and ASC events run between the two loads, and every expected bin is 0411 of WD or
        // WE.
        String equipmentId1 = "TEST0D01";
        String equipmentId2 = "TEST0E02";
        String equipmentId3 = "TEST0D03";
        String equipmentId4 = "TEST0E04";
        String equipmentId5 = "TEST0D05";
        String equipmentId6 = "TEST0E06";
        String equipmentId7 = "TEST0D07";
        String equipmentId8 = "TEST0E08";
        String equipmentId9 = "TEST0D09";
        String equipmentId10 = "TEST0E10";
        String equipmentId11 = "TEST0D11";
        String equipmentId12 = "TEST0E12";
        startHibernateAtYard1111();
        ControlTestUtils.purgeAllEcEvents();
        // block 0D
        // block 0E
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // One SOUTH field changes object is used for both ASC blocks.
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);

        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0DCMP", fieldChanges);

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", fieldChanges);

        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
        // The transfer zones also face south and have 40s extending ascending. Under that set-up
        // both pairs must report that distance from the stowage block increases with index, which
        // the asserts below check before any decking.
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.valueOf(true));

        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WD", fieldChanges);
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", fieldChanges);

        assertTrue(TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(blTzPair1._tzBlock, blTzPair1._ascBlock));
        assertTrue(TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(blTzPair2._tzBlock, blTzPair2._ascBlock));
        endHibernate();

        startHibernateAtYard1111();
        YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
        YardTestUtils.initializeStackStatusForBlock(blTzPair2._tzBlock);
        endHibernate();

        startHibernateAtYard1111();
        // The first discharge goes to block 0D and the second to 0E, with different position
        // strings, so the pair spans two blocks and two transfer zones.
        WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi1);

        WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId2, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi2);

        ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi1.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi2.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        // Update the decker field to final asc direction
        dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        // Only the first WI's key is kept. The decker is called with that WI alone, while its twin
        // mate exists only through twinUpPlans and the AGV events.
        Serializable wiKey1 = dischWi1.getPrimaryKey();

        // The put-to-AGV events place the 0D unit at AFT and the 0E unit at FWD on one AGV, both
        // with door AFT.
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);

        endHibernate();

        startHibernateAtYard1111();
        dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
        // A synchronous request with a single WI; exactly one transfer WI is expected back.
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi1 = tzWiList.get(0);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // For a discharge the from-position bin of the returned transfer WI is checked, not its
        // position: WD0411.
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId3, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi3);

        WorkInstruction dischWi4 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId4, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi4);

        ControlTestUtils.twinUpPlans(dischWi3, dischWi4);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        // Same as the first pair except the WI door is SOUTH. The expected from-bin is still
        // WD0411, so NORTH and SOUTH on the WI give the same result here.
        dischWi3.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi4.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        // Update the decker field to final asc direction
        dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey3 = dischWi3.getPrimaryKey();

        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);

        endHibernate();

        startHibernateAtYard1111();
        dischWi3 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey3);
        wiList.clear();
        wiList.add(dischWi3);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi3 = tzWiList.get(0);

        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        // Loads: the 0D WI and the 0E WI get different position strings, WI door AFT and unit door
        // NORTH. Only loadWi5 is decked now; loadWi6 waits until an AGV has carried loadWi5.
        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey,
                "0011.1", equipmentId5, null, "0D", Boolean.TRUE);
        assertNotNull(loadWi5);

        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey,
                "0031.1", equipmentId6, null, "0E", Boolean.TRUE);
        assertNotNull(loadWi6);

        ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

        Serializable wiKey5 = loadWi5.getPrimaryKey();
        Serializable wiKey6 = loadWi6.getPrimaryKey();

        loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Update the decker field to final asc direction
        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);



        endHibernate();

        startHibernateAtYard1111();
        loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
        wiList.clear();
        wiList.add(loadWi5);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi5 = tzWiList.get(0);

        assertNotNull(tzWi5);
        assertNotNull(tzWi5.getWiPosition());
        assertNotNull(tzWi5.getWiPosition().getPosBin());
        // For a load the position bin of the transfer WI is checked: WD0411.
        assertEquals("WD0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        // A che pool, point of work and ASC che are created. findOrCreateAscAssignZones ties the
        // ASC to pair 1, 0DCMP and WD, and the ASC is set to WORKING so it can take the work
        // below.
        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_22", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

        Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_22");
        Serializable cheAgvKey = cheAgv.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();
        // Che.hydrate brings the AGV back by key into the new session, next to the reloaded load
        // WI.
        cheAgv = Che.hydrate(cheAgvKey);
        loadWi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey5);
        // The assignment is built from loadWi5's unit yard visit key and its to-position.
        // findOrCreateWIForCheUnitAssignment returns the AGV's WI, which starts from WD0411, and
        // the WI before it belongs to the ASC and has the same bin as its position.
        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi5.getWiUyv().getUyvGkey(), loadWi5.getWiToPosition());
        WorkInstruction agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
        assertEquals("WD0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();
        WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv, agvWi);

        assertEquals("WD0411", ascWi.getWiPosition().getPosBin().getAbnName());

        // Events run in this order: the AGV travels to the ASC and arrives, then the ASC gets its
        // work assignment, lifts and lands, and only then is the AGV marked loaded.
        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

        findOrCreateWorkAssignment(cheAsc1, ascWi);
        assertEquals("WD0411", ascWi.getWiPosition().getPosBin().getAbnName());
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());
        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();

        startHibernateAtYard1111();
        loadWi6 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey6);
        wiList.clear();
        wiList.add(loadWi6);
        updatedReservations.clear();
        // The other load of the pair is decked alone with an asynchronous request. It goes to
        // WE0411, the same bin index in the other block's transfer zone.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi6 = tzWiList.get(0);

        assertNotNull(tzWi6);
        assertNotNull(tzWi6.getWiPosition());
        assertNotNull(tzWi6.getWiPosition().getPosBin());
        assertEquals("WE0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey,
                "0011.1", equipmentId7, null, "0D", Boolean.TRUE);
        assertNotNull(loadWi7);

        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey,
                "0031.1", equipmentId8, null, "0E", Boolean.TRUE);
        assertNotNull(loadWi8);

        ControlTestUtils.twinUpPlans(loadWi7, loadWi8);

        Serializable wiKey7 = loadWi7.getPrimaryKey();
        Serializable wiKey8 = loadWi8.getPrimaryKey();

        loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);

        // Update the decker field to final asc direction
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
        // Unit door SOUTH instead of NORTH. The expectations are again WD0411 for this load and,
        // after the AGV cycle, WE0411 for its mate.
        loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);



        endHibernate();

        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
        wiList.clear();
        wiList.add(loadWi7);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi7 = tzWiList.get(0);

        assertNotNull(tzWi7);
        assertNotNull(tzWi7.getWiPosition());
        assertNotNull(tzWi7.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());




        // A second AGV picks up loadWi7, while the ASC che from the first load is reused.
        Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_23");
        Serializable cheAgvKey2 = cheAgv2.getPrimaryKey();

        endHibernate();

        startHibernateAtYard1111();
        cheAgv2 = Che.hydrate(cheAgvKey2);
        loadWi7 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey7);
        cheUnitAssignment = new CheUnitAssignment(loadWi7.getWiUyv().getUyvGkey(), loadWi7.getWiToPosition());
        agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv2);
        assertEquals("WD0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        ascWi = agvWi.getPreviousWorkInstruction();
        waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv2, agvWi);


        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

        findOrCreateWorkAssignment(cheAsc1, ascWi);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());
        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();

        startHibernateAtYard1111();
        loadWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey8);
        wiList.clear();
        wiList.add(loadWi8);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi8 = tzWiList.get(0);

        assertNotNull(tzWi8);
        assertNotNull(tzWi8.getWiPosition());
        assertNotNull(tzWi8.getWiPosition().getPosBin());
        assertEquals("WE0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        // The key is kept so the transfer WI itself can be decked again in the next session.
        Serializable tzWi8Key = tzWi8.getPrimaryKey();

        endHibernate();


        startHibernateAtYard1111();
        tzWi8 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, tzWi8Key);
        wiList.clear();
        wiList.add(tzWi8);
        updatedReservations.clear();

        // The transfer WI goes back with TransferZoneRedeckingPreference.REFINE, and its bin stays
        // WE0411.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals("WE0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();



        startHibernateAtYard1111();
        WorkInstruction dischWi9 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId9, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi9);

        WorkInstruction dischWi10 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId10, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi10);

        ControlTestUtils.twinUpPlans(dischWi9, dischWi10);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi9.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi10.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi9.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi10.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        // Update the decker field to final asc direction
        dischWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        // The unit doors now differ, AFT for the 0D unit and FWD for the 0E unit, and the AGV
        // events carry the same doors. The expected from-bin is still WD0411.
        dischWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

        Serializable wiKey9 = dischWi9.getPrimaryKey();

        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi9.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi10.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();

        startHibernateAtYard1111();
        dischWi9 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey9);
        wiList.clear();
        wiList.add(dischWi9);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi1 = tzWiList.get(0);

        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction dischWi11 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.1", "0011.1", equipmentId11, null, "0D", Boolean.TRUE);
        assertNotNull(dischWi11);

        WorkInstruction dischWi12 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                _qcCheKey, "B00100.2", "0031.1", equipmentId12, null, "0E", Boolean.TRUE);
        assertNotNull(dischWi12);

        ControlTestUtils.twinUpPlans(dischWi11, dischWi12);

        // Simulate the container moving to the ASC by updating
        // move stage on the WIs
        dischWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi11.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi12.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        // Update the decker field to final asc direction
        dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        // WI door SOUTH, unit doors AFT for both, AGV event doors AFT and FWD. The from-bin is
        // again WD0411.
        dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey11 = dischWi11.getPrimaryKey();

        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();

        startHibernateAtYard1111();
        dischWi11 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey11);
        wiList.clear();
        wiList.add(dischWi11);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi3 = tzWiList.get(0);

        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        assertEquals("WD0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
    }
    // ==========================================================================
    // Test Cases
    // ==========================================================================

    /**
     * Twin discharges and loads between the north-facing ASC blocks 0F and 0G and the south-facing
     * transfer zone blocks WF and WG; checks the transfer zone positions that are chosen.
     * @throws Exception
     */
    public void testSelectDirectInterchangeTPsDifferentBlocksTZRowLow() throws Exception {
        // Mirror of the south-facing test with ASC blocks 0FCMP and 0GCMP facing north and
        // transfer zones WF and WG facing south. Distance from the stowage block therefore does
        // not increase with index. Steps and doors repeat the south-facing test, and every
        // expected bin is 0411 in WF or WG, the same index as in WD and WE there.
        final String equipmentId1 = "TEST0F01";
        final String equipmentId2 = "TEST0G02";
        final String equipmentId3 = "TEST0F03";
        final String equipmentId4 = "TEST0G04";
        final String equipmentId5 = "TEST0F05";
        final String equipmentId6 = "TEST0G06";
        final String equipmentId7 = "TEST0F07";
        final String equipmentId8 = "TEST0G08";
        final String equipmentId9 = "TEST0F09";
        final String equipmentId10 = "TEST0G10";
        final String equipmentId11 = "TEST0F11";
        final String equipmentId12 = "TEST0G12";
        startHibernateAtYard1111();

        // Delete ECEvents for AGV/ASC at this time.
        ControlTestUtils.purgeAllEcEvents();

        // There are two ASC blocks - 0F and 0G, direction North
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.NORTH);
        DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();

        blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("0FCMP", fieldChanges);

        DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
        blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", fieldChanges);
        // There are two transfer zone blocks, direction South
        fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, true);

        // --------------------------------------------------------------------
        //  WheeledTZBlock
        // --------------------------------------------------------------------
        blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("WF", fieldChanges);
        blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", fieldChanges);

        boolean isWiDoorDirSameAsTZBlockDir = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(
            blTzPair1._tzBlock, blTzPair1._ascBlock);
        // Expected false for both pairs, the opposite of the south-facing test, which asserted
        // true.
        assertEquals(false, isWiDoorDirSameAsTZBlockDir);

        isWiDoorDirSameAsTZBlockDir = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(
            blTzPair2._tzBlock, blTzPair2._ascBlock);
        assertEquals(false, isWiDoorDirSameAsTZBlockDir);
        endHibernate();
        startHibernateAtYard1111();

        YardTestUtils.initializeStackStatusForBlock(blTzPair1._tzBlock);
        YardTestUtils.initializeStackStatusForBlock(blTzPair2._tzBlock);

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  2 Discharges requiring decking, both ASC blocks direction north , TZ block direction south

        WorkInstruction dischWi1 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId1, null, "0F", true);
        assertNotNull(dischWi1);

        WorkInstruction dischWi2 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId2, null, "0G", true);
        assertNotNull(dischWi2);

        ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi1.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi2.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        //Set current DoorDirection as AFT
        dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey1 = dischWi1.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        endHibernate();
        startHibernateAtYard1111();
        dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);//refresh
        // Drop the container in the TZ block with wi.
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(dischWi1);
        List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi1 = tzWiList.get(0);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        WorkInstruction dischWi3 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId3, null, "0F", true);
        assertNotNull(dischWi3);
        WorkInstruction dischWi4 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId4, null, "0G", true);
        assertNotNull(dischWi4);
        ControlTestUtils.twinUpPlans(dischWi3, dischWi4);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi4.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        // WI door SOUTH instead of NORTH. The from-bin is WF0411 either way.
        dischWi3.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi4.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        //Set current DoorDirection as AFT
        dischWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey3 = dischWi3.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi3.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi4.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        endHibernate();
        startHibernateAtYard1111();
        dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey3);//refresh
        // Drop the container in the TZ block with wi.
        wiList.clear();
        wiList.add(dischWi3);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi3 = tzWiList.get(0);
        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  2 Load requiring decking, both ASC blocks are in NORTH direction, TZ block is in south direction

        WorkInstruction loadWi5 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1",
                equipmentId5, null, "0F", true);
        assertNotNull(loadWi5);
        WorkInstruction loadWi6 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1",
                equipmentId6, null, "0G", true);
        assertNotNull(loadWi6);
        ControlTestUtils.twinUpPlans(loadWi5, loadWi6);

        Serializable wiKey5 = loadWi5.getPrimaryKey();
        Serializable wiKey6 = loadWi6.getPrimaryKey();



        // ---------------------------------------------------------
        // Evaluate the function to create a transfer WI
        // ---------------------------------------------------------
        loadWi5.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi6.updateWiDoorDirection(DoorDirectionEnum.AFT);
        //Set current DoorDirection as NORTH
        loadWi5.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);
        loadWi6.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.NORTH);

        endHibernate();
        startHibernateAtYard1111();
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);//refresh
        wiList.clear();
        wiList.add(loadWi5);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi5 = tzWiList.get(0);
        assertNotNull(tzWi5);
        assertNotNull(tzWi5.getWiPosition());
        assertNotNull(tzWi5.getWiPosition().getPosBin());
        // Load with WI door AFT and unit door NORTH: the to-bin is WF0411.
        assertEquals("WF0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        // --------------------------------------------------------------------------
        //  Create an ASC
        // --------------------------------------------------------------------------

        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        // The ASC che is assigned to pair 1, 0FCMP and WF.
        Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_22", chePool, pow, blTzPair1._ascBlock, blTzPair1._tzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
        // --------------------------------------------------------------------------
        // 2. Create the AGV and simulate the process before it is assigned to a job.
        // --------------------------------------------------------------------------
        Che cheAgv = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_22");
        Serializable cheAgvKey = cheAgv.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        cheAgv = Che.hydrate(cheAgvKey);
        loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey5);//refresh

        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(loadWi5.getWiUyv().getUyvGkey(), loadWi5.getWiToPosition());
        // The AGV's WI starts from WF0411, and the WI before it, the ASC's, has that same bin as
        // its position.
        WorkInstruction agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv);
        assertEquals("WF0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();

        WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv, agvWi);
        assertEquals("WF0411", ascWi.getWiPosition().getPosBin().getAbnName());
        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());

        findOrCreateWorkAssignment(cheAsc1, ascWi);
        assertEquals("WF0411", ascWi.getWiPosition().getPosBin().getAbnName());
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());

        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  Second Load of the twin for TZ Decking
        ///////////////////////////////////////////
        loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey6);//refresh
        wiList.clear();
        wiList.add(loadWi6);
        updatedReservations.clear();
        // The pair's other load is decked alone with an asynchronous request and is expected in
        // WG0411.
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi6 = tzWiList.get(0);
        assertNotNull(tzWi6);
        assertNotNull(tzWi6.getWiPosition());
        assertNotNull(tzWi6.getWiPosition().getPosBin());
        assertEquals("WG0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        WorkInstruction loadWi7 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00100.1", _qcCheKey, "0011.1",
                equipmentId7, null, "0F", true);
        assertNotNull(loadWi7);
        WorkInstruction loadWi8 =
            DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00300.1", _qcCheKey, "0031.1",
                equipmentId8, null, "0G", true);
        assertNotNull(loadWi8);
        ControlTestUtils.twinUpPlans(loadWi7, loadWi8);

        Serializable wiKey7 = loadWi7.getPrimaryKey();
        Serializable wiKey8 = loadWi8.getPrimaryKey();



        // ---------------------------------------------------------
        // Evaluate the function to create a transfer WI
        // ---------------------------------------------------------
        loadWi7.updateWiDoorDirection(DoorDirectionEnum.AFT);
        loadWi8.updateWiDoorDirection(DoorDirectionEnum.AFT);
        //Set current DoorDirection as SOUTH
        loadWi7.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);
        loadWi8.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.SOUTH);

        endHibernate();
        startHibernateAtYard1111();
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);//refresh
        wiList.clear();
        wiList.add(loadWi7);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi7 = tzWiList.get(0);
        assertNotNull(tzWi7);
        assertNotNull(tzWi7.getWiPosition());
        assertNotNull(tzWi7.getWiPosition().getPosBin());
        // Unit door SOUTH instead of NORTH; the load still gets WF0411.
        assertEquals("WF0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        // Create a second AGV to pick up the twin
        Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_BLOCK_23");
        Serializable cheAgvKey2 = cheAgv2.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        cheAgv2 = Che.hydrate(cheAgvKey2);
        loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey7);//refresh

        cheUnitAssignment = new CheUnitAssignment(loadWi7.getWiUyv().getUyvGkey(), loadWi7.getWiToPosition());
        agvWi = _controlManager.findOrCreateWIForCheUnitAssignment(cheUnitAssignment, cheAgv2);
        assertEquals("WF0411", agvWi.getWiFromPosition().getPosBin().getAbnName());
        ascWi = agvWi.getPreviousWorkInstruction();
        waAGV = ControlTestUtils.findOrCreateWorkAssignment(cheAgv2, agvWi);
        _agvTasks.processAhtTravelToAscToLoad(waAGV, new Date());
        _agvTasks.processAhtAtAscToLoad(waAGV, null, new Date());
        findOrCreateWorkAssignment(cheAsc1, ascWi);
        _ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
        _ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, new Date());
        _agvTasks.processAhtLoadedAtAsc(waAGV, new Date());

        endHibernate();
        startHibernateAtYard1111();
        loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey8);//refresh
        wiList.clear();
        wiList.add(loadWi8);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

        assertTrue(updatedReservations.isEmpty());
        assertEquals(1, tzWiList.size());
        WorkInstruction tzWi8 = tzWiList.get(0);
        assertNotNull(tzWi8);
        assertNotNull(tzWi8.getWiPosition());
        assertNotNull(tzWi8.getWiPosition().getPosBin());
        // As with the first pair of loads, the mate goes to WG0411 after the AGV cycle.
        assertEquals("WG0411", tzWiList.get(0).getWiPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();


        ///////////////////////////////////////////
        //  Third set of 2 Discharges requiring decking, both ASC blocks direction north , TZ block direction south

        WorkInstruction dischWi9 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId9, null, "0F", true);
        assertNotNull(dischWi9);

        WorkInstruction dischWi10 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId10, null, "0G", true);
        assertNotNull(dischWi10);

        ControlTestUtils.twinUpPlans(dischWi9, dischWi10);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi9.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi10.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi9.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        dischWi10.updateWiDoorDirection(DoorDirectionEnum.NORTH);
        //Set current DoorDirection as AFT and FWD
        dischWi9.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi10.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

        Serializable wiKey9 = dischWi9.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi9.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv, So door direction as FWD
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi10.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();
        startHibernateAtYard1111();
        dischWi9 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey9);//refresh
        // Drop the container in the TZ block with wi.
        wiList.clear();
        wiList.add(dischWi9);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        // Unit doors AFT and FWD for the two discharges; the from-bin is still WF0411.
        tzWi1 = tzWiList.get(0);
        assertNotNull(tzWi1);
        assertNotNull(tzWi1.getWiPosition());
        assertNotNull(tzWi1.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());

        endHibernate();
        startHibernateAtYard1111();
        ///////////////////////////////////////////
        //  4th set of Discharges 2, requiring decking, both ASC blocks direction north , TZ block direction south

        WorkInstruction dischWi11 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1",
                equipmentId11, null, "0F", true);
        assertNotNull(dischWi11);

        WorkInstruction dischWi12 =
            DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.2", "0031.1",
                equipmentId12, null, "0G", true);
        assertNotNull(dischWi12);

        ControlTestUtils.twinUpPlans(dischWi11, dischWi12);
        // Mark them both setting in the asc making them as eligible to put to agv
        dischWi11.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi12.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        dischWi11.updateWiDoorDirection(DoorDirectionEnum.SOUTH);
        dischWi12.updateWiDoorDirection(DoorDirectionEnum.SOUTH);

        //Set current DoorDirection as AFT
        dischWi11.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        dischWi12.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        Serializable wiKey11 = dischWi11.getPrimaryKey();//Save the keys to reload them into this session later
        // Create the AgvEventsForDischarge
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi11.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        // The twin is at FWD on the agv, So door direction as FWD
        createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi12.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

        endHibernate();
        startHibernateAtYard1111();
        dischWi11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey11);//refresh
        // Drop the container in the TZ block with wi.
        wiList.clear();
        wiList.add(dischWi11);
        updatedReservations.clear();
        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
            QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
        assertEquals(1, tzWiList.size());
        tzWi3 = tzWiList.get(0);
        assertNotNull(tzWi3);
        assertNotNull(tzWi3.getWiPosition());
        assertNotNull(tzWi3.getWiPosition().getPosBin());
        // We will have a TZ WI coming from the WF row
        assertEquals("WF0411", tzWiList.get(0).getWiFromPosition().getPosBin().getAbnName());



        endHibernate();
    }

	/**
	 * Static, so its value outlives the per-method instances that JUnit 3 creates. The
	 * isSetupInvoked and setSetupInvoked overrides below read and write it.
	 */
	private static boolean _setupInvokedForTwinsTest = false;
	/**
	 * Handed to the base through getYardModelCode.
	 */
	private static final String YARD_MODEL_CODE = "89749";

	/**
	 * Test position of inbound twin Wis when AGV is already at TP
	 *
	 * @throws Exception if problem
	 */
	public void testInboundTwinWorkInstructionsPositionNotChangedWhenAhtAlreadyAtTP() throws Exception {
		// Decks a twin discharge pair into WA, then sets up an AGV carrying the pair with both
		// AGVs placed in WA. The instructions that follow each discharge are then decked again
		// with an anchor bin, and the last session checks which bins the unit visits' last
		// instructions start from.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		// One-slot holder, so the QC che key made in the first lambda reaches the second.
		final Serializable[] qcCheKey = new Serializable[1];
		sessionForYard1111().invokeRunnable(() -> {

			ControlTestUtils.purgeAllEcEvents();
			ControlTestUtils.purgeUnit(equipmentId1);
			ControlTestUtils.purgeUnit(equipmentId2);

			Che qcChe = ControlTestUtils.initQcChe("QC011", "QC01TZ", false);
			qcCheKey[0] = qcChe.getPrimaryKey();

			// create ASC block for decking
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);

			//create TZ block for decking
			fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
			fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);

			// LA gets the same EAST field changes as WA, and is then closed to WS.
			StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);
			YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
			YardTestUtils.initializeStackStatusForBlock(additionalTz);

			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTz, false);
		}).throwIfError();
		// create 2 twinned discharge WIs
		final Serializable[] wiGkeys = new Serializable[2];
		sessionForYard1111().invokeRunnable(() -> {
			// Platform discharges with true as the last argument for both WIs, where the inbound
			// test passed false for the second.
			WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey[0], "0011.1", equipmentId1, null, "0A", true);
			WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey[0], "0013.1", equipmentId2, null, "0A", true);

			assertNotNull(dischWi1);
			assertNotNull(dischWi2);
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
			dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
			dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
			ControlTestUtils.twinUpPlans(dischWi1, dischWi2);
			wiGkeys[0] = dischWi1.getWiGkey();
			wiGkeys[1] = dischWi2.getWiGkey();
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);

			List<WorkInstruction> wiList = new ArrayList<>();
			wiList.add(dischWi1);
			wiList.add(dischWi2);

			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			LOGGER.debug("===== Discharges FF -> EE Block E TZ ROWHIGH =====");
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());

			// Units FWD and WIs EAST in the east-facing layout give WA0431 then WA0411, as in the
			// inbound test.
			assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
			assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV_W0411");
			Che  cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV_W0412");

			cheAgv1.getPrimaryKey();
			// One twinned work assignment, built from the first WI, is given to both WIs as their
			// ITV work assignment, and both are flagged as ITV-dispatched.
			WorkAssignment waAGV = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(cheAgv1, dischWi1);
			dischWi1.updateWiItvWorkAssignment(waAGV);
			dischWi2.updateWiItvWorkAssignment(waAGV);
			dischWi1.updateWiEcStateItvDispatch(true);
			dischWi2.updateWiEcStateItvDispatch(true);
			// send msgs to ITV for transfer
			_agvTasks.processAhtTravelToAscToUnload(waAGV, new Date()); //AGV travel to ASC Unload
			_agvTasks.processAhtAtAscToLoad(waAGV, null, new Date()); // AGV at ASC
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			// AGV 1 is placed at dischWi2's to-position and AGV 2 at a WA yard position built with
			// the first unit's basic length, so both AGVs have a known location before decking
			// runs again.
			cheAgv1.setCheLastKnownLocPos(dischWi2.getWiToPosition());
			final LocPosition newPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WA0412.1", null, dischWi1.getWiUfv().getBasicLength(), true);
			cheAgv2.setCheLastKnownLocPos(newPosition);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);

			List<WorkInstruction> wiList = new ArrayList<>();
			// The instructions that follow each discharge are decked now, not the discharges
			// themselves.
			wiList.add(dischWi1.getNextWorkInstruction());
			wiList.add(dischWi2.getNextWorkInstruction());

			// The anchor comes from getPositionForTzDecking(dischWi1). If that position, or its
			// bin, is null, a null key is passed on.
			LocPosition anchorPos = TransferZoneDeckerUtils.getPositionForTzDecking(dischWi1);
			AbstractBin anchorBin = null;
			if (anchorPos != null) {
				anchorBin = anchorPos.getPosBin();
			}
			Serializable anchorBinKey = anchorBin != null ? anchorBin.getAbnGkey() : null;

			LOGGER.debug("===== Discharges FF -> WW Block E TZ ROWHIGH =====");
			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// The anchor bin key goes in the fourth argument, where every other call in this suite
			// passes 0.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, anchorBinKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction dischWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
			WorkInstruction dischWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[1]);

			// the TZ positions of the twinned WIs stay as first assigned (WA0431, WA0411)
			assertEquals("WA0431", dischWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
			assertEquals("WA0411", dischWi2.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
		}).throwIfError();
	}

	@Override
	protected boolean isSetupInvoked() {
		return _setupInvokedForTwinsTest;
	}	// to have own test blocks

	@Override
	protected void setSetupInvoked(boolean inSetupInvoked) {
		_setupInvokedForTwinsTest = inSetupInvoked;
	}

	@Override
	protected void createAllBlocksForTZDeckingTests() { // do same as parent but also one more tz block attached to asc block
		// The parent's blocks come first. The calls below then find or create this suite's pairs:
		// WA, WD and WE get ROWHIGH and LA, WB, WC, WF and WG get ROWLOW, matching the RowHigh and
		// RowLow in the test names.
		super.createAllBlocksForTZDeckingTests();

		// attach additional TZ LA to the asc block of WA
		DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "WA", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
		// LA is attached to the ASC block returned for 0ACMP, so WA and LA serve the same ASC
		// block. The tests steer between them with the WS move-kind flag or by temp-blocking WA's
		// last row.
		findOrCreateAdditionalTZ(blTzPair._ascBlock, "LA", 1, 1, 2, 5, TZBlockAssociationEnum.ROWLOW);

		DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 3, 5, 4, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
		DeckingTestUtils.findOrCreateAscBlocks("0CCMP", "WC", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
		DeckingTestUtils.findOrCreateAscBlocks("0DCMP", "WD", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
		DeckingTestUtils.findOrCreateAscBlocks("0ECMP", "WE", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWHIGH, false);
		DeckingTestUtils.findOrCreateAscBlocks("0FCMP", "WF", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
		DeckingTestUtils.findOrCreateAscBlocks("0GCMP", "WG", 3, 5, 2, 5, END_TZ_ROWS_START_AT, false, TZBlockAssociationEnum.ROWLOW, false);
		// A BizViolation from the bollard layout is logged under the DeckingTestUtils logger name
		// and not rethrown, so block set-up carries on.
		try {
			ControlTestUtils.layoutYardWithBollards();
		} catch (BizViolation e) {
			Logger.getLogger(DeckingTestUtils.class.getName()).error(e.getMessage());
		}
	}

	@Override
	protected String getYardModelCode() {
		return YARD_MODEL_CODE;
	}

}
