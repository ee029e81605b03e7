/*
 * Tests for discharge swapping, where a container lifted for one AGV is put on a different AGV
 * while other control actions on the same work run at the same moment. Each test builds its data
 * with initTestData and then runs its setup steps in separate Hibernate sessions for yard 1111. It
 * then wraps two competing actions in Callables, and each of these opens its own transaction
 * through sessionForYard1111. executeTasks starts the two together. In a final session the test
 * checks which work instruction ended up linked to which work assignment. Work assignments are
 * loaded again by key inside each new session or task, rather than reusing an instance from an
 * earlier session.
 */
package com.talbero.control.business.model.dischargeswapping;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tests discharge swapping while discharges, cancellations and dispatching run concurrently.
 */

@SuppressWarnings( "deprecation" )
public class ConcurrentDischSwappingSaTestSuite extends BaseDischSwappingTestCase {

	/**
	 * Passes the test name straight to the base test case.
	 */
	public ConcurrentDischSwappingSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		// Adds nothing to the base setup.
		super.setUp();
	}

	/**
	 * Both containers held by the AGV01 data are twinned and fetched by QC102 in TWIN mode. They
	 * are then put down at the rear and front of AGV02, whose own container was due to be loaded.
	 * The expected swap is that the twins go to AGV02's assignment and AGV02's container goes to
	 * AGV01's assignment.
	 */
	public void testDischSwapMultipleThreads() throws Exception {

		// set up AGV containers, assign QCs, multiple containers using TWIN lift
		DischargeSwappingTestData inCtrBeingDischargedData = initTestData( "TEST1434001", null, "010184", "010201.1", "AGV01", 100L, "QCPLATFORM.QC102.LS.C" );
		DischargeSwappingTestData inCtrBeingDischargedData1 = initTestData( "TEST1434002", null, "010186", "010241.1", "AGV01", 100L, "QCPLATFORM.QC102.WS.C" );
		DischargeSwappingTestData inReceiveWaData = initTestData( "TEST1434003", "010188", "010221.1", "AGV02", 200L );

		startHibernateAtYard1111();
		// The twin pairing is set in its own session, before the carry is dispatched as a twin in
		// the next session.
		inCtrBeingDischargedData.twinWith( inCtrBeingDischargedData1 );
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment givenWa1 = inCtrBeingDischargedData.dispatchCarryWiAsTwin();
		WorkAssignment givenWa3 = inReceiveWaData.dispatchCarryWi();
		endHibernate();

		// deliver and load containers
		startHibernateAtYard1111();
		givenWa1 = WorkAssignment.hydrate( givenWa1.getWorkassignmentGkey() );
		inCtrBeingDischargedData.processAgvToQcToLoad();
		inReceiveWaData.processAgvToQcToLoad();
		WorkAssignment fetchWa1 = inCtrBeingDischargedData.dispatchQcMove();
		WorkAssignment fetchWa2 = inCtrBeingDischargedData1.dispatchQcMove();
		inCtrBeingDischargedData.liftFromVesselAndIdentify( fetchWa1 );
		inCtrBeingDischargedData1.liftFromVesselAndIdentify( fetchWa2 );
		endHibernate();

		// discharge containers on AGV02
		Callable<Object> discharge1OnAgv2 = getDischargeOnAgvTask( fetchWa1, inCtrBeingDischargedData, "QCSPREADER.QC102.M.C.C", "AGV.AGV02.R.U", EciCraneLiftMode.TWIN );
		Callable<Object> discharge2OnAgv2 = getDischargeOnAgvTask( fetchWa2, inCtrBeingDischargedData1, "QCSPREADER.QC102.M.C.C", "AGV.AGV02.F.U", EciCraneLiftMode.TWIN );
		// The two twin halves are reported as handled in two parallel transactions that target the
		// same AGV.
		executeTasks( discharge1OnAgv2, discharge2OnAgv2 );

		startHibernateAtYard1111();
		givenWa3 = WorkAssignment.hydrate( givenWa3.getPrimaryKey() );
		// AGV02's load is only completed after both twin halves have landed on it, using AGV02's
		// own assignment givenWa3.
		inCtrBeingDischargedData.completeAgvLoadedAtQc( givenWa3 );
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction hydratedCarryWi = inCtrBeingDischargedData.getCarryWi();
		WorkInstruction hydratedCarryWi1 = inCtrBeingDischargedData1.getCarryWi();
		WorkInstruction hydratedCarryWi2 = inReceiveWaData.getCarryWi();
		// The twins were dispatched under givenWa1, so being linked to givenWa3 shows that the
		// swap happened. The next two asserts check the rest of the exchange.
		assertWiLinkedToWa( hydratedCarryWi, givenWa3 );
		assertWiLinkedToWa( hydratedCarryWi1, givenWa3 );
		assertWiLinkedToWa( hydratedCarryWi2, givenWa1 );
		endHibernate();
	}
	
	/**
	 * The container from the AGV02 data is put onto AGV01 in SINGLE mode, while the pre-dispatched
	 * assignment for AGV02 is dispatched in parallel. AGV01 must end up carrying exactly that one
	 * work instruction.
	 */
	public void testWiBeingDischargedProcessedByCheDispatcher() throws Exception {

		DischargeSwappingTestData inCtrBeingDischargedData = initTestData( "TEST1434001", "010184", "010201.1", "AGV01", 100L );
		DischargeSwappingTestData inReceiveWaData = initTestData( "TEST1434002", "010186", "010221.1", "AGV02", 200L );

		startHibernateAtYard1111();
		inCtrBeingDischargedData.dispatchCarryWi();
		// preDispatchWi leaves the assignment in PENDING_DISPATCH, which is the state
		// dispatchPendingWa then races to change.
		WorkAssignment givenWa = inReceiveWaData.preDispatchWi();
		endHibernate();

		// deliver and load containers
		startHibernateAtYard1111();
		inCtrBeingDischargedData.processAgvToQcToLoad();
		WorkAssignment fetchWa = inReceiveWaData.dispatchQcMove();
		inReceiveWaData.liftFromVesselAndIdentify( fetchWa );
		endHibernate();

		// discharge ctr02 on AGV01 while its pending work assignment is dispatched
		Callable<Object> discharge2OnAgv1 = getDischargeOnAgvTask( fetchWa, inReceiveWaData, "QCSPREADER.QC102.M.C.C", "AGV.AGV01.R.U", EciCraneLiftMode.SINGLE );
		Callable<Object> dispatchPendingWaTaskForWI2 = dispatchPendingWa( givenWa );
		// The discharge and the dispatch of the same assignment run at the same time, each in its
		// own transaction.
		executeTasks( discharge2OnAgv1, dispatchPendingWaTaskForWI2 );
		
		startHibernateAtYard1111();

		WorkInstruction hydratedWi2 = inReceiveWaData.getCarryWi();
		// The carry move history of the swapped work instruction must name AGV01: its index is
		// compared with the AGV's id, and its id with the AGV's short name.
		assertEquals( "WI move history carry che id ",inCtrBeingDischargedData.getCarryChe().getCheId(), hydratedWi2.getMvhsCarryCheIndex() );
		assertEquals( "WI move history carry che name ",inCtrBeingDischargedData.getCarryChe().getCheShortName(), hydratedWi2.getMvhsCarryCheId() );
		// Finding by carrying CHE catches a leftover link to the AGV's original work instruction,
		// because the size check below requires exactly one.
		List<WorkInstruction>workInstructionsOnAgv01 = getControlFinder().findWorkInstructionsCarriedByItvOrChe( inCtrBeingDischargedData.getCarryChe());
		assertNotNull( workInstructionsOnAgv01 );
		assertEquals( "Work instruction carried by [" + inCtrBeingDischargedData.getCarryChe().getCheShortName() + "] should be ", 1, workInstructionsOnAgv01.size() );
		assertTrue( "Work instruction carried by ["+inCtrBeingDischargedData.getCarryChe().getCheShortName() + "] should contain ", workInstructionsOnAgv01.contains( hydratedWi2 ) );
		endHibernate();
	}

	/**
	 * Three AGVs are involved in two crossing swaps. Container 1 goes onto AGV03 and container 3
	 * goes onto AGV02, so each lands on an AGV other than its own. The container of AGV02 is never
	 * lifted.
	 */
	public void testWiBeingDischargedChosenForVictimAgv() throws Exception {

		DischargeSwappingTestData inCtrBeingDischargedData1 = initTestData( "TEST1434001", "010184", "010201.1", "AGV01", 100L );
		DischargeSwappingTestData inCtrBeingDischargedData2 = initTestData( "TEST1434002", "010186", "010241.1", "AGV02", 200L );
		DischargeSwappingTestData inCtrBeingDischargedData3 = initTestData( "TEST1434003", "010188", "010221.1", "AGV03", 300L );

		startHibernateAtYard1111();
		inCtrBeingDischargedData1.dispatchCarryWi(); //agv1
		WorkAssignment givenWa2 = inCtrBeingDischargedData2.dispatchCarryWi(); //agv2
		WorkAssignment givenWa3 = inCtrBeingDischargedData3.dispatchCarryWi(); //agv3
		endHibernate();

		// deliver and load containers
		startHibernateAtYard1111();
		inCtrBeingDischargedData2.processAgvToQcToLoad();
		inCtrBeingDischargedData3.processAgvToQcToLoad();
		WorkAssignment fetchWa1 = inCtrBeingDischargedData1.dispatchQcMove();
		WorkAssignment fetchWa3 = inCtrBeingDischargedData3.dispatchQcMove();
		inCtrBeingDischargedData1.liftFromVesselAndIdentify( fetchWa1 );
		inCtrBeingDischargedData3.liftFromVesselAndIdentify( fetchWa3 );
		endHibernate();

		// discharge ctr01 on AGV3 and ctr03 on AGV2 concurrently
		Callable<Object> discharge1OnAgv3 = getDischargeOnAgvTask( fetchWa1, inCtrBeingDischargedData1, "QCSPREADER.QC102.M.C.C", "AGV.AGV03.C.U", EciCraneLiftMode.SINGLE );
		Callable<Object> discharge3OnAgv2 = getDischargeOnAgvTask( fetchWa3, inCtrBeingDischargedData3, "QCSPREADER.QC102.M.C.C", "AGV.AGV02.C.U", EciCraneLiftMode.SINGLE );
		// Both discharges come from the same QC spreader position and run at the same time.
		executeTasks( discharge1OnAgv3, discharge3OnAgv2 );

		startHibernateAtYard1111();
		givenWa3 = WorkAssignment.hydrate( givenWa3.getPrimaryKey());
		// Each receiving AGV's load is completed in its own session. AGV03 is completed with
		// container 1's data, then AGV02 with container 3's data.
		inCtrBeingDischargedData1.completeAgvLoadedAtQc( givenWa3 );
		endHibernate();
		startHibernateAtYard1111();
		givenWa2 = WorkAssignment.hydrate( givenWa2.getPrimaryKey());
		inCtrBeingDischargedData3.completeAgvLoadedAtQc( givenWa2 );
		endHibernate();
		
		startHibernateAtYard1111();
		WorkInstruction hydratedCarryWi = inCtrBeingDischargedData1.getCarryWi();
		WorkInstruction hydratedCarryWi1 = inCtrBeingDischargedData3.getCarryWi();
		// Container 1 must now belong to AGV03's assignment, and container 3 to AGV02's
		// assignment.
		assertWiLinkedToWa( hydratedCarryWi, givenWa3 );
		assertWiLinkedToWa( hydratedCarryWi1, givenWa2 );
		endHibernate();
	}
	
	/*
	 * Discharge a container on an AGV while the pending work assignment of the
	 * pre-dispatched AGV is dispatched concurrently.
	 */
	public void testSwapFromPredispatchedAgv() throws Exception {

		DischargeSwappingTestData agv1 = initTestData( "TEST1434001", "010184", "010201.1", "AGV01", 100L );
		DischargeSwappingTestData agv2 = initTestData( "TEST1434002", "010186", "010241.1", "AGV02", 200L );

		startHibernateAtYard1111();
		WorkAssignment wa1 = agv1.dispatchCarryWi();
		WorkAssignment wa2 = agv2.preDispatchWi();
		// Precondition: the second AGV's assignment is still pending when the race starts, and it
		// already holds its carry work instruction.
		assertEquals( "Work Assignment status should be ", WaStatusEnum.PENDING_DISPATCH, wa2.getWorkassignmentStatusEnum());
		assertWiLinkedToWa( agv2.getCarryWi(), wa2 );
		endHibernate();
		
		startHibernateAtYard1111();
		agv1.processAgvToQcToLoad();
		WorkAssignment fetchWa  = agv2.dispatchQcMove();
		agv2.liftFromVesselAndIdentify( fetchWa );
		endHibernate();
		
		Callable<Object> dischCtr2OnAgv01  = getDischargeOnAgvTask( fetchWa, agv2, "QCSPREADER.QC102.M.C.C", "AGV.AGV01.C.F", EciCraneLiftMode.SINGLE );
		Callable<Object> dispatchPendingWa2 = dispatchPendingWa( wa2 );
		// The container from agv2 is reported as put on AGV01 while wa2 is dispatched at the same
		// time.
		executeTasks( dischCtr2OnAgv01, dispatchPendingWa2 );
		
		startHibernateAtYard1111();
		wa1 = WorkAssignment.hydrate( wa1.getWorkassignmentGkey() );
		// AGV01 is completed as loaded under its original assignment wa1, which now has to carry
		// agv2's work instruction.
		agv2.completeAgvLoadedAtQc( wa1 );
		endHibernate();
		
		startHibernateAtYard1111();
		WorkInstruction wi1 = agv1.getCarryWi();
		WorkInstruction wi2 = agv2.getCarryWi();
		assertWiLinkedToWa( wi2, wa1 );
		assertCarryMoveHistory( agv1.getCarryChe(), wi2 );
		// The order of arguments matches the direction of the swap: wa1 receives the work and wa2
		// gives it up.
		assertServiceEventExistsForSwap( wa1, wa2 );
		endHibernate();
	}

	/*
	 * Cancel the AGV order while its container is being discharged on another AGV.
	 */
	public void testAgvOrderCanceledWhileContainerDischargedOnAnotherAgv() throws Exception {

		DischargeSwappingTestData agv1 = initTestData( "TEST1434001", "010184", "010201.1", "AGV01", 100L );
		DischargeSwappingTestData agv2 = initTestData( "TEST1434002", "010186", "010241.1", "AGV02", 200L );

		startHibernateAtYard1111();
		WorkAssignment wa1 = agv1.dispatchCarryWi();
		WorkAssignment wa2 = agv2.dispatchCarryWi();
		// The keys are taken as final locals so that the anonymous task, which runs in another
		// thread and session, can load the assignments again.
		final Long wa1Gkey = wa1.getWorkassignmentGkey();
		final Long wa2Gkey = wa2.getWorkassignmentGkey();
		endHibernate();
		
		startHibernateAtYard1111();
		agv2.processAgvToQcToLoad();
		WorkAssignment fetchWa  = agv1.dispatchQcMove();
		agv1.liftFromVesselAndIdentify( fetchWa );
		endHibernate();
		
		Callable<Object> discharge1OnAgv2  = getDischargeOnAgvTask( fetchWa, agv1, "QCSPREADER.QC102.M.C.C", "AGV.AGV02.C.F", EciCraneLiftMode.SINGLE );
		Callable<Object> rejectAgv1Task = new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				sessionForYard1111().invoke( new CarinaPersistenceCallback() {

					@Override
					protected void doInTransaction() {
						try {
							String cheName = agv1.getFetchChe().getCheShortName();
							// The listener is registered before the cancel, so an event raised
							// while the cancel is processed is still seen by the wait below.
							ControlTestUtils.listenForCheEvent( cheName, "QCPL", ControlTestUtils.WaitForEventClassEnum.EC_EVENT );
							WorkAssignment wa = WorkAssignment.hydrate( wa1Gkey );
							// AGV01's assignment is cancelled as if the AGV control system had
							// accepted a cancel, while its container is being put on AGV02.
							_agvTasks.processAhtCancelAccepted( wa, "ECS canceled", new Date() );							
							// Waits up to 5 for a QCPL event on AGV01's fetch CHE, and blocks this
							// task's transaction until then.
							ControlTestUtils.waitForCheEvent( cheName, "QCPL", 5L, ControlTestUtils.WaitForEventClassEnum.EC_EVENT );
						}
						catch ( BizViolation inBv ) {
							failOnException( inBv.getMessage(), inBv);
						}
					}
				} );
				return new Object();
			}
		};
	
	// The discharge onto AGV02 runs against the cancellation of AGV01's order.
	executeTasks(discharge1OnAgv2, rejectAgv1Task);

	startHibernateAtYard1111();
	wa2 = WorkAssignment.hydrate( wa2Gkey );
	// AGV02's load completes under its own assignment wa2.
	agv2.completeAgvLoadedAtQc( wa2 );
	endHibernate();
	
	startHibernateAtYard1111();
	WorkInstruction wi = agv1.getCarryWi();
	// If agv1's work instruction still has an ITV set, that ITV is cleared in a separate session
	// before the laden dispatch below.
	if( wi.getWiItv() != null || wi.getWiItvId() != null) {
		wi.updateWiItv( null );
	}
	endHibernate();
	
	startHibernateAtYard1111();
	// A laden dispatch for AGV02 must produce an assignment that holds agv1's container, since
	// that container now sits on AGV02.
	WorkAssignment deliverWa = getControlDispatcher().attemptLadenItvDispatch( agv2.getCarryChe() );
	assertWiLinkedToWa( agv1.getCarryWi(), deliverWa );
	endHibernate();
}

	/**
	 * Try to concurrently swap and dispatch.
	 * 
	 * We swap the work assignments of two different ITVs: one has a
	 * pre-dispatched work assignment, the other has a dispatched carry.
	 * 
	 * @throws Exception
	 */
	public void manualConcurrentSwappingAndDispatching() throws Exception {
		
		try {
			DischargeSwappingTestData agv1 = initTestData( "TEST1434001", "010184", "010201.1", "AGV01", 100L );
			DischargeSwappingTestData agv2 = initTestData( "TEST1434002", "010186", "010241.1", "AGV02", 200L );
	
			// AtomicReference holders let the lambdas, which can only capture effectively final
			// locals, pass the assignment keys out of the session.
			final AtomicReference<Long> waGkey1 = new AtomicReference<Long>();
			final AtomicReference<Long> waGkey2 = new AtomicReference<Long>();
	
			sessionForYard1111().invokeRunnable( () -> {
				// Here agv1 is the pre-dispatched side and agv2 already has a dispatched carry,
				// which is the opposite of the ordinary swap test.
				WorkAssignment wa1 = agv1.preDispatchWi();
				WorkAssignment wa2 = agv2.dispatchCarryWi();
				assertNotNull( wa1 );
				assertNotNull( wa2 );
				waGkey1.set( wa1.getWorkassignmentGkey() );
				waGkey2.set( wa2.getWorkassignmentGkey() );
			}).throwIfError();
			
			// Tell one to discharge on top of the other, and in parallel tell the already
			// discharged other to dispatch its work (from before it discharged).
			
			Callable<Object> discharge1OnAgv2 = getDischargeOnAgvTask( agv1, agv2, "AGV.AGV02.C.F" );
			Callable<Object> dispatchPendingWa1 = getCheDispatcherTask( waGkey1.get() );
			// This run uses its own label and a limit of 30 instead of the shared wrapper's 10.
			ControlTestUtils.executeTasks( "testConcurrentSwappingAndDispatching", 30L, discharge1OnAgv2, dispatchPendingWa1 );
			
			// Check that the work got swapped. 
			sessionForYard1111().invokeRunnable( () -> {
				WorkAssignment wa1 = WorkAssignment.hydrate( waGkey1.get() );
				WorkAssignment wa2 = WorkAssignment.hydrate( waGkey2.get() );
				WorkInstruction wi1 = agv1.getCarryWi();
				// agv1's container has moved to agv2's assignment wa2, with AGV02 in its carry
				// history. The swap event therefore lists wa2 first.
				assertWiLinkedToWa( wi1, wa2 );
				assertCarryMoveHistory( agv2.getCarryChe(), wi1);
				assertServiceEventExistsForSwap( wa2, wa1 );
			}).throwIfError();
			
			// Event distribution is switched on here for the reset-event checks below. The finally
			// block switches it off again even when an assert fails.
			EventBusTestUtils.setEventDistribution( true );

			sessionForYard1111().invokeRunnable( () -> {
				WorkAssignment wa1 = WorkAssignment.hydrate( waGkey1.get() );
				// After giving up its work, wa1 must have status UNKNOWN and no work instructions
				// left.
				assertEquals( WaStatusEnum.UNKNOWN, wa1.getWorkassignmentStatusEnum() );
				List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment( wa1 );
				assertTrue( wiList.isEmpty() );
				// The listener for the ECI reset is registered before the dispatcher runs, so the
				// reset it may send cannot be missed.
				ControlTestUtils.listenForCheEvent( agv1.getCarryChe().getCheShortName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), ControlTestUtils.WaitForEventClassEnum.ECI_EVENT );
			}).throwIfError();

			// Run the CheDispatcher and see if it dispatches the correct grounding move for the AGV1 (which is already carrying a container).
			ControlTestUtils.runCheDispatcher( getTestUserContextAtYrd1111() );
			
			sessionForYard1111().invokeRunnable( () -> {
				// agv1 should get a reset event and have no work left on its old work assignment
				ControlTestUtils.waitForCheEvent( agv1.getCarryChe().getCheShortName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), 30L, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT );
				WorkAssignment wa1 = WorkAssignment.hydrate( waGkey1.get() );
				List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment( wa1 );
				assertTrue( wiList.isEmpty() );
			}).throwIfError();

		} finally {
			EventBusTestUtils.setEventDistribution( false );
		}
	}
	
	/**
	 * Performs a whole swap inside one transaction. The receiver's carry assignment is read first.
	 * The receiver is then driven to the QC, the other container is put on it at the given
	 * position, and the load is completed under the assignment read at the start.
	 */
	private Callable<Object> getDischargeOnAgvTask(
		final DischargeSwappingTestData inCtrBeingDischargedData,
		final DischargeSwappingTestData inReceiveWaData,
		final String inAgvPos ) {
		
		return new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				sessionForYard1111().invoke( new CarinaPersistenceCallback() {

					@Override
					protected void doInTransaction() {
						try {
							// The receiver's assignment is captured before any processing, so the
							// load is completed against the assignment it held before the
							// discharge.
							WorkAssignment wa = inReceiveWaData.getCarryWa();
							inReceiveWaData.processAgvToQcToLoad();
							inCtrBeingDischargedData.dischargeContainerOnAgv( inAgvPos );
							inReceiveWaData.completeAgvLoadedAtQc( wa );
						}
						catch ( BizViolation inViolation ) {
							failOnException( inViolation.getMessage(), inViolation );
						}
					}
				} );
				return new Object();
			}
		};
	}

	/**
	 * Builds the QC-side discharge. The task loads the fetch assignment again in its own
	 * transaction, then reports the known container as handled, from the given spreader position
	 * to the given AGV position, with the given lift mode.
	 */
	private Callable<Object> getDischargeOnAgvTask(
		final WorkAssignment inFetchWa,
		final DischargeSwappingTestData inTestData,
		final String inFromPos,
		final String inAgvPos,
		final EciCraneLiftMode inLiftMode ) {

		return new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				sessionForYard1111().invoke( new CarinaPersistenceCallback() {

					@Override
					protected void doInTransaction() {
						try {
							// The passed assignment belongs to the session that created it, so it
							// is loaded again by primary key for this task's transaction.
							WorkAssignment wa = WorkAssignment.hydrate( inFetchWa.getPrimaryKey() );
							_qcTasks.processQcKnownCntrHandled( 
									wa, 
									inTestData.getQcRefId(), 
									inTestData.getTranId(), 
									BaseControlTestCase.getEciPositionFor( inFromPos ),
									BaseControlTestCase.getEciPositionFor( inAgvPos ), 
									inLiftMode, null, new Date() );
						}
						catch ( BizViolation inBv ) {
							// doInTransaction cannot throw the checked BizViolation, so the
							// violation is turned into a test failure here.
							failOnException( inBv.getMessage(), inBv);
						}
					}
				} );
				// A Callable has to return a value, and a new Object is enough because only
				// completion matters here.
				return new Object();
			}
		};
	}

	/**
	 * Dispatches an assignment that is still pending dispatch, in its own transaction, so it can
	 * be raced against a discharge of the same work.
	 */
	private Callable<Object> dispatchPendingWa( final WorkAssignment inPendingWa ) {
		return new Callable<Object>() {

			@Override
			public Object call() {
				sessionForYard1111().invoke( new CarinaPersistenceCallback() {

					@Override
					protected void doInTransaction() {
						try {
							WorkAssignment wa = WorkAssignment.hydrate( inPendingWa.getWorkassignmentGkey() );
							// The sleep that follows keeps this transaction open longer, so it
							// overlaps the concurrent discharge instead of committing at once.
							BaseControlTestCase.getControlDispatcher().dispatchPendingWorkAssignment( wa );
							// keep the transaction open briefly
							Thread.sleep( 50L );
						}
						catch ( BizViolation inBv ) {
							failOnException( inBv.getMessage(), inBv );
						}
						catch ( InterruptedException inEx ) {
							// An interrupted sleep is reported as a test failure and not silently
							// ignored.
							failOnException( inEx.getLocalizedMessage(), inEx );
						}
					}
				} );
				return new Object();
			}
		};
	}
	
	/**
	 * The unchecked suppression covers the generic varargs array of Callable<Object>. The tasks
	 * run together under the suite's simple class name as label, with a limit of 10.
	 */
	@SuppressWarnings( "unchecked" )
	private static void executeTasks( Callable<Object>... inTasksForConcurrentExecution ) throws Exception {
		ControlTestUtils.executeTasks(ConcurrentDischSwappingSaTestSuite.class.getSimpleName(), 10L, inTasksForConcurrentExecution);
	}
}
