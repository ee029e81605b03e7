package com.talbero.control.business.model.decking;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Runs one long scenario through findOrCreateRequiredTransferWorkInstruction for a twin pair of
 * discharges. Fields such as _controlManager, _vesselVisitKey and _hibernateApi, and helpers such
 * as purgeMovesAndHistory, are not declared here and so come from BaseTzDeckingTestCase. Each case
 * builds fresh work instructions, reloads them in a new session, runs the transfer, and asserts
 * which transfer zone bin each twin gets. The cases share the database, so their order matters.
 */
public class TransferZoneDeckingTwinsBlockDirSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);

	/**
	 * Test that twin work instructions have correct twin flip assignments depending on block direction.
	 * @throws Exception - if test fails
	 */
	public void testCreateInboundEndTransferZoneTwinWorkInstructionsConsiderBlockDirection() throws Exception {

		// The same two equipment ids are used in every case. purgeMovesAndHistory runs between
		// cases before the discharges are created again under these ids.
		final String equipmentId1 = "TEST0A01";
		final String equipmentId2 = "TEST0A02";
		startHibernateAtYard1111();

		ControlTestUtils.purgeAllEcEvents();
		Che qcChe = ControlTestUtils.initQcChe("QC011", "QC01TZ", false);
		// Only the key is kept. qcChe belongs to the session that ends below, and every later
		// create call takes the key.
		Serializable qcCheKey = qcChe.getPrimaryKey();

		//Create blocks
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		// The ASC block and both transfer zones are given the same direction. Every expected bin
		// up to the WEST section below depends on this being EAST.
		FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", fieldChanges);
		fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
		fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", fieldChanges);
		// LA is created from the same wheeled-TZ field changes as WA. The two zones differ only by
		// name and by the WS setting made below.
		StackBlock additionalTz = YardTestUtils.findOrCreateStackBlock("LA", fieldChanges);
		//Initialize stack status
		YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
		YardTestUtils.initializeStackStatusForBlock(additionalTz);
		//Set WS as an allowed move kind for the wheeled TZ only
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		setWSMoveKindAllowedForTZ(additionalTz, false);
		endHibernate();

		startHibernateAtYard1111();

		// The two discharges differ only by vessel slot and the second position argument. Block
		// "0A" and the trailing flag are the same for both.
		WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

		assertNotNull(dischWi1);
		assertNotNull(dischWi2);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		// The log labels read as current door direction -> work instruction door direction. This
		// case is FF -> EE: the WIs get EAST and the units' current door is FWD.
		dischWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.EAST);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		// Keys are taken before the session ends. The entities are then reloaded in a later
		// session, so the transfer call sees committed state rather than the objects built here.
		Serializable wi1Key = dischWi1.getPrimaryKey();
		Serializable wi2Key = dischWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();
		endHibernate();
		startHibernateAtYard1111();
		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();		
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		// Output list filled by the transfer call. Every case in this test expects it to stay
		// empty.
		List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

		// FF ===== Discharges; blocks are EAST; only WHEELED TZ allowed move kinds include WORKSPACE
		LOGGER.debug("===== Discharges FF -> EE Block E TZ ROWHIGH =====");
		// The undefined transfer type request and JobUrgency.UNDEFINED are used for every
		// _controlManager call in this test.
		_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
				updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// EAST block: EE and FF give wi1 WA0431 and wi2 WA0411, while WW and AA give the reverse.
		// So FWD behaves like the block direction and AFT like its opposite.
		assertEquals("WA0431", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0411", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		// Moves are purged in their own committed session before the next pair is created, so the
		// new pair can be expected in the same two bins again.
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
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// This variant takes no vessel slot. The last flag is true for wi1 and false for wi2.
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

		// Both units are put to the AGV with a FWD door, wi1 in the FWD carry position and wi2 in
		// AFT. With WI doors WEST, the expected bins match the non-AGV WW case.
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
		// EC events created by the platform case are removed here along with the moves.
		ControlTestUtils.purgeAllEcEvents();
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		// Both the WI door and the current door are FWD. The expected bins are the same as in the
		// EE case on this EAST block.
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

		// AFT on an EAST block is expected to give the same assignment as WEST.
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
		assertTrue(updatedReservations.isEmpty());
		// With WS allowed on LA only, the twins go to LA and follow the same flip rule as on WA:
		// EE gives wi1 LA0031.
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
		// Only wi1 has an UNKNOWN current door. The expected bins equal those of the FF -> FF
		// case, so an unknown current door on one twin does not change the flip.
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

		// AFT WI doors on the EAST block put wi1 in LA0011, as WEST does.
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
		assertEquals("LA0011", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0031", dischWi2.getWiPosition().getPosBin().getAbnName());
		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();
		//Reset the rack statuses and give the max row of the additional TZ transfer type D
		setTPRackStatusesForWholeEndTZRow("LA", "00");
		YardTestUtils.purgeStackStatusForRange(additionalTz, additionalTz.getMaxRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn());
		// The status string is passed to StackStatusUtils as it stands and the transfer type is
		// given as 'D'.
		YardTestUtils.findOrCreateStackStatusForRange(additionalTz, additionalTz.getMaxRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn(),
				StackStatusUtils.getStatusCharsTransferType("      D", 'D'));
		endHibernate();

		startHibernateAtYard1111();
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0011.1", equipmentId1, null, "0A", true);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDeckingFromPlatform(_vesselVisitKey, qcCheKey, "0013.1", equipmentId2, null, "0A", false);
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		// Here the current doors differ per unit, EAST on wi1 and WEST on wi2. The log labels this
		// WE.
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);

		wi1Key = dischWi1.getPrimaryKey();
		wi2Key = dischWi2.getPrimaryKey();
		endHibernate();
		startHibernateAtYard1111();

		// This mock is used only for the two calls below, which also switch to the asynchronous
		// transfer type request.
		IControlManager controlManagerNoYardPathCheck = getMockControlManagerNoYardPathCheck();
		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);
		dischWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Key);

		wiList.clear();
		wiList.add(dischWi1);
		wiList.add(dischWi2);

		updatedReservations.clear();

		LOGGER.debug("===== Discharges WE -> AA Block E TZ ROWLOW =====");
		controlManagerNoYardPathCheck.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
																  QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		// Only wi1 is expected in LA. wi2 is expected at 0A0013 and is not decked into the
		// transfer zone.
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("0A0013", dischWi2.getWiPosition().getPosBin().getAbnName());
		endHibernate();
		startHibernateAtYard1111();

		dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Key);

		wiList.clear();
		wiList.add(dischWi1);

		updatedReservations.clear();

		// This is a second pass with only wi1 and the REFINE preference. wi1 is expected to keep
		// LA0031, and no reservations are produced.
		controlManagerNoYardPathCheck.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, 0,
																  QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
		assertTrue(updatedReservations.isEmpty());
		assertEquals("LA0031", dischWi1.getWiPosition().getPosBin().getAbnName());

		// All rows of LA are given a temp-blocked status before the direction changes.
		YardTestUtils.purgeStackStatusForRange(additionalTz, additionalTz.getMinRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn());
		YardTestUtils.findOrCreateStackStatusForRange(additionalTz, additionalTz.getMinRow(), additionalTz.getMaxRow(), additionalTz.getMinColumn(), additionalTz.getMaxColumn(),
				StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
		endHibernate();

		// BLOCKS are WEST

		startHibernateAtYard1111();

		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();
		// From here on, the ASC block and both zones are found or created again with the WEST
		// direction, using the same field-change defaults as before.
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
		// WEST block: EE and AA give wi1 WA0411, while WW and FF give wi1 WA0431. The mapping is
		// mirrored from the EAST block, so FWD again follows the block direction.
		assertEquals("WA0411", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("WA0431", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();

		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// This pair is reloaded and run without twinUpPlans being called on it. The expected bins
		// still follow the mirrored WEST rule.
		dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00100.1", "0011.1", equipmentId1, null, "0A", Boolean.TRUE);
		dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
				_vesselVisitKey, qcCheKey, "B00300.1", "0013.1", equipmentId2, null, "0A", Boolean.TRUE);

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
		// These checks make a missing position or bin fail as an assertion before getAbnName is
		// dereferenced.
		assertNotNull(dischWi1.getWiPosition());
		assertNotNull(dischWi1.getWiPosition().getPosBin());
		// On the WEST block, EE puts wi1 in the LA0011 bin, mirroring the LA0031 that EE gave on
		// the EAST block.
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
		// Same setup and same expectations as the WW case just before.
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

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		// Only wi2 has ANY as its current door. The expected bins equal those of the FF -> FF case
		// on this block.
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
		// AFT on a WEST block gives the same assignment as EAST did on this block: wi1 LA0011.
		assertEquals("LA0011", dischWi1.getWiPosition().getPosBin().getAbnName());
		assertEquals("LA0031", dischWi2.getWiPosition().getPosBin().getAbnName());

		endHibernate();
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// Compared with the previous case, the vessel slots of the two units are swapped and
		// twinUpPlans is not called. The expected bins come out swapped as well: wi1 LA0031.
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
		// A second purge in its own session before the AGV cases.
		purgeMovesAndHistory();
		endHibernate();
		startHibernateAtYard1111();

		// Both discharges use the same slot string and are not twinned here.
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

		// wi1 is put to the AGV in the AFT carry position and wi2 in FWD, both with a FWD door.
		// The expected result is wi1 LA0031 and wi2 LA0011, the reverse of the twinned AFT case
		// without AGV events.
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
		// This last pair is twinned and put to the AGV in the same carry positions as the case
		// above.
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		dischWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

		endHibernate();
		startHibernateAtYard1111();

		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi1.getWiUfv().getPrimaryEqId(), CarryPositionEnum.AFT, DoorDirectionEnum.FWD);
		createEcEventForDischargePutToAgv(ControlTestUtils.initLiftAgvChe("AGVSTB"), dischWi2.getWiUfv().getPrimaryEqId(), CarryPositionEnum.FWD, DoorDirectionEnum.FWD);

		// The session ends after the put-to-AGV events are created. No transfer call or assertion
		// follows for this pair.
		endHibernate();
	}

}
