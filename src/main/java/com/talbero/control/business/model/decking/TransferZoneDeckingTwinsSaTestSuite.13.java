package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Decks twinned load containers into the wheeled transfer zone "WC" of block "0CCMP", then checks
 * where REFINE re-decking puts each twin once its partner has already landed.
 */
public class TransferZoneDeckingTwinsSaTestSuite extends BaseTzDeckingTestCase{

	/**
	 * Entity keys carry state from one transaction to the next, since every pt.invoke opens a
	 * fresh transaction and entities are reloaded by key.
	 */
	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;
	private Long _wiKey4;
	private Long _ufvKey1;
	private Long _ufvKey2;
	private Long _ufvKey3;
	private Long _ufvKey4;
	private long _cheAscKey;

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingTwinsSaTestSuite.class);
	private final AscTasks _ascTasks = new AscTasks();

	/**
	 * Every step runs in its own transaction, followed by an assertion that the message collector
	 * holds no messages.
	 */
	public void testCreateOutboundTransferZoneOpportunisticTwinWorkInstruction3() throws BizViolation {

		final String equipmentId1 = "TTST0C01";
		final String equipmentId2 = "TEST0C02";
		final String equipmentId3 = "TEST0C03";
		final String equipmentId4 = "TEST0C04";
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		try {
			// One user context is used for every transaction, so all of them work in the same yard
			// scope.
			final UserContext userContextAtYrd111 = getTestUserContextAtYrd1111();

			PersistenceTemplate pt = new PersistenceTemplate(userContextAtYrd111);
			MessageCollector msg;
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					//Clean any existing unit with same id
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());


			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP",
							YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils
							.findOrCreateStackBlock("WC",
									YardTestUtils.getDefaultWheeledTZBlockFieldChanges());


					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock,
							TZBlockAssociationEnum.ROWHIGH);
					// The association is only rebuilt when no ROWHIGH one exists, and other
					// associations of the block are cleared first.
					if(tza == null){
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						// The yard model is taken from the block's ancestor bin at level 1 and
						// passed to the association.
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						assert (yardModel != null);
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// initialize stack status of the transfer zone block
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					// Stack status of "WC" is initialized before move kinds are allowed, and
					// before any slot is looked up.
					ControlTestUtils.initializeStackStatusForBlock("WC");
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// set TP rack statuses and temp-block the first column of the transfer zone
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
					// The whole stack status range of the block is purged in the next transaction,
					// so the rack statuses are set again there after the purge.
					setTPRackStatusesForWholeEndTZRow("WC", "04");
					YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock,
							blTzPair._tzBlock.getMinRow(),
							blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(),
							blTzPair._tzBlock.getMinColumn(),
							StackStatusUtils.getStatusCharsForTempBlocked("      D",true));
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Moves and history from earlier runs are removed before positions are chosen,
					// so old work instructions cannot hold transfer zone slots.
					purgeMovesAndHistory();
					YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,blTzPair._tzBlock.getMinRow(),
							blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(),
							blTzPair._tzBlock.getMaxColumn());

					// This must follow the purge above, which cleared the full row and column
					// range, including these rack statuses and the temp block just set.
					setTPRackStatusesForWholeEndTZRow("WC","04");
					// Move kinds are invalidated for only the last two rows (maxRow-1 to maxRow)
					// across every column.
					invalidateMoveKindsForTzRange(blTzPair._tzBlock,
							blTzPair._tzBlock.getMaxRow()-1,
							blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(),
							blTzPair._tzBlock.getMaxColumn());
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// create two load WorkInstructions in the same row
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					try {
						// create and twin up two WorkInstructions
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.1",
								_qcCheKey, "0033.1", equipmentId1, null, "0C",Boolean.TRUE);
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.1",
								_qcCheKey, "0034.1", equipmentId2, null, "0C",Boolean.TRUE);

						loadWi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
						loadWi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
						loadWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);
						loadWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

						_wiKey1 = (Long) loadWi1.getPrimaryKey();
						_wiKey2 = (Long) loadWi2.getPrimaryKey();

						// The plans are twinned after the keys are read, so the next transaction
						// finds both work instructions as a twin pair.
						ControlTestUtils.twinUpPlans(loadWi1, loadWi2);

						_ufvKey1 = (Long) loadWi1.getWiUfv().getPrimaryKey();
						_ufvKey2 = (Long) loadWi2.getWiUfv().getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// find or create the transfer WorkInstructions for the twin
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey1);
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey2);

						// pass both twinned WorkInstructions
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);
						wiList.add(loadWi2);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Both twins go into one request, and the results come back in the same
						// order as wiList: index 0 for the first unit, index 1 for the second.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, null, updatedReservations, 0,
								QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,
								QueueJob.JobUrgency.UNDEFINED);
						// get(0) and get(1) assume the call returned one transfer instruction per
						// twin; a shorter list ends the test with an exception.
						WorkInstruction ascWi = tzWiList.get(0);
						assertEquals("WC0411", ascWi.getWiToPosition().getPosBin().getAbnName());

						// Only the first twin's transfer move is marked definite; the second is
						// left open so REFINE can revisit it later.
						ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

						ascWi = tzWiList.get(1);
						assertEquals("WC0431", ascWi.getWiToPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			//Create ASC for this row
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
					PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
					Che cheAsc1 = findOrCreateAscAssignZones("AGV_BLOCK_1C", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
					// The ASC is set to WORKING here, before any work assignment is made for it in
					// later transactions.
					cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
					_cheAscKey = (Long) cheAsc1.getPrimaryKey();
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// Now that we have a Che
			// create a work assignment for the move
			// Advance ASC work assignments so 1st one is DROPed off
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						Che cheAsc1 = Che.hydrate(_cheAscKey);
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey1);
						// The next work instruction of the unit is the transfer move created
						// above, and it is given to the ASC here.
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();
						findOrCreateWorkAssignment(cheAsc1, ascWi);

						// Lifted must be processed before landed; after landing, the unit's last
						// known position must be the slot it was planned to.
						_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
						_ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);

						assertEquals("WC0411", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
						assertEquals("WC0411", ascWi.getWiFromPosition().getPosBin().getAbnName());
						assertEquals("WC0411", ascWi.getWiToPosition().getPosBin().getAbnName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// refine the transfer WorkInstruction of the second twin
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey2);
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// The first twin has already landed at WC0411, so the second twin is
						// refined on its own and should keep WC0431.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(ascWi),
								null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false,
								TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
						ascWi = tzWiList.get(0);
						assertEquals("WC0431", ascWi.getWiToPosition().getPosBin().getAbnName());


					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// create two more load WorkInstructions
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					try {
						// The move-kind flag is set again before the second pair of units is
						// created.
						setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

						WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00103.2",
								_qcCheKey, "0033.2", equipmentId3, null, "0C",Boolean.TRUE);
						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "B00303.2",
								_qcCheKey, "0034.2", equipmentId4, null, "0C",Boolean.TRUE);

						// This container record is looked up or created for the fourth unit only,
						// before it is twinned with the third.
						Container.findOrCreateContainer(equipmentId4, "T20", DataSourceEnum.TESTING);

						loadWi3.updateWiDoorDirection(DoorDirectionEnum.AFT);
						loadWi4.updateWiDoorDirection(DoorDirectionEnum.AFT);
						// The current door direction of these units is UNKNOWN, whereas the first
						// pair was EAST.
						loadWi3.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);
						loadWi4.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.UNKNOWN);

						_wiKey3 = (Long) loadWi3.getPrimaryKey();
						_wiKey4 = (Long) loadWi4.getPrimaryKey();

						_ufvKey3 = (Long) loadWi3.getWiUfv().getPrimaryKey();
						_ufvKey4 = (Long) loadWi4.getWiUfv().getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// find or create the transfer WorkInstruction for the third unit, then twin it with the fourth
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey3);
						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(
								WorkInstruction.class, _wiKey4);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						// Only the third unit is passed here, so its slot (WC0432) is chosen
						// before it has a twin; the twinning comes next.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi3),
								null, updatedReservations, 0,
								QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null,
								QueueJob.JobUrgency.UNDEFINED);
						WorkInstruction ascWi = tzWiList.get(0);
						assertEquals("WC0432", ascWi.getWiToPosition().getPosBin().getAbnName());

						ascWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

						// The third and fourth plans are twinned only after the third unit's
						// transfer move exists, so the fourth has no transfer slot yet.
						ControlTestUtils.twinUpPlans(loadWi3, loadWi4);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			//Advance ASC work assignments so the third unit is DROPed off
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						Che cheAsc1 = Che.hydrate(_cheAscKey);
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey3);
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();
						findOrCreateWorkAssignment(cheAsc1, ascWi);

						_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());
						_ascTasks.processAscContainerLanded(ascWi.getWiCheWorkAssignment(), null, null);
						// After landing, the third unit must stand at the slot it was planned to.
						assertEquals("WC0432", theUfv.getUfvLastKnownPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

			// refine the transfer WorkInstruction of the fourth unit
			pt = new PersistenceTemplate(userContextAtYrd111);
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class,_ufvKey4);
						WorkInstruction ascWi = theUfv.getNextWorkInstruction();

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(ascWi),
								null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false,
								TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
						ascWi = tzWiList.get(0);
						// REFINE places the fourth unit at WC0452, not beside its twin's slot
						// WC0432.
						assertEquals("WC0452", ascWi.getWiToPosition().getPosBin().getAbnName());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(userContextAtYrd111), msg.containsMessage());

		}
		finally {
			// The units are purged even when an assertion fails, so the same equipment ids can be
			// reused on the next run.
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					//Clean any existing unit with same id
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
				}
			});
			assertFalse("Not expecting any error, but received: "
					+ msg.toLoggableString(getTestUserContextAtYrd1111()), msg.containsMessage());
		}
	}


}
