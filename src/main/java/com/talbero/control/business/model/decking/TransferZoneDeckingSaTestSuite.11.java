package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Decking tests for a straddle-served end transfer zone ("WM") attached ROWHIGH to the ASC block
 * "0MCMP". AGVs dual-cycle through it: each one carries a discharge and then a load.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);
	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;
	private Long _wiKey4;
	private Long _wiOtherKey;
	private long _che1Key;
	private long _che2Key;

	/**
	 * AGV1 takes work instructions 1 (discharge) and 2 (load), and AGV2 takes 3 (discharge) and 4
	 * (load). The expected TZ bins are W021003 and W021005 for AGV1, and W022005 and W022003 for
	 * AGV2. Each step runs in its own transaction, so later steps reload entities by the keys
	 * stored in fields.
	 */
	public void testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ() throws Exception {

		final String equipmentId1 = "TEST0M01";
		final String equipmentId2 = "TEST0M02";
		final String equipmentId3 = "TEST0M03";
		final String equipmentId4 = "TEST0M04";

		// Kill any long lost equipment
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// The same equipment ids are reused on every run, so units left over from an earlier run
		// are purged first.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
			}
		});
		assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 0", msg.containsMessage());

		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		try {
			// ASC and TZ Blocks
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					// If the helper gave no ROWHIGH association, rebuild it against the level-1
					// yard model after clearing every association of the ASC block.
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						assert(yardModel != null);

						TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}

					// Purge the column-side associations
					List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(blTzPair._ascBlock.getAbnGkey());
					// Only the ROWHIGH association may remain; a column-side TZ would give the
					// decking a different transfer zone to choose.
					for (TransferZoneAssociation association : tzAssociations) {
						if (TZBlockAssociationEnum.COLLOW.equals(association.getTzaLocation()) ||
								TZBlockAssociationEnum.COLHIGH.equals(association.getTzaLocation())) {
							_hibernateApi.delete(association);
						}
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 1", msg.containsMessage());

			// Initialize the TZ block stack statuses
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					ControlTestUtils.initializeStackStatusForBlock("WM");
					// The TZ block must accept this move kind, or no transfer work instruction can
					// be placed in it.
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 2", msg.containsMessage());

			// TZ rack statuses
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 3", msg.containsMessage());

			// work instruction #1
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {

				@Override
				protected void doInTransaction() {
					// A BizViolation here is only logged. The later steps rely on every key below
					// being set.
					try {
						// Discharge
						WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.01.82", "0011.1", equipmentId1, null, "0M", Boolean.FALSE);
						assertNotNull(dischWi1);
						// Both discharges are marked as already being carried.
						dischWi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey1 = (Long) dischWi1.getPrimaryKey();

						// work instruction #2
						// Load
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0M", Boolean.FALSE);
						assertNotNull(loadWi2);
						_wiKey2 = (Long) loadWi2.getPrimaryKey();

						// work instruction #3
						// Discharge
						WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.03.82", "0013.1", equipmentId3, null, "0M", Boolean.FALSE);
						assertNotNull(dischWi3);
						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						_wiKey3 = (Long) dischWi3.getPrimaryKey();

						dischWi3.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
						// Only the third discharge's unit is given the TRANSFER_DIRECT stowage
						// type; its transfer request below is also the synchronous one.
						dischWi3.getWiUfv().setFieldValue(
								InventoryField.UFV_YARD_STOWAGE_TYPE,
								YardStowRqmntEnum.TRANSFER_DIRECT);


						// work instruction #4
						// Load
						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId4, null, "0M", Boolean.FALSE);
						assertNotNull(loadWi4);
						_wiKey4 = (Long) loadWi4.getPrimaryKey();

						Che theAGV1 = ControlTestUtils.initAhtChe("AGVFORDSS1", CheKindEnum.AGV);
						// Both AGVs are set to the FULL lift status before any transfer work
						// instruction is requested for them.
						theAGV1.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV1);
						_che1Key = (Long) theAGV1.getPrimaryKey();

						Che theAGV2 = ControlTestUtils.initAhtChe("AGVFORDSS2", CheKindEnum.AGV);
						theAGV2.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);
						assertNotNull(theAGV2);
						_che2Key = (Long) theAGV2.getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 4", msg.containsMessage());

			// Shared by all four transfer requests. It is cleared before the second, third and
			// fourth requests, so each check sees only the reservations from its own call.
			final List <QueueJob> updatedReservations = new ArrayList<QueueJob>();

			// create the first transfer work instruction
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						// The window opens 600000 ms (10 min) from now and closes at 1020000 ms
						// (17 min), so it is 7 minutes wide. AGV1's two requests use this same
						// window.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600000),
								new Date(ArgoUtils.timeNowMillis() + 1020000));

						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

						Che theAGV1 = Che.hydrate(_che1Key);

						// The discharge is requested as an asynchronous transfer (false). The
						// loads further down use the undefined transfer type.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(dischWi1), timeWindow,
								updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null,
								theAGV1, QueueJob.JobUrgency.UNDEFINED);

						// This is the first reservation in the TZ, so no existing reservation
						// should be updated.
						TestCase.assertTrue(updatedReservations.isEmpty());  // we should have no updated reservations

						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// This checks the discharge work instruction itself, not the returned one:
						// it must now point at TZ bin W021003.
						assertEquals("W021003", dischWi1.getWiPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 5", msg.containsMessage());

			// Send the work instruction to the che
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

						Che theAGV1 = Che.hydrate(_che1Key);

						// Assigning work instruction 1 to AGV1 makes its TZ slot taken before the
						// load is decked.
						findOrCreateWorkAssignment(theAGV1, dischWi1, false, true);

						// TZ decking locks left by the first decking are purged. The next request
						// takes a new lock, which the step after it checks.
						ControlTestUtils.purgeAllLocks(LockTypeEnum.TZ_DECKING);


					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 6", msg.containsMessage());

			// create the second transfer work instruction
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);

						updatedReservations.clear();

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 600000),
								new Date(ArgoUtils.timeNowMillis() + 1020000));
						Che theAGV1 = Che.hydrate(_che1Key);

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi2), timeWindow,
								updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
								theAGV1, QueueJob.JobUrgency.UNDEFINED);

						WorkInstruction tzWi  = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// AGV1's load is expected in W021005, next to its discharge slot W021003.
						assertEquals("W021005", tzWi.getWiPosition().getPosBin().getAbnName());
						// Keep the end TZ work instruction for the next step
						_wiOtherKey = (Long) tzWi.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			}
			);
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 7", msg.containsMessage());

			// Make end TZ wi1 ready to be chosen
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// These values make the load's TZ work instruction imminent, definite, planned
					// and dispatchable, with move number 1.0. It is then a live candidate while
					// AGV2's moves are decked.
					WorkInstruction tzWi = WorkInstruction.hydrate(_wiOtherKey);
					tzWi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
					tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
					tzWi.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
					tzWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
					tzWi.setFieldValue(MovesField.WI_EC_STATE_DISPATCH, true);

					// The TZ decking lock must be held on the TZ block
					boolean isLocked = ControlTestUtils.lockExists(LockTypeEnum.TZ_DECKING, blTzPair._tzBlock.getAbnName());
					// The lock must still exist after the second request; only the earlier locks
					// were purged.
					assertTrue(isLocked);
				}
			}
			);
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 1", msg.containsMessage());

			// create the third work transfer instruction
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);

						updatedReservations.clear();

						// The window runs from 420000 ms (7 min) to 720000 ms (12 min), so it is 5
						// minutes wide. It opens before AGV1's window does. AGV2's two requests
						// share it.
						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 420000),
								new Date(ArgoUtils.timeNowMillis() + 720000));
						Che theAGV2 = Che.hydrate(_che2Key);
						// This is the only synchronous transfer request (true) in the test.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(dischWi3), timeWindow,
								updatedReservations, 0, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null,
								theAGV2, QueueJob.JobUrgency.UNDEFINED);

						TestCase.assertTrue(updatedReservations.isEmpty());  // we should have no updated reservations
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// As with the first discharge, the discharge work instruction itself is
						// checked; it must land in W022005.
						assertEquals("W022005", dischWi3.getWiPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 8", msg.containsMessage());

			// Send the 3rd cycle's work instruction to the che2
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try{
						Che theAGV2 = Che.hydrate(_che2Key);
						WorkInstruction dischWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
						// Assigning work instruction 3 to AGV2 makes its slot taken before its
						// load is decked.
						findOrCreateWorkAssignment(theAGV2, dischWi3, false, true);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 9", msg.containsMessage());

			// Create a transfer work instruction for the 4th cycle
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {

						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
						Che theAGV2 = Che.hydrate(_che2Key);
						updatedReservations.clear();

						QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 420000),
								new Date(ArgoUtils.timeNowMillis() + 720000));
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi4), timeWindow,
								updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null,
								theAGV2, QueueJob.JobUrgency.UNDEFINED);

						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						// AGV2's load is expected in W022003. The order is the reverse of AGV1's
						// pair: here the discharge took ...005 and the load ...003.
						assertEquals("W022003", tzWi.getWiPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: 10", msg.containsMessage());

		} finally {
			// clean up
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionForDualCyclingStraddleTZ: finally", msg.containsMessage());
		}
	}

}
