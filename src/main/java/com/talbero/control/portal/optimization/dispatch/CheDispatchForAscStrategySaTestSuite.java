/*
 * Integration tests that load ASC block scenarios from spreadsheets into the database, sometimes
 * change the written moves, work instructions or work assignments, then solve a CHE dispatch
 * problem and check the per-unit dispatch actions it returns. Each test writes the model (some
 * also run the a-sid scheduler), makes its changes inside a yard 1111 Hibernate session that is
 * ended in a finally block, then calls runCheDispatchProblem and reads the map from
 * getUnitDispatchActions. Positive cases check the move purpose, uyv gkey and CHE for one unit,
 * and negative cases require the map to be empty. Only gkeys, not entities, are carried from one
 * session to the next.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CheDispatchForAscStrategySaTestSuite extends BaseAscDispatchTestCase {

	/**
	 * Shared task handler, used only by testRefineDestWhenCntrBelowLifted to report the container
	 * lift on the dispatched work assignment.
	 */
	private final AscTasks _ascTasks = new AscTasks();

	public CheDispatchForAscStrategySaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Dispatches the transfer out move, lifts its container, and checks that the inbound container
	 * is dispatched as a transfer in while its destination stays at tier 3.
	 * @throws Exception
	 */
	public void testRefineDestWhenCntrBelowLifted() throws Exception {

		// testRejectDispatchWhenCntrBelowDispatched loads the same spreadsheet, and both tests
		// require it to yield exactly two moves, one for each container id below.
		String fileToLoad = "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testDoNotRefineOngoingMoves.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(fileToLoad);
		// After writeModelToDatabase, each model move carries its database gkey in the optional
		// property NEW_ASCMOVE_GKEY_PROPERTY, which is read back below.
		Serializable blkGkeyOfTestBlock = writeModelToDatabase(model);

		String transferCntrId = "01XYCNTR01";
		String loadCntrId = "01XYHANG01";
		Serializable transAscMoveGkey = null;
		Serializable vslLoadAscMoveGkey = null;
		Serializable transferCntrUyvGkey = null;

		//2 moves have been written from the model
		assertAscMoveCountInDatabase(2, blkGkeyOfTestBlock);

		IAscMove ascTransferMove = model.findFirstMoveForUnit(transferCntrId);
		IAscMove ascVslLoadMove = model.findFirstMoveForUnit(loadCntrId);

		// Holds the gkey of the 01XYHANG01 move. Its unit is the one expected to go out as
		// TRANSFER_IN, and its destination tier is checked at the end.
		Long transferContainerAscMoveGkey = (Long) ascVslLoadMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// Holds the gkey of the 01XYCNTR01 move, which is the move dispatched and lifted first.
		Long vslLoadAscMoveGkey1 = (Long) ascTransferMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateAtYard1111();

		try {
			AscMove vslLoadAscMove = AscMove.hydrate(transferContainerAscMoveGkey);
			AscMove transMove = AscMove.hydrate(vslLoadAscMoveGkey1);


			assertNotNull("cannot find asc move: " + vslLoadAscMoveGkey1, transMove);
			// Dispatching the 01XYCNTR01 move here is what the next session relies on, because
			// that session requires the move to have a non-null work assignment.
			AscTestUtils.dispatchAscMoveTestsOnly(transMove, false);

			// Only the uyv gkey is kept, because the hydrated move belongs to this session and the
			// session ends in the finally block.
			transferCntrUyvGkey = vslLoadAscMove.getAscmoveUyv().getUyvGkey();

		}
		finally {
			this.endHibernate();
		}


		Serializable transferContainerWaGkey = null;
		startHibernateAtYard1111();

		try {
			// A new session re-reads the dispatched move with get after the dispatch session has
			// ended, to reach the work assignment the dispatch attached.
			AscMove nextJobStepMove = AscMove.get(vslLoadAscMoveGkey1);
			assertNotNull("cannot find asc move: " + vslLoadAscMoveGkey1, nextJobStepMove);

			WorkAssignment inWa = nextJobStepMove.getAscmoveWorkAssignment();
			assertNotNull(inWa);
			transferContainerWaGkey = inWa.getWorkassignmentGkey();
		}
		finally {
			this.endHibernate();
		}

		startHibernateAtYard1111();
		try {
			// The lift is reported in its own session, using the current time, so the scheduler
			// run and the dispatch below both happen after the 01XYCNTR01 container is lifted.
			WorkAssignment workAssignment = WorkAssignment.hydrate(transferContainerWaGkey);
			Date liftTime = Calendar.getInstance().getTime();

			this._ascTasks.processAscContainerLifted(workAssignment, null, null, liftTime);
		} finally {
			this.endHibernate();
		}

		// The scheduler must run between the lift and the dispatch, because the expected
		// TRANSFER_IN action and destination tier are checked on its outcome.
		AscSchedulerTestResults results = runAscidScheduler(blkGkeyOfTestBlock);
		results.assertSuccess();
		// The yard's live positionable cache is rebuilt after the scheduler changes and before the
		// dispatch problem is solved. The yard key comes from the yard 1111 test user context.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getTestUserContextAtYrd1111()));


		//Now dispatch to my hostlers
		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);
		Serializable transferInContainerCheUsedGkey = findCheGkeyByName("01XYHW");

		// Expects the 01XYHANG01 unit, not the lifted 01XYCNTR01 one, to be sent to CHE 01XYHW as
		// TRANSFER_IN.
		assertOnCheUnitDispatchAction(unitDispatchActions, WaMovePurposeEnum.TRANSFER_IN, transferCntrUyvGkey, transferInContainerCheUsedGkey);

		startHibernateAtYard1111();
		try {
			AscMove ascMove = AscMove.get(transferContainerAscMoveGkey);
			// The 01XYHANG01 move's destination must stay at tier 3 after both the scheduler run
			// and the dispatch.
			assertTrue("Inbound container destination should still be tier 3",ascMove.getAscmoveDestTier() == 3);
		} finally {
			this.endHibernate();
		}
	}

	/**
	 * Testing: Dispatch the transfer out container, then check that the transfer in move is dispatched to the hostler.
	 * @throws Exception
	 */
	public void testRejectDispatchWhenCntrBelowDispatched() throws Exception {

		String fileToLoad = "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testDoNotRefineOngoingMoves.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(fileToLoad);
		Serializable blkGkeyOfTestBlock = writeModelToDatabase(model);

		String transferCntrId = "01XYCNTR01";
		String loadCntrId = "01XYHANG01";
		// The scenario is written with writeModelToDatabase and again with
		// writeModelAndProjections. Only the gkeys returned by the second call are used, and
		// exactly two are required.
		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(2, ascMoveGkeys);

		Serializable transAscMoveGkey = null;
		Serializable vslLoadAscMoveGkey = null;
		Serializable transferCntrUyvGkey = null;
		Serializable loadCntrUyvGkey = null;
		startHibernateAtYard1111();

		try {
			AscMove firstMove = AscMove.get(ascMoveGkeys.get(0));
			// The order of the returned gkeys is not relied on. The inbound move is found with
			// isInbound and the other one becomes the move dispatched first. For example, if index
			// 0 is not inbound, index 1 is taken as the inbound move.
			if (firstMove.isInbound()) {
				vslLoadAscMoveGkey = ascMoveGkeys.get(0);
				transAscMoveGkey = ascMoveGkeys.get(1);
			} else {
				vslLoadAscMoveGkey = ascMoveGkeys.get(1);
				transAscMoveGkey = ascMoveGkeys.get(0);
			}

			// Loads the non-inbound move (transAscMoveGkey) so it can be dispatched before the CHE
			// problem runs.
			AscMove vslLoadAscMove = AscMove.get(transAscMoveGkey);
			transferCntrUyvGkey = vslLoadAscMove.getAscmoveUyv().getUyvGkey();
			assertNotNull("cannot find asc move: " + transAscMoveGkey, vslLoadAscMove);
			AscTestUtils.dispatchAscMoveTestsOnly(vslLoadAscMove, false);

			AscMove transMove = AscMove.get(vslLoadAscMoveGkey);
			// The inbound move's uyv gkey is the one the TRANSFER_IN check expects.
			loadCntrUyvGkey = transMove.getAscmoveUyv().getUyvGkey();
		}
		finally {
			this.endHibernate();
		}


		//Now dispatch to my hostlers
		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);
		Serializable cheHGkey = findCheGkeyByName("01XYHW");


		//Some checks just to make sure.
		assertOnCheUnitDispatchAction(unitDispatchActions, WaMovePurposeEnum.TRANSFER_IN, loadCntrUyvGkey, cheHGkey);
	}



	/**
	 * This is just a sanity that inside stack moves can still be dispatched under scheduler
	 */
	public void testSuccessfulIntrastackDispatch() throws Exception{
		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStack.xlsx";

		// Writes the scenario using the current time and returns the gkeys of the created moves.
		// Exactly one move is required.
		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		Serializable intraStackAscMoveGkey = ascMoveGkeys.get(0);
		Serializable unitUyvGkey = getUyvGkeyFromAscMove(intraStackAscMoveGkey);
		WaMovePurposeEnum purpose = WaMovePurposeEnum.INTRASTACK;
		// CHE gkeys are looked up by name, so the expected machine depends only on the spreadsheet
		// data.
		Serializable cheGkeyExpected = findCheGkeyByName("C04XYE");

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		// Checked first, so an empty result fails with this message rather than inside the
		// per-unit assertion.
		assertFalse("This dispatch action list is empty." ,unitDispatchActions.isEmpty());

		assertOnCheUnitDispatchAction(unitDispatchActions, purpose, unitUyvGkey, cheGkeyExpected);
	}

	public void testSuccessfulSplitDispatch() throws Exception{
		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testSplit.xlsx";

		// Only the model is written here. The move gkeys are then looked up by block, and the
		// single move must exist before the scheduler runs.
		Serializable blkGkeyOfTestBlock = this.writeModelOnly(fileToLoad);
		List<Serializable> ascMoveGkeys = findMoveGkeys(blkGkeyOfTestBlock);
		assertAscMoveCreated(1, ascMoveGkeys);


		//Now run a-sid scheduler
		this.runAscSchedulerAndAssert(blkGkeyOfTestBlock, 2);

		// Dispatch is solved only after the scheduler run, so it works from the moves the
		// scheduler left in the database.
		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertFalse("This dispatch action list is empty." ,unitDispatchActions.isEmpty());

		WaMovePurposeEnum purpose = WaMovePurposeEnum.SPLIT_INTRASTACK;
		Serializable cheGkeyExpected = findCheGkeyByName("C04XYE");
		// The expected unit is taken from the first move assigned to C04XYE after the scheduler
		// run, not from the single move written at the start.
		Serializable firstAscMoveGkey = findFirstAscMoveGkeyForWorker(blkGkeyOfTestBlock, cheGkeyExpected);
		Serializable uyvGkey = getUyvGkeyFromAscMove(firstAscMoveGkey);

		assertOnCheUnitDispatchAction(unitDispatchActions, purpose, uyvGkey, cheGkeyExpected);
	}


	public void testIntraStackYardStowFailureFloating() throws Exception{
		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStackFloating.xlsx";

		IAscModel model = AscTestUtils.readImminentDispatchModel(fileToLoad);
		Serializable blkGkey = this.writeModelToDatabase(model);
		assertAscMoveCountInDatabase(1, blkGkey);

		IAscMove intraStackMove = model.findFirstMoveForUnit("04XY000001");
		// The gkey comes from the model move's optional property, and the uyv gkey is read before
		// the scheduler runs.
		Serializable intraAscMoveGkey = (Serializable) intraStackMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");


		Serializable unitUyvGkey = this.getUyvGkeyFromAscMove(intraAscMoveGkey);

		WaMovePurposeEnum purpose = WaMovePurposeEnum.INTRASTACK;
		Serializable cheGkeyExpected = this.findCheGkeyByName("C04XYE");

		// The scheduler runs after the expected values are collected and before the dispatch.
		AscSchedulerTestResults results = runAscidScheduler(blkGkey);
		results.assertSuccess();

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertFalse("This dispatch action list is empty." ,unitDispatchActions.isEmpty());

		// The returned assignment gives the dispatched destination, and the test requires that
		// destination to be tier 1.
		CheUnitAssignment assignmentResult = assertOnCheUnitDispatchAction(unitDispatchActions, purpose, unitUyvGkey, cheGkeyExpected);
		assertNotNull("A CheUnitAssignment should have been returned", assignmentResult);
		LocPosition dispatchedDestination = assignmentResult.getDestination();
		// The Long cast selects the Object overload of assertEquals, so the tier is compared with
		// equals.
		assertEquals("Destination LocPosition should be tier 1", (Long)1L, dispatchedDestination.getPosTier());
	}

	public void testIntraStackIncorrectableYardStowFailure() throws Exception{

		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStackIncorrectable.xlsx";

		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		// The a-sid remove step is skipped, so the intra stack move is dispatched as written.

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		// For this spreadsheet an empty map is the only accepted outcome, and no scheduler run
		// precedes the dispatch.
		assertTrue("The dispatch action list should be empty as no moves should have been dispatched" ,unitDispatchActions.isEmpty());
	}

	public void testIntraStackContainerMoved() throws Exception{

		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStackContainerMoved.xlsx";

		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		startHibernateAtYard1111();
		try {

			// The move is loaded with HibernateApi.get and followed to its work instruction and
			// then to that instruction's UFV, and each is asserted non-null before it is used.
			AscMove intraStackAscMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkeys.get(0));
			assertNotNull("The asc move should have been found in the database [asc move gkey=" + ascMoveGkeys.get(0) + "]", intraStackAscMove);
			WorkInstruction intraStackWi = intraStackAscMove.getAscmoveWorkInstruction();
			assertNotNull("There should be a Work Instruction for the container [04XY000001]", intraStackWi);
			UnitFacilityVisit ufv = intraStackWi.getWiUfv();
			assertNotNull("There should be a UFV for the WI attached to the container [04XY000001] [" + intraStackWi.describeWi() + "]", ufv);
			// The helper receives the UFV and the position M40181.1 while the session is still
			// open. After this change the dispatch must produce no action.
			AscTestUtils.correctContainerPositionInAscBlock("M40181.1", ufv);

		} finally {
			this.endHibernate();
		}

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertTrue("The dispatch action list should be empty as no moves should have been dispatched" ,unitDispatchActions.isEmpty());

	}

	public void testIntraStackNextJobStepExpired() throws Exception{
		// Only the spreadsheet differs from the plain intra-stack case, and it must lead to no
		// dispatch action.
		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStackNextJobStepExpired.xlsx";

		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertTrue("The dispatch action list should be empty as no moves should have been dispatched" ,unitDispatchActions.isEmpty());
	}

	public void testIntraStackNextJobStepLater() throws Exception{
		// Only the spreadsheet differs from the plain intra-stack case, and it must lead to no
		// dispatch action.
		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStackNextJobStepLater.xlsx";

		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertTrue("The dispatch action list should be empty as no moves should have been dispatched" ,unitDispatchActions.isEmpty());
	}

	public void testRedispatchOfBypassedWi() throws Exception {

		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStack.xlsx";


		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		startHibernateAtYard1111();
		try {
			AscMove intraStackAscMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkeys.get(0));
			WorkInstruction intraStackWi = intraStackAscMove.getAscmoveWorkInstruction();
			assertNotNull("There is no work instruction referenced by the asc move.", intraStackWi);

			// The BYPASS state is saved with saveOrUpdate before endHibernate, so the dispatch
			// solved afterwards runs against the bypassed work instruction and must return no
			// action.
			AscTestUtils.setWorkInstructionSuspendState(intraStackWi, WiSuspendStateEnum.BYPASS);
			HibernateApi.getInstance().saveOrUpdate(intraStackWi);
		} finally {
			this.endHibernate();
		}

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertTrue("This dispatch action list is empty." ,unitDispatchActions.isEmpty());
	}

	public void testRedispatchOfSuspendedWi() throws Exception {

		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStack.xlsx";


		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		startHibernateAtYard1111();
		try {
			AscMove intraStackAscMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkeys.get(0));
			WorkInstruction intraStackWi = intraStackAscMove.getAscmoveWorkInstruction();
			assertNotNull("There is no work instruction referenced by the asc move.", intraStackWi);

			// Same as the bypass case but with SUSPEND. The work instruction is saved before the
			// session ends, and the dispatch must return no action.
			AscTestUtils.setWorkInstructionSuspendState(intraStackWi, WiSuspendStateEnum.SUSPEND);
			HibernateApi.getInstance().saveOrUpdate(intraStackWi);
		} finally {
			this.endHibernate();
		}

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertTrue("This dispatch action list is empty." ,unitDispatchActions.isEmpty());
	}

	public void testRedispatchOfWaNotPendingDispatch() throws Exception {

		String fileToLoad = "testdata/ascdata/dispatcher/CheDispatchForAscStrategySaTestSuite.testIntraStack.xlsx";


		List<Serializable> ascMoveGkeys = writeModelAndProjections(fileToLoad, new Date());
		assertAscMoveCreated(1, ascMoveGkeys);

		startHibernateAtYard1111();
		try {
			AscMove intraStackAscMove = (AscMove) HibernateApi.getInstance().get(AscMove.class, ascMoveGkeys.get(0));
			WorkAssignment wa = intraStackAscMove.getAscmoveWorkAssignment();
			assertNotNull("The work assignment referenced by the asc move should not be null.", wa);
			// Here the work assignment is changed, not the work instruction. Its status is set to
			// REJECTED and saved before the session ends, and this must keep the unit out of the
			// dispatch result.
			wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
			HibernateApi.getInstance().saveOrUpdate(wa);
		} finally {
			this.endHibernate();
		}

		CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();
		Map<Serializable, CheDispatchJobData> unitDispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

		assertTrue("This dispatch action list is empty." ,unitDispatchActions.isEmpty());
	}

}
