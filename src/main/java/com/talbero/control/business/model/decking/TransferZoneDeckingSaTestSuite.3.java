package com.talbero.control.business.model.decking;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Test methods are reached by JUnit through reflection, not by direct calls.
 */
@SuppressWarnings("UnusedDeclaration")
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

	/**
	 * Primary keys of load orders created in one transaction and reloaded by key in a later one.
	 */
	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;

	/**
	 * Three single-load rounds (plans at rows 21, 22, 23), then a twin-load round. Each round
	 * expects the load decked at W0212 and exactly one other reservation in that column shifted to
	 * the window end or later.
	 */
	public void testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations() throws Exception {

		final String equipmentId1 = "TEST0I01";
		final String equipmentId2 = "TEST0I02";
		final String equipmentId3 = "TEST0I03";

		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		final DeckingTestUtils.BlockTZPair blTzPairOther = new DeckingTestUtils.BlockTZPair();

		// Column arrays handed to the plan setup for the planned-to-TZ and already-at-TZ
		// containers.
		final long[] plannedToTzColumns = new long[]{1L, 1L};
		final long[] posAtTzColumns = new long[]{1L};

		final String[] containerIDs = {"TESTTOTZ001", "TESTTOTZ002", "TESTATTZ003"};

		try {

			// Each invoke runs its own transaction. Entities are not carried across callbacks;
			// keys are kept in fields and reloaded.
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Purge the containers.
					for (String cntrId : containerIDs) {
						// Purged first so leftovers from an earlier aborted run do not affect the
						// setup.
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");

					// Find-or-create, so reruns reuse the same blocks instead of adding new ones.
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					// Create the TZ association if the block has none; purge any stale ones first.
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(
							blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					// This yard model, taken from the first ASC block, is also used for the second
					// pair's association below.
					YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
					// A Java assert, checked only when the JVM runs with assertions enabled.
					assert yardModel != null;
					// An existing ROWHIGH association is kept as it is; other associations are
					// purged only when none is found.
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock); 
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}

					blTzPairOther._ascBlock = YardTestUtils.findOrCreateStackBlock("0KCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPairOther._tzBlock = YardTestUtils.findOrCreateStackBlock("WK", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					
					// Create the TZ association if the block has none; purge any stale ones first.
					tza = TransferZoneAssociation.findTzAssociationForStowBlock(
							blTzPairOther._ascBlock, TZBlockAssociationEnum.ROWHIGH);
					if (tza == null) {
						YardTestUtils.purgeAllTZAssociations(blTzPairOther._ascBlock); 
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, blTzPairOther._ascBlock, blTzPairOther._tzBlock, null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
					}
				}
			});
			// Checked after invoke returns, so messages raised anywhere in the transaction fail
			// the step.
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 1", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Set the block status to allowing moves
					ControlTestUtils.initializeStackStatusForBlock("WI");
					ControlTestUtils.initializeStackStatusForBlock("WK");

					// Make the TZ block accepting
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
					setWSMoveKindAllowedForTZ(blTzPairOther._tzBlock, true);
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 2", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// Add plans for the three containers at row 21
						addPlansToContainersForTZDeckingTest(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 21L,
								"AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
						// Add three inbound reservations
						add3InboundTzReservations(blTzPair._ascBlock, blTzPair._tzBlock, blTzPairOther._tzBlock, 21);
						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn()+2, blTzPair._tzBlock.getMaxColumn());
						// Completed reservation records for rows 21 and 22
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);
					} catch (BizViolation inBizViolation) {
						// The violation is logged and not rethrown, so the transaction goes on and
						// the step is judged by the message check after invoke.
						LOGGER.error(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 3", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// Add a container load order
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(loadWi1);
						
						// Overwritten in every round; only the latest load order's key is kept.
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 4", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {

						// Reloaded by key because the instance from the previous transaction is
						// not reused here.
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);		
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						// Window runs from now + 25 min (25 * 60 * 1000 = 1,500,000 ms) to now +
						// 35 min (2,100,000 ms), about 10 minutes wide. The clock is read twice,
						// so the width can exceed 600,000 ms by a few ms. The products fit in an
						// int before being added to the long.
						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						// updatedReservations is filled by this call, which is why it starts empty
						// and is only read afterwards.
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Looking for W0212 to be decked
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						// The six updated reservations are fixed by the setup in the preceding
						// transactions; a change there changes this count.
						assertEquals(6L, updatedReservations.size());

						int countShiftedJobsThisTP = 0;
						// The decked bin is downcast to a YardStack so its column index can be
						// compared with each job's stack.
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						// Exactly one other job in the decked column must start at or after the
						// window end.
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 5 " + msg.getMessages(), msg.containsMessage());

			// Clears the previous round's moves and units so the next round's reservations start
			// from a known state.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@SuppressWarnings("unchecked")
				protected void doInTransaction() {
					// Cleanup
					purgeMovesAndHistory();
					for (String cntrId : containerIDs) {
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
					purgeUnitsReferencingBins(blTzPair._tzBlock, blTzPairOther._tzBlock, 22);
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: purge 1", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// Completed reservation records for rows 21 and 22 are repopulated after
						// the purge, before the row 22 plans are added.
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);
						// Add plans for the three containers at row 22
						addPlansToContainersForTZDeckingTest
								(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 22L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
						// Add three inbound reservations
						add3InboundTzReservations(blTzPair._ascBlock, blTzPair._tzBlock, blTzPairOther._tzBlock, 22);
						// Disable move kinds on all rows but the first
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn() + 2, blTzPair._tzBlock.getMaxColumn());
						// Removes the previous round's unit before a load order for the same
						// equipment id is created again in the next transaction.
						InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 6", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Add a container load order
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(loadWi1);
						
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 7", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);		
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Looking for W0212 to be decked
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						assertEquals(6L, updatedReservations.size());

						int countShiftedJobsThisTP = 0;
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

						wiList.clear();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 8", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@SuppressWarnings("unchecked")
				protected void doInTransaction() {
					// Cleanup
					purgeMovesAndHistory();
					// Unlike the first cleanup, this one also purges AHTs and ASCs before the row
					// 23 round.
					ControlTestUtils.purgeAllAhts();
					ControlTestUtils.purgeAllAscs();
					for (String cntrId : containerIDs) {
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
					purgeUnitsReferencingBins(blTzPair._tzBlock, blTzPairOther._tzBlock, 22);
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: purge 2", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);
						// Add plans for the three containers at row 23
						addPlansToContainersForTZDeckingTest
								(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 23L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns);
						purgeUnitsReferencingBins(blTzPair._tzBlock, blTzPairOther._tzBlock, 23);
						// Add three inbound reservations
						add3InboundTzReservations(blTzPair._ascBlock, blTzPair._tzBlock, blTzPairOther._tzBlock, 23);
						// Disable move kinds on all rows but the first
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn() + 2, blTzPair._tzBlock.getMaxColumn());
						InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 9", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Add a container load order
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking
								(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
						assertNotNull(loadWi1);
						
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 10", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);		
						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi1);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Looking for W0212 to be decked
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						int countShiftedJobsThisTP = 0;
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

						wiList.clear();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 11", msg.containsMessage());

			// Twin pair: both orders use the twin flag, forward door direction and are twinned
			// together before transfer decking.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Add twin container load orders
					try {
						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId2, null, "0I", true);
						WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId3, null, "0I", true);
						assertNotNull(loadWi2);
						assertNotNull(loadWi3);
						
						loadWi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
						loadWi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
						
						ControlTestUtils.twinUpPlans(loadWi2, loadWi3);
						
						_wiKey2 = (Long) loadWi2.getPrimaryKey();
						_wiKey3 = (Long) loadWi3.getPrimaryKey();
						
						// Allow vessel loads on the first two rows
						allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow()+1,
								blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), Collections.singletonList(WiMoveKindEnum.VeslLoad));

						// Disable move kinds from the third column on
						invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
								blTzPair._tzBlock.getMinColumn()+2, blTzPair._tzBlock.getMaxColumn());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 12", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);

						List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
						wiList.add(loadWi2);
						wiList.add(loadWi3);

						Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        updatedReservations.clear();

						QueueTimeWindow timeWindow = new QueueTimeWindow(
								new Date(ArgoUtils.timeNowMillis() + 25 * 60 * 1000),
								new Date(ArgoUtils.timeNowMillis() + 35 * 60 * 1000));

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
								wiList, timeWindow, updatedReservations,
								0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// The twin pair yields two transfer orders: the first is expected at
						// W0222, the second at W0212.
						WorkInstruction tzWi = tzWiList.get(0);
						assertEquals("W0222", tzWi.getWiPosition().getPosBin().getAbnName());
						tzWi = tzWiList.get(1);
						assertEquals("W0212", tzWi.getWiPosition().getPosBin().getAbnName());

						assertEquals(6L, updatedReservations.size());

						int countShiftedJobsThisTP = 0;
						// tzWi was reassigned to the second entry above, so the column counted
						// below is the W0212 stack, not W0222.
						YardStack deckedTP = (YardStack) _hibernateApi.downcast(tzWi.getWiPosition().getPosBin(), YardStack.class);
						for (QueueJob job : updatedReservations) {
							YardStack jobStack = (YardStack) _hibernateApi.load(YardStack.class, job.getServerKey());
							// Count other jobs in the decked column that start at or after the end of the time window
							if (!wiList.get(0).getPrimaryKey().equals(job.getClientKey())) {
								if (jobStack.getAstColIndex().equals(deckedTP.getAstColIndex()) &&
										(job.getReservationStart().after(timeWindow.getEnd()) || job.getReservationStart().equals(timeWindow.getEnd()))) {
									countShiftedJobsThisTP++;
								}
							}
						}
						assertEquals(1L, countShiftedJobsThisTP);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstructionShiftExistingReservations: 13", msg.containsMessage());

		} finally {
			// Runs even when an assertion above fails, in a fresh transaction, so the test's units
			// and positionables are removed either way.
			PersistenceTemplate pt = new PersistenceTemplate(this.getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL001");
					InventoryTestUtils.purgeUnitsByEqId("TESTTZAC002");
					InventoryTestUtils.purgeUnitsByEqId("TESTTOBL003");
					purgeAddedPositionables(false);
				}
			});
			assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: finally", msg.containsMessage());
		}
	}
}
