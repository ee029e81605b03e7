package com.talbero.control.portal.optimization.agv.dualcycle;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2BuilderD2B;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorEnforceSequenceBuilder;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.reassign.AgvAdvancedSchedulerTestUtils;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderD2B;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is to test AGV Scheduler's Dispatch To Busy features.
 */
public class AgvSchedulerD2BSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * @param inS
	 */
	public AgvSchedulerD2BSaTestSuite( @NotNull String inS ) {
		super( inS );
	}

	/**
	 * @throws Exception
	 */
	@Override
	protected void setUp() throws Exception {
		// Order matters here. The parent setup runs first, then the yard model, then the extension
		// manager, because createProblemDefinition below uses _optimizationTestExtensionManager.
		super.setUp();
		changeModelForYard1111( YARD_MODEL_CODE );

		// A throwaway OptimizationBaseTestCase is built only to get its extension manager for the
		// test user context.
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase( "Test" );
		_optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager( getTestUserContextAtCpx11() );

		resetWorkflowRulesArtifacts();

		ControlTestUtils.loadSystemProvidedJobStepConfigurations();

		createAgvModelConfigurationCodeExtension();
		createProblemDefinition();
		// Set through a static call; tearDown turns it back off.
		AgvTestUtils.setMoreVerboseLogging( true );
	}

	/**
	 * @throws Exception
	 */
	@Override
	protected void tearDown() throws Exception {
		// Undoes setUp in reverse order: logging off, problem definition deleted, parent teardown
		// last.
		AgvTestUtils.setMoreVerboseLogging( false );
		deleteProblemDefinition();
		super.tearDown();
	}

	/**
	 * This test starts with one discharge move and one load move assigned to an Agv.
	 * The AGV is at the parallel buffer with the discharge completed.
	 * An expected control action is to cancel the second cycle assignment to allow
	 * the AGV to handle another Move.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvCancellation() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		//Instantiate the test data from the xml
        ControlTestUtils.setAhtPoolName( "AGVD2B" );
		// The provider's argument positions decide which list each file fills. Position 1 holds
		// single loads, 2 single discharges, 6 twin loads and 7 twin discharges.
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				//One Load move
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				//One Discharge move
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null
		);

		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// These are assigned inside the try and read after it. If setup throws, endHibernate still
		// runs and the exception ends the test before they are read.
		WorkAssignment dischargeWa;
		WorkInstruction dischargeWi;
		Che dischargeChe;
		ChePool chePool;

		try {
			//Start hibernate session and ensure we are inside Yard 1111 context
			startHibernateAtYard1111();
			dischargeWi = _dschList.get( 0 ).getCarryWi();
			dischargeChe = _dschList.get( 0 ).getCarryChe();
			//Get the associate AGV pools
			chePool = dischargeChe.getChePool();
			//Deactivate the work queue of the discharge move
			final WorkQueue wq = dischargeWi.getWiWorkQueue();
			wq.setActive( false );
			//Force first Discharge to have been completed, this is a "first cycle" assignment
			DriveTimeTestUtils.placeAgvInPosition( dischargeChe, DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName() );
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATPARALLELBUFFER );
			dischargeWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			dischargeWi.updateWiItvWorkAssignment( dischargeWa );
			dischargeWi.updateWiEcStateDispatch( true );
			dischargeWi.updateWiMoveStage( WiMoveStageEnum.COMPLETE );
			assertEquals( "Expecting Wi move stage to be complete", WiMoveStageEnum.COMPLETE, dischargeWi.getWiMoveStage() );
			//Assign all the pool to the correct PoW
			assignAgvPoolToPow( _allMoveList.get( 0 ).getCarryChe().getChePool() );

			//Loads are to be in a condition not available to be assigned to an agv
			_loadList.get( 0 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );

			//Create a pending dispatch Wa for the load on the discharge AGV
			final WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			// The load gets a PENDING_DISPATCH receive WA on the discharge AGV, which is that
			// AGV's second-cycle assignment. The load's own carry AGV was put in OFFLINEBREAKDOWN
			// just above.
			final WorkAssignment loadWa = WorkAssignment.create( dischargeChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE );
			loadWi.updateWiItvWorkAssignment( loadWa );

		}
		finally {
			endHibernate();
		}
		//Run the scheduler
		ControlTestUtils.runAdvancedAgvScheduler( getTestUserContextAtYrd1111(), chePool.getPoolGkey() );

		//Run the che dispatcher
		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		// The reset event queue is taken before the dispatcher runs so the cancel it publishes for
		// dischargeWa is captured.
		ControlTestUtils.runCheDispatcher( getTestUserContextAtYrd1111() );
		//Check the queue for the canceled move,
		assertCancelRequestedForWa( eventBlockingQueue, dischargeWa.getWorkassignmentGkey() );
		//Run the scheduler again
		final ISolveStatusEvent solveStatusEvent;
		// A second solve after the cancel. Its actions are checked only for D2B service events;
		// the lasting outcome is checked in the session below.
		solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(
				getTestUserContextAtYrd1111(), chePool.getPoolGkey() );
		Collection<IAhtControlAction> selectedControlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( selectedControlActions );

		//Assert we have the pending dispatch WA for the load
		try {
			startHibernateAtYard1111();
			final List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add( _loadList.get( 0 ).getCarryWi() );
			// After the cancel, the load must still have exactly one PENDING_DISPATCH receive WA
			// on the discharge AGV; none or two fails.
			final List<WorkAssignment> activeWa = getControlFinder().findWorkAssignmentForCheAndWis(
					_dschList.get( 0 ).getCarryChe(),
					wiList,
					new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH},
					WaMovePurposeEnum.ITV_RECEIVE );
			assertNotNull( "Should have found an pending dispatch WA for TEST00002 WI", activeWa );
			assertEquals( "Should only find a single WA", 1, activeWa.size() );
		}
		finally {
			endHibernate();
		}

	}


	/**
	 * Tests that the scheduler plans a late twin discharge instead of deferring it.
	 *
	 * @throws Exception
	 */
	public void testAgvSchedulerPlansTwinDischargeInsteadOfDefer() throws Exception {
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, null, null, null, null, null, TEST_TWIN_DISC_DATA_XML, null );
		_twinDschList = testdataProvider.getVesselDischargeTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		final ChePool chePool;
		startHibernateAtYard1111();
		try {
			WorkInstruction wi1 = _twinDschList.get( 0 ).getCarryWi1();
			WorkInstruction wi2 = _twinDschList.get( 0 ).getCarryWi2();
//        Simulates this twin to have a lateness
			wi1.setEstimatedMoveTime( new Date( System.currentTimeMillis() - TimeUnit.MINUTES.toMillis( 4L ) ) );
			wi2.setEstimatedMoveTime( new Date( System.currentTimeMillis() - TimeUnit.MINUTES.toMillis( 4L ) ) );
			// Both twin WIs were set to 4 minutes before now, so the twin is already late when the
			// scheduler runs; both are written back here.
			HibernateApi.getInstance().update( wi1 );
			HibernateApi.getInstance().update( wi2 );
			Che dischargeChe = _twinDschList.get( 0 ).getCarryChe();
			chePool = dischargeChe.getChePool();
			assignAgvPoolToPow( chePool );
		}
		finally {
			endHibernate();
		}

		// This test builds its own provider and calls ControlTestUtils directly, not
		// runDualCycleOperation, so the D2B control action builder and D2B input calculator are
		// not installed.
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider( AhtSchedulerTypeEnum.AGV_ADVANCED );

		// Sequence enforcement is on, with an out-of-sequence penalty of 100.0 and 10 idle AGVs
		// needed to enforce it. The late twin must still be planned under this setting.
		AgvInputCalculatorEnforceSequenceBuilder builder = new AgvInputCalculatorEnforceSequenceBuilder()
				.setEnforceSequence( true )
				.setOutOfSequencePenalty( 100.0 )
				.setIdleAgvsToEnforceSequence( 10 );
		// If replacing fails for any reason, the builder is appended instead, so the run always
		// includes it.
		try {
			configProvider.replaceInputCalculator( AgvInputCalculatorEnforceSequenceBuilder.class, builder );
		}
		catch ( Exception ex ) {
			configProvider.getInputCalculatorBuilders().add( builder );
		}

		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(
				getTestUserContextAtYrd1111(), chePool.getPoolGkey(), "Advanced AGV", configProvider, null, null );

		Collection<IAhtControlAction> selectedControlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();

		//Test to see if we instead of a defer, assigned a twin discharge move.
		assertEquals( "there should be two control actions, one for each twin dispatch", 2,
				selectedControlActions.size() );

		//Check for control action name that should only have been in there
		final List<String> expectedControlActionTypes = Lists.newArrayList( "DispatchIdleFirstTwinWATERSIDEDirect", "DispatchIdleSecondTwinWATERSIDEDirect" );
		Predicate<IAhtControlAction> matchControlActionPredicate = new Predicate<IAhtControlAction>() {
			@Override
			public boolean apply( @Nullable final IAhtControlAction inIAhtControlAction ) {
				return expectedControlActionTypes.contains( inIAhtControlAction.getControlActionType().getNameKey() );
			}
		};
		// The size is checked first because allMatch is true for an empty collection. Together the
		// checks require two actions, each being one of the two named idle twin dispatch types.
		assertTrue( "the selected control actions are different from what is expected",
				FluentIterable.from( selectedControlActions )
						.allMatch( matchControlActionPredicate ) );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( selectedControlActions );

	}

	/**
	 * This test starts with a twin of moves assigned to an Agv.
	 * The AGV is at the parallel buffer with the first twin completed and the second not completed.
	 * No cancel of the assignment is expected.
	 *
	 * @throws Exception
	 */
	public void testAgvCancellationForCompletionOfSingleTwin() throws Exception {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, null, null, null,
				null,
				null,
				TEST_TWIN_DISC_DATA_XML, null );
		_twinDschList = testdataProvider.getVesselDischargeTwinMoveList();

		WorkInstruction twinWi1;
		WorkInstruction twinWi2;
		WorkAssignment dischargeWa = null;
		Che dischargeChe;
		ChePool chePool;
		try {
			startHibernateAtYard1111();
			twinWi1 = _twinDschList.get( 0 ).getCarryWi1();
			twinWi2 = _twinDschList.get( 0 ).getCarryWi2();
			dischargeChe = _twinDschList.get( 0 ).getCarryChe();
			chePool = dischargeChe.getChePool();
			DriveTimeTestUtils.placeAgvInPosition( dischargeChe, DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName() );
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATPARALLELBUFFER );


			// One accepted receive WA is shared by both twin WIs, in dispatch order 1 then 2. Only
			// the first is completed, so the AGV still has the second twin to carry.
			dischargeWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			twinWi1.updateWiItvWorkAssignment( dischargeWa );
			twinWi1.updateWiEcStateDispatch( true );
			twinWi1.updateWiMoveStage( WiMoveStageEnum.COMPLETE );
			twinWi1.updateWiItvDispatchOrder( 1L );
			twinWi2.updateWiItvWorkAssignment( dischargeWa );
			twinWi2.updateWiEcStateDispatch( true );
			twinWi2.updateWiItvDispatchOrder( 2L );
			// Setup check: the first twin is COMPLETE and the second is still PLANNED.
			assertEquals( "Expecting twinWi1 move stage to be complete", WiMoveStageEnum.COMPLETE, twinWi1.getWiMoveStage() );
			assertEquals( "Expecting twinWi2 move stage to be planned", WiMoveStageEnum.PLANNED, twinWi2.getWiMoveStage() );
			assignAgvPoolToPow( chePool );
		}
		finally {
			endHibernate();
		}

		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(
				getTestUserContextAtYrd1111(), chePool.getPoolGkey() );
		Collection<IAhtControlAction> selectedControlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions() );

		//Run the che dispatcher
		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		// The queue was taken before the dispatcher runs. With one twin still open, no reset may
		// arrive for the shared WA.
		ControlTestUtils.runCheDispatcher( getTestUserContextAtYrd1111() );

		// Check that no cancel has been requested.
		assertCancelNotRequestedForWa( eventBlockingQueue );


	}


	/**
	 * This test starts with a twin of moves assigned to an Agv.
	 * The AGV is at the parallel buffer with both twins completed.
	 * An expected control action is to cancel the assignment to allow
	 * the AGV to handle another Move.
	 *
	 * @throws Exception
	 */
	public void testAgvCancellationForCompletionOfBothTwins() throws Exception {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, null, null, null,
				null,
				null,
				TEST_TWIN_DISC_DATA_XML, null );
		_twinDschList = testdataProvider.getVesselDischargeTwinMoveList();
		WorkInstruction twinWi1;
		WorkInstruction twinWi2;
		WorkAssignment dischargeWa = null;
		Che dischargeChe;
		ChePool chePool;
		try {
			startHibernateAtYard1111();
			twinWi1 = _twinDschList.get( 0 ).getCarryWi1();
			twinWi2 = _twinDschList.get( 0 ).getCarryWi2();
			dischargeChe = _twinDschList.get( 0 ).getCarryChe();
			chePool = dischargeChe.getChePool();
			//Force the agv into co-ordinates of parallel buffer to ensure position is correct
			DriveTimeTestUtils.placeAgvInPosition( dischargeChe, DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName() );
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATPARALLELBUFFER );

			dischargeWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			twinWi1.updateWiItvWorkAssignment( dischargeWa );
			twinWi1.updateWiEcStateDispatch( true );
			twinWi1.updateWiMoveStage( WiMoveStageEnum.COMPLETE );
			twinWi1.updateWiItvDispatchOrder( 1L );
			twinWi2.updateWiItvWorkAssignment( dischargeWa );
			twinWi2.updateWiEcStateDispatch( true );
			// Unlike the single-twin test, the second twin is completed too, so the shared WA has
			// no work left and its cancel is expected.
			twinWi2.updateWiMoveStage( WiMoveStageEnum.COMPLETE );
			twinWi2.updateWiItvDispatchOrder( 2L );
			assertEquals( "Expecting twinWi1 move stage to be complete", WiMoveStageEnum.COMPLETE, twinWi1.getWiMoveStage() );
			assertEquals( "Expecting twinWi2 move stage to be complete", WiMoveStageEnum.COMPLETE, twinWi2.getWiMoveStage() );
			assignAgvPoolToPow( chePool );
		}
		finally {
			endHibernate();
		}

		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(
				getTestUserContextAtYrd1111(), chePool.getPoolGkey() );
		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions() );
		//Run the che dispatcher
		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		ControlTestUtils.runCheDispatcher( getTestUserContextAtYrd1111() );
		// Check that the cancel has effectively been requested.
		assertCancelRequestedForWa( eventBlockingQueue, dischargeWa.getWorkassignmentGkey() );

	}

	/**
	 * Test to validate Dispatch To Busy of twin loads after a first run with all moves bypassed.
	 *
	 * @throws Exception
	 */
	public void testAgvTwinParkingD2B() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
//        Bypass the discharge move
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			// The discharge and both twin loads start bypassed so the first scheduler run has no
			// move to dispatch.
			dischargeWi.updateWiSuspendState( WiSuspendStateEnum.BYPASS );

			WorkInstruction loadWi1 = _twinLoadList.get( 0 ).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get( 0 ).getCarryWi2();

			loadWi1.updateWiSuspendState( WiSuspendStateEnum.BYPASS );
			loadWi2.updateWiSuspendState( WiSuspendStateEnum.BYPASS );
			// The discharge AGV's position becomes unknown, and the twin loads' own carry AGV is
			// broken down below, so it cannot take the twins itself.
			_dschList.get( 0 ).getCarryChe().setCheLastKnownLocPos( LocPosition.getUnknownPosition() );

			_twinLoadList.get( 0 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );


		}
		finally {
			endHibernate();
		}

		//First run with all moves bypassed
		runDualCycleOperation( null );
		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = _twinLoadList.get( 0 ).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get( 0 ).getCarryWi2();
			// Only the twin loads come out of bypass; the discharge stays bypassed for the second
			// run.
			loadWi1.updateWiSuspendState( WiSuspendStateEnum.NONE );
			loadWi2.updateWiSuspendState( WiSuspendStateEnum.NONE );


			//Adjust the estimate Move Time for the twin loads
			Calendar calendar = Calendar.getInstance();
			// Both twin loads become due 15 s from now.
			calendar.add( Calendar.SECOND, 15 );
			loadWi1.setEstimatedMoveTime( calendar.getTime() );
			loadWi2.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( loadWi1 );
			HibernateApi.getInstance().update( loadWi2 );

		}
		finally {
			endHibernate();
		}


		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

		assertNotNull( controlActions );
		int d2BCounter = 0;
//        Filter to Get first Twin
		Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
		relatedControlActionTypeFilterFirstTwin.add( "Dispatch" );
		relatedControlActionTypeFilterFirstTwin.add( "Busy" );
		relatedControlActionTypeFilterFirstTwin.add( "FirstTwin" );

//        Filter to Get second Twins
		Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
		relatedControlActionTypeFilterSecondTwin.add( "Dispatch" );
		relatedControlActionTypeFilterSecondTwin.add( "Busy" );
		relatedControlActionTypeFilterSecondTwin.add( "SecondTwin" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			// Each filter needs all three tokens. An action matching both filters is counted only
			// once, and exactly 2 matches are required.
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilterFirstTwin ) ||
					controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilterSecondTwin ) ) {
				d2BCounter++;
			}
		}

		assertEquals( "There should be 2 D2B control actions generated", 2, d2BCounter );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}




	/**
	 * Test to validate an Idle Dispatchable AGV to Disp to Busy in the Synchronous situation
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvDualCycleMovesD2B() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML, TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
//        Split the discharge with a synchronous transfer zone move
			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction( dischargeWi, QueueServerClass.getSynchronousTransferType(), null );
			// The discharge container is put on the apron.
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			// The destination bin has its rack removed; the asynchronous tests set up a rack on
			// the same bin instead.
			ControlTestUtils.removeRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			// Puts the container on the discharge AGV at the centre position with the door east,
			// so the AGV is laden for the delivery set up below.
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );
			HibernateApi.getInstance().update( splitDschWi );
		}
		finally {
			endHibernate();
		}
		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
//This is to satisfy Laden Condition, so this will be a fake.
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTODROPCNTR );


			// This only logs; a non-lift AGV does not stop the test.
			if ( !dischargeChe.isCheLiftCapable() ) {
				LOGGER.error( "Needs to be lift agv" );
			}

			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
//        Creation and Assignment of a fake delivery WA from AGV to the Wi
			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
			//		Load Wi stays in pending status
			_loadList.get( 0 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );

			// Worked times: the discharge is due 15 s from now, and the load 55 s from now because
			// the same calendar is moved on another 40 s.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );

			calendar.add( Calendar.SECOND, 40 );
			loadWi.setEstimatedMoveTime( calendar.getTime() );

//        Create and assign to the next Move a manual ASC Work Assignment
			WorkInstruction ascWi = dischargeWi.getNextWorkInstruction();
			// ascWi comes from getNextWorkInstruction and is used without a null check, so it
			// relies on the synchronous split created in the previous session. It gets an accepted
			// TRANSFER_IN WA on the discharge's put CHE.
			WorkAssignment ascWa = WorkAssignment.create( _dschList.get( 0 ).getPutChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_IN );
			ascWi.updateWiCheWorkAssignment( ascWa );
			ascWi.updateWiEcStateDispatch( true );
			getControlManager().registerEcEvent( "EXPB", ArgoUtils.timeNow(), itvWa );
			// ascWi is saved, while the other two WIs are updated.
			HibernateApi.getInstance().save( ascWi );
			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi );
		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );
		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );
		relatedControlActionTypeFilter.add( "Single" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			// The type must match Dispatch, Busy and Single together; one match is enough.
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a D2B control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test that a dual cycle AGV with a pre-dispatched load is not cancelled
	 *
	 * @throws Exception
	 */
	public void testAgvDoNotCancelDualCycleMoves() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(),
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();

			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(
					dischargeWi, QueueServerClass.getSynchronousTransferType(), null );
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			ControlTestUtils.removeRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );

			WorkInstruction preDispatchedLoadWi = _loadList.get( 0 ).getCarryWi();
			// The first load is pre-dispatched with a PENDING_DISPATCH receive WA on the discharge
			// AGV. The second load is the replacement the scheduler could pick if it cancelled
			// that WA.
			final WorkAssignment loadWa = WorkAssignment.create( _dschList.get( 0 ).getCarryChe(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE );
			preDispatchedLoadWi.updateWiItvWorkAssignment( loadWa );

			WorkInstruction replacementLoadWi = _loadList.get( 1 ).getCarryWi();



//This is to satisfy Laden Condition, so this will be a fake.
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTODROPCNTR );
			// The discharge WI is marked ITV-dispatched here; testAgvDualCycleMovesD2B does not
			// set this.
			dischargeWi.updateWiEcStateItvDispatch( true );
			if ( !dischargeChe.isCheLiftCapable() ) {
				LOGGER.error( "Needs to be lift agv" );
			}

//        Creation and Assignment of a fake delivery WA from AGV to the Wi
			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );

			// Worked times: discharge at +15 s, replacement load at +5 s (15 − 10), pre-dispatched
			// load at +305 s (5 + 300), and its ASC move at +505 s (305 + 200), with start and end
			// equal.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );

			calendar.add( Calendar.SECOND, -10 );
			replacementLoadWi.setEstimatedMoveTime( calendar.getTime() );

			calendar.add( Calendar.SECOND, 300 );
			preDispatchedLoadWi.setEstimatedMoveTime( calendar.getTime() );

//        Create and assign to the next Move a manual Work Assignment
			WorkInstruction ascWi = dischargeWi.getNextWorkInstruction();
			WorkAssignment ascWa = WorkAssignment.create( _dschList.get( 0 ).getPutChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_IN );
			ascWi.updateWiCheWorkAssignment( ascWa );
			ascWi.updateWiEcStateDispatch( true );
			getControlManager().registerEcEvent( "LARW", ArgoUtils.timeNow(), itvWa );

			calendar.add( Calendar.SECOND, 200 );
			AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp( calendar.getTime(), calendar.getTime(), _loadList.get( 0 ).getFetchChe(), preDispatchedLoadWi );

			IJobStepModelInstruction ascIns = JsmUtils.getAssociatedAscInsturction( preDispatchedLoadWi );
			WorkAssignment ascPreDispatchLoadWa = null;
			if ( ascIns != null ) {
				ascPreDispatchLoadWa = JsmUtils.resolveAscWaFromAscInstruction( ascIns );
			}

			// Setup check: createSynchLoadAscMoveWaAndJsp must leave an ASC WA reachable through
			// the job step instruction. A null instruction leaves it null and fails here.
			assertNotNull( "Asc should have a work assignment for the pre-dispatched load", ascPreDispatchLoadWa );

			HibernateApi.getInstance().save( ascWi );
			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( splitDschWi );
			HibernateApi.getInstance().update( preDispatchedLoadWi );
			HibernateApi.getInstance().update( replacementLoadWi );
		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

		assertNotNull( controlActions );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

		boolean foundCancelControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Cancel" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundCancelControlAction = true;
			}
		}

		assertFalse( "There should not be a cancel control action generated", foundCancelControlAction );
	}


	/**
	 * Test that moves that were just dispatched are not cancelled.
	 *
	 * @throws Exception
	 */
	public void testAgvDoNotCancelMovesJustDispatched() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(),
				null, null, null, null, null, null, null );
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();

			WorkInstruction preDispatchedLoadWi = _loadList.get( 0 ).getCarryWi();
			// Worked times: the pre-dispatched load is due at +300 s and the second load at −300 s
			// (300 − 600), so the second is already overdue.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 300 );
			preDispatchedLoadWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, -600 );
			_loadList.get( 1 ).getCarryWi().setEstimatedMoveTime( calendar.getTime() );

			// After dispatchCarryWi, the carry dispatch time is overwritten with now plus 120 s,
			// so the dispatch counts as having just happened.
			_loadList.get( 0 ).dispatchCarryWi();
//          Assume dispatch of move happened just now
			_loadList.get( 0 ).getCarryWi().updateMvhsTimeCarryCheDispatch( DateUtils.addSeconds( ArgoUtils.timeNow(), 120 ) );

		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

		assertNotNull( controlActions );

		boolean foundCancelControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Cancel" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundCancelControlAction = true;
			}
		}

		assertFalse( "There should not be a cancel control action generated", foundCancelControlAction );

	}


	/**
	 * Now we negate the previous case
	 *
	 * @throws Exception
	 */
	public void testAgvAllowCancelOfMovesDispatchedSomeTimeAgo() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(),
				null, null, null, null, null, null, null );
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();

			WorkInstruction preDispatchedLoadWi = _loadList.get( 0 ).getCarryWi();
			// Worked times: pre-dispatched load at +800 s and second load at +200 s (800 − 600),
			// with the dispatch time 60 s in the past. Compared with the previous test, both the
			// due times and the dispatch age change, and a cancel is now required.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 800 );
			preDispatchedLoadWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, -600 );
			_loadList.get( 1 ).getCarryWi().setEstimatedMoveTime( calendar.getTime() );

			_loadList.get( 0 ).dispatchCarryWi();
//          Assume dispatch of move happened some time ago
			_loadList.get( 0 ).getCarryWi().updateMvhsTimeCarryCheDispatch( DateUtils.addSeconds( ArgoUtils.timeNow(), -60 ) );

		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

		assertNotNull( controlActions );

		boolean foundCancelControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Cancel" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundCancelControlAction = true;
			}
		}

		assertTrue( "There should be a cancel control action generated", foundCancelControlAction );

	}


	/**
	 * Test to validate a Load to load Dispatch to Busy occurs correctly in the scenario where
	 * the laden AGV has arrived at the QC to unload
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToLoadD2B() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(), null, null, null, null, null, null, null );
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// The lambda runs in one Yard 1111 session, and throwIfError rethrows any failure from it
		// so a setup error fails the test.
		sessionForYard1111().invokeRunnable( () -> {
			// The first load goes through its job steps in order: dispatch, AGV at the ASC,
			// container loaded, laden dispatch, arrival at the QC to unload.
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			_loadList.get( 0 ).arriveAgvAtQcToUnload();
			//Set QC with enough capacity to receive load
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), false, false, true, true, 0 );

		} ).throwIfError();


		// Only load-to-load D2B is switched on; every method not overridden keeps the interface
		// default.
		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		// Only Dispatch and Busy are required here, unlike the Single filter used by the idle-AGV
		// tests.
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate a Load to Discharge Dispatch to Busy occurs correctly in the scenario where
	 * the laden AGV has arrived at the QC to unload
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToDischargeD2B() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml",
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMoveQC03.xml",
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			//Set the second load to be bypassed so that the first load is the only one available for assignment
			_loadList.get( 1 ).getCarryWi().updateWiSuspendState( WiSuspendStateEnum.BYPASS );
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			_loadList.get( 0 ).arriveAgvAtQcToUnload();
			//Generate QC occupancy events
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), false, true, true, true, 0 );
		} ).throwIfError();


		// Only load-to-discharge D2B is switched on; load-to-load keeps its interface default.
		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate a Load to Load Dispatch to Busy occurs correctly in the scenario where
	 * the laden AGV has arrived at the QC to unload, with a TWIN load as next move
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToTwinLoadD2B() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				null, null, null, null,
				TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML,
				null, null );
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			// The single load takes sequence 1 and the twin WIs 2 and 3, all in the twin's work
			// queue, so the twin comes right after the load that reaches the QC.
			_twinLoadList.get( 0 ).getCarryWi1().updateWiSequence( 2L );
			_twinLoadList.get( 0 ).getCarryWi2().updateWiSequence( 3L );
			_loadList.get( 0 ).getCarryWi().updateWiSequence( 1L );
			_loadList.get( 0 ).getCarryWi().updateWiWorkQueue( _twinLoadList.get( 0 ).getCarryWi1().getWiWorkQueue() );
		} ).throwIfError();

		// The sequence and work queue changes end in their own session before the job steps run.
		sessionForYard1111().invokeRunnable( () -> {
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			_loadList.get( 0 ).arriveAgvAtQcToUnload();
			//Generate QC occupancy events
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), true, false, true, true, 100 );
		} ).throwIfError();


		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return true;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}

			@Override
			public int getTopNthLoadD2BSequenceLimit() {
				// 3 equals the sequence given to the second twin WI above.
				return 3;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test that no Dispatch to Busy occurs when the laden AGV has not yet arrived at the QC
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToTwinLoadD2BAgvNotArrived() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				null, null, null, null, TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML, null, null );
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			// Same steps as testAgvLoadToTwinLoadD2B up to the laden dispatch, but
			// arriveAgvAtQcToUnload is never called and the sequences are not reordered, so the
			// AGV has not arrived at the QC when the scheduler runs.
			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			//Generate QC occupancy events
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), true, true, true, false, 0 );

		} ).throwIfError();


		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return true;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertFalse( "There should be no dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}



	/**
	 * Test that no Dispatch to Busy occurs when a twin load has arrived at the QC with one twin being put
	 *
	 * @throws Exception
	 */
	public void testAgvTwinLoadToTwinLoadD2BOneTwinCompletedOnQc() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				null, null, null, null,
				TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML,
				null, null );
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			// The twin WIs take sequences 1 and 2 and the single load 3, all in the twin's work
			// queue, so the twin goes first.
			_twinLoadList.get( 0 ).getCarryWi1().updateWiSequence( 1L );
			_twinLoadList.get( 0 ).getCarryWi2().updateWiSequence( 2L );
			_loadList.get( 0 ).getCarryWi().updateWiSequence( 3L );
			_loadList.get( 0 ).getCarryWi().updateWiWorkQueue( _twinLoadList.get( 0 ).getCarryWi1().getWiWorkQueue() );
			//Dispatch loads and arrive at QC in this case
			_twinLoadList.get( 0 ).dispatchTwinnedCarryWi();
			_twinLoadList.get( 0 ).arriveAgvToAscToLoad();
			_twinLoadList.get( 0 ).completeAscLoadContainerOnAgv();
			WorkAssignment ladenAhtWa = getControlDispatcher().attemptLadenItvDispatch( _twinLoadList.get( 0 ).getCarryChe() );
			// The laden trip is replayed step by step, each stamped with the current time: travel
			// to the QC, exit from the origin, arrival at the QC position.
			AgvTasks agvTasks = new AgvTasks();
			agvTasks.processAhtTravelToQcToUnload( ladenAhtWa, new Date() );
			agvTasks.processAhtExitedOrigin( ladenAhtWa, new Date() );
			agvTasks.processAhtAtQcToUnload( ladenAhtWa, getEciPositionFor( "QCTP.QC01" ), new Date() );
			//Leave one unloaded
			_twinLoadList.get( 0 ).getCarryWi1().updateWiMoveStage( WiMoveStageEnum.PUT_UNDERWAY );
			//Generate QC occupancy events
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), false, true, true, true, 0 );
		} ).throwIfError();


		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				// Load-to-discharge D2B is explicitly off, so only a load-to-load D2B could
				// appear.
				return false;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertFalse( "There should not be a dispatch to busy control action generated, twin loads to qc don't satisfy basic D2B constraints of having one move assigned", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test that no Dispatch to Busy is done when the QC has no capacity for another move
	 *
	 * @throws Exception
	 */
	public void testAgvLoadD2BQcHasNoCapacity() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(),
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			//Set the second load to be bypassed so that the first load is the only one available for assignment
			_loadList.get( 1 ).getCarryWi().updateWiSuspendState( WiSuspendStateEnum.BYPASS );
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			// The occupancy events below pass true as the first flag, where
			// testAgvLoadToDischargeD2B passes false.
			_loadList.get( 0 ).arriveAgvAtQcToUnload();
			//Generate QC occupancy events
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), true, true, true, true, 0 );
		} ).throwIfError();


		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return true;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertFalse( "There should be no dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate that when the parameter is set to false, a Load to Discharge Dispatch to Busy does not occur
	 * even though the laden AGV has arrived at the QC to unload
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToDischargeD2BDisabledViaConfiguration() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(),
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			//Set the second load to be bypassed so that the first load is the only one available for assignment
			_loadList.get( 1 ).getCarryWi().updateWiSuspendState( WiSuspendStateEnum.BYPASS );
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			_loadList.get( 0 ).arriveAgvAtQcToUnload();
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), true, true, true, true, 0 );
		} ).throwIfError();


		// Load-to-discharge D2B is off and load-to-load stays on. With the second load bypassed,
		// the first load is the only one available.
		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return false;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertFalse( "There should be no dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test that no Dispatch to Busy is done when the AGV of an out of sequence load arrives at the QC
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToDischargeD2BOutOfSequenceAgvArrival() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		//Four load moves in the same work queue
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesSameWq.xml",
				null, null, null, null, null, null, null );
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
//        Last move dispatched and arrive at load
			final WorkAssignment carryWa = _loadList.get( 3 ).dispatchCarryWi();
			_loadList.get( 3 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 3 ).completeAscLoadContainerOnAgv( carryWa );

			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 3 ).getCarryChe() );
			_loadList.get( 3 ).arriveAgvAtQcToUnload();
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 3 ).getPutChe(), true, true, true, true, 0 );
		} ).throwIfError();


		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return true;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertFalse( "There should be no dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate a that when the Nth move configuration is zero, then no dispatch to busy is done.
	 *
	 * @throws Exception
	 */
	public void testAgvLoadToDischargeD2BDisabledViaNthMoveConfiguration() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml".toString(), TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable( () -> {
			_loadList.get( 1 ).getCarryWi().updateWiSuspendState( WiSuspendStateEnum.BYPASS );
			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

//        Controller Dispatcher
			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			_loadList.get( 0 ).arriveAgvAtQcToUnload();
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), true, true, true, true, 0 );
		} ).throwIfError();

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToDischargeEnabled() {
				return true;
			}

			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}

			@Override
			public int getTopNthLoadD2BSequenceLimit() {
				// The limit is 0 with both D2B kinds on. The setup matches
				// testAgvLoadToDischargeD2BDisabledViaConfiguration, so only the configuration
				// differs.
				return 0;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertFalse( "There should be no dispatch to busy control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate an Asynch scenario for Idle Dispatchable AGV to Disp to Busy
	 *
	 * @throws Exception
	 */
	public void testAgvDualCycleMovesD2BAsynch() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
//        Split the discharge with an asynchronous transfer zone move
			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction( dischargeWi, QueueServerClass.getAsynchronousTransferType(), null );
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			// The asynchronous transfer gets a rack set up on the destination bin, where the
			// synchronous tests remove it.
			ControlTestUtils.setupRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );
			HibernateApi.getInstance().update( splitDschWi );
		}
		finally {
			endHibernate();
		}
		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
//This is to satisfy Laden Condition, this will be considered a fake.
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.TOROWTODROPCNTR );

			if ( !dischargeChe.isCheLiftCapable() ) {
				LOGGER.error( "Needs to be lift agv" );
			}
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();

//        Creation and Assignment of a fake delivery WA from AGV to the Wi
			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
//		Load Wi stays in pending status
			_loadList.get( 0 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );

			// Worked times as in the synchronous case: discharge at +15 s, load at +55 s.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );

			calendar.add( Calendar.SECOND, 40 );
			loadWi.setEstimatedMoveTime( calendar.getTime() );

			WorkInstruction nextWi = dischargeWi.getNextWorkInstruction();
//        If there is a WI, we expect the associated WA to be null
			if ( nextWi != null ) {
				// No ASC WA is created in the asynchronous case. This asserts none already exists
				// on the next WI; a null next WI skips the check.
				final WorkAssignment nextWa = nextWi.getWiCheWorkAssignment();
				assertNull( "There should not be an asc work assignment", nextWa );
			}
			getControlManager().registerEcEvent( "EXPB", ArgoUtils.timeNow(), itvWa );
			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi );
		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );
		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );
		relatedControlActionTypeFilter.add( "Single" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a D2B control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}

	/**
	 * Test to validate an Synch scenario for Idle Dispatchable AGV to Disp to Busy with two discharge moves
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvDualCycleMovesD2BTwoDischSynchDelivery() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null,
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml",
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();

			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction( dischargeWi, QueueServerClass.getSynchronousTransferType(), null );
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			ControlTestUtils.removeRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );
			HibernateApi.getInstance().update( splitDschWi );
		}
		finally {
			endHibernate();
		}
		try {
			startHibernateAtYard1111();
			WorkInstruction d2BWi = _dschList.get( 1 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();

			if ( !dischargeChe.isCheLiftCapable() ) {
				LOGGER.error( "Needs to be lift agv" );
			}

			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			//Put the Che in a ready status to provide a delivery Job
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTODROPCNTR );

			//Set a dummy delivery wa for the move

			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
			// The second discharge's own carry AGV is broken down, leaving that move without an
			// AGV for the first AGV to take.
			_dschList.get( 1 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );

			// Worked times: first discharge at +15 s, second at +25 s (15 + 10).
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, 10 );
			d2BWi.setEstimatedMoveTime( calendar.getTime() );

			//        Create and assign to the next Move a manual Work Assignment
			WorkInstruction ascWi = dischargeWi.getNextWorkInstruction();
			WorkAssignment ascWa = WorkAssignment.create( _dschList.get( 0 ).getPutChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_IN );
			ascWi.updateWiCheWorkAssignment( ascWa );
			ascWi.updateWiEcStateDispatch( true );
			getControlManager().registerEcEvent( "LARW", ArgoUtils.timeNow(), itvWa );

			HibernateApi.getInstance().save( ascWi );
			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( d2BWi );
		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );
		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );
		relatedControlActionTypeFilter.add( "Single" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a D2B control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}

	/**
	 * Test to validate an Asynch scenario for Idle Dispatchable AGV to Disp to Busy with two discharge moves
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvDualCycleMovesD2BTwoDischAsynch() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null,
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml",
				null, null, null, null, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			// Unlike the synchronous two-discharge test, no transfer-zone WI is created here, and
			// the rack is set up instead of removed.
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			ControlTestUtils.setupRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );
		}
		finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			WorkInstruction d2BWi = _dschList.get( 1 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();

			if ( !dischargeChe.isCheLiftCapable() ) {
				LOGGER.error( "Needs to be lift agv" );
			}
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			//Put the Che in a ready status to provide a delivery Job
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTODROPCNTR );
			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
			_dschList.get( 1 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );

			// Worked times: first discharge at +15 s, second at +25 s.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, 10 );
			d2BWi.setEstimatedMoveTime( calendar.getTime() );

			WorkInstruction nextWi = dischargeWi.getNextWorkInstruction();
			//        If there is a WI, we expect the associated WA to be null
			if ( nextWi != null ) {
				final WorkAssignment nextWa = nextWi.getWiCheWorkAssignment();
				assertNull( "There should not be an asc work assignment", nextWa );
			}
			getControlManager().registerEcEvent( "LARW", ArgoUtils.timeNow(), itvWa );

			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( d2BWi );
		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );
		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );
		relatedControlActionTypeFilter.add( "Single" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertTrue( "There should be a D2B control action generated", foundD2BControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}

	/**
	 * Test that no cancel or second cycle is generated for the AGV already at the row to collect its load
	 *
	 * @throws Exception
	 */
	public void testAgvImpossibleToLoad() throws Exception {
		//Instantiate the test data from the xml
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				//One Load move
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				//One Discharge move
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null
		);

		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			// The load is split with a synchronous transfer zone. Its carry AGV is set as intended
			// CHE, holds an accepted, ITV-dispatched receive WA, and is then put at the row to
			// collect.
			WorkInstruction splitLoadWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction( loadWi, QueueServerClass.getSynchronousTransferType(), null );
			Che loadChe = _loadList.get( 0 ).getCarryChe();
			WorkAssignment itvLoadWa = WorkAssignment.create( loadChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			loadWi.updateWiItvWorkAssignment( itvLoadWa );
			loadWi.updateWiEcStateItvDispatch( true );
			loadWi.updateIntendedChe( loadChe );

			//Force First move to be already at the row to collect the container
			loadChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTOCOLLECTCNTR );

			final WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			final Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			//Assign to the discharge an accepted receive Wa
			WorkAssignment itvDschWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			dischargeWi.updateIntendedChe( dischargeChe );
			dischargeWi.updateWiItvWorkAssignment( itvDschWa );
			dischargeWi.updateWiMoveStage( WiMoveStageEnum.FETCH_UNDERWAY );

			// The split load WI is due now and the discharge 300 s from now.
			Calendar calendar = Calendar.getInstance();
			splitLoadWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, 300 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi );
			HibernateApi.getInstance().update( splitLoadWi );

		}
		finally {
			endHibernate();
		}

		final Collection<IAhtControlAction> controlActions;
		controlActions = runDualCycleOperation( null );
		assertNotNull( controlActions );

		boolean foundCancelControlAction = false;
		boolean foundSecondCycleControlAction = false;
		Collection<String> relatedCancelControlActionTypeFilter = new ArrayList<String>();
		relatedCancelControlActionTypeFilter.add( "Cancel" );

		Collection<String> relatedSecondCycleControlActionTypeFilter = new ArrayList<String>();
		relatedSecondCycleControlActionTypeFilter.add( "SecondCycle" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			// Worker name keys are matched by substring, so only actions whose worker name
			// contains AGV02 are inspected.
			if ( controlAction.getWorker().getNameKey().contains( "AGV02" ) ) {
				if ( controlAction.getControlActionType().isMatchingAll( relatedCancelControlActionTypeFilter ) ) {
					foundCancelControlAction = true;
				}
				if ( controlAction.getControlActionType().isMatchingAll( relatedSecondCycleControlActionTypeFilter ) ) {
					foundSecondCycleControlAction = true;
				}

			}
		}

		assertFalse( "There should not be a cancel control action for AGV02", foundCancelControlAction );
		assertFalse( "There should not be a second cycle control action for AGV02", foundSecondCycleControlAction );
		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}



	/**
	 * Test that no cancel or second cycle is generated for the AGV already at the row to collect its load, with only a load move
	 *
	 * @throws Exception
	 */
	public void testAgvImpossibleToLoadForParking() throws Exception {
		//Instantiate the test data from the xml
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null, null
		);

		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			final WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			final Che loadChe = _loadList.get( 0 ).getCarryChe();
			final WorkAssignment itvLoadWa = WorkAssignment.create( loadChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			loadWi.updateWiItvWorkAssignment( itvLoadWa );
			loadWi.updateWiEcStateItvDispatch( true );
			loadWi.updateIntendedChe( loadChe );
			//Ensures that the Agv is in position
			loadChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTOCOLLECTCNTR );

			// The only move is the load, due 300 s from now, and its AGV is already at the row to
			// collect.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 300 );
			loadWi.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( loadWi );

		}
		finally {
			endHibernate();
		}

		final Collection<IAhtControlAction> controlActions;
		controlActions = runDualCycleOperation( null );
		assertNotNull( controlActions );

		boolean foundCancelControlAction = false;
		boolean foundSecondCycleControlAction = false;
		Collection<String> relatedCancelControlActionTypeFilter = new ArrayList<String>();
		relatedCancelControlActionTypeFilter.add( "Cancel" );

		Collection<String> relatedSecondCycleControlActionTypeFilter = new ArrayList<String>();
		relatedSecondCycleControlActionTypeFilter.add( "SecondCycle" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getWorker().getNameKey().contains( "AGV02" ) ) {
				if ( controlAction.getControlActionType().isMatchingAll( relatedCancelControlActionTypeFilter ) ) {
					foundCancelControlAction = true;
				}
				if ( controlAction.getControlActionType().isMatchingAll( relatedSecondCycleControlActionTypeFilter ) ) {
					foundSecondCycleControlAction = true;
				}

			}
		}

		assertFalse( "There should not be a cancel control action for AGV02", foundCancelControlAction );
		assertFalse( "There should not be a second cycle control action for AGV02", foundSecondCycleControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}

	/**
	 * Test that a cancel is generated together with a second cycle assignment for the AGV
	 *
	 * @throws Exception
	 */
	public void testAgvCancelPairedWithSecondCycle() throws Exception {
		//Instantiate the test data from the xml
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				//One Load move
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				//One Discharge move
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null
		);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			Che loadChe = _loadList.get( 0 ).getCarryChe();

			final WorkAssignment itvLoadWa = WorkAssignment.create( loadChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE );
			loadWi.updateWiItvWorkAssignment( itvLoadWa );
			loadWi.updateWiEcStateItvDispatch( true );
			loadWi.updateIntendedChe( loadChe );
			// The load's carry dispatch is set 120 s in the past.
			loadWi.updateMvhsTimeCarryCheDispatch( DateUtils.addSeconds( ArgoUtils.timeNow(), -120 ) );
			final WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			final Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			// The discharge's own AGV is broken down, leaving the overdue discharge without an
			// AGV.
			dischargeChe.setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );
			// Worked times: discharge 100 s overdue, load at +1100 s (−100 + 1200).
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, -100 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, 1200 );
			loadWi.setEstimatedMoveTime( calendar.getTime() );
			IJobStepModelInstruction ascIns = JsmUtils.getAssociatedAscInsturction( loadWi );
			WorkAssignment ascWa = null;
			if ( ascIns != null ) {
				ascWa = JsmUtils.resolveAscWaFromAscInstruction( ascIns );
			}

			// Setup check: the load must have no ASC WA yet.
			assertNull( "Asc should not have a work assignment for the load", ascWa );

			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi );
		}
		finally {
			endHibernate();
		}

		final Collection<IAhtControlAction> controlActions;
		controlActions = runDualCycleOperation( null );
		assertNotNull( controlActions );

		boolean foundCancelControlAction = false;
		boolean foundSecondCycleControlAction = false;
		Collection<String> relatedCancelControlActionTypeFilter = new ArrayList<String>();
		relatedCancelControlActionTypeFilter.add( "Cancel" );

		Collection<String> relatedSecondCycleControlActionTypeFilter = new ArrayList<String>();
		// The second-cycle filter needs the SecondCycle token. Both a cancel and a second cycle
		// must be found for AGV02.
		relatedSecondCycleControlActionTypeFilter.add( "SecondCycle" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getWorker().getNameKey().contains( "AGV02" ) ) {
				if ( controlAction.getControlActionType().isMatchingAll( relatedCancelControlActionTypeFilter ) ) {
					foundCancelControlAction = true;
				}
				if ( controlAction.getControlActionType().isMatchingAll( relatedSecondCycleControlActionTypeFilter ) ) {
					foundSecondCycleControlAction = true;
				}

			}
		}

		assertTrue( "There should be a cancel control action for AGV02", foundCancelControlAction );
		assertTrue( "There should be a second cycle control action for AGV02", foundSecondCycleControlAction );
		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

		try {
			startHibernateAtYard1111();
			final WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			final WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			// Worked times for this update: discharge still 100 s overdue, load at +40 s (−100 +
			// 140).
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, -100 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, 140 );
			loadWi.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi );
		}
		finally {
			endHibernate();
		}

		final Collection<IAhtControlAction> secondControlActions = runDualCycleOperation( null );
		assertNotNull( secondControlActions );

		foundCancelControlAction = false;
		foundSecondCycleControlAction = false;
		for ( final IAhtControlAction controlAction : secondControlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getWorker().getNameKey().contains( "AGV02" ) ) {
				if ( controlAction.getControlActionType().isMatchingAll( relatedCancelControlActionTypeFilter ) ) {
					foundCancelControlAction = true;
				}
				if ( controlAction.getControlActionType().isMatchingAll( relatedSecondCycleControlActionTypeFilter ) ) {
					foundSecondCycleControlAction = true;
				}

			}
		}


		assertTrue( "There should not be a cancel control action for AGV02", foundCancelControlAction );
		assertTrue( "There should not be a second cycle control action for AGV02", foundSecondCycleControlAction );


		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( secondControlActions );
	}



	/**
	 * The AGV is idle at the load position with a pre-dispatched load that has an ASC work assignment.
	 * A cancel control action is expected for the AGV.
	 *
	 * @throws Exception
	 */
	public void testAgvDoNotCancelWithPreDispatchedLoadAndAscImminent() throws Exception {
		//Instantiate the test data from the xml
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				//One Load move
				TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
				//One Discharge move
				TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, null, null, null
		);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi = _loadList.get( 0 ).getCarryWi();
			Che loadChe = _loadList.get( 0 ).getCarryChe();
			// The load's AGV is IDLE at the load's from-position and holds only a PENDING_DISPATCH
			// receive WA.
			loadChe.setCheJobStepStateEnum( CheJobStepStateEnum.IDLE );
			loadChe.setCheLastKnownLocPos( loadWi.getWiFromPosition() );

			final WorkAssignment itvLoadWa = WorkAssignment.create( loadChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE );
			loadWi.updateWiItvWorkAssignment( itvLoadWa );

			final WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			final Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			// The discharge's AGV is broken down, so it cannot take the discharge itself.
			dischargeChe.setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );


			// Worked times: discharge due now (adding 0 s), load at +500 s, and the load's ASC
			// move starts and ends at that same +500 s.
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 0 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );
			calendar.add( Calendar.SECOND, 500 );
			loadWi.setEstimatedMoveTime( calendar.getTime() );

			AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp( calendar.getTime(), calendar.getTime(), _loadList.get( 0 ).getFetchChe(), loadWi );

			IJobStepModelInstruction ascIns = JsmUtils.getAssociatedAscInsturction( loadWi );
			WorkAssignment ascWa = null;
			if ( ascIns != null ) {
				ascWa = JsmUtils.resolveAscWaFromAscInstruction( ascIns );
			}

			assertNotNull( "Asc should have a work assignment for the load", ascWa );

			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi );
		}
		finally {
			endHibernate();
		}

		final Collection<IAhtControlAction> controlActions;
		//We expect to cancel as the Agv is closer to YB and has a Pre Dispatched Load
		controlActions = runDualCycleOperation( null );
		assertNotNull( controlActions );

		boolean foundCancelControlAction = false;
		Collection<String> relatedCancelControlActionTypeFilter = new ArrayList<String>();
		relatedCancelControlActionTypeFilter.add( "Cancel" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getWorker().getNameKey().contains( "AGV02" ) ) {
				if ( controlAction.getControlActionType().isMatchingAll( relatedCancelControlActionTypeFilter ) ) {
					foundCancelControlAction = true;
				}
			}
		}
		assertTrue( "Expecting a cancel control action for AGV02 since it is closer", foundCancelControlAction );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );
	}


	/**
	 * Test to validate an Asynch scenario for Idle Dispatchable AGV to Disp to Busy for twins
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvDualCycleMovesD2BTwinMovesAsynch() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction( dischargeWi, QueueServerClass.getAsynchronousTransferType(), null );
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			ControlTestUtils.setupRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );
			HibernateApi.getInstance().update( splitDschWi );
		}
		finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = _twinLoadList.get( 0 ).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get( 0 ).getCarryWi2();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			//Force De Laden For the Move
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.ATROWTODROPCNTR );

			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );

			// The twin loads' own carry AGV is broken down.
			_twinLoadList.get( 0 ).getCarryChe().setCheStatusEnum( CheStatusEnum.OFFLINEBREAKDOWN );

			// Worked times: discharge at +15 s, both twin loads at +135 s (15 + 120).
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			dischargeWi.setEstimatedMoveTime( calendar.getTime() );

			calendar.add( Calendar.SECOND, 120 );
			loadWi1.setEstimatedMoveTime( calendar.getTime() );
			loadWi2.setEstimatedMoveTime( calendar.getTime() );

			WorkInstruction nextWi = dischargeWi.getNextWorkInstruction();
			//        If there is a WI, we expect the associated WA to be null
			if ( nextWi != null ) {
				final WorkAssignment nextWa = nextWi.getWiCheWorkAssignment();
				assertNull( "There should not be an asc work assignment", nextWa );
			}
			getControlManager().registerEcEvent( "LARW", ArgoUtils.timeNow(), itvWa );

			HibernateApi.getInstance().update( dischargeWi );
			HibernateApi.getInstance().update( loadWi1 );
			HibernateApi.getInstance().update( loadWi2 );

		}
		finally {
			endHibernate();
		}

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );
		int d2BCounter = 0;

//        Filter to Get first Twin
		Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
		relatedControlActionTypeFilterFirstTwin.add( "Dispatch" );
		relatedControlActionTypeFilterFirstTwin.add( "Busy" );
		relatedControlActionTypeFilterFirstTwin.add( "FirstTwin" );

//        Filter to Get second Twins
		Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
		relatedControlActionTypeFilterSecondTwin.add( "Dispatch" );
		relatedControlActionTypeFilterSecondTwin.add( "Busy" );
		relatedControlActionTypeFilterSecondTwin.add( "SecondTwin" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilterFirstTwin ) ||
					controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilterSecondTwin ) ) {
				d2BCounter++;
			}
		}

		// Exactly two D2B actions are required, one per twin filter match.
		assertEquals( "There should be a D2B control action generated", 2, d2BCounter );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}

	/**
	 * Test to validate the effect of a high AGV drive time on the Defer factor
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvDeferEffectHighDriveTime() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();

			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
			//Force de laden for containers
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.TOROWTODROPCNTR );


			Calendar cal = Calendar.getInstance();
			// The discharge is 100 s overdue, its AGV is laden and on the way to the row, and the
			// twin loads below are due now.
			cal.add( Calendar.SECOND, -100 );
			dischargeWi.setEstimatedMoveTime( cal.getTime() );
			HibernateApi.getInstance().update( dischargeWi );
		}
		finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = _twinLoadList.get( 0 ).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get( 0 ).getCarryWi2();
// Place AGV02 at the 01WS transfer zone
			Che agv02 = Che.findCheByShortName( "AGV02", ContextHelper.getThreadYard() );
			_dschList.get( 0 ).getDestination();
			LocPosition tzPosition = LocPosition.createYardPosition( ContextHelper.getThreadYard(), "01WS", null, EquipBasicLengthEnum.BASIC20, true );
			agv02.setCheLastKnownLocPos( tzPosition );

			Calendar calendar = Calendar.getInstance();
			loadWi1.setEstimatedMoveTime( calendar.getTime() );
			loadWi2.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( loadWi1 );
			HibernateApi.getInstance().update( loadWi2 );
		}
		finally {
			endHibernate();
		}

//         High drive times between the transfer zones
		MultiKeyMap driveTimes = new MultiKeyMap();
		// MultiKeyMap keys are ordered pairs, so each direction is set separately. 2000 s each way
		// between 01WS and 02WS is long compared with loads due now, and a defer is expected.
		driveTimes.put( "01WS", "02WS", ( double ) 2000 );
		driveTimes.put( "02WS", "01WS", ( double ) 2000 );

		// Passing a drive time manager sends the run down the customer path, so no
		// dispatch-to-busy configuration applies.
		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new MockDriveTimeManager( 0.0, driveTimes ), null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );

		boolean containerDefer = false;
// Check for a park idle action, which is the defer
		for ( final IAhtControlAction controlAction : controlActions ) {
			// The first action matching both Park and Idle is enough, so the loop stops there.
			if ( controlAction.getControlActionType().isMatchingAll( Arrays.asList( "Park", "Idle" ) ) ) {
				containerDefer = true;
				break;
			}
		}

		assertTrue( "There should be a defer action generated", containerDefer );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate the effect of an AGV travel distance on the Defer factor when the load EMT is too far away
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvDeferEffectLoadEmtTooFar() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();

			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.TOROWTODROPCNTR );


			Calendar cal = Calendar.getInstance();
			cal.add( Calendar.SECOND, -100 );
			dischargeWi.setEstimatedMoveTime( cal.getTime() );
			HibernateApi.getInstance().update( dischargeWi );
		}
		finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = _twinLoadList.get( 0 ).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get( 0 ).getCarryWi2();
// Place AGV02 at the 01WS transfer zone
			Che agv02 = Che.findCheByShortName( "AGV02", ContextHelper.getThreadYard() );
			_dschList.get( 0 ).getDestination();
			LocPosition tzPosition = LocPosition.createYardPosition( ContextHelper.getThreadYard(), "01WS", null, EquipBasicLengthEnum.BASIC20, true );
			agv02.setCheLastKnownLocPos( tzPosition );

			Calendar calendar = Calendar.getInstance();
			// The twin loads are due 2200 s from now, while the drive between the transfer zones
			// is 200 s each way. That leaves about 2000 s to wait, and a defer is expected here
			// too.
			calendar.add( Calendar.SECOND, 2200 );
			loadWi1.setEstimatedMoveTime( calendar.getTime() );
			loadWi2.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( loadWi1 );
			HibernateApi.getInstance().update( loadWi2 );
		}
		finally {
			endHibernate();
		}

//         Drive times between the transfer zones
		MultiKeyMap driveTimes = new MultiKeyMap();
		driveTimes.put( "01WS", "02WS", ( double ) 200 );
		driveTimes.put( "02WS", "01WS", ( double ) 200 );

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new MockDriveTimeManager( 0.0, driveTimes ), null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );

		boolean containerDefer = false;
// Check for a park idle action, which is the defer
		for ( final IAhtControlAction controlAction : controlActions ) {
			if ( controlAction.getControlActionType().isMatchingAll( Arrays.asList( "Park", "Idle" ) ) ) {
				containerDefer = true;
				break;
			}
		}

		assertTrue( "There should be a defer action generated", containerDefer );

		//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}


	/**
	 * Test to validate an Asynch scenario for Idle Dispatchable AGV to Disp to Busy where Agv has defined coordinates
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testDispatchToBusy() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				null, TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
				null, null, null, TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML, null, null );
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		try {
			startHibernateAtYard1111();
			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			WorkInstruction splitDschWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction( dischargeWi, QueueServerClass.getAsynchronousTransferType(), null );
			LocPosition apron = ControlUtils.getLocPosForLogicalBlock( YardBlockPurposeEnum.APRN );
			dischargeWi.getWiUfv().correctPosition( apron, false );
			ControlTestUtils.setupRackForBin( dischargeWi.getWiToPosition().getPosBin() );
			getControlDispatcher().correctWiOnItv( dischargeChe, dischargeWi, CarryPositionEnum.CENTER, DoorDirectionEnum.EAST );
			HibernateApi.getInstance().update( splitDschWi );
		}
		finally {
			endHibernate();
		}

// Give the discharge AGV a delivery assignment
		try {
			startHibernateAtYard1111();
			Che dischargeChe = _dschList.get( 0 ).getCarryChe();
			//Force the De laden of containers
			dischargeChe.setCheJobStepStateEnum( CheJobStepStateEnum.TOROWTODROPCNTR );

			if ( !dischargeChe.isCheLiftCapable() ) {
				LOGGER.error( "Needs to be lift agv" );
			}

			WorkInstruction dischargeWi = _dschList.get( 0 ).getCarryWi();
			WorkAssignment itvWa = WorkAssignment.create( dischargeChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER );
			dischargeWi.updateWiItvWorkAssignment( itvWa );
			WorkInstruction nextWi = dischargeWi.getNextWorkInstruction();
//        If there is a WI, we expect the associated WA to be null
			if ( nextWi != null ) {
				final WorkAssignment nextWa = nextWi.getWiCheWorkAssignment();
				assertNull( "There should not be an asc work assignment", nextWa );
			}

			getControlManager().registerEcEvent( "EXPB", ArgoUtils.timeNow(), itvWa );
			HibernateApi.getInstance().update( dischargeWi );

		}
		finally {
			endHibernate();
		}

// Place AGV02 at the parallel buffer
		try {
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = _twinLoadList.get( 0 ).getCarryWi1();
			WorkInstruction loadWi2 = _twinLoadList.get( 0 ).getCarryWi2();
			Che agv02 = Che.findCheByShortName( "AGV02", ContextHelper.getThreadYard() );
			_dschList.get( 0 ).getDestination();
			// AGV02 is placed at P023, the same name the drive time entries below start from.
			LocPosition pbPos = LocPosition.createYardPosition( ContextHelper.getThreadYard(), "P023", null, EquipBasicLengthEnum.BASIC20, true );
			agv02.setCheLastKnownLocPos( pbPos );

			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.SECOND, 15 );
			loadWi1.setEstimatedMoveTime( calendar.getTime() );
			loadWi2.setEstimatedMoveTime( calendar.getTime() );
			HibernateApi.getInstance().update( loadWi1 );
			HibernateApi.getInstance().update( loadWi2 );
		}
		finally {
			endHibernate();
		}

// Force drive times in order to artificially ensure validation of Dispatch Busy
		MultiKeyMap driveTimes = new MultiKeyMap();
		// Worked drive times: 01WS to 02WS takes 10 s, P023 to 02WS takes 400 s, and 02WS back to
		// 01WS takes 400 s.
		driveTimes.put( "01WS", "02WS", ( double ) 10 );
		driveTimes.put( "P023", "02WS", ( double ) 400 );
		driveTimes.put( "02WS", "01WS", ( double ) 400 );

		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new MockDriveTimeManager( 0.0, driveTimes ), null );

//        Simple check for the expected control action type
		assertNotNull( controlActions );

		boolean dispatchBusy = false;
		for ( final IAhtControlAction controlAction : controlActions ) {
			// This checks isDispatchToBusy directly instead of matching type tokens, so any kind
			// of D2B action passes.
			if ( controlAction.isDispatchToBusy() ) {
				dispatchBusy = true;
			}
		}

		assertTrue( "There should be a dispatch busy action generated", dispatchBusy );

//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
		verifyD2bServiceEvents( controlActions );

	}

	/**
	 * Test that no Dispatch to Busy is done while the laden AGV is at the parallel buffer,
	 * and that it is done once the AGV is at the ship to drop the container
	 *
	 * @throws Exception
	 */
	public void testDispatchToBusyWhenAgvAtParallelBufferAndAtShip() throws Exception {
		ControlTestUtils.setAhtPoolName( "AGVD2B" );
		//Two load moves from the same block
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMovesSameBlock.xml".toString(),
				null, null, null, null, null, null, null );
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		// Dispatch and arrive at the parallel buffer as a laden AGV
		sessionForYard1111().invokeRunnable( () -> {
			final StackBlock pbBlock = StackBlock.findParallelBuffersBlock( YardBinModel.getContextYardBinModel() );
			assertNotNull( pbBlock );
			// At least one parallel buffer slot must exist, since the laden AGV arrives at the
			// first one.
			final List<YardStack> pbSlots = YardStack.findYardStacksOwnedByBlock( pbBlock.getPrimaryKey() );

			final WorkAssignment carryWa = _loadList.get( 0 ).dispatchCarryWi();
			_loadList.get( 0 ).arriveAgvAtAscToLoad( carryWa );
			_loadList.get( 0 ).completeAscLoadContainerOnAgv( carryWa );

			//Controller Dispatcher
			getControlDispatcher().attemptLadenItvDispatch( _loadList.get( 0 ).getCarryChe() );
			final WorkAssignment ladenAhtWa = _loadList.get( 0 ).getCarryWaFromWi();
			assertNotNull( "Laden Work assignment null", ladenAhtWa );
			_loadList.get( 0 ).arriveAgvAtPbToUnload( pbSlots.get( 0 ).getAbnName() );
			AgvAdvancedSchedulerTestUtils.generateQcOccupancyEcEvents( _loadList.get( 0 ).getPutChe(), false, false, true, true, 0 );
		} ).throwIfError();

		// The job step state is checked in its own session before solving, so the no-D2B result
		// applies to an AGV at ATPARALLELBUFFER.
		sessionForYard1111().invokeRunnable( () -> {
			assertEquals( "Agv is not at parallel buffer", CheJobStepStateEnum.ATPARALLELBUFFER,
					_loadList.get( 0 ).getCarryChe().getCheJobStepStateEnum() );
		} ).throwIfError();
		//Now make sure D2B did not happen while Agv at parallel buffer
		assertD2bControlAction( false );

		sessionForYard1111().invokeRunnable( () -> {
			final WorkAssignment itvDeliveryWa = _loadList.get( 0 ).getCarryWaFromWi();
			final AgvTasks agvTasks = new AgvTasks();
			// Leaving the parallel buffer and arriving at the QC should move the AGV to
			// ATSHIPTODROPCNTR, which is checked before the second solve.
			agvTasks.processAgvExitedPBuffer( itvDeliveryWa, new Date() );
			_loadList.get( 0 ).arriveAhtAtQcToUnload();
		} ).throwIfError();
		sessionForYard1111().invokeRunnable( () -> {
			assertEquals( "Agv is not at ship to drop", CheJobStepStateEnum.ATSHIPTODROPCNTR,
					_loadList.get( 0 ).getCarryChe().getCheJobStepStateEnum() );

		} ).throwIfError();
		//Now make sure D2B happened while Agv at ship
		assertD2bControlAction( true );
	}

	/**
	 * Runs one solve with load-to-load and general D2B on, then asserts whether a Dispatch Busy
	 * Single action appeared. Service events are checked only when one is expected.
	 */
	private void assertD2bControlAction( final boolean inExpectD2bControlAction ) {
		Collection<IAhtControlAction> controlActions = runDualCycleOperation( new IAhtDispatchToBusyConfiguration() {
			@Override
			public boolean isDispatchToBusyLoadToLoadEnabled() {
				return true;
			}

			@Override
			public boolean isDispatchToBusyEnabled() {
				return true;
			}
		} );


		assertNotNull( controlActions );

		boolean foundD2BControlAction = false;
		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add( "Dispatch" );
		relatedControlActionTypeFilter.add( "Busy" );
		relatedControlActionTypeFilter.add( "Single" );

		for ( final IAhtControlAction controlAction : controlActions ) {
			LOGGER.debug( "Control Action: " + controlAction );
			LOGGER.debug( "Control Action: " + controlAction.getControlActionType() );
			if ( controlAction.getControlActionType().isMatchingAll( relatedControlActionTypeFilter ) ) {
				foundD2BControlAction = true;
			}
		}

		assertEquals( inExpectD2bControlAction, foundD2BControlAction );

		if ( inExpectD2bControlAction ) {
			//If there is an action to disp to busy, checks that it has a corresponding service event, this is optional
			verifyD2bServiceEvents( controlActions );
		}
	}

	/**
	 * Runs the default D2B path with the given configuration, which may be null.
	 */
	private Collection<IAhtControlAction> runDualCycleOperation( @Nullable final IAhtDispatchToBusyConfiguration inDispatchToBusyConfiguration ) {
		return runDualCycleOperation( null, inDispatchToBusyConfiguration );
	}


	/**
	 * Shared runner for every dual-cycle test. It needs _allMoveList to be non-empty, because the
	 * pool is taken from the carry CHE of its first move and then given ownership of every PoW. If
	 * a drive time manager is passed, the customer path runs and the dispatch-to-busy
	 * configuration is ignored. Otherwise the default D2B path runs with that configuration, which
	 * may be null.
	 */
	private Collection<IAhtControlAction> runDualCycleOperation( @Nullable final IDriveTimeManager inDriveTimeManager, @Nullable final IAhtDispatchToBusyConfiguration inDispatchToBusyConfiguration ) {
		startHibernateAtYard1111();
		final ChePool pool;
		pool = _allMoveList.get( 0 ).getCarryChe().getChePool();
		assertNotNull( pool );
		// Kept in a field because both scheduler helpers read it for setChePoolGkey, so neither
		// may run before this line.
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow( _allMoveList.get( 0 ).getCarryChe().getChePool() );

		// The session holding the pool and PoW changes is ended and a new one opened. The solver
		// therefore starts after those changes have left this session, not inside it.
		endHibernate();
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = null;
			try {
				if ( inDriveTimeManager != null ) {
					solveStatusEvent = runAgvDualCycleSchedulerCustomer( inDriveTimeManager );
				}
				else {
					solveStatusEvent = runAgvDualCycleScheduler( inDispatchToBusyConfiguration );
				}
			}
			catch ( Exception e ) {
				// An exception from either scheduler path is only logged. solveStatusEvent then
				// stays null and the test fails on the assertion below instead of on the original
				// exception.
				LOGGER.error( "Exception occured while running Agv scheduler: ", e );
			}

			assertNotNull( solveStatusEvent );
			// The cast has no check. It relies on the problem definition loaded in setUp, which
			// registers IAgvSchedulerSolveCompletionEvent's name as its solution class path.
			return ( ( IAgvSchedulerSolveCompletionEvent ) solveStatusEvent.getCompletionEvent() ).getControlActions();
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * Runs the D2B scheduler for the pool in _agvPoolGkey. A null configuration keeps the
	 * provider's dispatch-to-busy defaults and leaves push rate off.
	 */
	private ISolveStatusEvent runAgvDualCycleScheduler( @Nullable final IAhtDispatchToBusyConfiguration inDispatchToBusyConfiguration ) {
		final AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider( AhtSchedulerTypeEnum.AGV_ADVANCED );

		// Every snapshot gets a new AgvControlActionBuilderD2B built from that snapshot's model.
		configProvider.setControlActionFunction( inSnapshot -> getControlActionBuilder( inSnapshot, AgvControlActionBuilderD2B.class ) );

		// Push rate stays off when no dispatch-to-busy configuration is given and is switched on
		// only when one is supplied below.
		configProvider.setUsePushRate( false );
		//Use the D2B agenda group 2 input calculator
		configProvider.replaceInputCalculator( AgvInputCalculatorAgendaGroup2Builder.class, new AgvInputCalculatorAgendaGroup2BuilderD2B() );
		if ( inDispatchToBusyConfiguration != null ) {
			configProvider.setDispatchToBusyConfiguration( inDispatchToBusyConfiguration );
			configProvider.setUsePushRate( true );
		}

		final DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		solveContext.setChePoolGkey( _agvPoolGkey );
		solveContext.setConfigProviderOverride( configProvider );

		// Waits for the solve to finish. A failed status fails the test here, so this method never
		// returns a failed event.
		final ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(
				getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 480000L );

		if ( solveStatusEvent.isFailure() ) {
			fail( "Problem solver returned with a failed status" );
		}
		return solveStatusEvent;
	}

	/**
	 * @param inDriveTimeManager
	 */
	private ISolveStatusEvent runAgvDualCycleSchedulerCustomer( IDriveTimeManager inDriveTimeManager ) {
		// Runs the D2B scheduler with a caller-supplied drive time manager. Push rate is off and
		// no dispatch-to-busy configuration is applied.
		final DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		final AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider( AhtSchedulerTypeEnum.AGV_ADVANCED );
		configProvider.setUsePushRate( false );
		// Only this path turns this off; the default path leaves the provider's own setting.
		configProvider.setCompleteCurrentWqBeforeStartingNext( false );
		configProvider.setControlActionFunction( inSnapshot -> getControlActionBuilder( inSnapshot, AgvControlActionBuilderD2B.class ) );
		configProvider.replaceInputCalculator( AgvInputCalculatorAgendaGroup2Builder.class, new AgvInputCalculatorAgendaGroup2BuilderD2B() );
		//set drive time manager
		configProvider.setDriveTimeManager( inDriveTimeManager );
		solveContext.setConfigProviderOverride( configProvider );
		// This reader is compiled from the same Groovy file that setUp registers as a global
		// library extension, and is handed over under the OPTIONAL_CONFIGURATION_READER property.
		solveContext.setProperty( "OPTIONAL_CONFIGURATION_READER", getConfigurationReader() );
		solveContext.setChePoolGkey( _agvPoolGkey );
		final ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion( getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 480000L );
		if ( solveStatusEvent.isFailure() ) {
			fail( "Problem solver returned with a failed status" );
		}
		return solveStatusEvent;
	}

	private void createAgvModelConfigurationCodeExtension() {
		UserContext userContext = getTestUserContext();
		String groovy = TestFileUtils.getFileContentsAsString( READ_CONFIGURATION_LIBRARY_FILE );
		// Create-or-update, so repeated setUp calls write to the same global-scope library entry.
		ExtensionTestUtils.createOrUpdateExtension( userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, READ_CONFIGURATION_LIBRARY_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE );
	}

	private void createProblemDefinition() {
		// Loads problem type TEST_PROBLEM_TYPE_ID from the four Groovy extension files.
		// deleteProblemDefinition removes the same id in tearDown.
		_optimizationTestExtensionManager.loadProblemDefinition(
				new File( SOLVE_STRATEGY_FILE ),
				new File( DATA_PROVIDER_FILE ),
				new File( CONFIG_PROVIDER_FILE ),
				new File( SOLVE_STATUS_HANDLER_FILE ),
				TEST_PROBLEM_TYPE_ID, getTestAgvProblemTypeSolutionClassPath(), null
		);
	}

	private IAgvModelConfigurationReader getConfigurationReader() {
		try {
			URL configReaderUrl = ResourceUtils.loadResource( READ_CONFIGURATION_LIBRARY_FILE ).getURL();
			return ( IAgvModelConfigurationReader ) new GroovyClassCache().getGroovyClass( IOUtils.toString( configReaderUrl ) ).newInstance();
		}
		catch ( Exception e ) {
			// Any failure to load, compile or instantiate the reader is rethrown wrapped in
			// BizFailure, including a class that is not an IAgvModelConfigurationReader.
			throw BizFailure.wrap( e );
		}
	}

	private void deleteProblemDefinition() {
		// Exceptions are swallowed so tearDown still reaches super.tearDown when the definition
		// was never loaded or is already gone.
		try {
			_optimizationTestExtensionManager.deleteProblemDefinition( TEST_PROBLEM_TYPE_ID );
		}
		catch ( Exception e ) {
			//ignore exceptions
		}
	}

	private String getTestAgvProblemTypeSolutionClassPath() {
		// Registering this interface name as the problem type's solution class is what
		// runDualCycleOperation relies on when it casts the completion event.
		return IAgvSchedulerSolveCompletionEvent.class.getName();
	}

	/**
	 * @param inAgvPool
	 */
	private void assignAgvPoolToPow( ChePool inAgvPool ) {
		// Every PoW the test's moves run through is given to this pool in dispatch mode A4. All
		// lists start empty, so a list a test never fills adds nothing, and a PoW shared by
		// several moves is simply set again.
		for ( BaseSingleCntrMoveTestData moveTestData : _allMoveList ) {
			final PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool( inAgvPool );
			pow.setPointofworkDispatchModeEnum( PowDispatchModeEnum.A4 );
		}

		// Only the first WI of each twin is used to find its PoW.
		for ( BaseTwinCntrMoveTestData moveTestData : _twinDschList ) {
			final PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool( inAgvPool );
			pow.setPointofworkDispatchModeEnum( PowDispatchModeEnum.A4 );
		}
		for ( BaseTwinCntrMoveTestData moveTestData : _twinLoadList ) {
			final PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool( inAgvPool );
			pow.setPointofworkDispatchModeEnum( PowDispatchModeEnum.A4 );
		}
		// The PoW named YARD is found or created and given the same owner and mode as the vessel
		// PoWs.
		PointOfWork ascPow = ControlTestUtils.findOrCreatePow( "YARD", null );
		ascPow.updatePointofworkOwnerPool( inAgvPool );
		ascPow.setPointofworkDispatchModeEnum( PowDispatchModeEnum.A4 );
	}

	/**
	 * @param inSnapshot
	 * @param inClass
	 */
	private IAgvControlActionBuilder getControlActionBuilder( final IAhtProblemSnapshot inSnapshot, final Class inClass ) {
		// The builder class must have a public constructor that accepts the snapshot's model. Any
		// reflection failure is rethrown unchecked, so it surfaces from inside the control action
		// function.
		try {
			return ( IAgvControlActionBuilder ) ConstructorUtils.invokeConstructor( inClass, inSnapshot.getModel() );
		}
		catch ( Exception inE ) {
			throw new RuntimeException( inE );
		}
	}

	/**
	 * @param inControlActions The set of coltrol actions
	 */
	private void verifyD2bServiceEvents( Collection<IAhtControlAction> inControlActions ) {
		// An empty collection checks nothing. The PREDISP_TO_BUSY event is required, looked up by
		// the worker's name key with a count of 1, only for actions that are dispatch-to-busy and
		// whose worker already has a dispatchable vessel move.
		for ( final IAhtControlAction controlAction : inControlActions ) {
			if ( controlAction.isDispatchToBusy() && controlAction.getWorker().hasDispatchableVesselMoveAssigned() ) {
				assertServiceEventExists( EventEnum.PREDISP_TO_BUSY, controlAction.getWorker().getNameKey(), 1 );
				LOGGER.debug( EventEnum.PREDISP_TO_BUSY.getDescription() + " service event was found for agv " + controlAction.getWorker().getNameKey() + " ...as expected" );
			}
		}
	}

	/**
	 * All lists start empty and each test fills only the ones it uses; assignAgvPoolToPow reads
	 * every one of them.
	 */
	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
	private List<BasicVesselTwinDschJobTestData> _twinDschList = new ArrayList<BasicVesselTwinDschJobTestData>();
	private List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<BasicVesselTwinLoadJobTestData>();
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
	private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();


	private static final String TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMove.xml";
	private static final String TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_QC03_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMoveQC03.xml";
	private static final String TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneLoadMove.xml";
	private static final String TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_twinLoadMoves.xml";
	private static final String TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml";
	private static final String TEST_D2B_SCHEDULER_TWO_LOAD_DATA_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMoves.xml";
	private static final String TEST_D2B_SCHEDULER_TWO_LOAD_SAME_BLOCK_DATA_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselLoadTestData_twoLoadMovesSameBlock.xml";
	private static final String TEST_TWIN_DISC_DATA_XML = "testdata/agvdata/vessel/VesselTwinDischargeDifferentDestinationTestData.xml";
	private static final String TEST_D2B_SCHEDULER_LOAD_DATA_FOUR_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesSameWq.xml";
	private static final String READ_CONFIGURATION_LIBRARY_NAME = "AgvModelAdvancedConfigurationReader";
	private static final String READ_CONFIGURATION_LIBRARY_FILE = "testdata/groovy/agv/AgvModelAdvancedConfigurationReaderD2B.groovy";
	private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_DISPATCH_TO_BUSY_TEST";
	private static final String SOLVE_STRATEGY_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy";
	private static final String DATA_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy";
	private static final String CONFIG_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";
	private static final String SOLVE_STATUS_HANDLER_FILE = "extension/system/agv/AgvSchedulerSolveStatusHandler.groovy";
	/**
	 * Set by runDualCycleOperation and read by both scheduler helpers.
	 */
	private Serializable _agvPoolGkey;

	private static final String YARD_MODEL_CODE = "45003D2B";
	private static final Logger LOGGER = Logger.getLogger( AgvSchedulerD2BSaTestSuite.class );

	private OptimizationTestExtensionManager _optimizationTestExtensionManager;

}
