package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Each step runs in its own session opened at yard 1111. endHibernate commits, so later steps read
 * the state back from the database.
 */
@SuppressWarnings({"unchecked", "JpaQueryApiInspection"})
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	//For decking TZ tests
	private final AgvTasks _agvTasks = new AgvTasks();

	// Two load instructions are decked one after the other. The first must land in WI0431.1; after
	// completed reservation records are added, the second must land in WI0451.1.
	public void testCreateOutboundEndTransferZoneWorkInstructionCongestionImpact() throws Exception {
		String equipmentId1 = "TEST0I01";
		String equipmentId2 = "TEST0I02";
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP",
					YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI",
					YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Commit so the blocks are pulled afresh out of the db afterwards.
			endHibernate();
			startHibernateAtYard1111();
			// Once models have been persisted, stack statuses can be created and persisted
			ControlTestUtils.initializeStackStatusForBlock("WI");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();
			// Create and persist basic load work instructions to trigger decking
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0011.1", equipmentId1, null, "0I", false);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82",
					_qcCheKey, "0012.1", equipmentId2, null, "0I", false);
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			Serializable wiKey2 = loadWi2.getPrimaryKey();

			// Temp-block the first two rows from column 2 on
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2L, blTzPair._tzBlock.getMaxColumn(),
														  StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// Purging from the third row on leaves the temp-block only on the first two rows, from
			// column 2 to the last column.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2, blTzPair._tzBlock.getMaxRow(), 2L, blTzPair._tzBlock.getMaxColumn());

			// Initialize all tp rack statuses (no allowed stack which would allow tiering)
			setTPRackStatusesForWholeEndTZRow("WI", "04");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();

			startHibernateAtYard1111();
			// The instruction is loaded again by key in the new session instead of reusing the
			// object from the session that ended above.
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Find or create a transfer work instruction for the load work instruction just persisted
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			// Neither request is expected to update existing reservations.
			assertTrue(updatedReservations.isEmpty());
			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			// Verify the invoked code created a work instruction with an appropriate "to position"
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WI0431.1", tzWi.getWiPosition().getPosSlot());

			// Populate completed reservation records in the transfer zone
			populateCompletedReservationRecords(blTzPair._tzBlock, blTzPair._tzBlock, 21L, 22L, false);

			endHibernate();

			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey2);
			// The list and the reservation collection are reused, so they are cleared to make the
			// second request carry only the second instruction.
			wiList.clear();
			wiList.add(loadWi2);
			updatedReservations.clear();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			// Verify the invoked code created a work instruction with an appropriate "to position"
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertEquals("WI0451.1", tzWi.getWiPosition().getPosSlot());

			endHibernate();
		} finally {
			// Cleanup runs in its own session whether the test passes or fails. The equipment ids
			// are reused across tests (TEST0M01 appears in two tests), so leftover units would
			// affect later runs.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}


	// With the first row's open stacks limited to the first two, no transfer zone slot is found
	// and a violation is expected. With only those two stacks blocked, a slot in bin W021005 is
	// expected.
	public void testCreateOutboundEndStraddleTypeTransferZoneWorkInstructionTempBlockOuterRow() throws Exception {
		String equipmentId1 = "TEST0M01";
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP",
					YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM",
					YardTestUtils.getDefaultStraddleTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Commit so the blocks are pulled afresh out of the db afterwards.
			endHibernate();
			startHibernateAtYard1111();
			// Once models have been persisted, stack statuses can be created and persisted
			ControlTestUtils.initializeStackStatusForBlock("WM");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();
			// Temp-block all rows except the first
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// Temp-block the first row from the third stack on
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn() + 2,
					blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
			endHibernate();

			startHibernateAtYard1111();
			// Create and persist a basic load work instruction to trigger decking
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0011.1", equipmentId1, null, "0M", false);
			assertNotNull(loadWi1);
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			endHibernate();

			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(loadWi1);
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Starting from null makes the assertNull below prove that the call threw and never
			// returned a list.
			List<WorkInstruction> tzWiList = null;
			boolean caughtBizViol = false;
			try {
				// Find or create a transfer work instruction for the load work instruction just persisted;
				// a violation is expected because no valid racking slot is left in the TZ
				tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
						wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
						null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			} catch(BizViolation e) {
				caughtBizViol = true;
				// Only this message key counts as the expected failure; a violation with any other
				// key fails the test.
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			}
			assertTrue(caughtBizViol);
			assertNull(tzWiList);
			// Reset all statuses, then temp-block all rows except the first.
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			// After purging every status, all rows but the first are blocked again. Then only the
			// first two stacks of the first row are blocked, the reverse of the first attempt, so
			// the request can now succeed.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 1, blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			// Temp-block the first two stacks of the first row.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinColumn(),
					blTzPair._tzBlock.getMinColumn() + 1, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Rack statuses are set again after the stack statuses are rebuilt, in the same
			// session, before the commit.
			setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);
			endHibernate();

			startHibernateAtYard1111();
			wiList.clear();
			loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.add(loadWi1);
			updatedReservations.clear();
			tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, null, updatedReservations, 0, QueueServerClass.getAsynchronousTransferTypeRequest(false),
					null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			// Verify the invoked code created a work instruction with an appropriate "to position"
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			// The check is on the bin name, not the slot with tier as in the other tests.
			assertEquals("W021005", tzWi.getWiPosition().getPosBin().getAbnName());

			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			endHibernate();
		}
	}


	// The first unit is dispatched and reserved, and the second AGV is brought to its slot. The
	// first unit is then redecked twice with REFINE: once with the first row blocked, once after
	// the block is removed.
	public void testCreateOutboundEndTransferZoneWorkInstructionDisallowDoubleDecking() throws Exception {
		String equipmentId1 = "TEST0M01";
		String equipmentId2 = "TEST0M02";
		try {
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP",
					YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM",
					YardTestUtils.getDefaultStraddleTZBlockFieldChanges());

			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

			// Commit so the blocks are pulled afresh out of the db afterwards.
			endHibernate();
			startHibernateAtYard1111();
			// Once models have been persisted, stack statuses can be created and persisted
			ControlTestUtils.initializeStackStatusForBlock("WM");

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			endHibernate();
			startHibernateAtYard1111();

			// Reset all tzblock stack statuses
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());

			// Temp-block all rows from the third on
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow() + 2, blTzPair._tzBlock.getMaxRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			// Mark the tp rack block as "ALLOW Work instruction move kinds"
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

			// Set up a che pool and pow
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_S", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			Serializable ascKey = cheAsc.getPrimaryKey();

			Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
			Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");
			Serializable agv1Key = cheAgv1.getPrimaryKey();
			Serializable agv2Key = cheAgv2.getPrimaryKey();

			endHibernate();
			startHibernateAtYard1111();
			// Create and persist basic load work instructions to trigger decking twice
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0011.1", equipmentId1, null, "0M", false);
			Serializable loadWi1Key = loadWi1.getPrimaryKey();
			Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();

			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82",
					_qcCheKey, "0012.1", equipmentId2, null, "0M", false);
			Serializable loadWi2Key = loadWi2.getPrimaryKey();
			Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
			endHibernate();


			startHibernateAtYard1111();
			// Now dispatch the first load wi as dropoff to reserve a slot
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition());
			CheAssignment cheAssignment = new CheAssignment(agv1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

			// The same dispatcher, with the REFINE redecking preference, serves all dispatches and
			// the cancel in this test.
			IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);
			WorkAssignment waAgv1 = controlDispatcher.dispatch(cheAssignment);
			Serializable waAgv1Key = waAgv1.getPrimaryKey();

			loadWi1 = WorkInstruction.hydrate(loadWi1Key);
			// Dispatching the ITV receive is what assigns the load instruction a transfer zone
			// from-position; the slot is checked after hydrating again.
			assertEquals("W021001.1", loadWi1.getWiFromPosition().getPosSlot());
			loadWi1.getPreviousWorkInstruction();

			// Dispatch the ASC to transfer the first unit out of its transfer zone position
			cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiFromPosition());
			cheAssignment = new CheAssignment(ascKey, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
			controlDispatcher.dispatch(cheAssignment);
			// The ASC transfer-out dispatch must leave the unit's transfer zone position
			// unchanged.
			assertEquals("W021001.1", loadWi1.getWiFromPosition().getPosSlot());

			endHibernate();
			startHibernateAtYard1111();
			// Now dispatch the second load wi to the second agv to reserve another slot
			cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition());
			cheAssignment = new CheAssignment(agv2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
			WorkAssignment waAgv2 = controlDispatcher.dispatch(cheAssignment);
			Serializable waAgv2Key = waAgv2.getPrimaryKey();

			loadWi2 = WorkInstruction.hydrate(loadWi2Key);
			LocPosition loadWi2TzPos = loadWi2.getWiFromPosition();
			assertEquals("W022001.1", loadWi2TzPos.getPosSlot());

			endHibernate();
			startHibernateAtYard1111();
			// Move the second agv to the ASC and have it arrive at its transfer zone position
			waAgv2 = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, waAgv2Key);
			// The AGV first travels to the ASC, then is reported at the transfer zone position of
			// the second instruction. Its last known position must match that slot.
			_agvTasks.processAhtTravelToAscToLoad(waAgv2, new Date());
			UserContext userContext = ContextHelper.getThreadUserContext();
			_agvTasks.processAhtAtAscToLoad(waAgv2, new EciPosition(userContext, loadWi2TzPos), ArgoUtils.timeNow());

			cheAgv2 = Che.hydrate(agv2Key);
			assertEquals("W022001.1", cheAgv2.getCheLastKnownLocPos().getPosSlot());

			waAgv1 = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, waAgv1Key);
			// Cancelling the first AGV's dispatch lets the redecking calls below choose a new
			// transfer zone slot for the first unit. Without it, the reservation made at dispatch
			// would stay in place.
			controlDispatcher.cancelDispatch(waAgv1, null, ArgoUtils.timeNow());

			// Now temp-block the first row of the transfer zone
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

			endHibernate();
			startHibernateAtYard1111();

			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			loadWi1 = WorkInstruction.hydrate(loadWi1Key);
			// Redecking acts on the transfer work instruction that precedes the load, not on the
			// load instruction itself.
			wiList.add(loadWi1.getPreviousWorkInstruction());
			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// The window runs from now to 600000 ms (10 minutes) ahead; the same window object is
			// reused for the second redecking call after the session changes.
			QueueTimeWindow timeWindow = new QueueTimeWindow(ArgoUtils.timeNow(), new Date(ArgoUtils.timeNowMillis() + 600000));
			_controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, timeWindow, updatedReservations, null, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
			LocPosition loadWi1TzPos = loadWi1.getWiFromPosition();
			// The first row is blocked, so the first unit is moved to the second row
			assertEquals("W022001.1", loadWi1TzPos.getPosSlot());

			// Remove the block on the first row
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(),
					blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			endHibernate();
			startHibernateAtYard1111();

			cheAgv1 = Che.hydrate(agv1Key);
			wiList.clear();
			loadWi1 = WorkInstruction.hydrate(loadWi1Key);
			wiList.add(loadWi1.getPreviousWorkInstruction());
			updatedReservations.clear();
			// Unlike the first redecking call, this one passes the first AGV and URGENT urgency.
			// The result must move the unit back to the first row once that row's block is purged.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(
					wiList, timeWindow, updatedReservations, null, QueueServerClass.getUndefinedTransferTypeRequest(),
					null, false, TransferZoneRedeckingPreference.REFINE, cheAgv1, QueueJob.JobUrgency.URGENT);
			loadWi1TzPos = loadWi1.getWiFromPosition();
			// With the first row free again, the first unit goes back to the first row
			assertEquals("W021001.1", loadWi1TzPos.getPosSlot());
			endHibernate();

		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
			endHibernate();
		}
	}
}
