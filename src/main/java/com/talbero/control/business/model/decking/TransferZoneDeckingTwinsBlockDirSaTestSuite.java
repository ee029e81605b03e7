package com.talbero.control.business.model.decking;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Transfer zone decking tests for twin work instructions with differing door directions.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

	private static final String UFV_PREFIX = "TEST";
	private static final String BLOCK_PREFIXA = "0A";
	private static final String BLOCK_PREFIXB = "0B";
	private static final String BLOCK_PREFIXC = "0C";
	private static final String BLOCK_PREFIXD = "0D";
	private static final String BLOCK_PREFIXE = "0E";
	private static final String BLOCK_PREFIXF = "0F";
	private static final String BLOCK_PREFIXG = "0G";
	private static final String TZ_WS_NAMEA = "WA";
	private static final String TZ_LS_NAMEA = "LA";
	private static final String TZ_WS_NAMEB = "WB";
	private static final String TZ_WS_NAMEC = "WC";
	private static final String TZ_WS_NAMED = "WD";
	private static final String TZ_WS_NAMEE = "WE";
	private static final String TZ_WS_NAMEF = "WF";
	private static final String TZ_WS_NAMEG = "WG";

	public TransferZoneDeckingTwinsBlockDirSaTestSuite(String inS) {
		super(inS);
	}

	public static Test suite() {
		return new TestSuite(TransferZoneDeckingTwinsBlockDirSaTestSuite.class);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();

		Logger.getLogger(TransferZoneDeckingTwinsBlockDirSaTestSuite.class.getName()).setLevel(Level.DEBUG);
	}

	/**
	 * Two load work instructions from the same slot and yard position, with the unit and work
	 * instruction door set EAST for one and WEST for the other, decked through the overload
	 * without the trailing flag. Expected result: the first unit is decked into lane WA and the
	 * second keeps its yard position.
	 */
	public void testTwinLoadDifferentDoorDir() throws Exception {
		try {
			// With these prefixes the ids are "TEST" + "0A" + "01" = "TEST0A01" and "TEST0A02".
			final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXA + "01";
			final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXA + "02";

			// Each session commits on its own, so later sessions reload work instructions by key
			// rather than reusing these entities.
			sessionForYard1111().invokeRunnable(() -> {
				ControlTestUtils.purgeAllEcEvents();
				// find or create stack block
				FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
				StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAMEA, fieldChanges);
				// Only WA takes transfers here. LA is excluded below and re-enabled in the finally
				// block, so a failing test does not leave it disabled for the suite.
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
				WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, BLOCK_PREFIXA, true);
				assertNotNull(loadWi1);

				// The unit door and the work instruction door are both set, so the two work
				// instructions differ in both.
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
				// This overload has no trailing boolean. The expected positions differ from the
				// same-lane test, which passes false.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

			}).throwIfError();

			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				// The from-position of the unit's last work instruction shows where decking placed
				// it before the load.
				assertEquals("WA0411", loadWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

				WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				// "0A0011" is the block prefix followed by the "0011" position given on creation,
				// so the second unit got no transfer slot.
				assertEquals("0A0011", loadWi2.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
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
	 * Same setup as the first load test, but decking passes a trailing false. Both units are then
	 * expected in lane WA, at different bins.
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
				// The trailing false is the only input that differs from
				// testTwinLoadDifferentDoorDir.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
						null, null, QueueJob.JobUrgency.UNDEFINED, false);

			}).throwIfError();

			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
				assertEquals("WA0431", loadWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

				WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkeys[1]);
				// The second unit now takes WA0411, the bin the first unit got in the other load
				// test.
				assertEquals("WA0411", loadWi2.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());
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
	 * Two twinned discharge work instructions with the same WEST work instruction door but FWD and
	 * AFT unit doors, decked into a transfer zone marked discharge only.
	 */
	public void testTwinDischargeDifferentDoorDirGroundedTz() {
		try {
			final String equipmentId1 = UFV_PREFIX + BLOCK_PREFIXA + "01";
			final String equipmentId2 = UFV_PREFIX + BLOCK_PREFIXA + "02";

			sessionForYard1111().invokeRunnable(() -> {
				// Moves, events and both units are purged first, so the units are created fresh by
				// the plan step below.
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
				// Move kinds are allowed only after the status range is written, so the zone is
				// never open for transfers without the discharge-only marking.
				setWSMoveKindAllowedForTZ(tzBlock, true);
			}).throwIfError();

			//Create discharge plans
			final Serializable[] wiGkeys = new Serializable[2];
			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00100.1", "0011.1", equipmentId1, null, BLOCK_PREFIXA, true);
				WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "B00300.1", "0013.1", equipmentId2, null, BLOCK_PREFIXA, true);

				// The plans are twinned before the door directions are set.
				ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

				dischWi1.updateWiDoorDirection(DoorDirectionEnum.WEST);
				dischWi2.updateWiDoorDirection(DoorDirectionEnum.WEST);
				dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
				dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

				// The primary key is stored here, while the load tests store getWiGkey. Both are
				// passed to the same load by key.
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
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
						null, null, QueueJob.JobUrgency.UNDEFINED);

				// Decking these twins is expected to create no queue reservations.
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
	 * Same as testTwinDischargeDifferentDoorDirGroundedTz except for the trailing false passed to
	 * decking. It expects separate WA bins instead of the shared "FDEC".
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
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
						null, null, QueueJob.JobUrgency.UNDEFINED, false);

				assertTrue(updatedReservations.isEmpty());

				// The twins go to two different bins in lane WA, WA0411 and WA0431, despite being
				// twinned.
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

}
