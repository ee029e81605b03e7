/*
 * Integration tests for a CHE dispatcher working on yard 1111, covering AGV, ITV and ASC dispatch.
 * Each test seeds database state inside one or more Hibernate sessions, runs the dispatcher, then
 * reopens sessions to check work assignment statuses, the dispatch actions in the solve completion
 * event, or bus events. Entities are bound to the session that loaded them, so gkeys cross session
 * boundaries in locals or AtomicLong holders and are rehydrated later. Two helper test cases are
 * built in setUp and share the suite's yard context. An AscTasks instance stands in for ASC
 * equipment events between dispatcher runs.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Suite built on BaseDispatchTestCase, which supplies the session helpers, the dispatcher runner
 * and the cancel-event assertions used throughout. Tests run in sequence against one shared
 * database, so each test resets or purges the data it depends on before building its own scenario.
 */
@SuppressWarnings({"unchecked", "PMD.TooManyMethods"})
public class CheDispatcherSaTestSuite extends BaseDispatchTestCase {

	// CHE names fed into initializeTestData: AGV_NAME becomes the carry CHE, FETCH_ASC_NAME the
	// fetch CHE, and CARRY_ASC_NAME the put CHE.
	private static final String AGV_NAME = "D-AGV";
	private static final String FETCH_ASC_NAME = "F-ASC";
	private static final String CARRY_ASC_NAME = "C-ASC";
	// Prefix for the unit id that initializeTestData builds, giving "DAGV0000001".
	private static final String UNIT_PREFIX = "DAGV";

	// Origin side of the inter-block job. Each location is given twice, once as a yard position
	// and once in the ECS format passed to the matching setter, so changing one value means
	// changing its pair as well.
	private static final String ORIGIN_ASC_BLOCK_NAME = "03ASC";
	private static final String ORIGIN_ASC_WS_TZ_NAME = "03WS";
	private static final String ORIGIN_POSITION = "030261.1";
	private static final String ORIGIN_AUTODB_POSITION = "YARD.03ASC.1.026.1";
	private static final String ORIGIN_TZ_POSITION = "030421.1";
	private static final String ORIGIN_AUTODB_TZ_POSITION = "WSTP.03WS.1";

	// Destination side of the same job, paired in the same way as the origin constants above.
	private static final String DESTINATION_ASC_BLOCK_NAME = "04ASC";
	private static final String DESTINATION_ASC_WS_TZ_NAME = "04WS";
	private static final String DESTINATION_POSITION = "040181.1";
	private static final String DESTINATION_AUTODB_POSITION = "YARD.04ASC.1.018.1";
	private static final String DESTINATION_TZ_POSITION = "040421.1";
	private static final String DESTINATION_AUTODB_TZ_POSITION = "WSTP.04WS.1";

	// Load-job XML files read by ContainerMoveTestDataProvider. Tests built on the two-move file
	// read entries 0 and 1 of the load list, so that file must yield at least two single load
	// moves. Tests built on the twin file read entry 0 of the twin list.
	private static final String TEST_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoSingleLoadMoves.xml";
	private static final String TEST_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneSingleLoadMove.xml";
	private static final String TEST_LOAD_DATA_TWO_TWIN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";

	// Helpers reused for their AGV and ASC setup and assertion methods. They are created again in
	// every setUp with an empty test name.
	private BaseAgvDispatchTestCase _agvDispatchTestCase;
	private BaseAscDispatchTestCase _ascDispatchTestCase;

	// Passes the test method name on to the base test case.
	public CheDispatcherSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	// The order matters here: the base setUp runs first, then the helpers are built, and the ASC
	// helper is set up before the suite waits on the ESB.
	@Override
	public void setUp() throws Exception {
		super.setUp();
		_agvDispatchTestCase = new BaseAgvDispatchTestCase("");
		_ascDispatchTestCase = new BaseAscDispatchTestCase("");

		_ascDispatchTestCase.setUp(); //Necessary for ASC API methods
		// Blocks until the CONTROL ESB context has started, because several tests read dispatcher
		// events off the bus right after a run.
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);
		// Raises log verbosity for the whole test; tearDown lowers it again.
		setLogsMoreVerbose();
	}

	@Override
	public void tearDown() throws Exception {
		// Base teardown runs first, then verbosity is lowered back to match the raise made in
		// setUp.
		super.tearDown();
		setLogsLessVerbose();
	}

	// Checks that a single pre-dispatched AGV work assignment on a fresh inter-block job is
	// dispatched to that AGV.
	public void testSuccessfulAgvDispatch() throws Exception {
		//Large local scope to minimize the number of hibernate sessions open.
		Serializable agvGkey = null;
		Serializable agvChePoolgkey = null;
		Serializable waGkey = null;
		// Built before the session opens; nothing is written until testData.reset(true) runs
		// inside it.
		final BasicInterBlockJobTestData testData = initializeTestData();

		startHibernateAtYard1111();
		try {
			//Purge AGV test data
			_agvDispatchTestCase.purgeAllAgvData();

			//Create AGV test data
			testData.reset(true);
			// assertOnAgv yields the job's carry CHE, which the later assertion expects to receive
			// the work assignment.
			Che agv = _agvDispatchTestCase.assertOnAgv(testData);
			agvGkey = agv.getCheGkey();
			agvChePoolgkey = agv.getChePool().getPoolGkey();
			// Creates a work assignment still waiting for dispatch, stamped with the current time,
			// for the job's work instruction.
			WorkAssignment wa = _agvDispatchTestCase.predispatchWaForWorkInstruction(testData, new Date());
			waGkey = wa.getWorkassignmentGkey();

		} finally {
			// The finally block closes the session even if setup throws, so the dispatcher run
			// below never meets an open session from this test.
			endHibernate();
		}

		// The checks run after the session closes, so a null here means setup silently produced
		// nothing rather than failing partway.
		assertNotNull("The AGV gkey should not be null.", agvGkey);
		assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
		assertNotNull("The work assignment gkey should not be null.", waGkey);

		//Run the dispatcher
		final CheDispatchSolveCompletionEvent completionEvent = runCheDispatchProblem();

		//Verify that the WA has been dispatched
		_agvDispatchTestCase.assertWaDispatched(completionEvent, waGkey, agvGkey);
	}


	// Loads an ASC model from a spreadsheet, lets the ASCID scheduler assign the first move, then
	// checks that the dispatcher issues an INTRASTACK action for that unit on CHE C04XYE.
	public void testSuccessfulAscDispatch() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testSuccessfulAscDispatch.xlsx";
		// Writes the spreadsheet's model and job-step projections and returns the gkeys of the ASC
		// moves it created; the date passed in is the current time.
		List<Serializable> ascMoveGkeys = _ascDispatchTestCase.writeModelAndProjections(filePath, new Date());
		assertNotNull("There should be at least one move created (list is null)", ascMoveGkeys);
		assertFalse("There should be at least one move created (list is empty)", ascMoveGkeys.isEmpty());
		// Only the first created move is checked; any further moves in the file are left to the
		// scheduler.
		Serializable ascMoveGkey = ascMoveGkeys.get(0);
		Serializable cheGkey = _ascDispatchTestCase.findCheGkeyByName("C04XYE");
		Serializable uyvGkey = _ascDispatchTestCase.getUyvGkeyFromAscMove(ascMoveGkey);

		// The scheduler works per block, so the block of the chosen move is looked up first.
		Serializable blockGkey = _ascDispatchTestCase.findBlockGkey(ascMoveGkey);

		// Run the ASCID Scheduler problem to dispatch the move
		AscSchedulerTestResults testResults = _ascDispatchTestCase.runAscidScheduler(blockGkey);
		// The scheduler must succeed before dispatch runs; otherwise the move would have no crane
		// assignment to dispatch.
		testResults.assertSuccess();

		// Run the Dispatch
		CheDispatchSolveCompletionEvent completionEvent = runCheDispatchProblem();
		// Dispatch actions from the completion event, keyed by gkey, as read by the ASC helper.
		final Map<Serializable, CheDispatchJobData> unitDispatchActions = _ascDispatchTestCase.getUnitDispatchActions(completionEvent);
		_ascDispatchTestCase.assertOnCheUnitDispatchAction(unitDispatchActions, WaMovePurposeEnum.INTRASTACK,
		                                                   uyvGkey, cheGkey);
	}

	// Same pattern as the ASC dispatch test, but the spreadsheet leads the scheduler to a
	// TRANSFER_OUT move that must be dispatched to CHE C04XYW.
	public void testSuccessfulAscInitiatedDispatch() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testSuccessfulDispatchToRack.xlsx";

		// Run the ASCID Scheduler problem to dispatch the move
		Serializable blockGkey = _ascDispatchTestCase.writeModelAndAssert(filePath);
		// Runs the scheduler on the block written above, asserts success, and returns the
		// resulting model, whose moves are read next.
		IAscModel resultsModel = _ascDispatchTestCase.runAscSchedulerAndAssert(blockGkey);
		final IndexSet<IAscMove> ascModelMoves = resultsModel.getMoves();
		// getByIndex(getBaseIndex()) picks the first move of the model's index set; its move gkey
		// leads to the unit yard visit that the assertion checks.
		final Serializable uyvGkey = _ascDispatchTestCase.getUyvGkeyFromAscMove(ascModelMoves.getByIndex(ascModelMoves.getBaseIndex()).getMoveGkey());
		final WaMovePurposeEnum unitMovePurpose = WaMovePurposeEnum.TRANSFER_OUT;
		final Serializable cheGkey = _ascDispatchTestCase.findCheGkeyByName("C04XYW");

		// Run the Dispatch
		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		final Map<Serializable, CheDispatchJobData> dispatchActions = _ascDispatchTestCase.getUnitDispatchActions(cheDispatchSolveCompletionEvent);
		_ascDispatchTestCase.assertOnCheUnitDispatchAction(dispatchActions, unitMovePurpose, uyvGkey, cheGkey);
	}

	// Checks that a pending ITV servicing move is dispatched when the carry CHE's battery state is
	// GREEN.
	public void testDispatchAgvServiceMoveWhenBatteryGreen() throws BizViolation {
		// Switches the yard model using the given code before any data is built.
		changeModelForYard1111("700131");

		startHibernateAtYard1111();
		BasicInterBlockJobTestData ibData = BasicInterBlockJobTestData.getTestData();
		ibData.reset();
		// Sets up a RECHARGE transfer-zone group on 03WS so the service move has bins to target.
		ControlTestUtils.initServiceOrXrayTz("RECHARGE", "03WS");
		ibData.getCarryChe().setCheEnergyStateEnum(BatteryStateEnum.GREEN);
		// State is set in one session and the pre-dispatch runs in another, so the following reads
		// go through a fresh session.
		endHibernate();

		startHibernateAtYard1111();
		// Collects the bins of the yard model that belong to the RECHARGE group; these become the
		// candidate destinations of the service move.
		List<Serializable> tzBinKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(ControlTestUtils.getYardBinModel(), "RECHARGE");
		// Creates the pending service work assignment for the carry CHE and asserts below that one
		// came back.
		WorkAssignment pendingServiceWa = getControlDispatcher().preDispatchItvServiceMove(ibData.getCarryCheGkey(), tzBinKeys, null);

		assertNotNull("No pending service wa found", pendingServiceWa);
		endHibernate();

		// The dispatcher runs with no test session open and uses its own test user context.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();
		// An active ITV_SERVICING assignment for the carry CHE shows that the dispatcher picked
		// the service move.
		WorkAssignment activeServiceWa = getControlFinder().findActiveWorkAssignmentForChe(ibData.getCarryChe(),
		                                                                                   WaMovePurposeEnum.ITV_SERVICING);
		assertNotNull("Service move not dispatched", activeServiceWa);
		endHibernate();
	}

	// Same service-move setup as the GREEN battery test, plus a pending container receive job for
	// the same CHE. The service assignment must end up aborted or rejected instead of being
	// dispatched.
	public void testAgvServiceWaWithBatteryGreenAndPendingCtrMove() throws BizViolation {
		changeModelForYard1111("700132");
		startHibernateAtYard1111();
		BasicInterBlockJobTestData ibData = BasicInterBlockJobTestData.getTestData();
		ibData.reset();

		ControlTestUtils.initServiceOrXrayTz("RECHARGE", "03WS");
		ibData.getCarryChe().setCheEnergyStateEnum(BatteryStateEnum.GREEN);
		endHibernate();

		startHibernateAtYard1111();
		List<Serializable> tzBinKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(ControlTestUtils.getYardBinModel(), "RECHARGE");
		WorkAssignment serviceWa = getControlDispatcher().preDispatchItvServiceMove(ibData.getCarryCheGkey(), tzBinKeys, null);
		assertNotNull("No pending service wa found", serviceWa);
		// The primary key is kept so the assignment can be rehydrated after the dispatcher run, in
		// a new session.
		Serializable serviceWaGKey = serviceWa.getPrimaryKey();

		// Pre-dispatches the carry work instruction as an ITV_RECEIVE move. It uses ROWHIGH with a
		// synchronous transfer at one end, NONE with a synchronous transfer at the other, and the
		// current time.
		WorkAssignment receiveWa = getControlDispatcher().preDispatchUnitMove(ibData.getCarryWi(),
		                                                                      ibData.getCarryCheGkey(),
		                                                                      WaMovePurposeEnum.ITV_RECEIVE,
		                                                                      TransferLocationEnum.ROWHIGH,
		                                                                      QueueServerClass.getSynchronousTransferType(),
		                                                                      TransferLocationEnum.NONE,
		                                                                      QueueServerClass.getSynchronousTransferType(),
		                                                                      new Date());
		assertNotNull("No pending container job found", receiveWa);
		endHibernate();
		// Runs the dispatcher after the session has closed, so it sees both the service and the
		// receive assignments.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		// Rehydrated because the earlier instance belongs to the closed session.
		serviceWa = WorkAssignment.hydrate(serviceWaGKey);
		assertTrue("Service move should NOT be dispatched when there is a pending container WA", serviceWa.isWorkAssignmentAbortedOrRejected());
		endHibernate();
	}

	// Same flow as testSuccessfulAgvDispatch, but the unit is marked as needing power before
	// pre-dispatch. The AGV must still get the work assignment.
	public void testSuccessfulAgvDispatchWhenReeferWantsPower() throws Exception {
		//Large local scope to minimize the number of hibernate sessions open.
		Serializable agvGkey = null;
		Serializable agvChePoolgkey = null;
		Serializable waGkey = null;
		final BasicInterBlockJobTestData testData = initializeTestData();

		startHibernateAtYard1111();
		try {
			//Purge AGV test data
			_agvDispatchTestCase.purgeAllAgvData();

			//Create AGV test data
			testData.reset(true);
			UnitFacilityVisit ufv = testData.getUfv();
			Unit unit = ufv.getUfvUnit();
			// Marks the unit as requiring power, then updates its on-power flags. The middle flag
			// is set true here and false in the tests that turn the request off.
			unit.updateRequiresPower(Boolean.TRUE);
			unit.updateOnPowerStatus(false, true, false);

			Che agv = _agvDispatchTestCase.assertOnAgv(testData);
			agvGkey = agv.getCheGkey();
			agvChePoolgkey = agv.getChePool().getPoolGkey();
			WorkAssignment wa = _agvDispatchTestCase.predispatchWaForWorkInstruction(testData, new Date());
			waGkey = wa.getWorkassignmentGkey();

		} finally {
			endHibernate();
		}

		assertNotNull("The AGV gkey should not be null.", agvGkey);
		assertNotNull("The AGV Che Pool gkey should not be null.", agvChePoolgkey);
		assertNotNull("The work assignment gkey should not be null.", waGkey);

		//Run the dispatcher
		final CheDispatchSolveCompletionEvent completionEvent = runCheDispatchProblem();

		//Verify that the WA has been dispatched
		_agvDispatchTestCase.assertWaDispatched(completionEvent, waGkey, agvGkey);
	}

	// Checks that an ASC move is held back while a unit sitting in a reefer slot asks for power,
	// and is dispatched once the power request is cleared. Both outcomes come from the same
	// scheduled move.
	public void testAscDispatchWhenReeferInReeferSlotWantsPower() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testAscDispatchReefer.xlsx";
		// Creates the ASC moves and projections from the shared reefer spreadsheet, which is also
		// used by the next two tests.
		List<Serializable> ascMoveGkeys = _ascDispatchTestCase.writeModelAndProjections(filePath, new Date());
		assertNotNull("There should be at least one move created (list is null)", ascMoveGkeys);
		assertFalse("There should be at least one move created (list is empty)", ascMoveGkeys.isEmpty());
		Serializable ascMoveGkey = ascMoveGkeys.get(0);
		Serializable cheGkey = _ascDispatchTestCase.findCheGkeyByName("C04XYE");
		Serializable uyvGkey = _ascDispatchTestCase.getUyvGkeyFromAscMove(ascMoveGkey);

		Serializable blockGkey = _ascDispatchTestCase.findBlockGkey(ascMoveGkey);

		// Set the yard geodetic anchor orientation and rebuild the positionable cache
		startHibernateAtYard1111();
		Yard yard = ContextHelper.getThreadYard();
		Long yardGkey = yard.getYrdGkey();
		AbstractBin yardBinModelBin = yard.getYrdBinModel();
		yardBinModelBin.updateGeodeticAnchorOrientation(0.d);
		endHibernate();
		YardTestUtils.rebuildLivePositionableCacheForYard(yardGkey);

		// Run the ASCID Scheduler problem to dispatch the move
		AscSchedulerTestResults testResults = _ascDispatchTestCase.runAscidScheduler(blockGkey);
		testResults.assertSuccess();

		startHibernateAtYard1111();
		try {
			// Update the Unit so that it requires power and it had reefer in reefer slot then initiate unit move
			UnitYardVisit uyv = UnitYardVisit.hydrate(uyvGkey);
			UnitFacilityVisit ufv = uyv.getUyvUfv();
			final Unit unit = ufv.getUfvUnit();
			// Sets the power request on the unit: middle flag true, the other two false.
			unit.updateOnPowerStatus(false, true, false);
			// Finds or creates the stack status of the bin the unit was last known to be in, so
			// the reefer marking applies to that exact position.
			StackStatus stackStatus = StackStatus.findOrCreateStackStatus(ufv.getUfvLastKnownPosition().getPosBin(),
			                                                              ContextHelper.getThreadYard());
			// Marks the stack as a reefer slot; the assertion that follows checks the status chars
			// now report one.
			updateStackStatusToReefer(stackStatus);
			String stackStatusChars = stackStatus.getStackstatusStatusChars();
			assertTrue("The stack status does not indicate the position is a reefer slot", StackStatusUtils.isReeferSlot(
					stackStatusChars, 1L));
		} finally {
			endHibernate();
		}

		// Run the Dispatch
		CheDispatchSolveCompletionEvent completionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = _ascDispatchTestCase.getUnitDispatchActions(completionEvent);
		// Expects exactly one dispatch entry for the CHE, and its work assignment must still be
		// PENDING_DISPATCH, meaning the move was not sent while power was requested.
		assertCheHasNoDispatchedJobs(unitDispatchActions, cheGkey, 1);

		//Turn off the power request, and rerun the dispatcher
		startHibernateAtYard1111();
		try {
			// Update the Unit so that it doesn't require power
			UnitYardVisit uyv = UnitYardVisit.hydrate(uyvGkey);
			UnitFacilityVisit ufv = uyv.getUyvUfv();
			final Unit unit = ufv.getUfvUnit();
			// All three flags false clears the power request while the reefer slot marking stays
			// in place.
			unit.updateOnPowerStatus(false, false, false);
		} finally {
			endHibernate();
		}

		// Run the Dispatch again, after turning off the power request.  Now, the load should be dispatched to an ASC.
		CheDispatchSolveCompletionEvent completionEvent2 = runCheDispatchProblem();

		// On the second run the same unit must get an INTRASTACK action on C04XYE, which shows
		// that only the power request was blocking it.
		Map<Serializable, CheDispatchJobData> unitDispatchActions2 = _ascDispatchTestCase.getUnitDispatchActions(completionEvent2);
		_ascDispatchTestCase.assertOnCheUnitDispatchAction(unitDispatchActions2, WaMovePurposeEnum.INTRASTACK,
		                                                   uyvGkey, cheGkey);
	}

	// Same scheduled move as above, but the stack is cleared of its reefer marking while the unit
	// still asks for power. Dispatch must go ahead on the first run.
	public void testSuccessfulAscDispatchWhenReeferNotInReeferSlotWantsPower() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testAscDispatchReefer.xlsx";
		List<Serializable> ascMoveGkeys = _ascDispatchTestCase.writeModelAndProjections(filePath, new Date());
		assertNotNull("There should be at least one move created (list is null)", ascMoveGkeys);
		assertFalse("There should be at least one move created (list is empty)", ascMoveGkeys.isEmpty());
		Serializable ascMoveGkey = ascMoveGkeys.get(0);
		Serializable cheGkey = _ascDispatchTestCase.findCheGkeyByName("C04XYE");
		Serializable uyvGkey = _ascDispatchTestCase.getUyvGkeyFromAscMove(ascMoveGkey);

		Serializable blockGkey = _ascDispatchTestCase.findBlockGkey(ascMoveGkey);

		// Run the ASCID Scheduler problem to dispatch the move
		AscSchedulerTestResults testResults = _ascDispatchTestCase.runAscidScheduler(blockGkey);
		testResults.assertSuccess();

		startHibernateAtYard1111();
		try {
			// Update the Unit so that it requires power and it had reefer when generated not in a reefer slot then initiate unit move
			UnitYardVisit uyv = UnitYardVisit.hydrate(uyvGkey);
			UnitFacilityVisit ufv = uyv.getUyvUfv();
			final Unit unit = ufv.getUfvUnit();
			unit.updateOnPowerStatus(false, true, false);
			StackStatus stackStatus = StackStatus.findOrCreateStackStatus(ufv.getUfvLastKnownPosition().getPosBin(),
			                                                              ContextHelper.getThreadYard());
			// Clears the reefer marking on the unit's stack; the assertion that follows confirms
			// the position no longer reads as a reefer slot.
			clearStackStatusOfReefer(stackStatus);
			String stackStatusChars = stackStatus.getStackstatusStatusChars();
			assertFalse("The stack status indicates the position is a reefer slot", StackStatusUtils.isReeferSlot(
					stackStatusChars, 1L));
		} finally {
			endHibernate();
		}

		// Run the Dispatch
		CheDispatchSolveCompletionEvent completionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = _ascDispatchTestCase.getUnitDispatchActions(completionEvent);
		// Unlike the reefer-slot case, the INTRASTACK action is expected at once with the power
		// request still set.
		_ascDispatchTestCase.assertOnCheUnitDispatchAction(unitDispatchActions, WaMovePurposeEnum.INTRASTACK,
		                                                   uyvGkey, cheGkey);
	}

	// Control case for the reefer tests: no power request and no reefer slot, with dispatch
	// expected on the first run.
	public void testSuccessfulAscDispatchWhenReeferNotInReeferSlotDoesNotWantPower() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testAscDispatchReefer.xlsx";
		List<Serializable> ascMoveGkeys = _ascDispatchTestCase.writeModelAndProjections(filePath, new Date());
		assertNotNull("There should be at least one move created (list is null)", ascMoveGkeys);
		assertFalse("There should be at least one move created (list is empty)", ascMoveGkeys.isEmpty());
		Serializable ascMoveGkey = ascMoveGkeys.get(0);
		Serializable cheGkey = _ascDispatchTestCase.findCheGkeyByName("C04XYE");
		Serializable uyvGkey = _ascDispatchTestCase.getUyvGkeyFromAscMove(ascMoveGkey);

		Serializable blockGkey = _ascDispatchTestCase.findBlockGkey(ascMoveGkey);

		// Run the ASCID Scheduler problem to dispatch the move
		AscSchedulerTestResults testResults = _ascDispatchTestCase.runAscidScheduler(blockGkey);
		testResults.assertSuccess();

		startHibernateAtYard1111();
		try {
			// Update the Unit so that it doesn't require power and it didn't have reefer when generated not in a reefer slot then initiate unit move
			UnitYardVisit uyv = UnitYardVisit.hydrate(uyvGkey);
			UnitFacilityVisit ufv = uyv.getUyvUfv();
			final Unit unit = ufv.getUfvUnit();
			// All flags false so the unit makes no power request.
			unit.updateOnPowerStatus(false, false, false);
			StackStatus stackStatus = StackStatus.findOrCreateStackStatus(ufv.getUfvLastKnownPosition().getPosBin(),
			                                                              ContextHelper.getThreadYard());
			clearStackStatusOfReefer(stackStatus);
			String stackStatusChars = stackStatus.getStackstatusStatusChars();
			assertFalse("The stack status indicates the position is a reefer slot", StackStatusUtils.isReeferSlot(
					stackStatusChars, 1L));
		} finally {
			endHibernate();
		}

		// Run the Dispatch
		CheDispatchSolveCompletionEvent completionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = _ascDispatchTestCase.getUnitDispatchActions(completionEvent);
		_ascDispatchTestCase.assertOnCheUnitDispatchAction(unitDispatchActions, WaMovePurposeEnum.INTRASTACK,
		                                                   uyvGkey, cheGkey);
	}

	// Checks which work-assignment statuses keep an otherwise idle AGV out of getIdleAhts. A
	// single assignment has its status changed step by step, and the provider is queried after
	// each change.
	public void testGetIdleAhtsIgnoresChesWithActiveWas() throws Exception {
		BasicInterBlockJobTestData testData = null;
		startHibernateAtYard1111();
			// The indentation inside the session blocks is only visual; testData, agv, chePoolGkey
			// and wa are method locals reused across sessions.
			testData = BasicInterBlockJobTestData.getTestData();
			testData.reset();
		endHibernate();

		//Create a WA for the load che
		startHibernateAtYard1111();
			Che agv = testData.getCarryChe();
			Long chePoolGkey = agv.getChePool().getPoolGkey();
			// A PENDING_DISPATCH ITV_REPOSITION assignment is the starting point, and it still
			// leaves the AGV idle.
			WorkAssignment wa = WorkAssignment.create(agv, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_REPOSITION);
		endHibernate();

		//Create algorithm
		ISolveContext solveContext = EasyMock.createNiceMock(ISolveContext.class);
		EasyMock.expect(solveContext.getProperty("EntityName")).andReturn("ChePool").once();
		EasyMock.expect(solveContext.getProperty("EntityGkey")).andReturn(chePoolGkey).once();
		EasyMock.replay(solveContext);
		// Builds the CHE_DISPATCHER problem solver from the database configuration, using the
		// mocked solve context. The build happens outside any session.
		IProblemSolver problemSolver = IProblemSolver.newBuilderFromDatabase(getAdminUserContextAtYrd1111(),
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(), solveContext).buildProblemSolver();

		startHibernateAtYard1111();
		//Make sure that the Che is idle
		_hibernateApi.refresh(agv);
		assertTrue("Load Che should be idle", CheJobStepStateEnum.IDLE.equals(agv.getCheJobStepStateEnum()));

		//Create dispatch data provider
		ICheDispatchDataProvider dispatchDataProvider = (ICheDispatchDataProvider) problemSolver.getDataProvider();
		// The provider is given its solver before any query is made, because the idle queries
		// below are made through it.
		dispatchDataProvider.setProblemSolver(problemSolver);

		//Call getIdleAhts - make sure AGV is included
		assertTrue("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));

		//Change status of WA to states that belong to activeWaList
		//Verify exclusion
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		// Expected results, following the asserts below: UNKNOWN, SENDING, SENT, ACCEPTED and
		// PENDING_REJECTION exclude the AGV; PENDING_COMPLETION, COMPLETED, REJECTED and ABORTED
		// let it back in.
		wa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
		// Each status change is flushed so the provider's query sees it within the same session.
		_hibernateApi.flush();
		assertFalse("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion
		wa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
		_hibernateApi.flush();
		assertFalse("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion update
		wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_COMPLETION);
		_hibernateApi.flush();
		// PENDING_COMPLETION leaves the AGV idle-eligible even though the assignment is not
		// finished.
		assertTrue("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion
		wa.setWorkassignmentStatusEnum(WaStatusEnum.SENT);
		_hibernateApi.flush();
		assertFalse("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion update
		wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
		_hibernateApi.flush();
		assertTrue("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion
		wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
		_hibernateApi.flush();
		assertFalse("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion update
		wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
		_hibernateApi.flush();
		assertTrue("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion
		wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		_hibernateApi.flush();
		assertFalse("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));
		//Verify exclusion update
		wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
		_hibernateApi.flush();
		assertTrue("Agv candidate for unladen dispatch", dispatchDataProvider.getIdleAhts().contains(agv.getCheGkey()));

		//Verify the mock expectations
		EasyMock.verify(solveContext);
		endHibernate();
	}

	// Checks that an AGV whose job step state is IDLE is still left out of getIdleAhts when a work
	// instruction names it as carry CHE and is CARRY_UNDERWAY.
	public void testGetIdleAhtsIgnoresIdleCheWithCarryUnderwayWorkInstructions() throws Exception {
		BasicInterBlockJobTestData testData = null;
		// In this test each session sits in try/finally, so a failure during setup still closes
		// it.
		try {
			startHibernateAtYard1111();
			testData = BasicInterBlockJobTestData.getTestData();
			testData.reset();
		} finally {
			endHibernate();
		}

		//Update the work instruction so that it is in a carry underway state
		startHibernateAtYard1111();
		// Declared outside the try so the mock setup after the session can use it; it is assigned
		// exactly once, inside the try.
		final Long chePoolGkey;	//Gkey to be populated from agv.
		try {
			final Che agv = testData.getCarryChe();
			chePoolGkey = agv.getChePool().getPoolGkey();
			final WorkInstruction wi = WorkInstruction.hydrate(testData.getCarryWiGkey());
			// The work instruction is tied to the AGV through its carry CHE index, which is the
			// link the idle check has to honour.
			wi.updateMvhsCarryCheIndex(agv.getCheId());
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		} finally {
			endHibernate();
		}

		//Create algorithm
		final ISolveContext solveContext = EasyMock.createNiceMock(ISolveContext.class);
		// Same scoping mock as the previous test: entity name and pool gkey, each expected once.
		EasyMock.expect(solveContext.getProperty("EntityName")).andReturn("ChePool").once();
		EasyMock.expect(solveContext.getProperty("EntityGkey")).andReturn(chePoolGkey).once();
		EasyMock.replay(solveContext);
		IProblemSolver problemSolver = IProblemSolver.newBuilderFromDatabase(getAdminUserContextAtYrd1111(),
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(), solveContext).buildProblemSolver();

		//Check that the AGV is idle, and the work instruction is in the correct state
		startHibernateAtYard1111();
		try {
			// The CHE and work instruction are rehydrated in the new session, and the
			// preconditions are asserted before the provider is asked.
			final Che agv = Che.hydrate(testData.getCarryCheGkey());
			assertTrue("Load Che should be idle", CheJobStepStateEnum.IDLE.equals(agv.getCheJobStepStateEnum()));
			final WorkInstruction wi = WorkInstruction.hydrate(testData.getCarryWi().getWiGkey());
			assertTrue("Wi should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage()));
			assertEquals("Wi should be carried by load che", wi.getMvhsCarryCheIndex(), agv.getCheId());

			//Create dispatch data provider
			ICheDispatchDataProvider dispatchDataProvider = (ICheDispatchDataProvider) problemSolver.getDataProvider();
			dispatchDataProvider.setProblemSolver(problemSolver);

			//Verify that the AGV is not included in the list of idle AHTs
			Collection<Long> idleCheList = dispatchDataProvider.getIdleAhts();
			// The AGV reads as IDLE, yet it must be missing from the idle list because of the
			// underway carry.
			assertTrue("Agv should not be included for unladen dispatch", !idleCheList.contains(agv.getCheGkey()));

			//Verify the mock expectations
			EasyMock.verify(solveContext);
		} finally {
			endHibernate();
		}
	}

	// Checks that the provider's AHT accessors skip a manual ITV and include it once the ITV is
	// flagged automated, including laden-dispatch eligibility.
	public void testDataAccessorsForItvs() throws Exception {
		// AtomicLong holders let the lambdas, which can only capture effectively final locals,
		// pass gkeys from one session to the next.
		AtomicLong itvGkey = new AtomicLong();
		AtomicLong wiGkey = new AtomicLong();
		AtomicLong chePoolGkey = new AtomicLong();

		// Make an ITV and change it to manual
		sessionForYard1111().invokeRunnable(() -> {
			// Every AHT is purged before the reset, so the CHE pool holds only this job's CHE when
			// the accessors are queried.
			ControlTestUtils.purgeAllAhts();
			BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
			testData.reset();
			itvGkey.set((Long) testData.getCarryCheGkey());
			wiGkey.set((Long) testData.getCarryWiGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			Che itv = Che.hydrate(itvGkey.get());
			chePoolGkey.set(itv.getChePool().getPoolGkey());
			// Changing the kind to ITV leaves the CHE non-automated, which the next assertion
			// confirms.
			itv.updateCheKindEnum(CheKindEnum.ITV);
			assertFalse(itv.isAutomatedChe());
			_hibernateApi.save(itv);
			_hibernateApi.flush();
		}).throwIfError();

		ISolveContext solveContext = EasyMock.createNiceMock(ISolveContext.class);
		// anyTimes is used because every accessor call below may read the context, unlike the
		// once-only scripting in the idle tests.
		EasyMock.expect(solveContext.getProperty("EntityName")).andReturn("ChePool").anyTimes();
		EasyMock.expect(solveContext.getProperty("EntityGkey")).andReturn(chePoolGkey.get()).anyTimes();
		EasyMock.replay(solveContext);
		IProblemSolver problemSolver = IProblemSolver.newBuilderFromDatabase(getAdminUserContextAtYrd1111(),
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(), solveContext).buildProblemSolver();

		ICheDispatchDataProvider dispatchDataProvider = (ICheDispatchDataProvider) problemSolver.getDataProvider();
		dispatchDataProvider.setProblemSolver(problemSolver);

		// Test that an manual ITV is not found by the data accessor methods
		sessionForYard1111().invokeRunnable(() -> {
			Che itv = Che.hydrate(itvGkey.get());
			assertFalse(dispatchDataProvider.getIdleAhts().contains(itv.getCheGkey()));
			assertFalse(dispatchDataProvider.getAvailableAhtGkeys().contains(itv.getCheGkey()));
			assertFalse(dispatchDataProvider.getAllIdleAhts().contains(itv));
			// While the pool holds only a manual ITV, areChesOfKind for AHT kinds is false; it
			// turns true after the automated flag is set.
			assertFalse(dispatchDataProvider.areChesOfKind(Che.AHT_CHE_KINDS));

			// Flipping only the automated flag, with the kind left at ITV, is what moves the CHE
			// into all four accessor results.
			itv.setCheIsAutomated(true);
			_hibernateApi.save(itv);
			_hibernateApi.flush();

			// Test that an automated ITV IS found by the data accessor methods
			assertTrue(dispatchDataProvider.getIdleAhts().contains(itv.getCheGkey()));
			assertTrue(dispatchDataProvider.getAvailableAhtGkeys().contains(itv.getCheGkey()));
			assertTrue(dispatchDataProvider.getAllIdleAhts().contains(itv));
			assertTrue(dispatchDataProvider.areChesOfKind(Che.AHT_CHE_KINDS));

			WorkInstruction wi = WorkInstruction.hydrate(wiGkey.get());
			// Records the ITV as the work instruction's carry CHE, marks the carry underway, and
			// requests a laden dispatch, which makes the CHE a candidate for
			// getAhtsForLadenDispatch.
			getControlManager().updateHistoryChesForCarryOnly(wi, itv);
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			wi.setLadenDispatchRequested(true);
			_hibernateApi.save(wi);
			_hibernateApi.flush();

			// Test that an automated ITV CAN be dispatched laden
			assertTrue(dispatchDataProvider.getAhtsForLadenDispatch().contains(itv.getCheGkey()));

			// Reverting to manual with the laden request still set must drop the ITV from the
			// laden list.
			itv.setCheIsAutomated(false);
			_hibernateApi.save(itv);
			_hibernateApi.flush();

			// Test that an manual ITV CANNOT be dispatched laden
			assertFalse(dispatchDataProvider.getAhtsForLadenDispatch().contains(itv.getCheGkey()));
		}).throwIfError();

		EasyMock.verify(solveContext);
	}

	// Checks that a dispatcher run does not request cancellation of an ASC assignment that has
	// already lifted a discharged container from the AGV.
	public void testInboundAscDispatchNotCancelWhenAscLaden() throws Exception {
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
		}).throwIfError();

		AtomicLong ascWaGkey = new AtomicLong();
		AtomicLong agvWaGkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			// Walks a discharge job step by step: the AGV is dispatched and travels to the QC, and
			// the QC move takes the container from vessel to AGV via the platform.
			WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
			testData.processAgvTravelToQcToLoad();
			WorkAssignment fetchWa = testData.dispatchQcMove();
			testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
			testData.completeAgvLoadedAtQc(agvReceiveWa);
		}).throwIfError();

		// First dispatch
		sessionForYard1111().invokeRunnable(() -> {
			// Simulate the ASCID Scheduler find laden dispatch, and dispatch it.
			WorkAssignment agvWa = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
			assertNotNull(agvWa);
			agvWaGkey.set(agvWa.getWorkassignmentGkey());
			testData.arriveAgvAtAscToUnload(WorkAssignment.hydrate(agvWaGkey.get()));
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// ASC lifted the container from AGV, and there is a transfer in move for the put ASC.
			WorkAssignment ascWa = testData.ascLiftContainerFromAgv();
			assertNotNull(ascWa);
			ascWaGkey.set(ascWa.getWorkassignmentGkey());
			List<EcEvent> events = EcEvent.findByWaAndEventType(ascWaGkey.get(), "DSPT");
			assertEquals(1, events.size());
			// Backdates that event by 500 seconds so the assignment looks long-running to the
			// dispatcher.
			events.get(0).setEceventTimestamp(DateUtils.addSeconds(ArgoUtils.timeNow(), -500));

			// Adds a TRANSFER_IN move on the destination block, assigned to the put CHE with value
			// 2 and a work instruction gkey of -1, so another ASC move competes with the laden
			// one.
			AscMove move = AscTestUtils.createGarbageMoveWithMovePurpose(testData.getDestinationBlockGkey(), WaMovePurposeEnum.TRANSFER_IN);
			move.setAssignedCrane(testData.getPutChe().getCheGkey(), 2L);
			move.setAscmoveWorkInstructionGkey(-1L);
			HibernateApi.getInstance().save(move);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Complete the AGV work assignment and clear the AGV position
			WorkAssignment.hydrate(agvWaGkey.get()).setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
			testData.getCarryChe().setCheLastKnownLocPos(LocPosition.getUnknownPosition());
		}).throwIfError();

		// The queue is set up before the dispatcher runs so events raised during the run are
		// captured.
		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		assertCancelNotRequestedForWa(eventBlockingQueue, Long.valueOf(ascWaGkey.get()));
	}

	// Checks that an ASC already carrying a load container is cancelled when its AGV is late and
	// redirected laden, and that its follow-up move waits until the AGV reaches the stack.
	public void testOutboundLadenAscCancelDueToLateAgvAndReDispatchedOnceAgvReached() {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_TWO_MOVES_XML, null, null,
		                                                                                         null, null, null, null, null);
		final List<BasicVesselLoadJobTestData> loadMoveData = testdataProvider.getVesselLoadMoveList();
		final BasicVesselLoadJobTestData moveData1 = loadMoveData.get(0);
		final BasicVesselLoadJobTestData moveData2 = loadMoveData.get(1);

		sessionForYard1111().invokeRunnable(() -> {
			// Two AGV and two ASCs. only one AGV dispatched, the other should not be dispatched due to TZ full.
			StackBlock tzBlock1 = AscTestUtils.findBlockByName(moveData1.getOriginAscBlockTzName());
			StackBlock tzBlock2 = AscTestUtils.findBlockByName(moveData2.getOriginAscBlockTzName());
			assertNotNull(tzBlock1);
			assertNotNull(tzBlock2);
			ControlTestUtils.updateTzBlockRackStatus(tzBlock1, false);
			ControlTestUtils.updateTzBlockRackStatus(tzBlock2, false);

			WorkAssignment agvWa = moveData1.dispatchCarryWi();
			assertNotNull(agvWa);
			// Places the first AGV at its work instruction's destination.
			moveData1.getCarryChe().setCheLastKnownLocPos(moveData1.getCarryWi().getWiToPosition());
		}).throwIfError();

		final AtomicLong ascWaGkey = new AtomicLong();
		final AtomicLong ascWiGkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction ascWi = moveData1.getMoveTo1stTz();
			assertNotNull(ascWi);
			WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
			assertNotNull(ascWa);
			// Reports the container as lifted, so the first ASC is laden when the cancel comes;
			// the assertions below confirm the instruction is being carried.
			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			ascWaGkey.set(ascWa.getWorkassignmentGkey());
			ascWiGkey.set(ascWi.getWiGkey());
			assertTrue(ascWi.isBeingCarried());
		}).throwIfError();

		final AtomicLong ascWa2Gkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			// Dispatch the second AGV
			WorkAssignment agvWa = moveData2.dispatchCarryWi();
			assertNotNull(agvWa);

			// Put the second AGV Wi
			final UnitYardVisit wiUyv = moveData2.getCarryWi().getWiUyv();
			assertNotNull(wiUyv);
			final WorkInstruction transferWi = wiUyv.getNextWorkInstruction();
			assertNotNull(transferWi);

			// Build second ASC move.
			AscMove ascMove2 = AscTestUtils.createWaAndAscMove(moveData2.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT, transferWi, 2L);
			ascMove2.setAscmoveStartTime(null);
			ascWa2Gkey.set(ascMove2.getAscmoveWorkAssignmentGkey());

			// Backdates the first ASC's DSPT event by 500 seconds so the dispatcher sees it as
			// delayed.
			List<EcEvent> events = EcEvent.findByWaAndEventType(ascWaGkey.get(), "DSPT");
			assertEquals(1, events.size());
			events.get(0).setEceventTimestamp(DateUtils.addSeconds(ArgoUtils.timeNow(), -500));
		}).throwIfError();

		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		assertCancelRequestedForWa(eventBlockingQueue, ascWaGkey.get());

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(ascWaGkey.get());
			assertNotNull(wa);
			// Accepts the cancel with the delay-redirect message plus a ":extra" suffix.
			// Afterwards the CHE must not have auto dispatch suspended.
			_ascTasks.processAscCancelAccepted(wa, ControlUtils.getMessage(ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN, null) + ":extra", ArgoUtils.timeNow());
			assertFalse(wa.getWorkassignmentChe().getCheSuspendAutoDispatch());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction ascWi2 = WorkInstruction.hydrate(ascWiGkey.get());
			assertNotNull(ascWi2);
			WorkAssignment ascWa = ascWi2.getWiCheWorkAssignment();
			assertNotNull(ascWa);
			// The original work instruction's assignment is now REJECTED, and the instruction
			// before it holds a LADEN_REDIRECT assignment that is still being carried; this is how
			// the redirect shows up in the data.
			assertEquals("Wrong WA status ", WaStatusEnum.REJECTED, ascWa.getWorkassignmentStatusEnum());

			WorkInstruction ascWi1 = ascWi2.getPreviousWorkInstruction();
			assertNotNull(ascWi1);
			WorkAssignment ascLadenWa = ascWi1.getWiCheWorkAssignment();
			assertEquals("Wrong move purpose ", WaMovePurposeEnum.LADEN_REDIRECT, ascLadenWa.getWorkassignmentMovePurposeEnum());
			assertTrue(ascWi1.isBeingCarried());

			// Builds the landing position: the same stack, orientation and tier as the redirect's
			// destination, as a 40-foot basic length.
			final LocPosition wiToPos = ascWi1.getWiToPosition();
			final LocPosition finalPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), YardStack.hydrate(wiToPos.getPosBin().getAbnGkey()),
			                                                            wiToPos.getPosOrientation(), EquipBasicLengthEnum.BASIC40, wiToPos.getPosTier());
			// Drives the redirect through at transfer zone laden, landed and order completed,
			// after which its carry or put must be complete.
			_ascTasks.processAscAtTzLaden(ascLadenWa, new Date());
			_ascTasks.processAscContainerLanded(ascLadenWa, new EciPosition(getTestUserContextAtYrd1111(), finalPos), new Date());
			_ascTasks.processAscOrderCompleted(ascLadenWa, new Date());
			assertTrue(ascWi1.isCarryOrPutComplete());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// After the redirect, the unit's current work instruction list must hold exactly two
			// entries.
			assertTrue("Unexpected Wis count for the Ufv ", moveData1.getUfv().getCurrentWiList().size() == 2);
		}).throwIfError();

		final AtomicLong ascWa3Gkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			// Put AGV1 Wi
			final UnitYardVisit wiUyv = moveData1.getUyv();
			assertNotNull(wiUyv);
			final WorkInstruction transferWi = wiUyv.getNextWorkInstruction();
			assertNotNull(transferWi);
			// ascWiGkey is reused for the new transfer instruction; the rehydrate after the next
			// dispatcher run reads this value, not the earlier one.
			ascWiGkey.set(transferWi.getWiGkey());
			// Third ASC move, for the first AGV's unit, with value 1.
			AscMove ascMove3 = AscTestUtils.createWaAndAscMove(moveData1.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT, transferWi, 1L);
			ascWa3Gkey.set(ascMove3.getAscmoveWorkAssignmentGkey());
		}).throwIfError();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		sessionForYard1111().invokeRunnable(() -> {
			// Not dispatched yet, should be in pending dispatch until AGV reached at stack.
			WorkAssignment ascWa = WorkAssignment.hydrate(ascWa3Gkey.get());
			assertNotNull(ascWa);
			// With the AGV not yet at the stack, this move must have no active status after the
			// run.
			assertFalse("Expect the ASC move should not be dispatched.", ascWa.hasSomeActiveStatus());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// AGV arrives at stack to unload
			WorkAssignment itvWa = moveData1.getCarryWaFromWi();
			// Registers EXPB 1600 seconds ago and AYCO 1800 seconds ago on the carry assignment,
			// puts the AGV at the transfer position, and adds a TOROWTOCOLLECTCNTR projection due
			// 800 seconds from now.
			getControlManager().registerEcEvent("EXPB", DateUtils.addSeconds(ArgoUtils.timeNow(), -1600), itvWa);
			getControlManager().registerEcEvent("AYCO", DateUtils.addSeconds(ArgoUtils.timeNow(), -1800), itvWa);

			WorkInstruction transferWi = WorkInstruction.hydrate(ascWiGkey.get());
			moveData1.getCarryChe().setCheLastKnownLocPos(transferWi.getWiToPosition());

			JobStepProjection jsp = JobStepProjection.createJobStepProjection(itvWa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
			jsp.updateJspEta(DateUtils.addSeconds(ArgoUtils.timeNow(), 800));

			// An ACCEPTED carry assignment, together with the events and projection above, is the
			// state the next run must treat as the AGV having arrived.
			itvWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
		}).throwIfError();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		sessionForYard1111().invokeRunnable(() -> {
			// ASC should be dispatched
			WorkAssignment ascWa = WorkAssignment.hydrate(ascWa3Gkey.get());
			assertNotNull(ascWa);
			// The same ASC assignment must now be active.
			assertTrue("Expect the ASC move being dispatched.", ascWa.hasSomeActiveStatus());
		}).throwIfError();
	}

	// Checks that a delayed ASC assignment for one AGV is cancelled, and that a second AGV's ASC
	// move is then dispatched.
	public void testAscDispatchCancellationDueToAgvDelay() {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_TWO_MOVES_XML,
		                                                                                         null, null, null, null, null,
		                                                                                         null, null);
		final List<BasicVesselLoadJobTestData> loadMoveData = testdataProvider.getVesselLoadMoveList();
		final BasicVesselLoadJobTestData moveData1 = loadMoveData.get(0);
		final BasicVesselLoadJobTestData moveData2 = loadMoveData.get(1);

		final AtomicLong ascWaGkey = new AtomicLong();
		final AtomicLong ascWa2Gkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment agvWa = moveData1.dispatchCarryWi();
			assertNotNull(agvWa);
			// The first AGV is placed at its carry destination before its ASC work is looked up.
			moveData1.getCarryChe().setCheLastKnownLocPos(moveData1.getCarryWi().getWiToPosition());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction ascWi = moveData1.getMoveTo1stTz();
			assertNotNull(ascWi);
			// Only the first ASC assignment's gkey is kept; it is the one expected to be
			// cancelled.
			ascWaGkey.set(ascWi.getWiCheWorkAssignment().getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Dispatch the second AGV
			WorkAssignment agvWa = moveData2.dispatchCarryWi();
			assertNotNull(agvWa);

			// Put the second AGV Wi
			final UnitYardVisit wiUyv = moveData2.getCarryWi().getWiUyv();
			assertNotNull(wiUyv);
			final WorkInstruction transferWi = wiUyv.getNextWorkInstruction();
			assertNotNull(transferWi);

			// Build second ASC move.
			AscMove ascMove2 = AscTestUtils.createWaAndAscMove(moveData2.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT, transferWi, 2L);
			ascWa2Gkey.set(ascMove2.getAscmoveWorkAssignmentGkey());

			List<EcEvent> events = EcEvent.findByWaAndEventType(ascWaGkey.get(), "DSPT");
			assertEquals(1, events.size());
			// Backdates its DSPT event by 500 seconds, the same delay used in the other cancel
			// tests.
			events.get(0).setEceventTimestamp(DateUtils.addSeconds(ArgoUtils.timeNow(), -500));
		}).throwIfError();

		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		assertCancelRequestedForWa(eventBlockingQueue, ascWaGkey.get());

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(ascWaGkey.get());
			assertNotNull(wa);
			// Accepts the cancel with the delay-redirect message plus a suffix, and checks auto
			// dispatch was not suspended.
			_ascTasks.processAscCancelAccepted(wa, ControlUtils.getMessage(ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN, null) + ":extra", ArgoUtils.timeNow());
			assertFalse(wa.getWorkassignmentChe().getCheSuspendAutoDispatch());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Put the first AGV Wi
			final UnitYardVisit wiUyv = moveData1.getCarryWi().getWiUyv();
			assertNotNull(wiUyv);
			final WorkInstruction transferWi = wiUyv.getNextWorkInstruction();
			assertNotNull(transferWi);
			// Moves the unit's last known position to the instruction's from-position, so the new
			// ASC move starts where the instruction expects.
			transferWi.getWiUfv().updateLastKnownPosition(transferWi.getWiFromPosition(), null);

			// Build a new ASC move for it
			AscTestUtils.createWaAndAscMove(moveData1.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT, transferWi, 1L);
			// EXPB is registered now on both carry assignments before the final dispatcher run.
			getControlManager().registerEcEvent("EXPB", ArgoUtils.timeNow(), moveData1.getCarryWaFromWi());
			getControlManager().registerEcEvent("EXPB", ArgoUtils.timeNow(), moveData2.getCarryWaFromWi());
		}).throwIfError();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		sessionForYard1111().invokeRunnable(() -> {
			// The second ASC move should now be dispatched.
			WorkAssignment wa = WorkAssignment.hydrate(ascWa2Gkey.get());
			assertNotNull(wa);
			// The second AGV's ASC move, held back before, must be active after this run.
			assertTrue("Expect the second ASC move being dispatched.", wa.hasSomeActiveStatus());
		}).throwIfError();
	}

	// Twin variant of the delay cancel: after one twin's ASC assignment is cancelled, the
	// companion twin's new ASC move must stay PENDING_DISPATCH even though another job's move is
	// eligible.
	public void testAscDispatchCancellationDueToAgvDelayForTwin() {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_LOAD_DATA_ONE_MOVE_XML,
		                                                                                         null, null, null, null,
		                                                                                         TEST_LOAD_DATA_TWO_TWIN_MOVES_XML,
		                                                                                         null, null);
		final List<BasicVesselLoadJobTestData> loadMoveData = testdataProvider.getVesselLoadMoveList();
		final List<BasicVesselTwinLoadJobTestData> twinLoadMoveData = testdataProvider.getVesselLoadTwinMoveList();
		final BasicVesselLoadJobTestData moveData1 = loadMoveData.get(0);
		final BasicVesselTwinLoadJobTestData twinMoveData = twinLoadMoveData.get(0);

		final AtomicLong ascWaGkey = new AtomicLong();
		final AtomicLong ascWa2Gkey = new AtomicLong();
		final AtomicLong ascWa3Gkey = new AtomicLong();

		sessionForYard1111().invokeRunnable(() -> {
			// Dispatches only the first twinned carry instruction and puts the AGV at that
			// instruction's destination.
			WorkAssignment agvWa = twinMoveData.dispatchFirstTwinnedCarryWi();
			assertNotNull(agvWa);
			twinMoveData.getCarryChe().setCheLastKnownLocPos(twinMoveData.getCarryWi1().getWiToPosition());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Starts the ASC move for the first twin's unit on its fetch CHE; this assignment is
			// later cancelled.
			WorkInstruction ascWi = twinMoveData.initiateAscMove(twinMoveData.getUyv1(), twinMoveData.getFetchChe1());
			assertNotNull(ascWi);
			ascWaGkey.set(ascWi.getWiCheWorkAssignment().getWorkassignmentGkey());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Dispatch normal move
			WorkAssignment agvWa = moveData1.dispatchCarryWi();
			assertNotNull(agvWa);

			// Put the second AGV Wi
			final UnitYardVisit wiUyv = moveData1.getCarryWi().getWiUyv();
			assertNotNull(wiUyv);
			final WorkInstruction transferWi = wiUyv.getNextWorkInstruction();
			assertNotNull(transferWi);

			// Build second ASC move.
			AscMove ascMove2 = AscTestUtils.createWaAndAscMove(moveData1.getFetchChe(), WaMovePurposeEnum.TRANSFER_OUT, transferWi, 2L);
			ascWa2Gkey.set(ascMove2.getAscmoveWorkAssignmentGkey());

			// Backdates the first twin's ASC DSPT event by 500 seconds so the run sees it as
			// delayed.
			List<EcEvent> events = EcEvent.findByWaAndEventType(ascWaGkey.get(), "DSPT");
			assertEquals(1, events.size());
			events.get(0).setEceventTimestamp(DateUtils.addSeconds(ArgoUtils.timeNow(), -500));
		}).throwIfError();

		final BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		assertCancelRequestedForWa(eventBlockingQueue, ascWaGkey.get());

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(ascWaGkey.get());
			assertNotNull(wa);
			_ascTasks.processAscCancelAccepted(wa, ControlUtils.getMessage(ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN, null) + ":extra", ArgoUtils.timeNow());
			assertFalse(wa.getWorkassignmentChe().getCheSuspendAutoDispatch());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Put the other AGV Wi
			final UnitYardVisit wiUyv = twinMoveData.getUyv2();
			assertNotNull(wiUyv);
			final WorkInstruction transferWi = wiUyv.getNextWorkInstruction();
			assertNotNull(transferWi);
			transferWi.getWiUfv().updateLastKnownPosition(transferWi.getWiFromPosition(), null);

			// Build the ASC move for the companion twin
			AscMove ascMove3 = AscTestUtils.createWaAndAscMove(twinMoveData.getFetchChe2(), WaMovePurposeEnum.TRANSFER_OUT, transferWi, 1L);
			ascWa3Gkey.set(ascMove3.getAscmoveWorkAssignmentGkey());

			// EXPB on both carry assignments, matching the cancellation test, before the final
			// run.
			getControlManager().registerEcEvent("EXPB", ArgoUtils.timeNow(), twinMoveData.getCarryWaFromWi());
			getControlManager().registerEcEvent("EXPB", ArgoUtils.timeNow(), moveData1.getCarryWaFromWi());
		}).throwIfError();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		sessionForYard1111().invokeRunnable(() -> {
			// Companion twin move should still be in pending dispatch
			// if a reject/cancellation has been performed for the other twin move
			WorkAssignment wa = WorkAssignment.hydrate(ascWa3Gkey.get());
			assertNotNull(wa);
			// The companion must still be PENDING_DISPATCH; any other status means the dispatcher
			// sent it after its twin was cancelled.
			assertTrue("The companion twin move [waGkey:" + ascWa3Gkey + "] of previous cancelled twin move [waGkey:" + ascWaGkey + "] should not be dispatched",
			           wa.getWorkassignmentStatusEnum().equals(WaStatusEnum.PENDING_DISPATCH));
		}).throwIfError();
	}

	// Checks that when the first twin is already on the rack, a new dispatch run places the second
	// twin at the same rack position it was given before.
	public void testTwinSecondDeckedToRackWhenFirstAlreadyOnRack() throws Exception {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, null, null, null, null,
		                                                                                            TEST_LOAD_DATA_TWO_TWIN_MOVES_XML,
		                                                                                            null, null);
		final List<BasicVesselTwinLoadJobTestData> twinLoadMoveData = testdataProvider.getVesselLoadTwinMoveList();
		final BasicVesselTwinLoadJobTestData twinMoveData = twinLoadMoveData.get(0);

		final AtomicLong agvWaGkey = new AtomicLong();
		final LocPosition[] twinSecondWiRackPosition = new LocPosition[1];

		sessionForYard1111().invokeRunnable(() -> {
			// Puts a straddle rack on the first twin's transfer-zone block and sets the AGV's lift
			// status to FULL.
			final StackBlock tzBlock = AscTestUtils.findBlockByName(twinMoveData.getOrigin1AscBlockTzName());
			assertNotNull("Transfer zone not found", tzBlock);
			ControlTestUtils.setupRackForStraddleWsTz(tzBlock);
			twinMoveData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Swap the positions of the two twin Wis
			LocPosition twinWi1Position = twinMoveData.getCarryWi1().getWiPosition();
			LocPosition twinWi2Position = twinMoveData.getCarryWi2().getWiPosition();
			twinMoveData.getCarryWi1().updatePosition(twinWi2Position);
			twinMoveData.getCarryWi2().updatePosition(twinWi1Position);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Dispatch twinned move
			final WorkAssignment agvWa = twinMoveData.dispatchTwinnedCarryWi();
			assertNotNull("Agv work assignment not found", agvWa);
			agvWaGkey.set(agvWa.getWorkassignmentGkey());
			twinMoveData.getCarryChe().setCheLastKnownLocPos(twinMoveData.getCarryWi1().getWiToPosition());
			assertNotNull("Asc work instruction not found", twinMoveData.getCarryWi2().getPreviousWorkInstruction());
			twinSecondWiRackPosition[0] = twinMoveData.getCarryWi2().getWiFromPosition();
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Perform the carry and put move
			WorkInstruction ascWi = twinMoveData.performAscMove(twinMoveData.getUyv1(), twinMoveData.getFetchChe1());
			assertNotNull("Asc WI to position is null", ascWi.getWiToPosition());
			assertTrue(ascWi.getWiToPosition().isRack());

			// In carry move, complete the staging, the freeze and rack-in is omitted
			ascWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			twinMoveData.getCarryWi1().updateWiEcStateItvDispatch(false);
			twinMoveData.getCarryWi2().updateWiEcStateItvDispatch(false);

			// In put move, complete the destination reach, the freeze and reach pending eci are omitted
			WorkInstruction ascWi2 = twinMoveData.getCarryWi2().getPreviousWorkInstruction();
			// The ASC instruction before the second twin is completed in both confirmed and
			// current move stage.
			ascWi2.updateWiConfirmedMoveStage(WiMoveStageEnum.COMPLETE);
			ascWi2.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

			WorkAssignment agvWa = WorkAssignment.hydrate(agvWaGkey.get());
			// Make the JSPI accepted for dispatch
			JobStepProjection jsp = JobStepProjection.createJobStepProjection(agvWa, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.TWIN_BOTH);
			jsp.updateJspEta(DateUtils.addSeconds(ArgoUtils.timeNow(), 100));
			jsp.updateEndTime(DateUtils.addSeconds(ArgoUtils.timeNow(), -200));

			// Reset the WA status and JSP to run dispatch again
			agvWa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			twinMoveData.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		}).throwIfError();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		sessionForYard1111().invokeRunnable(() -> {
			// Since the second Wi should be deck to the same place, it should be picked again
			assertEquals("Not same as the old rack position", twinSecondWiRackPosition[0], twinMoveData.getCarryWi2().getWiFromPosition());
		}).throwIfError();
	}

	// Same replay as the previous test without the rack setup or position swap. Here the second
	// twin must get a different from-position from the one first chosen.
	public void testTwinSecondNotOnSamePositionWhenTwinFirstAlreadyDispatched() throws Exception {
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, null, null, null, null,
		                                                                                            TEST_LOAD_DATA_TWO_TWIN_MOVES_XML,
		                                                                                            null, null);
		final List<BasicVesselTwinLoadJobTestData> twinLoadMoveData = testdataProvider.getVesselLoadTwinMoveList();
		final BasicVesselTwinLoadJobTestData twinMoveData = twinLoadMoveData.get(0);

		final AtomicLong agvWaGkey = new AtomicLong();
		final LocPosition[] twinSecondWiRackPosition = new LocPosition[1];

		sessionForYard1111().invokeRunnable(() -> {
			// Dispatch twinned move
			final WorkAssignment agvWa = twinMoveData.dispatchTwinnedCarryWi();
			assertNotNull("Agv work assignment not found", agvWa);
			// The second twin's from-position is captured right after the first dispatch, before
			// any ASC work runs.
			twinSecondWiRackPosition[0] = twinMoveData.getCarryWi2().getWiFromPosition();
			agvWaGkey.set(agvWa.getWorkassignmentGkey());
			twinMoveData.getCarryChe().setCheLastKnownLocPos(twinMoveData.getCarryWi1().getWiToPosition());
			assertNotNull("Asc work instruction not found", twinMoveData.getCarryWi2().getPreviousWorkInstruction());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Perform the carry and put move
			WorkInstruction ascWi = twinMoveData.performAscMove(twinMoveData.getUyv1(), twinMoveData.getFetchChe1());
			assertNotNull("Asc WI to position is null", ascWi.getWiToPosition());

			// In carry move, complete the staging, the freeze and rack-in is omitted
			ascWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			twinMoveData.getCarryWi1().updateWiEcStateItvDispatch(false);
			twinMoveData.getCarryWi2().updateWiEcStateItvDispatch(false);

			// In put move, complete the destination reach, the freeze and reach pending eci are omitted
			WorkInstruction ascWi2 = twinMoveData.getCarryWi2().getPreviousWorkInstruction();
			ascWi2.updateWiConfirmedMoveStage(WiMoveStageEnum.COMPLETE);
			ascWi2.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

			WorkAssignment agvWa = WorkAssignment.hydrate(agvWaGkey.get());
			// Make the JSPI accepted for dispatch
			JobStepProjection jsp = JobStepProjection.createJobStepProjection(agvWa, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.TWIN_BOTH);
			jsp.updateJspEta(DateUtils.addSeconds(ArgoUtils.timeNow(), 100));
			jsp.updateEndTime(DateUtils.addSeconds(ArgoUtils.timeNow(), -200));

			// Reset the WA status and JSP to run dispatch again
			agvWa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
			twinMoveData.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		}).throwIfError();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		sessionForYard1111().invokeRunnable(() -> {
			// Since the second Wi should never deck to the same place, it should be picked another available place
			assertFalse("Same old position is selected again", twinSecondWiRackPosition[0].equals(twinMoveData.getCarryWi2().getWiFromPosition()));
		}).throwIfError();
	}

	// Checks that after one ASC's move is left carry-underway with its assignment aborted, a
	// dispatch run leaves the second move UNKNOWN and on a different ASC.
	public void testBrokenDownAscDoesNotAffectStowValidationOfAnotherAsc() throws Exception {
		final String filePath = "testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testBrokenDownAscDoesNotAffectValidationOfOtherAsc.xlsx";
		final Serializable blockGkey = _ascDispatchTestCase.writeModelAndAssert(
				"testdata/ascdata/dispatcher/CheDispatcherSaTestSuite.testBrokenDownAscDoesNotAffectValidationOfOtherAsc.xlsx");
		// Runs the scheduler on the written block, passing 2 to the assert helper, and reads moves
		// at index 1 and 2 from the result.
		final IAscModel resultModel = _ascDispatchTestCase.runAscSchedulerAndAssert(blockGkey, 2);

		final IndexSet<IAscMove> ascMoves = resultModel.getMoves();
		sessionForYard1111().invokeRunnable(() -> {
			final IAscMove ascMove1 = ascMoves.getByIndex(1);
			final IAscMove ascMove2 = ascMoves.getByIndex(2);
			// Check the stacking of the end waypoints of the two moves
			assertTrue(ascMove2.getEndWaypoint().isStackedAbove(ascMove1.getEndWaypoint()));
			// First and second move must not both be assigned to the same ASC
			assertNotSame(ascMove1.getAssignedWorker().getNameKey(), ascMove2.getAssignedWorker().getNameKey());
		}).throwIfError();

		// invokeCallable hands back the first move's assignment gkey after linking its work
		// instruction to that assignment.
		final Long waGkey = sessionForYard1111().invokeCallable(() -> {
			final AscMove ascMove1 = AscMove.hydrate(ascMoves.getByIndex(1).getMoveGkey());
			final WorkInstruction wi = ascMove1.getAscmoveWorkInstruction();
			final WorkAssignment wa = ascMove1.getAscmoveWorkAssignment();
			wi.updateWiCheWorkAssignment(wa);
			return ascMove1.getAscmoveWorkAssignmentGkey();
		}).throwIfError().getResult();

		// First ASC takes the work and starts moving
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
			assertNotNull(wa);
			// Dispatches that assignment directly, outside the dispatcher run.
			getControlDispatcher().dispatchPendingWorkAssignment(wa);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove ascMove1 = AscMove.hydrate(ascMoves.getByIndex(1).getMoveGkey());
			final WorkInstruction wi = ascMove1.getAscmoveWorkInstruction();
			assertNotNull(wi);
			// Leaves the instruction CARRY_UNDERWAY but aborts its assignment, which is the state
			// the dispatcher must cope with.
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			final WorkAssignment wa = ascMove1.getAscmoveWorkAssignment();
			assertNotNull(wa);
			wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
		}).throwIfError();

		runCheDispatchProblem();

		// Assert the second move's WA status and that the two moves use different ASCs
		sessionForYard1111().invokeRunnable(() -> {
			AscMove ascMove1 = AscMove.hydrate(ascMoves.getByIndex(1).getMoveGkey());
			AscMove ascMove2 = AscMove.hydrate(ascMoves.getByIndex(2).getMoveGkey());
			WorkAssignment wa1 = ascMove1.getAscmoveWorkAssignment();
			assertNotNull(wa1);
			WorkAssignment wa2 = ascMove2.getAscmoveWorkAssignment();
			assertNotNull(wa2);
			// The second move's assignment must be UNKNOWN after the run, and the two assignments
			// must use CHEs with different short names.
			assertEquals(WaStatusEnum.UNKNOWN, wa2.getWorkassignmentStatusEnum());
			assertNotSame(wa1.getWorkassignmentChe().getCheShortName(), wa2.getWorkassignmentChe().getCheShortName());
		}).throwIfError();
	}

	// Builds a matcher for DB_ENTITY_UPDATED events on WorkInstruction entities where the ITV
	// dispatch request field is true and the gkey equals inWiGkey, so only updates that raise a
	// laden dispatch request for that one instruction match.
	private BusEventMatcher getLadenDispatchEventMatcher(Serializable inWiGkey) {
		BusEventMatcher ladenDispatchRequested = new BusEventMatcher(BusEventTypeEnum.DB_ENTITY_UPDATED.getName());
		ladenDispatchRequested.setPrimaryEntityNames("WorkInstruction");
		ladenDispatchRequested.setMetafieldValuePairs(
			new MetafieldValuePair(MovesField.WI_EC_STATE_ITV_DISPATCH_REQUEST, true),
			new MetafieldValuePair(MovesField.WI_GKEY, inWiGkey));

		return ladenDispatchRequested;
	}

	/**
	 * Iterates through inDispatchActions to see if an entry exists for the provided inCheGkey, and if there is an entry, makes sure the value
	 * references a WA in the database that is in PENDING_DISPATCH state.
	 */
	void assertCheHasNoDispatchedJobs(@NotNull Map<Serializable, CheDispatchJobData> inDispatchActions, @NotNull Serializable inCheGkey,
		final int inExpectedNumJobsForChe) {
		// The count covers map entries keyed by inCheGkey. A map holds each key once, so the loop
		// finds at most one match.
		int numJobs = 0;
		for (Map.Entry<Serializable, CheDispatchJobData> entry : inDispatchActions.entrySet()) {
			Serializable dispatchedCheGkey = entry.getKey();
			if (inCheGkey.equals(dispatchedCheGkey)) {
				numJobs++;
				CheDispatchJobData jobData = entry.getValue();
				Serializable waGkey = jobData.getWorkAssignmentGkey();
				assertNotNull("There should be a WA gkey, but none has been provided.", waGkey);
				// Each match opens its own session, so this helper must be called with no session
				// open.
				startHibernateAtYard1111();
				try {
					// The CHE and the assignment are both loaded by primary key, and a missing row
					// fails the assert rather than throwing.
					Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
					assertNotNull("The che should exist in the database", che);
					WorkAssignment dispatchedWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
					assertNotNull("The work assignment should have been found in the db", dispatchedWa);
					// PENDING_DISPATCH shows the solver proposed the job but it was not sent.
					assertEquals("The work assignment should be in an PENDING_DISPATCH state", WaStatusEnum.PENDING_DISPATCH, dispatchedWa.getWorkassignmentStatusEnum());
				} catch (Exception e) {
					// Exceptions from the lookups are turned into a test failure that includes the
					// exception text.
					fail("error thrown when finding active wa for che" + e.toString());
				} finally {
					endHibernate();
				}
			}
		}
		// Compares the matches found with the expected count after all entries have been checked.
		assertEquals("Ir was expected that the Che [gkey:" + inCheGkey + "] would have " + inExpectedNumJobsForChe + " pending jobs",
					 inExpectedNumJobsForChe, numJobs);
	}

	/**
	 * Sets up and returns a data set to be used for testing.
	 */
	protected BasicInterBlockJobTestData initializeTestData() {

		// Only fills fields on a new object; nothing reaches the database until the caller runs
		// reset inside a session.
		BasicInterBlockJobTestData testData = new BasicInterBlockJobTestData();

		//Explicitly populate test data
		testData.setUnitId(UNIT_PREFIX + "0000001");
		// Fetch and put CHEs are the two named ASCs and the carry CHE is the AGV, so assertOnAgv
		// and the dispatch checks look at the AGV.
		testData.setFetchCheName(FETCH_ASC_NAME);
		testData.setCarryCheName(AGV_NAME);
		testData.setPutCheName(CARRY_ASC_NAME);
		testData.setOriginAscBlockName(ORIGIN_ASC_BLOCK_NAME);
		testData.setOriginAscBlockTzName(ORIGIN_ASC_WS_TZ_NAME);
		testData.setOrigin(ORIGIN_POSITION);
		testData.setOriginPositionEcsFormat(ORIGIN_AUTODB_POSITION);
		testData.setOriginTzPosition(ORIGIN_TZ_POSITION);
		// Origin and destination each set block, transfer zone, yard position, ECS position,
		// transfer-zone position and AGV-at-transfer-zone ECS position, using the paired
		// constants.
		testData.setItvPositionAtOriginTzEcsFormat(ORIGIN_AUTODB_TZ_POSITION);
		testData.setDestinationAscBlockName(DESTINATION_ASC_BLOCK_NAME);
		testData.setDestinationAscBlockTzName(DESTINATION_ASC_WS_TZ_NAME);
		testData.setDestination(DESTINATION_POSITION);
		testData.setDestinationPositionEcsFormat(DESTINATION_AUTODB_POSITION);
		testData.setDestinationTzPosition(DESTINATION_TZ_POSITION);
		testData.setItvPositionAtDestTzEcsFormat(DESTINATION_AUTODB_TZ_POSITION);

		return testData;
	}

	private final AgvTasks _agvTasks = new AgvTasks();
	// Drives ASC equipment events directly: container lifted, cancel accepted, at transfer zone
	// laden, landed, and order completed.
	private final AscTasks _ascTasks = new AscTasks();

	private static final Logger LOGGER = Logger.getLogger(CheDispatcherSaTestSuite.class);
}
