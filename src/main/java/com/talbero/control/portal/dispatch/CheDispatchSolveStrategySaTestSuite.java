/*
 * Tests how the CHE dispatch solve strategy cancels and re-dispatches work assignments (WAs)
 * against a Hibernate-backed model of yard 1111. setUp purges and rebuilds four CHEs: a WORKING
 * and an OUTOFSERVICE AGV, and a WORKING and an OUTOFSERVICE ASC, each with one planned unit yard
 * move, and stores their gkeys in instance fields. The cancel tests hydrate those entities by
 * gkey, change a WA status, a WI's intended CHE or a WI-to-WA link, flush, call
 * requestCancellationTask for chosen CHE gkeys, and then read the WA status back. Other tests
 * build their own data from the load and inter-block test data classes. Every session is opened
 * with startHibernateAtYard1111 and closed with endHibernate, and entities are re-read by gkey
 * once a new session starts.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Built as a JUnit 3 style case: a test-name constructor and public test methods, with a fresh
 * instance per test. The gkey fields at the bottom are the only state shared between setUp, the
 * helpers and the assertions.
 */
public class CheDispatchSolveStrategySaTestSuite extends BaseControlTestCase {

	public CheDispatchSolveStrategySaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Pre-dispatches twin WIs from different blocks to the load data's carry CHE and rejects both
	 * WAs. It then pre-dispatches the same WIs to AHT03 and links them back to the rejected WAs
	 * while naming AHT03 as intended CHE. After commit,
	 * predispatchAcceptedOpportunisticCancels(aht3) must leave each WI with its own non-null ITV
	 * WA.
	 */
	public void testCancelledPreDispatchedTwinWasFomDiffBlockReDispatchedSuccessfully() throws BizViolation {

		changeModelForYard1111("737581");
		startHibernateAtYard1111();

		// # Purge all AHTs and create an AHT.
		ControlTestUtils.purgeAllAhts();
		final Che aht3 = ControlTestUtils.initAhtChe("AHT03", CheKindEnum.AGV);

		// # Create TwinLoadData and assign it to a pool not chassis which lets to pre-dispatch the twin-wis.
		BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
		loadData.reset();
		ControlTestUtils.purgeChe("AGV02");
		ControlTestUtils.setupRacks(loadData.getOrigin2AscBlockTzName());

		loadData.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
		loadData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);  // Set AGV lift status to full for twin.
		AgvTestUtils.assignItvPoolForTwinMoves(loadData);
		final Che aht = loadData.getCarryChe();
		aht.getCheGkey();
		ControlTestUtils.layoutYardWithParallelBuffers();

		// The parallel buffer layout from the line above must exist first, because the AGV's
		// target bin is looked up from it.
		DriveTimeTestUtils.placeAgvInPosition(loadData.getCarryChe(), DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());
		final YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin2AscBlockTzName());
		assertNotNull("Should setup racks for TZ", rackStack);

		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		// WI1's transfer plan points at the origin-1 ASC transfer zone with no length, and WI2's
		// at a rack stack with a 20-foot basic length. The twins therefore leave through different
		// transfer points.
		LocPosition rackPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), rackStack.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
		LocPosition diPosition2 = LocPosition.createYardPosition(getYrd1111(), loadData.getOrigin1AscBlockTzName(), null, null, true);
		// # Create Transfer plans.
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, diPosition2, true);
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi2(), transferQueue, rackPosition, true);

		// Ending and restarting the session commits the test data and transfer plans before any
		// dispatch call reads them.
		endHibernate();
		startHibernateAtYard1111();

		try {

			final WorkInstruction wi1 = loadData.getCarryWi1();
			final WorkInstruction wi2 = loadData.getCarryWi2();

			// # Pre-dispatch the inbound twin moves to the carry CHE of the load data
			final IControlDispatcher theControlDispatcher = ControlTestUtils.getControlDispatcher();
			// The two pre-dispatch calls differ only in the first transfer-type request flag:
			// false for wi1, true for wi2. assertNotSame then confirms that the twins received
			// separate WAs rather than one shared WA.
			WorkAssignment preDispwa1 = theControlDispatcher.preDispatchUnitMove(wi1, loadData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false),
			                                                                     null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
			assertNotNull(preDispwa1);

			WorkAssignment preDispwa2 = theControlDispatcher.preDispatchUnitMove(wi2, loadData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(true),
			                                                                     null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
			assertNotNull(preDispwa2);

			assertNotSame("Expected two different WAs ", preDispwa1, preDispwa2);
			// # Reject the two WAs and keep the wis associated with them
			preDispwa1.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
			// Relinking after the status change keeps the rejected WA as the WI's current ITV
			// assignment.
			wi1.updateWiItvWorkAssignment(preDispwa1);
			preDispwa2.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
			wi2.updateWiItvWorkAssignment(preDispwa2);

			// ## Pre-dispatch the twin-wis on AHT03. These wis are associated with AHT03
			WorkAssignment wa3 = theControlDispatcher.preDispatchUnitMove(wi1, aht3.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false),
			                                                              null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());

			assertNotNull(wa3);
			WorkAssignment wa4 = theControlDispatcher.preDispatchUnitMove(wi2, aht3.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false),
			                                                              null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());

			assertNotNull(wa4);

			// # Now update the Twin-wis to have intended Che AHT03, but associate them with the rejected WAs.
			wi1.updateIntendedChe(aht3);
			// Whatever WA the AHT03 pre-dispatch attached, each WI ends up with intended CHE AHT03
			// but an ITV WA that is rejected and was issued to the carry CHE. This mismatch is the
			// state the strategy call below has to resolve.
			wi1.updateWiItvWorkAssignment(preDispwa1);
			HibernateApi.getInstance().saveOrUpdate(wi1);
			wi2.updateIntendedChe(aht3);
			wi2.updateWiItvWorkAssignment(preDispwa2);
			HibernateApi.getInstance().saveOrUpdate(wi2);

			// The flush comes before the finally block ends the session, so the relinked WIs are
			// written before the strategy runs in a new session.
			HibernateApi.getInstance().flush();

		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();

		AbstractCheDispatchSolveStrategy strategy = getCheDispatchSolveStrategy();
		assertNotNull(strategy);

		// Runs in its own session so the strategy sees only committed state; the WAs checked below
		// are read from the WIs after the call.
		strategy.predispatchAcceptedOpportunisticCancels(aht3);

		final WorkAssignment wa5 = loadData.getCarryWi1().getWiItvWorkAssignment();
		final WorkAssignment wa6 = loadData.getCarryWi2().getWiItvWorkAssignment();

		assertNotNull("Work Assignment not found for Wi1", wa5);
		assertNotNull("Work Assignment not found for Wi2", wa6);
		assertNotSame("Expected two different WAs ", wa5, wa6);

		endHibernate();
	}


	@Override
	public void setUp() throws Exception {
		super.setUp();
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		// Event distribution stays off for every test in this class; tearDown switches it back on
		// after the base teardown.
		EventBusTestUtils.setEventDistribution(false);

		// Here a sample set of data is created with:
		// - 2 ASCs: one is working, one is OOS.
		// - 2 AGVs: one is working, one is OOS.
		// - 4 unit moves are created: 2 ASC moves and 2 AGV moves
		// - Then the data is committed to the DB.

		setupTestData();
	}


	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		EventBusTestUtils.setEventDistribution(true);
	}

	/**
	 * This method tests that cancels are issued when the CHE is neither idle nor online or active. Most of the test scenarios
	 * are applicable to pre-dispatched and non-pre-dispatched moves.
	 * OOS, Out Of Service CHE
	 */
	public void testRequestCancelsIfNeeded() throws Exception {
		// The phases share one session and one data set. Each phase undoes its own change, so the
		// next phase again starts with AGV_1's WA in PENDING_DISPATCH, linked to its WI, and no
		// intended CHE set. For example, cancelAgvMoves sets the WA to REJECTED, and
		// uncancelAgvMoves sets it back to PENDING_DISPATCH.
		try {

			startHibernateAtYard1111();
			final AbstractCheDispatchSolveStrategy strategy = getCheDispatchSolveStrategy();
			assertNotNull(strategy);

			// # Test empty Map do not crash code
			requestCancelsIfNeeded(Collections.<Serializable, CheKindEnum>emptyMap());

			// # Pre-dispatch ASC moves
			dispatchAscMoves();

			//  Test ASCs having non-cancelled moves, so that moves are not cancelled.
			Map<Serializable, CheKindEnum> allChes = getAllCheMap();
			// The map filters on ASC and AGV kinds with no status filter, so it holds all four
			// CHEs created in setUp.
			assertTrue(!allChes.isEmpty());
			requestCancelsIfNeeded(allChes);
			//assert that nothing is changed..
			assertAgvMovesNotCancelled();
			assertAscMovesNotCancelled();

			// # Request cancels for the out of service AGV; no AGV moves are dispatched yet.
			Map<Serializable, CheKindEnum> agvs = getOfflineAgvMap();
			assertTrue(!agvs.isEmpty());
			requestCancelsIfNeeded(agvs);
			//assert that there is no cancel on the working AGVs.
			assertAgvMovesNotCancelled();
			assertAscMovesNotCancelled();

			// Request cancels for the available AGVs only; nothing should be cancelled.
			agvs = getAvailableAgvMap();
			assertTrue(!agvs.isEmpty());
			requestCancelsIfNeeded(agvs);
			assertAgvMovesNotCancelled();
			assertAscMovesNotCancelled();


			// Both AGV WIs now get a PENDING_DISPATCH ITV WA, one for AGV_1 and one for AGV_2.
			dispatchAgvMoves();

			// # This checks for incorrect agv moves being cancelled with CHECancellationRequest
			// CHE cancel requested for a confirmed MOVE should fail.

			//assert AHTs that have confirmed moves are not cancelled.
			requestCancelsIfNeeded(agvs);
			assertAgvMovesNotCancelled();
			assertAscMovesNotCancelled();


			// Only AGV_1's WA is set to REJECTED; AGV_2's WA stays PENDING_DISPATCH.
			cancelAgvMoves();
			//assert CHE who have a move with status of rejected, pending rejected and pending dispatch get cancelled.
			requestCancelsIfNeeded(agvs);
			assertAgvMovesCancelled();
			assertAscMovesNotCancelled();
			uncancelAgvMoves();

			// Names AGV_2 as intended CHE of the WI whose WA sits on AGV_1; the WA status itself
			// is not changed.
			markAgvMovePendingCancel();
			requestCancelsIfNeeded(agvs);
			//They should be rejected because of pending cancel.
			assertAgvMovesCancelled();
			assertAscMovesNotCancelled();
			unmarkAgvMovePendingCancel();
			uncancelAgvMoves();

			//Alright, Now test for AHT CHEs, we have already tested for moves marked cancelled.
			//Lets orphan the moves. The cancels would be mandatory over here
			orphanAgvMoves();
			requestCancelsIfNeeded(agvs);
			assertAgvMovesCancelled();
			unOrphanAgvMoves();
			uncancelAgvMoves();

			// # Here we verify a scenario where an offline AGV's work instruction is planned for an online AGV
			// # it should get cancelled.
			orphanAgvMoves();
			//The one with AGV_2 -> AGV_1 is the planControl
			markOfflineAgvMovePendingPlanToOnlineAgv();
			requestCancelsIfNeeded(allChes);
			assertOnlineAgvMoveNotCancelled();
			assertOfflineAgvMoveCancelled();
			unOrphanAgvMoves();
			uncancelAgvMoves();
			unmarkOfflineAgvMovePendingPlanToOnlineAgv();

			// bypassWi creates a new WA for AGV_1 and overwrites _availableAgvWaGkey, leaving the
			// earlier WA in place. This phase only checks that the cancel requests complete
			// without throwing.
			bypassWi();
			// #run cancel on the available AGVs with a bypassed move

			allChes = getAllCheMap();
			requestCancelsIfNeeded(agvs);
		} finally {
			endHibernate();
		}
	}

	/**
	 * This method tests that drive assignments are cancelled when the CHE on which they are dispatched goes OFFLINE
	 */
	public void testRequestDriveAssignmentCancelsIfNeeded() throws Exception {
		// Pre-dispatches a REPOSITION drive to AGV_2 (OUTOFSERVICE) that targets AGV_1's WI
		// destination, then requests cancels for the offline AGVs and expects that WA to be
		// REJECTED.
		try {

			startHibernateAtYard1111();
			final AbstractCheDispatchSolveStrategy strategy = getCheDispatchSolveStrategy();
			assertNotNull(strategy);

			// # This checks for incorrect agv moves being cancelled with CHECancellationRequest
			// CHE cancel requested to get rid off a reposition move from an ITV which is now OFFLINE
			Map<Serializable, CheKindEnum> agvs = getOfflineAgvMap();
			assertTrue(!agvs.isEmpty());
			preDispatchDriveAssignmentsToOfflineChe();
			requestCancelsIfNeeded(agvs);
			assertOfflineAgvRepositioningMoveCancelled();

		} finally {
			endHibernate();
		}
	}

	/**
	 * Tests that dispatching a reposition move is rejected for an AGV with a yellow battery that is currently charging.
	 */
	public void testRepositionWaDispatchFailsForYellowChargingAgv() throws BizViolation {
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();

		// The reset runs in its own session and commits before the AGV state is changed in the
		// next one.
		startHibernateAtYard1111();
		try {
			testData.reset();
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		// Only the gkey leaves the session, because the WA must be reloaded after the dispatcher
		// run.
		Long waGkey;
		try {
			Che agv = testData.getCarryChe();

			//Set agv energy state and charging flag
			agv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
			agv.setCheIsCharging(Boolean.TRUE);

			// The battery and charging flags are set in the same session, before the pre-dispatch.
			WorkAssignment wa = ControlTestUtils.preDispatchItvDrivingMove(agv.getCheGkey(), testData.getDestinationTzPosition(), DriveInstructionTypeEnum.REPOSITION);
			assertNotNull(wa);
			waGkey = wa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		// run dispatch
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), 100000L);

		// check if wa is rejected
		startHibernateAtYard1111();
		try {
			// Reloads by gkey so the status reflects what the dispatcher run committed.
			// Preconditions.checkNotNull throws NullPointerException if the WA row is gone.
			WorkAssignment repositionWa = (WorkAssignment) Preconditions.checkNotNull(HibernateApi.getInstance().get(WorkAssignment.class, waGkey));
			assertEquals("dispatch for a reposition move should fail for a agv with yellow battery status which is currently charging", WaStatusEnum.REJECTED, repositionWa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * A second AGV with an ACCEPTED RECHARGE service WA is made YELLOW and charging, and every
	 * stack in the origin transfer zone block is marked temporarily blocked. A cancellation
	 * request for that AGV must then publish a cancel request event for its service WA.
	 */
	public void testYellowBatteryChargingAgvEvictedFromOutboundMoveTp() throws BizViolation {
		changeModelForYard1111("665941");
		startHibernateAtYard1111();

		// get rid of all existing AHTs and agvs of working status
		ControlTestUtils.purgeAllAhts();
		BasicInterBlockJobTestData data101 = BasicInterBlockJobTestData.getTestData();
		data101.reset();

		ControlTestUtils.layoutYardWithParallelBuffers();

		AgvTestUtils.assignItvPoolForPow(data101);
		endHibernate();

		startHibernateAtYard1111();
		// Now move the AGV and block all stack statuses to make sure it has to be evicted
		final String tzPos = "010431.1";
		DriveTimeTestUtils.placeAgvInPosition(data101.getCarryChe(), data101.getDestinationTzPosition());
		// The other AGV is placed at this 40-foot yard position, and later the carry WI is moved
		// to the same position.
		LocPosition positionToLeaveOpen2 = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
		                                                               ContextHelper.getThreadYard().getYrdId(), "010441.1", null, EquipBasicLengthEnum.BASIC40);
		assertNotNull(positionToLeaveOpen2);
		Che theOtherAgv = ControlTestUtils.initAhtChe("AGV501", CheKindEnum.AGV);
		assertNotNull(theOtherAgv);
		Long cheGkey = theOtherAgv.getCheGkey();
		_hibernateApi.save(theOtherAgv);
		// Labels the origin transfer zone's associations with group RECHARGE, the same group name
		// passed to preDispatchItvServiceMove below.
		setAgvLocationTzaGroupName("RECHARGE", data101.getOriginTzName());
		endHibernate();
		startHibernateAtYard1111();

		// Reloaded by gkey because the saved instance belongs to the session that just ended.
		theOtherAgv = (Che) HibernateApi.getInstance().load(Che.class, cheGkey);
		WorkAssignment serviceWa = getControlDispatcher().preDispatchItvServiceMove(theOtherAgv.getCheGkey(), "RECHARGE");
		assertNotNull(serviceWa);
		serviceWa.getWorkassignmentGkey();
		assertEquals(WaMovePurposeEnum.ITV_SERVICING, serviceWa.getWorkassignmentMovePurposeEnum());
		// Forcing ACCEPTED makes this an accepted service move rather than a pending one when the
		// cancel request runs.
		serviceWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
		theOtherAgv.setCheLastKnownLocPos(positionToLeaveOpen2);
		theOtherAgv.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
		theOtherAgv.setCheIsCharging(Boolean.TRUE);
		_hibernateApi.save(theOtherAgv);

		// Blocks every stack in the origin transfer zone block. Only the stack status of the
		// service drive instruction's bin is edited afterwards.
		StackStatusTestUtils.markAllStacksInBlockAsTempBlocked(data101.getOriginTzName());

		List<IJobStepModelInstruction> assignedInstructions =
				getControlFinder().findJobStepModelInstructionsForWorkAssignment(serviceWa);
		assertEquals("Twin moves are dispatched", 1, assignedInstructions.size());

		// The cast assumes the single instruction on the service WA is a DriveInstruction and
		// throws ClassCastException otherwise.
		DriveInstruction di = (DriveInstruction) assignedInstructions.get(0);
		StackStatus stackStatusChars = StackStatus.findOrCreateStackStatus(di.getDiPosition().getPosBin(), ContextHelper.getThreadYard());
		assertNotNull(stackStatusChars);

		// set stack status chars to C for the particular stack..
		stackStatusChars.setStackstatusStatusChars("         C");

		// The carry WI is moved to the position held by the other AGV and flagged as an imminent
		// move.
		data101.getCarryWi().updateWiPosition(positionToLeaveOpen2);
		data101.getCarryWi().setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);

		endHibernate();


		// The queue is created before the cancellation request is made. assertCancelRequestedForWa
		// then reads it for an event naming the service WA's gkey.
		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();
		getCheDispatchSolveStrategy().requestCancellationTask(cheGkey, ContextHelper.getThreadUserContext());
		endHibernate();
		assertCancelRequestedForWa(eventBlockingQueue, serviceWa.getWorkassignmentGkey());
	}

	/**
	 * Resolves the bin from the internal slot string. If no bin matches, it returns silently
	 * without changing anything. Otherwise it asserts that at least one transfer zone association
	 * exists, writes the group name (null allowed) to each one, and flushes after each write.
	 */
	private void setAgvLocationTzaGroupName(@Nullable String inTzaGroupName, String inAgvLocation) {
		AbstractBin bin = ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(inAgvLocation, null);
		if (bin != null) {
			List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(bin.getPrimaryKey());
			assertFalse(tzas.isEmpty());
			for (TransferZoneAssociation tza : tzas) {
				tza.setFieldValue(YardField.TZA_GROUP_NAME, inTzaGroupName);
				_hibernateApi.flush();
			}
		}
	}

	/**
	 * Expects AGV_1's WA to be rejected and AGV_2's WA not to be rejected. WA gkeys that are still
	 * null, because no dispatch has run, are skipped, while both WI gkeys must always be set.
	 */
	private void assertAgvMovesCancelled() {
		if (_outOfServiceAgvWaGkey != null) {
			assertWaNotRejected(_outOfServiceAgvWaGkey);
		}
		if (_availableAgvWaGkey != null) {
			assertWaRejected(_availableAgvWaGkey);
		}
		assertNotNull(_outOfServiceAgvWiGkey);
		assertNotNull(_availableAgvWiGkey);
	}

	/**
	 * Checks that the ASC_1 WA is REJECTED when it exists, and that AGV_1's WI gkey is set.
	 */
	private void assertAscMovesCancelled() {
		if (_availableAscWaGkey != null) {
			assertWaRejected(_availableAscWaGkey);
		}
		assertNotNull(_availableAgvWiGkey);
	}

	private void assertAgvMovesNotCancelled() {
		if (_outOfServiceAgvWaGkey != null) {
			assertWaNotRejected(_outOfServiceAgvWaGkey);
		}
		if (_availableAgvWaGkey != null) {
			assertWaNotRejected(_availableAgvWaGkey);
		}
		assertNotNull(_outOfServiceAgvWiGkey);
		assertNotNull(_availableAgvWiGkey);
	}

	/**
	 * Checks only AGV_1's WA, together with both AGV WI gkeys.
	 */
	private void assertOnlineAgvMoveNotCancelled() {
		if (_availableAgvWaGkey != null) {
			assertWaNotRejected(_availableAgvWaGkey);
		}
		assertNotNull(_outOfServiceAgvWiGkey);
		assertNotNull(_availableAgvWiGkey);
	}

	private void assertOfflineAgvMoveCancelled() {
		if (_outOfServiceAgvWaGkey != null) {
			assertWaRejected(_outOfServiceAgvWaGkey);
		}
	}

	private void assertOfflineAgvRepositioningMoveCancelled() {
		if (_repositioningWaGKey != null) {
			assertWaRejected(_repositioningWaGKey);
		}
	}

	/**
	 * refresh reloads the WA's state from the database, so the check sees what the strategy wrote
	 * rather than a cached copy. Any status other than PENDING_REJECTION or REJECTED passes.
	 */
	private static void assertWaNotRejected(Long inWaGkey) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(wa);
		HibernateApi.getInstance().refresh(wa);
		assertFalse(WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum()));
		assertFalse(WaStatusEnum.REJECTED.equals(wa.getWorkassignmentStatusEnum()));
	}

	/**
	 * Only REJECTED passes; a WA left in PENDING_REJECTION fails this check.
	 */
	private static void assertWaRejected(Long inWaGkey) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(wa);
		HibernateApi.getInstance().refresh(wa);
		assertTrue(WaStatusEnum.REJECTED.equals(wa.getWorkassignmentStatusEnum()));
	}

	private void assertAscMovesNotCancelled() {
		if (_outOfServiceAscWaGkey != null) {
			assertWaNotRejected(_outOfServiceAscWaGkey);
		}
		if (_availableAscWaGkey != null) {
			assertWaNotRejected(_availableAscWaGkey);
		}
		assertNotNull(_outOfServiceAscWiGkey);
		assertNotNull(_availableAscWiGkey);
	}

	/**
	 * Gives each ASC a TRANSFER_OUT CHE WA in UNKNOWN status and records the WA gkeys that the ASC
	 * assertions guard on.
	 */
	private void dispatchAscMoves() {
		Che ascAvailable = Che.hydrate(_availableAscGkey);
		WorkInstruction ascAvailableWi = WorkInstruction.hydrate(_availableAscWiGkey);
		_availableAscWaGkey = dispatchFetchWi(ascAvailableWi, ascAvailable).getWorkassignmentGkey();

		Che ascOutOfService = Che.hydrate(_outOfServiceAscGkey);
		WorkInstruction ascOutofServiceWi = WorkInstruction.hydrate(_outOfServiceAscWiGkey);
		_outOfServiceAscWaGkey = dispatchFetchWi(ascOutofServiceWi, ascOutOfService).getWorkassignmentGkey();
	}

	/**
	 * Each AGV gets its own single-WI ITV WA, left in PENDING_DISPATCH by preDispatchCarryWis.
	 */
	private void dispatchAgvMoves() {
		Che agvAvailable = Che.hydrate(_availableAgvGkey);
		WorkInstruction agvAvailableWi = WorkInstruction.hydrate(_availableAgvWiGkey);
		_availableAgvWaGkey = preDispatchCarryWis(Arrays.asList(agvAvailableWi), agvAvailable).getWorkassignmentGkey();

		Che agvOutOfService = Che.hydrate(_outOfServiceAgvGkey);
		WorkInstruction agvOutofServiceWi = WorkInstruction.hydrate(_outOfServiceAgvWiGkey);
		_outOfServiceAgvWaGkey = preDispatchCarryWis(Arrays.asList(agvOutofServiceWi), agvOutOfService).getWorkassignmentGkey();
	}

	private void bypassWi() {
		Che agvAvailable = Che.hydrate(_availableAgvGkey);
		WorkInstruction agvAvailableWi = WorkInstruction.hydrate(_availableAgvWiGkey);
		_availableAgvWaGkey = bypassCarryWi(agvAvailableWi, agvAvailable).getWorkassignmentGkey();
	}

	/**
	 * The drive target is taken from AGV_1's WI but the WA goes to AGV_2, stamped with
	 * ArgoUtils.timeNow().
	 */
	private void preDispatchDriveAssignmentsToOfflineChe() throws BizViolation {
		WorkInstruction wi = WorkInstruction.hydrate(_availableAgvWiGkey);
		WorkAssignment wa = getControlDispatcher().preDispatchDrivingMove(new CheDriveAssignment(wi.getWiToPosition(), DriveInstructionTypeEnum.REPOSITION),
		                                                                 _outOfServiceAgvGkey, ArgoUtils.timeNow());
		assertNotNull(wa);
		_repositioningWaGKey = wa.getWorkassignmentGkey();
	}

	/**
	 * Sets AGV_2 as intended CHE on AGV_1's WI and flushes; no WA status is touched.
	 */
	private void markAgvMovePendingCancel() {
		Che che = Che.hydrate(_outOfServiceAgvGkey);
		assertNotNull(che);

		WorkInstruction wi = WorkInstruction.hydrate(_availableAgvWiGkey);
		assertNotNull(wi);
		wi.updateIntendedChe(che);
		HibernateApi.getInstance().flush();
	}


	private void unmarkAgvMovePendingCancel() {
		WorkInstruction wi = WorkInstruction.hydrate(_availableAgvWiGkey);
		assertNotNull(wi);
		wi.updateIntendedChe(null);
		HibernateApi.getInstance().flush();
	}


	/**
	 * Sets AGV_1 as intended CHE on AGV_2's WI, the reverse of markAgvMovePendingCancel.
	 */
	private void markOfflineAgvMovePendingPlanToOnlineAgv() {
		WorkInstruction wi = WorkInstruction.hydrate(_outOfServiceAgvWiGkey);
		assertNotNull(wi);

		Che agv = Che.hydrate(_availableAgvGkey);
		wi.updateIntendedChe(agv);
		HibernateApi.getInstance().flush();
	}

	private void unmarkOfflineAgvMovePendingPlanToOnlineAgv() {
		WorkInstruction wi = WorkInstruction.hydrate(_outOfServiceAgvWiGkey);
		assertNotNull(wi);
		wi.updateIntendedChe(null);
		HibernateApi.getInstance().flush();
	}


	/**
	 * Rejects only AGV_1's WA, by writing the status directly and flushing.
	 */
	private void cancelAgvMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAgvWaGkey);
		assertNotNull(wa);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
		HibernateApi.getInstance().flush();
	}

	/**
	 * The assertEquals requires the WI to be linked to this WA before it is unlinked;
	 * unOrphanAscMoves restores the link without checking.
	 */
	private void orphanAscMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAscWaGkey);
		WorkInstruction wi = WorkInstruction.hydrate(_availableAscWiGkey);
		assertEquals(wi.getWiCheWorkAssignment(), wa);
		wi.updateWiCheWorkAssignment(null);
		HibernateApi.getInstance().flush();
	}

	private void unOrphanAscMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAscWaGkey);
		WorkInstruction wi = WorkInstruction.hydrate(_availableAscWiGkey);
		wi.updateWiCheWorkAssignment(wa);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Same as orphanAscMoves, but for the ITV link used by AGV moves rather than the CHE link.
	 */
	private void orphanAgvMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAgvWaGkey);
		WorkInstruction wi = WorkInstruction.hydrate(_availableAgvWiGkey);
		assertEquals(wi.getWiItvWorkAssignment(), wa);
		wi.updateWiItvWorkAssignment(null);
		HibernateApi.getInstance().flush();
	}

	private void unOrphanAgvMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAgvWaGkey);
		WorkInstruction wi = WorkInstruction.hydrate(_availableAgvWiGkey);
		wi.updateWiItvWorkAssignment(wa);
		HibernateApi.getInstance().flush();
	}

	/**
	 * PENDING_DISPATCH is the status preDispatchCarryWis leaves, so this restores the state the
	 * AGV phases start from.
	 */
	private void uncancelAgvMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAgvWaGkey);
		assertNotNull(wa);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
		HibernateApi.getInstance().flush();
	}

	private void uncancelAscMoves() {
		WorkAssignment wa = WorkAssignment.hydrate(_availableAscWaGkey);
		assertNotNull(wa);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Calls requestCancellationTask once per key with the thread's user context; an empty map
	 * makes no calls. Keys must be Long, or the cast throws ClassCastException. The kind values
	 * are ignored, and HashMap gives no fixed call order.
	 */
	public void requestCancelsIfNeeded(Map<Serializable, CheKindEnum> inCheMap) throws Exception {
		for (Serializable gkey : inCheMap.keySet()) {
			Long cheGkey = (Long) gkey;
			getCheDispatchSolveStrategy().requestCancellationTask(cheGkey, ContextHelper.getThreadUserContext());
		}
	}

	/**
	 * A null filter means no restriction on that attribute. For example, kinds [AGV] with statuses
	 * [OUTOFSERVICE] walks all four gkeys and keeps only AGV_2. Status is read from the hydrated
	 * CHE, so a test that changes a status sees it here.
	 */
	private Map<Serializable, CheKindEnum> getChes(List<CheKindEnum> inCheKinds, Collection<CheStatusEnum> inCheStatus) {
		Map<Serializable, CheKindEnum> cheList = new HashMap<Serializable, CheKindEnum>();

		for (Long cheGkey : _cheGkeys) {
			Che che = Che.hydrate(cheGkey);
			if ((inCheKinds != null && !inCheKinds.contains(che.getCheKindEnum())) || (inCheStatus != null && !inCheStatus.contains(che.getCheStatusEnum()))) {
				continue; // does not qualify
			}
			cheList.put(che.getPrimaryKey(), che.getCheKindEnum());
		}
		return cheList;
	}


	//creates 2 ASCs and 2 AGVs with one unit move each and commits it to the DB.
	private void setupTestData() throws  BizViolation {

		// remove the existing data
		startHibernateAtYard1111();
		// Purging in a separate, committed session means the CHEs and units are recreated from
		// nothing under the same names on every run.
		ControlTestUtils.purgeChe(AGV_AVAILABLE);
		ControlTestUtils.purgeChe(AGV_OUTOFSERVICE);
		ControlTestUtils.purgeChe(ASC_AVAILABLE);
		ControlTestUtils.purgeChe(ASC_OUTOFSERVICE);
		ControlTestUtils.purgeUnit(AGV_AVAILABLE_UNIT);
		ControlTestUtils.purgeUnit(AGV_OUTOFSERVICE_UNIT);
		ControlTestUtils.purgeUnit(ASC_AVAILABLE_UNIT);
		ControlTestUtils.purgeUnit(ASC_OUTOFSERVICE_UNIT);
		endHibernate();

		// save the data in the DB.
		try {
			startHibernateAtYard1111();
			// All four units are created in, and planned into, this single ASC block.
			YardTestUtils.findOrCreateStackBlock(ASC_BLOCK, YardTestUtils.getDefaultAscBlockFieldChanges());

			Che che = ControlTestUtils.initAhtChe(AGV_AVAILABLE, CheKindEnum.AGV);
			che.setCheStatusEnum(CheStatusEnum.WORKING);
			// _cheGkeys is filled in the order AGV_1, AGV_2, ASC_1, ASC_2. It starts empty because
			// each test runs on a new instance.
			_cheGkeys.add(che.getCheGkey());
			_availableAgvGkey = che.getCheGkey();

			che = ControlTestUtils.initAhtChe(AGV_OUTOFSERVICE, CheKindEnum.AGV);
			che.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			_cheGkeys.add(che.getCheGkey());
			_outOfServiceAgvGkey = che.getCheGkey();

			che = ControlTestUtils.initAscChe(ASC_AVAILABLE, "UNASSIGNED");
			che.setCheStatusEnum(CheStatusEnum.WORKING);
			_cheGkeys.add(che.getCheGkey());
			_availableAscGkey = che.getCheGkey();

			che = ControlTestUtils.initAscChe(ASC_OUTOFSERVICE, "UNASSIGNED");
			che.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			_cheGkeys.add(che.getCheGkey());
			_outOfServiceAscGkey = che.getCheGkey();

			UnitYardVisit agvAvailableUyv = ControlTestUtils.createUnitInYard(AGV_AVAILABLE_UNIT, "2200", ASC_BLOCK, null);
			// Only the gkey of each planned WI is kept; the unit visits are not referenced later.
			_availableAgvWiGkey = ControlTestUtils.planUnitYardMove(agvAvailableUyv, ASC_BLOCK).getWiGkey();

			UnitYardVisit agvOutOfServiceUyv = ControlTestUtils.createUnitInYard(AGV_OUTOFSERVICE_UNIT, "2200", ASC_BLOCK, null);
			_outOfServiceAgvWiGkey = ControlTestUtils.planUnitYardMove(agvOutOfServiceUyv, ASC_BLOCK).getWiGkey();

			UnitYardVisit ascAvailableUyv = ControlTestUtils.createUnitInYard(ASC_AVAILABLE_UNIT, "2200", ASC_BLOCK, null);
			_availableAscWiGkey = ControlTestUtils.planUnitYardMove(ascAvailableUyv, ASC_BLOCK).getWiGkey();

			UnitYardVisit ascOutOfServiceUyv = ControlTestUtils.createUnitInYard(ASC_OUTOFSERVICE_UNIT, "2200", ASC_BLOCK, null);
			_outOfServiceAscWiGkey = ControlTestUtils.planUnitYardMove(ascOutOfServiceUyv, ASC_BLOCK).getWiGkey();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Sets the CHE to IDLE, creates a TRANSFER_OUT WA in UNKNOWN status, and links it as the WI's
	 * CHE (not ITV) assignment. It then updates the dispatch fields for that CHE and flushes so
	 * later hydrates see the link.
	 */
	private static WorkAssignment dispatchFetchWi(WorkInstruction inWorkInstruction, Che inFetchChe) {

		inFetchChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkAssignment wa = WorkAssignment.create(inFetchChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.TRANSFER_OUT);

		inWorkInstruction.updateWiCheWorkAssignment(wa);
		getControlDispatcher().updateWorkInstructionDispatchFields(inWorkInstruction, wa.getWorkassignmentChe(), null);

		HibernateApi.getInstance().flush();
		return wa;
	}

	/**
	 * Unlike preDispatchCarryWis, it does not set the CHE to IDLE. It creates the WA already in
	 * PENDING_DISPATCH and sets the WI's suspend state to BYPASS before updating the dispatch
	 * fields.
	 */
	private static WorkAssignment bypassCarryWi(WorkInstruction inWorkInstruction, Che inCarryChe) {
		WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);

		inWorkInstruction.updateWiItvWorkAssignment(wa);
		inWorkInstruction.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		getControlDispatcher().updateWorkInstructionDispatchFields(inWorkInstruction, wa.getWorkassignmentChe(), null);

		HibernateApi.getInstance().flush();
		return wa;
	}

	/**
	 * One WA is shared by every WI in the list, and its status moves from UNKNOWN to
	 * PENDING_DISPATCH only after all WIs are linked. Callers pass one-element lists.
	 */
	private static WorkAssignment preDispatchCarryWis(List<WorkInstruction> inWorkInstructions, Che inCarryChe) {

		inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);

		for (WorkInstruction wi : inWorkInstructions) {
			wi.updateWiItvWorkAssignment(wa);
			getControlDispatcher().updateWorkInstructionDispatchFields(wi, wa.getWorkassignmentChe(), null);
		}
		wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
		HibernateApi.getInstance().flush();
		return wa;
	}


	/**
	 * All four test CHEs; used both for the no-cancel check and for the reverse intended-CHE
	 * phase.
	 */
	private Map<Serializable, CheKindEnum> getAllCheMap() {
		return getChes(Arrays.asList(CheKindEnum.ASC, CheKindEnum.AGV), null);
	}

	private Map<Serializable, CheKindEnum> getOfflineAgvMap() {
		return getChes(Arrays.asList(CheKindEnum.AGV), Arrays.asList(CheStatusEnum.OUTOFSERVICE));
	}

	/**
	 * Filters on Che.ONLINE_CHE_STATUSES instead of a single status.
	 */
	private Map<Serializable, CheKindEnum> getAvailableAgvMap() {
		return getChes(Arrays.asList(CheKindEnum.AGV), Che.ONLINE_CHE_STATUSES);
	}

	/**
	 * Filled by setupTestData and walked by getChes; CHEs outside this list are never passed to
	 * requestCancellationTask by this class.
	 */
	private List<Long> _cheGkeys = new ArrayList<Long>();

	/**
	 * Set once in setupTestData. The assertion helpers require the four WI gkeys to be non-null.
	 */
	private Long _outOfServiceAscWiGkey;
	private Long _outOfServiceAgvWiGkey;
	private Long _availableAscWiGkey;
	private Long _availableAgvWiGkey;

	private Long _outOfServiceAscGkey;
	private Long _outOfServiceAgvGkey;
	private Long _availableAscGkey;
	private Long _availableAgvGkey;

	/**
	 * Null until the dispatch helpers run, which is why every WA assertion is guarded by a null
	 * check. bypassWi overwrites _availableAgvWaGkey.
	 */
	private Long _outOfServiceAscWaGkey;
	private Long _outOfServiceAgvWaGkey;
	private Long _availableAscWaGkey;
	private Long _availableAgvWaGkey;

	/**
	 * Set only by preDispatchDriveAssignmentsToOfflineChe.
	 */
	private Long _repositioningWaGKey;


	/**
	 * CHE ids that setupTestData purges and recreates; the first two are AGVs and the last two are
	 * ASCs.
	 */
	private static final String AGV_AVAILABLE = "AGV_1";
	private static final String AGV_OUTOFSERVICE = "AGV_2";
	private static final String ASC_AVAILABLE = "ASC_1";
	private static final String ASC_OUTOFSERVICE = "ASC_2";

	/**
	 * Unit ids purged and recreated in setupTestData, one unit for each CHE.
	 */
	private static final String AGV_OUTOFSERVICE_UNIT = "TEST5583601";
	private static final String AGV_AVAILABLE_UNIT = "TEST5583602";

	private static final String ASC_OUTOFSERVICE_UNIT = "TEST5583603";
	private static final String ASC_AVAILABLE_UNIT = "TEST5583604";


	/**
	 * Block created by setupTestData and used as both the location and the planned destination of
	 * all four units.
	 */
	private static final String ASC_BLOCK = "A55836";



}
