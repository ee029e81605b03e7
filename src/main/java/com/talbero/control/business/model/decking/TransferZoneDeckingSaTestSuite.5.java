package com.talbero.control.business.model.decking;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Tests for choosing the transfer zone block for outbound load WIs. Each step runs in its own
 * transaction, and state passes between steps only through the key fields below.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);
	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;
	private Long _wiKey4;
	private Long _wiKey5;
	private Long _wiKey6;
	private Long _wiKey7;
	private long _che1Key;
	private Long _uyvGkey1;
	private Long _ufvGkey1;
	private Long _tzKey1;
	private Long _tzKey2;
	private Long _aStackKey;
	private LocPosition _locPosVessel;
	private CheUnitAssignment _cheUnitAssignment1;

	/**
	 * This is one long scenario, and the order of steps matters. Each step changes stack statuses,
	 * move kinds or WI keys that the next step depends on, so a step cannot be moved or removed
	 * alone.
	 */
	public void testCreateOutboundMultipleTransferZoneWorkInstruction() throws Exception {
		String equipmentId1 = "TEST0B01";
		String equipmentId2 = "TEST0B02";
		String equipmentId3 = "TEST0B03";
		String equipmentId4 = "TEST0B04";
		String equipmentId5 = "TEST0B05";
		String equipmentId6 = "TEST0B06";
		String equipmentId7 = "TEST0B07";

		// A final holder lets the anonymous callbacks set the blocks and lets later callbacks read
		// them.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

		try {
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					blTzPair._ascBlock =
							YardTestUtils.findOrCreateStackBlock("0BCMP", YardTestUtils.getDefaultAscBlockFieldChanges());

					blTzPair._tzBlock =
							YardTestUtils.findOrCreateStackBlock("WB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

					YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

					StackBlock sideTZ =
							YardTestUtils.findOrCreateStackBlock("SB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					// Only the key is kept, and the block is hydrated again inside each later
					// transaction.
					_tzKey1 = sideTZ.getAbnGkey();

					StackBlock anotherAdditionalTZ =
							YardTestUtils.findOrCreateStackBlock("LB", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
					_tzKey2 = anotherAdditionalTZ.getAbnGkey();
				}
			});

			// Every step ends with no collected messages. A message here stops the test at the
			// step whose number is in the text.
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
					StackBlock anotherAdditionalTZ = StackBlock.hydrate(_tzKey2);
					// The stack statuses of WB are set up before its move kinds are changed in the
					// same transaction.
					ControlTestUtils.initializeStackStatusForBlock("WB");
					// Allow WS moves on all three TZs
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
					setWSMoveKindAllowedForTZ(sideTZ, true);
					setWSMoveKindAllowedForTZ(anotherAdditionalTZ, true);
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 2", msg.containsMessage());

			// Containers as follows: TESTTOTZ001: to TZ, TESTTOTZ002: to TZ, TESTATTZ003: at TZ
			final String[] containerIDs = {"TESTTOTZ001", "TESTTOTZ002", "TESTATTZ003"};

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					for (String cntrId : containerIDs) {
						// These containers are removed before planning, so leftovers from an
						// earlier run cannot add to the plans or reservations counted below.
						InventoryTestUtils.purgeUnitsByEqId(cntrId);
					}
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 3", msg.containsMessage());

			// Disallow WS moves on LB, then create outbound plans for the containers
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						StackBlock anotherAdditionalTZ = StackBlock.hydrate(_tzKey2);
						// With WS moves off on LB, the list holding only LB cannot yield a
						// solution in the later step.
						setWSMoveKindAllowedForTZ(anotherAdditionalTZ, false);

						// Both arrays follow containerIDs: two entries for the containers planned
						// to the TZ and one for the container already at the TZ. The 3 is the
						// container count.
						long[] plannedToTzColumns={1, 1};
						long[] posAtTzColumns={1};
						addPlansToContainersForTZDeckingTest(containerIDs, 3, blTzPair._ascBlock, blTzPair._tzBlock, 21L, "AGV9", "ASC9", plannedToTzColumns, posAtTzColumns );
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 4", msg.containsMessage());

			// Set TP rack statuses for half of WB row 04
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// Only half of row 04 gets TP rack statuses here. A later step covers the
					// whole row.
					setTPRackStatusesForHalfEndTZRow("WB", "04");
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 5", msg.containsMessage());

			// Now we will create load WIs for the test containers
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0B", Boolean.FALSE);

						// This bin key is used as the stack key for the transfer WI requests that
						// follow, until a later step overwrites it.
						_aStackKey = (Long) loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						TestCase.assertNotNull(loadWi1);

						WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi2);

						WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentId3, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi3);

						WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.04.82", _qcCheKey, "0034.1", equipmentId4, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi4);

						WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId5, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi5);

						WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.05.82", _qcCheKey, "0015.1", equipmentId6, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi6);

						WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.04.82", _qcCheKey, "0054.1", equipmentId7, null, "0B", Boolean.FALSE);
						TestCase.assertNotNull(loadWi7);

						_wiKey1 = (Long) loadWi1.getPrimaryKey();
						_wiKey2 = (Long) loadWi2.getPrimaryKey();
						_wiKey3 = (Long) loadWi3.getPrimaryKey();
						_wiKey4 = (Long) loadWi4.getPrimaryKey();
						_wiKey5 = (Long) loadWi5.getPrimaryKey();
						_wiKey6 = (Long) loadWi6.getPrimaryKey();
						_wiKey7 = (Long) loadWi7.getPrimaryKey();

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 6", msg.containsMessage());

			// With only LB offered, the first call finds no solution; the second one sends the WI to SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					// get the WI to be direct work, its at asc -> should be populated to tz
					WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey1);

					List<WorkInstruction> wiList = new ArrayList();
					wiList.add(loadWi1);

					List<StackBlock> tzList = new ArrayList<>();
					StackBlock anotherAdditionalTZ = StackBlock.hydrate(_tzKey2);
					tzList.add(anotherAdditionalTZ);
					Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

					boolean caughtBizViol = false;
					// The two calls differ only in the boolean argument. With true, an empty
					// solution set ends in a BizViolation. With false, the same request still
					// returns a WI, placed in SB even though the list offers only LB.
					try {
						_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), tzList, true, null, null, QueueJob.JobUrgency.UNDEFINED);
					} catch (BizViolation e) {
						TestCase.assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
						caughtBizViol = true;
					}

					// The same list is passed to the second call, so emptiness must be checked
					// here, before that call can add reservations to it.
					TestCase.assertTrue(updatedReservations.isEmpty());
					// The flag proves the first call threw. Without it, a call that returned
					// normally would pass this step unnoticed.
					TestCase.assertTrue(caughtBizViol);

					try {
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), tzList, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						WorkInstruction tzWi = tzWiList.get(0);

						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName()); // Must be at SB

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 7", msg.containsMessage());

			// Without a TZ list the WI also goes to SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey2);

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi2);

						List<QueueJob> updatedReservations = new ArrayList<>();
						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

						// Each step builds a fresh list, so this count covers only the
						// reservations from this one call.
						assertEquals(3, updatedReservations.size());

						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName()); // Must be at SB

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 8", msg.containsMessage());

			// With WB as the TZ, the WI goes to WB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey3);

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi3);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getUndefinedTransferTypeRequest(), tzList, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());
						// Move the TZ WI to the load WI's to-position, as if the carrier's WI had
						// finished while the container's WIs are not completed yet.
						tzWi.updateWiPosition(loadWi3.getWiToPosition());
						// The field now holds the TZ WI's key instead of the load WI's. From here
						// on, the steps that fetch _wiKey3 into a variable named loadWi3 are
						// fetching this TZ WI, not the original load WI.
						_wiKey3 = (Long) tzWi.getPrimaryKey();

						// The flush writes the position change inside this callback, before the
						// transaction returns.
						HibernateApi.getInstance().flush();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 9", msg.containsMessage());

			// Same again with a synchronous transfer type
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {

						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey3);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi3);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
								_aStackKey, QueueServerClass.getSynchronousTransferType(), tzList, false, null, null, QueueJob.JobUrgency.UNDEFINED);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());
						// Move the TZ WI to the load WI's to-position, as if the carrier's WI had
						// finished while the container's WIs are not completed yet.
						tzWi.updateWiPosition(loadWi3.getWiToPosition());
						// The key is replaced again, so the step after this one also fetches the
						// TZ WI just updated here.
						_wiKey3 = (Long) tzWi.getPrimaryKey();
						HibernateApi.getInstance().flush();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 10", msg.containsMessage());


			// WB rows from minRow + 2 on only allow vessel discharge moves
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					// Row 04 gets the whole-row TP rack statuses here, where an earlier step set
					// them for only half of it.
					setTPRackStatusesForWholeEndTZRow("WB", "04");

					// The loop bounds are inclusive and start two rows in, so rows minRow and
					// minRow + 1 keep their move kinds. For example, with minRow 1 and maxRow 5,
					// only rows 3 to 5 are limited to vessel discharge.
					for(long i = blTzPair._tzBlock.getMinRow() + 2; i <= blTzPair._tzBlock.getMaxRow(); i++) {
						YardSection sct = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, i);

						for(long j = blTzPair._tzBlock.getMinColumn(); j <= blTzPair._tzBlock.getMaxColumn(); j++) {
							YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sct, j);
							YardTestUtils.createOrUpdateMoveKindsAllowed(stk,
									new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});
						}
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 11", msg.containsMessage());


			// Create a WI without a TZ list -> SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {
						// Despite its name, this is the TZ WI saved at the end of the previous
						// step, since _wiKey3 was overwritten twice.
						WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey3);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi3);
						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();

						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);
						List<Serializable> avoidStackList = new ArrayList<Serializable>();

						// Here the stack key is 0, no TZ list is given, and an empty avoid-stack
						// list is passed rather than null.
						final List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList,
								null, updatedReservations, 0 ,
								QueueServerClass.getSynchronousTransferType(), null, false, avoidStackList, null, null, null, null);

						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 12", msg.containsMessage());

			// Reset the stack statuses of WB and set the TP rack statuses for end TZ decking
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					// The WB statuses are reset first, so the end-TZ rack statuses replace
					// everything the discharge-only step wrote.
					ControlTestUtils.initializeStackStatusForBlock("WB");
					setTPRackStatusesForEndTZDecking("WB");
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 12", msg.containsMessage());


			// Create a WI with an asynchronous transfer request -> WB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey4);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi4);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);
						// The stack key here is still the one taken from the first load WI at the
						// start. Later steps re-read it from their own WI's unit position.
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, null, null, null);

						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 13", msg.containsMessage());

			// Temporarily block SB except its last four rows
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
					YardTestUtils.findOrCreateStackStatusForWholeBlock(sideTZ, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
					// maxRow - 3 through maxRow is four rows, inclusive. For example, with maxRow
					// 40, rows 37 to 40 lose their blocked status while the rest of SB stays
					// blocked for the next WI.
					YardTestUtils.purgeStackStatusForRange(sideTZ, sideTZ.getMaxRow() - 3, sideTZ.getMaxRow(),sideTZ.getMinColumn(), sideTZ.getMaxColumn());
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 14", msg.containsMessage());


			// Create a WI -> WB, then clear the statuses of the last ten rows of SB
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc->populated to tz
						WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey5);

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi5);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						// The stack key is refreshed from this WI's own unit position before the
						// call.
						_aStackKey = (Long) loadWi5.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, null, null, null);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());

						StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
						// maxRow - 9 through maxRow clears ten rows. This runs after the WI is
						// created, so it affects only the later steps.
						YardTestUtils.purgeStackStatusForRange(sideTZ, sideTZ.getMaxRow() - 9, sideTZ.getMaxRow(),sideTZ.getMinColumn(), sideTZ.getMaxColumn());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}

			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 15", msg.containsMessage());

			// Create a WI -> WB, then mark some WB and SB stacks as men working
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						// get the WI to be direct work, its at asc -> should be populated to tz
						WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey7);
						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi7);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						_aStackKey = (Long) loadWi7.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, null, null, null);
						assertEquals(3, updatedReservations.size());
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("WB", tzWi.getWiPosition().getBlockName());

						// All should be normal
						YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

						// Men working on four WB stacks and one SB stack
						StackStatus stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0472"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0453"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0434"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WB0415"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");

						stackStatusMenWorking = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("SB0339"));
						stackStatusMenWorking.setStackstatusStatusChars("   M  ");
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 16", msg.containsMessage());


			// Create a WI -> SB, not at the men-working stack SB0339
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					try {
						WorkInstruction loadWi6 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiKey6);
						// These values are kept in fields because the carry WI steps run in later
						// transactions and need the sixth load WI's vessel position, unit facility
						// visit and unit yard visit.
						_locPosVessel = loadWi6.getWiPosition();
						_ufvGkey1 = (Long) loadWi6.getWiUfv().getPrimaryKey();
						_uyvGkey1 = (Long) loadWi6.getWiUyv().getPrimaryKey();

						List<WorkInstruction> wiList = new ArrayList();
						wiList.add(loadWi6);

						List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
						List<StackBlock> tzList = new ArrayList<>();
						tzList.add(blTzPair._tzBlock);

						_aStackKey = (Long) loadWi6.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();
						List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(wiList, null, updatedReservations, _aStackKey,
								QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, null, null, null);
						WorkInstruction tzWi = tzWiList.get(0);
						TestCase.assertNotNull(tzWi);
						TestCase.assertNotNull(tzWi.getWiPosition());
						TestCase.assertNotNull(tzWi.getWiPosition().getPosBin());
						TestCase.assertEquals("SB", tzWi.getWiPosition().getBlockName());
						String wiPosBinName = tzWi.getWiPosition().getPosBin().getAbnName();
						// SB0339 was marked as men working in the previous step, so the chosen SB
						// stack must be another one.
						TestCase.assertFalse(wiPosBinName.equals("SB0339"));

						// Clear all WB stack statuses
						YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

						// Populate completed reservation records for WB
						populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 0L, false);

						StackBlock sideTZ = StackBlock.hydrate(_tzKey1);
						YardTestUtils.purgeStackStatusForRange(sideTZ, sideTZ.getMinRow(), sideTZ.getMaxRow(),sideTZ.getMinColumn(), sideTZ.getMaxColumn());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 17", msg.containsMessage());

			// Create an AGV for the carry WIs
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					Che cheAgv = ControlTestUtils.initAhtChe("AGV_BLOCK5", CheKindEnum.AGV);
					// Only the key is kept, and the AGV is hydrated again in each later
					// transaction.
					_che1Key = (Long) cheAgv.getPrimaryKey();
				}

			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 18", msg.containsMessage());

			// Create a carry WI for the container of the sixth load WI
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {

						// The assignment is stored so the following step passes the very same
						// object and can be compared against the first result.
						_cheUnitAssignment1 = new CheUnitAssignment(_uyvGkey1, _locPosVessel);
						Che cheAgv = Che.hydrate(_che1Key);
						WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, cheAgv);

						// The first carry WI must start at the SB bin where the sixth load WI's TZ
						// WI was placed.
						assertEquals("SB0119", carryWi.getWiFromPosition().getPosBin().getAbnName());

						final UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, _ufvGkey1);
						// The preferred transfer location is changed in its own transaction, so
						// the next lookup with the same assignment sees the committed value.
						theUfv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWLOW);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 19", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					try {

						Che cheAgv = Che.hydrate(_che1Key);
						WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, cheAgv);

						// After the change of preferred transfer location, only the block is
						// checked, not a specific bin.
						assertEquals("SB", carryWi.getWiFromPosition().getBlockName());

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: 20", msg.containsMessage());

		} finally {
			PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId7);

					purgeAddedPositionables(false);
				}
			});

			assertFalse("testCreateOutboundMultipleTransferZoneWorkInstruction: finally", msg.containsMessage());
		}
	}
}
