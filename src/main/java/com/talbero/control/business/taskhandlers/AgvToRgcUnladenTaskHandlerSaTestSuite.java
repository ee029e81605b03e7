/*
 * Drives the AGV task handlers for a rail discharge job through a full cycle, checking
 * work-assignment, work-instruction and CHE job-step states and the equipment-control events
 * expected after each handler. Setup switches the yard model, obtains an optimization extension
 * manager and registers a transfer-zone decker problem whose solution is limited to stack block
 * 07LS. The main test creates a temporary decker for 78RM and runs the unladen leg to the rail
 * crane. It then puts the work instruction into CARRY_READY and simulates the crane handover.
 * Finally it reissues the order and runs the laden leg to an ASC drop position in that block.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtRgcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtRgc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToRgcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.spatial.BinField;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class AgvToRgcUnladenTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	/**
	 * Created lazily by setUpExtensionManager; setUpOptimizationExtensions dereferences it, so the
	 * manager must be obtained first.
	 */
	private OptimizationTestExtensionManager _optimizationTestExtensionManager;
	/**
	 * Key of the loaded decker ProblemSolution, kept so the solution can be reloaded inside a
	 * separate facility Hibernate session.
	 */
	private Serializable					_tzDeckerSolutionGkey;

	/**
	 * Name under which the decker problem definition is loaded, and the same name
	 * tearDownOptimizationExtensions deletes by.
	 */
	private static final String TEST_TZ_DECKER_RAIL = "TZ_DECKER";
	private static final String	TZ_DECKER_TEST_STRATEGY_FILE = "testdata/groovy/tzdecker/TransferZoneDeckerRailSolveStrategyStub.groovy";
	private static final String	TZ_DECKER_TEST_DATA_PROVIDER_FILE = "testdata/groovy/tzdecker/TransferZoneDeckerRailDataProviderStub.groovy";

	/**
	 * Yard model passed to changeModelForYard1111 during setUp.
	 */
	private static final String		YARD_MODEL_CODE = "45003A";
	
	public AgvToRgcUnladenTaskHandlerSaTestSuite(String inS)
	{
		super(inS);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception
	{
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		// The yard model is switched after the base setup has run and before any optimization
		// extension is registered.
		changeModelForYard1111(YARD_MODEL_CODE);

		// Must precede setUpOptimizationExtensions, which calls the manager field this
		// initialises.
		setUpExtensionManager();
		setUpOptimizationExtensions();
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation
	{
		// rgcDischarge casts _data to BasicRailDschJobTestData, which holds because the default
		// data is built here.
		BaseSingleCntrMoveTestData data = BasicRailDschJobTestData.getDefaultData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Uses two yard sessions: the first activates the global data, purges moves and history,
	 * initialises units and marks the carry CHE's lift out of service. The carry work instruction
	 * is dispatched only in the second session, after the first has ended.
	 */
	void createTestEntities()
	{
		try
		{
			startHibernateAtYard1111();
			activateInitializedGlobalData();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			_data.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.OUTOFSERVICE);
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		}
		catch (BizViolation bv)
		{
			// Reports the violation as a test failure; the finally block still ends whichever
			// session is open.
			failOnException("createTestEntities", bv);
		}
		finally
		{
			endHibernate();
		}

	}

	/**
	 * Dispatches the rail crane move in its own yard session and returns its work assignment, or
	 * null after failOnException if a BizViolation is thrown.
	 */
	protected WorkAssignment rgcDischarge()
	{
		BasicRailDschJobTestData dschData = (BasicRailDschJobTestData)_data;
		try
		{
			startHibernateAtYard1111();
			return dschData.dispatchRgcMove();
		}
		catch (BizViolation bv)
		{
			failOnException("dispatchRgcMove", bv);
			return null;
		}
		finally
		{
			endHibernate();
		}
	}

	public void testNonExistentWorkAssignment()
	{
		// A key of -1 is meant to match no work assignment, and each unladen-leg handler is run
		// against it with the trailing flag set to false.
		Map<String, Object> inMap = handlerInputMap(Long.valueOf(-1));
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
		assertHandlerRunsOk(new HandleAgvTravelToRgcToLoad(), inMap, false);
		assertHandlerRunsOk(new HandleAgvAtRgcToLoad(), inMap, false);
		assertHandlerRunsOk(new HandleAgvLoadedAtRgc(), inMap, false);

	}

	public void testAllTasksInOrder()
	{
		startHibernateAtFcy111();
		// Created in a facility session before the test entities exist; the test fails at once if
		// no key comes back.
		Serializable tzDeckerGKey = DeckingTestUtils.createTemporaryTzDecker(
				"78RM", DeckingTestUtils.TransferPointTypeEnum.ANY);
		assertNotNull("Temporary TZ Decker could not be created!", tzDeckerGKey);
		endHibernate();

		createTestEntities();

		// Expected starting point: the assignment has no status yet, the instruction is only
		// planned and the CHE is idle.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, 
			WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, 
							WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TRCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, 
							WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TRCO", false);
		
		
		assertHandlerRunsOk(new HandleAgvTravelToRgcToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, 
							WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TORAILTOCOLLECTCNTR);
		assertEcEvent("TRCO", true);
		assertEcEvent("ARCO", false);
		
		
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, 
							WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TORAILTOCOLLECTCNTR);
		
		
		// Arrival at the rail crane is driven by an event map carrying the destination position
		// YARD.78RM.1, not by the plain input map.
		assertHandlerRunsOk(new HandleAgvAtRgcToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "YARD.78RM.1"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, 
							WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		assertEcEvent("ARCO", true);
		assertEcEvent("TRDR", false);

		// change wi state to CARRY_READY
		startHibernateAtYard1111();
			// The test advances the instruction to CARRY_READY itself before simulating the crane
			// unload, after which CARRY_UNDERWAY is expected.
			_data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		handleRgcUnloadedToAgv();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, 
							WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		
		// Loading at the crane completes the unladen assignment, emits CMPL and leaves the
		// instruction underway for the laden leg.
		assertHandlerRunsOk(new HandleAgvLoadedAtRgc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, 
							WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);

		assertPowLastQuayOrRailAccessTime();
		assertLadenItvDispatched();
		
		// As the WI is set for re-flagging once the order is completed lets call it again to issue a new order
		assertWaWiCheStates(WaStatusEnum.UNKNOWN,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		// The map is rebuilt from the carry assignment key so the same handlers can issue the
		// second, laden order.
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);
		

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);
		
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED,WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);
		
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		
		
		// The drop position lies in block 07LS, the same block name the decker solution predicate
		// selects in setUpOptimizationExtensions.
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "LSRACK.07LS.1"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		// Both transfer-time history checks on the drop position are made with false as their last
		// argument.
		assertTransferTimeHistoryEvent("LSRACK.07LS.1", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
		assertTransferTimeHistoryEvent("LSRACK.07LS.1", TransferTimeHistoryTypeEnum.ARRIVAL, false);
		
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		// Unloading at the ASC ends the cycle with the assignment completed, the instruction
		// complete and the CHE idle again.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
		
	}

	@SuppressWarnings({"unchecked"})
	protected void setUpOptimizationExtensions(){

		// Loads the Groovy strategy and data-provider stubs as a problem definition named
		// TEST_TZ_DECKER_RAIL, typed by the solution and solve-context class names below.
		ProblemSolution tzDeckerSolution = _optimizationTestExtensionManager.loadProblemDefinition(new File(TZ_DECKER_TEST_STRATEGY_FILE),
				new File(TZ_DECKER_TEST_DATA_PROVIDER_FILE), TEST_TZ_DECKER_RAIL,
				getTzDeckerTestProblemSolutionType(), getTzDeckerTestProblemSolveContextType());
		_tzDeckerSolutionGkey = tzDeckerSolution.getGkey();
		startHibernateAtFcy111();
		// The solution is fetched again by key inside a facility session so that its entity and
		// predicate changes can be flushed.
		ProblemSolution solution = (ProblemSolution) _hibernateApi.get(ProblemSolution.class,_tzDeckerSolutionGkey);
		solution.setSolutionEntity("StackBlock");
		final String stackBlockName = ("07LS");
		// Leaf condition: bin ABN_NAME equals "07LS".
		ValueHolder testBlockName = SavedPredicate.createPredicateValueHolder(BinField.ABN_NAME, PredicateVerbEnum.EQ, stackBlockName, stackBlockName, 0, false, PredicateParmEnum.NO_PARM, null, null);
		// Root AND node whose only child is the block-name condition, so the saved predicate
		// matches block 07LS alone.
		ValueHolder mainPredicate = SavedPredicate.createPredicateValueHolder(null, PredicateVerbEnum.AND, null, null, 1, false, PredicateParmEnum.NO_PARM, null, new ValueHolder[] { testBlockName});
		SavedPredicate savedPred = new SavedPredicate(mainPredicate);
	    solution.setSolutionPredicate(savedPred);
		// Flushed before the session ends so the entity and predicate updates are written.
		_hibernateApi.flush();
		endHibernate();
	}
	protected void tearDownOptimizationExtensions(){
		_optimizationTestExtensionManager.deleteProblemDefinition(TEST_TZ_DECKER_RAIL);
	}
	/**
	 * Fully qualified class name used as the problem's solution type.
	 */
	private static String getTzDeckerTestProblemSolutionType(){
		return SlotChoiceCompletionEvent.class.getName();
	}
	/**
	 * Fully qualified class name used as the problem's solve-context type.
	 */
	private static String getTzDeckerTestProblemSolveContextType(){
		return TransferZoneDeckerSolveContext.class.getName();
	}

	/**
	 * Builds the manager only when the field is still null, through a throwaway
	 * OptimizationBaseTestCase and the facility test user context; later calls on the same
	 * instance reuse it.
	 */
	private void setUpExtensionManager() {

		if (_optimizationTestExtensionManager == null){
			UserContext userContextFacility = getTestUserContextAtFcy111();
			OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
			_optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(userContextFacility);

		}
	}
	/**
	 * Raised to DEBUG in setUp.
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvToRgcUnladenTaskHandlerSaTestSuite.class);


}
