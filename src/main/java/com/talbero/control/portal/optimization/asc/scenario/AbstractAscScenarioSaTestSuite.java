package com.talbero.control.portal.optimization.asc.scenario;

import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.AscSnapshotWriter;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.util.AbstractLoopCallable;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitRackSuitabilityCheck;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An abstract testcase that supplies utilities and logic used in testing scenarios. Derived TestCases must implement
 * getScenarioFilepath to indicate the Excel spreadsheet holding the scenario model. This abstract test case provides
 * hooks to allow a derived TestCase to terminate itself before the test duration expires, manages a threadpool for
 * running the dispatcher and the ASC schedulers, and records the dispatches made during the scenario.
 */
public abstract class AbstractAscScenarioSaTestSuite extends BaseAscDataTestCase {
	public AbstractAscScenarioSaTestSuite(final String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Logger levels are global to log4j, so tearDown puts these loggers back to WARN for later
		// tests.
		LOGGER.setLevel(Level.INFO);
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.TRACE);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.TRACE);
		Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
		Logger.getLogger(UnitRackSuitabilityCheck.class).setLevel(Level.DEBUG);
		Logger.getLogger(AgendaKnowledgeHelper.class).setLevel(Level.DEBUG);
		Logger.getLogger("extension.system.AscJobStepEstimator").setLevel(Level.DEBUG);
		Logger.getLogger("com.talbero.external.optimization.AscidSchedulerStatusHandler").setLevel(Level.DEBUG);
		Logger.getLogger("com.talbero.external.optimization.AscgmSchedulerStatusHandler").setLevel(Level.DEBUG);
		Logger.getLogger("com.talbero.external.optimization.AscidSchedulerIlogSolveStrategy").setLevel(Level.WARN);
		Logger.getLogger("com.talbero.external.optimization.AscgmSchedulerIlogSolveStrategy").setLevel(Level.WARN);

		// Clearing the records stops dispatches of an earlier test in this instance from being
		// printed.
		_dispatchRecords.clear();
		_testName = null;
	}

	@Override
	protected void tearDown() throws Exception {
		_dispatchRecords.clear();
		// The outcome of this 3-minute wait is not checked, unlike the 5-minute shutdown asserted
		// in runScenario.
		tearDownExecutor(3, TimeUnit.MINUTES);
		_testName = null;
		super.tearDown();

		// These resets run after super.tearDown(), so they still happen unless it throws.
		Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
		Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
		Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.WARN);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.WARN);
		Logger.getLogger(UnitRackSuitabilityCheck.class).setLevel(Level.WARN);
		Logger.getLogger(AgendaKnowledgeHelper.class).setLevel(Level.WARN);
		Logger.getLogger("extension.system.AscJobStepEstimator").setLevel(Level.WARN);
		Logger.getLogger("com.talbero.external.optimization.AscidSchedulerStatusHandler").setLevel(Level.WARN);
		Logger.getLogger("com.talbero.external.optimization.AscgmSchedulerStatusHandler").setLevel(Level.WARN);
		Logger.getLogger("com.talbero.external.optimization.AscidSchedulerIlogSolveStrategy").setLevel(Level.WARN);
		Logger.getLogger("com.talbero.external.optimization.AscgmSchedulerIlogSolveStrategy").setLevel(Level.WARN);
	}

	/**
	 * An abstract method that indicates the filepath of the spreadsheet that contains the model data. The model will be
	 * written to the database and then worked on by the dispatcher and the ASC schedulers.
	 *
	 * @return the filepath.
	 */
	protected abstract String getScenarioFilepath();

	/**
	 * An optional method that can force runScenario() to complete early. By default, the test will run all the time
	 * allowed. Derived TestCases can override this method to end the scenario early, based upon some condition, not
	 * based upon time.
	 *
	 * @return true if the test should terminate early.
	 */
	protected boolean isScenarioComplete() {
		return false;
	}

	/**
	 * Return the test scenario duration, in milliseconds. By default, 10 minutes. Derived TestCases can override this
	 * to use less execution time.
	 *
	 * @return the length of time the scenario should execute.
	 */
	protected long getTestDurationMillis() {
		return TimeUnit.MINUTES.toMillis(10);
	}

	/**
	 * Scenario running when the model is solved with ASCGM. This method reads the model, writes it to the database, and
	 * concurrently runs the ChE Dispatcher, ASCGM and ASCST.
	 */
	public void testScenarioWithAscgmModel() throws Exception {
		final String filepath = getScenarioFilepath();
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The pool size of 3 matches the three loops submitted below. The ASCID variant uses 2 for
		// its two loops.
		ExecutorTestHelper executor = setUpExecutorAndCompletionService(3);
		// This runs before any loop is submitted, so the predispatched AGVs exist before the first
		// dispatcher run.
		scheduleInboundAgvDispatches(excelModel);
		DispatcherLoopCallable dispatcherCallable = new DispatcherLoopCallable(executor, TimeUnit.SECONDS.toMillis(5));
		GrandModelLoopCallable grandModelCallable = new GrandModelLoopCallable(executor, blockGkey);
		ShortTermLoopCallable shortTermCallable = new ShortTermLoopCallable(executor, blockGkey);
		// The short-term loop is given a 10000 ms (10 s) delay, against 5 s for the dispatcher
		// loop and none set for the grand model loop.
		shortTermCallable.setDelayMilliseconds(10000);
		executor.submit(dispatcherCallable);
		executor.submit(grandModelCallable);
		executor.submit(shortTermCallable);
		runScenario(executor);
	}

	/**
	 * Similar to testScenarioWithAscgmModel, but this test case schedules with ASCID, the ASC Interval Dependent
	 * scheduler.
	 */
	public void testScenarioWithAscidModel() throws Exception {
		final String filepath = getScenarioFilepath();
		IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		ExecutorTestHelper executor = setUpExecutorAndCompletionService(2);
		scheduleInboundAgvDispatches(excelModel);
		DispatcherLoopCallable dispatcherCallable = new DispatcherLoopCallable(executor, TimeUnit.SECONDS.toMillis(5));
		AscidLoopCallable grandModelCallable = new AscidLoopCallable(executor, blockGkey);
		executor.submit(dispatcherCallable);
		executor.submit(grandModelCallable);
		runScenario(executor);
	}

	/**
	 * Runs the scenario for the test duration, polling the executor in 20 intervals and ending early once
	 * isScenarioComplete() reports so. Afterwards the dispatch records are printed and the executor is shut down.
	 *
	 * @param inExecutor the executor with which to use for scenario execution.
	 */
	protected void runScenario(ExecutorTestHelper inExecutor) throws Exception {
		boolean scenarioComplete = false;
		try {
			// The test duration is split into 20 equal polls, and isScenarioComplete() is only
			// checked between them. With the default 10 minutes this is 600000 / 20 = 30000 ms, so
			// an early finish is noticed up to 30 s after the condition becomes true.
			long pollIntervalMillis = getTestDurationMillis() / 20;
			for (int i = 0; i < 20; i++) {
				inExecutor.pollContinuous(pollIntervalMillis, TimeUnit.MILLISECONDS);
				// The assignment keeps the flag, and the return still runs the finally block, so
				// an early finish also prints the dispatch records and shuts down the executor.
				if (scenarioComplete = isScenarioComplete()) {
					return;
				}
			}
		} finally {
			printDispatchRecords();
			// This runs while the executor may still be working and waits up to 5 minutes for it
			// to stop. If the polling loop threw, a failure of this assertion replaces that
			// exception.
			assertTrue("executor did not shutdown, may affect other tests", inExecutor.shutdownAndAwaitTermination(5, TimeUnit.MINUTES));
		}
	}

	/**
	 * For each INBOUND AscMove in the given model whose work instruction is the first move, we create an idle AGV and
	 * predispatch it to the QC to receive the unit at the move's estimated move time, thus mimicking a predispatch
	 * scenario.
	 *
	 * @param inExcelModel the model read in from Excel, containing moves (that hold the work instruction) to schedule
	 *                     for CHE.
	 */
	protected void scheduleInboundAgvDispatches(final IAscModel inExcelModel) throws BizViolation {
		for (IAscMove move : Iterables.filter(inExcelModel.getMoves(), IAscMove.INBOUND_PREDICATE)) {
			LOGGER.info("scheduleInboundAgvDispatches inspects " + move);
			// Each move gets its own session, which is ended in the finally block whichever way
			// the iteration ends.
			startHibernateWithAscUser();
			try {
				Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
				WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
				Date emt = (Date) move.getOptionalProperty("ESTIMATED_MOVE_TIME");
				if (emt == null) {
					LOGGER.info("estimated move time not found for " + move);
					// Continuing from inside the try still runs the finally block, so the session
					// for this move is ended.
					continue;
				}
				// Only work instructions whose move number equals exactly 1 get a predispatched
				// AGV. Other inbound moves are inspected and skipped.
				if (1d == wi.getWiMoveNumber()) {
					// predispatch AGV to qc with wi, arriving at the claimed emt
					Che agv = AscSnapshotWriter.createIdleAgv();
					agv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
					// The flush writes the new AGV and its FULL lift status before its gkey is
					// passed on to the predispatch.
					_hibernateApi.flush();
					// A past estimated move time is moved to 30 s from now. For example, an
					// estimated move time of 10:00:00 seen at 10:05:00 becomes 10:05:30.
					if (emt.before(new Date())) {
						LOGGER.info("predispatch agv detects emt in the past, adjusting it to be 30 seconds in the future");
						emt = new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30));
					}
					LOGGER.info("predispatch agv to qc for receive at " + emt + ", wi=" + wi);
					predispatchAgvReceive(agv.getCheGkey(), wi.getWiGkey(), emt);
				}
			} finally {
				endHibernate();
			}
		}
	}

	/**
	 * Polls the executor continuously for the given length of time.
	 *
	 * @param inTimeMillis the length of time this method will poll.
	 */
	@Deprecated
	protected void drainCompletionService(long inTimeMillis) throws Exception {
		_executor.pollContinuous(inTimeMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Obtains a File corresponding to this test in which this class may write files. Creates the directory if it does
	 * not exist.
	 *
	 * @return the file (a directory), meant for storing results for this running test.
	 */
	protected File getOutputDirectory() {
		// The directory is relative to the working directory, one per test name.
		final File dir = new File("build/testresults/" + getTestName());
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				fail("could not locate or create diretory: " + dir);
			}
		}
		return dir;
	}

	/**
	 * Prints dispatch records, in table format, for tracking Itv movements throughout this test case. Each record is
	 * also logged.
	 */
	protected void printDispatchRecords() throws Exception {
		File file = new File(getOutputDirectory(), "dispatch_history.txt");
		final char delimiter = '\t';
		IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
		startHibernateWithAscUser();
		try {
			try (PrintWriter pw = new PrintWriter(file)) {
				pw.append("unit").append(delimiter);
				pw.append("che").append(delimiter);
				pw.append("move_purpose").append(delimiter);
				pw.append("time_of_dispatch").append(delimiter);
				pw.append("wi_emt").append(delimiter);
				pw.append("wagkey").println();
				// The dispatcher thread may still be adding records while this runs. Iterating the
				// CopyOnWriteArrayList walks a snapshot, so records added meanwhile are left out
				// of this file.
				for (DispatchRecord r : _dispatchRecords) {
					WorkAssignment wa = WorkAssignment.hydrate(r._waGkey);
					// Only the first work instruction is written. get(0) throws if the work
					// assignment has none.
					WorkInstruction wi = finder.findWorkInstructionsForWorkAssignment(wa).get(0);
					// The value is rebuilt as a plain java.util.Date, so String.valueOf prints the
					// Date format whatever Date subclass is returned. A missing time prints as
					// "null".
					Date wiEmt = wi.getWiEstimatedMoveTime() == null ? null : new Date(wi.getWiEstimatedMoveTime().getTime());
					UnitFacilityVisit ufv = wi.getWiUfv();
					Che che = Che.hydrate(r._cheGkey);
					pw.append(ufv.getUfvUnit().getUnitId()).append(delimiter);
					pw.append(che.getCheShortName()).append(delimiter);
					pw.append(wa.getWorkassignmentMovePurposeEnum().getName()).append(delimiter);
					pw.append(r._time.toString()).append(delimiter);
					pw.append(String.valueOf(wiEmt)).append(delimiter);
					pw.append(r._waGkey.toString()).println();
					LOGGER.info(r.toString());
				}
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Shuts down the executor, allowing further execution to proceed for the given amount of time. The outcome of the
	 * termination is not checked.
	 *
	 * @param inTime the length of the time to wait for tasks to end their execution.
	 * @param inUnit the time unit.
	 */
	protected void tearDownExecutor(final long inTime, final TimeUnit inUnit) {
		// _executor is cleared before shutting down, so a second call from setUp or tearDown finds
		// null and does nothing.
		ExecutorTestHelper executor = _executor;
		_executor = null;
		if (executor != null) {
			executor.shutdownAndAwaitTermination(inTime, inUnit);
		}
	}

	/**
	 * Sets up this test's thread executor, tearing down any previous one first.
	 *
	 * @param inThreadCount the thread pool size.
	 * @return the new executor.
	 */
	protected ExecutorTestHelper setUpExecutorAndCompletionService(int inThreadCount) {
		// The name is stored so that getTestName(), and with it the output directory, stays fixed
		// for this run. _testName is volatile so worker threads read the stored value.
		setTestName(super.getTestName());
		tearDownExecutor(3, TimeUnit.MINUTES);
		return _executor = new ExecutorTestHelper(inThreadCount, getClass().getSimpleName());
	}

	/**
	 * Returns the gkeys for work assignments of purpose ITV_DELIVER and status UNKNOWN. These work assignments have to
	 * be completed as well.
	 *
	 * @return the work assignments that must be completed in Control for this purpose.
	 */
	protected Collection<Serializable> queryUnknownItvDeliverWorkAssignments() {
		startHibernateWithAscUser();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
					WaMovePurposeEnum.ITV_DELIVER));
			dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM,
					WaStatusEnum.UNKNOWN));
			List<WorkAssignment> workAssignments = _hibernateApi.findEntitiesByDomainQuery(dq);
			// The gkeys are copied out so the result can be used after the session ends.
			List<Serializable> gkeys = new ArrayList<>(workAssignments.size());
			for (WorkAssignment wa : workAssignments) {
				gkeys.add(wa.getWorkassignmentGkey());
			}
			return gkeys;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Dispatch all ChE and in our simulated world, complete all such moves, together with the unknown ITV_DELIVER work
	 * assignments. ASC moves are completed with the task handlers and recorded, ITV_RECEIVE moves are completed and
	 * prepared for a laden dispatch, and ITV_DELIVER moves are delivered to the TransferZone.
	 */
	protected void runCheDispatcherAndCompleteMoves() throws Exception {
		// invoke che dispatcher
		LOGGER.info("invoking che dispatcher...");
		ISolveStatusEvent statusEvent = runCheDispatcher();

		// iterate all CHE to Work Assignment mappings and complete all moves, based on its WaMovePurposeEnum
		Collection<Serializable> completedWaGkeys = new HashSet<>(getCheToWaDispatchMap(statusEvent).values());
		completedWaGkeys.addAll(queryUnknownItvDeliverWorkAssignments());
		// Completion order matters: ITV_DELIVER first, then TRANSFER_IN, then all other purposes.
		completedWaGkeys = sortWorkAssignmentsForCompletion(completedWaGkeys);
		for (Serializable waGkey : completedWaGkeys) {
			WaMovePurposeEnum movePurpose;
			Serializable cheGkey;
			Serializable wiGkey;
			// Only the needed gkeys and the purpose are read inside this short session. Each
			// completion method below opens its own sessions, so no session stays open across
			// them.
			startHibernateWithAscUser();
			try {
				WorkAssignment wa = WorkAssignment.hydrate(waGkey);
				LOGGER.info("CheDispatcher has dispatched " + wa);
				cheGkey = wa.getWorkassignmentChe().getCheGkey();
				List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
				if (workInstructions.isEmpty()) {
					LOGGER.warn("cannot locate work instruction for wa, most likely cause is CheDispatcher failed to dispatch, but includedthe work assignment in the solve completion event: " + wa);
					// An empty list skips only this work assignment. The gkeys after it are still
					// completed in this call.
					continue;
				}
				wiGkey = workInstructions.get(0).getWiGkey();
				movePurpose = wa.getWorkassignmentMovePurposeEnum();
				assertEquals("after dispatch, wa status must be UNKNOWN", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			} finally {
				endHibernate();
			}

			// Only ASC-purpose completions are recorded in _dispatchRecords. Purposes outside
			// these three branches are left as dispatched.
			if (AscMove.isRecognizedAscMovePurpose(movePurpose)) {
				completeAscWaWithTaskHandlers(waGkey);
				_dispatchRecords.add(new DispatchRecord(cheGkey, waGkey));
			} else if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
				completeAgvMoveToQcToReceiveWithTaskHandlers(waGkey);
				// set the work instruction properties needed for the ITV's laden dispatch
				prepareForBkgLadenDispatch(wiGkey, waGkey);
			} else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
				// update work instruction and work assignment to indicate that the Itv delivered its move to TransferZone
				completeAgvDeliverToTransferZone(waGkey);
			}
		}
	}

	/**
	 * Given a collection of work assignment gkeys, this method will order them by ones to be completed first. This
	 * method considers ITV_DELIVER, then TRANSFER_IN, and then all other WaMovePurposeEnums as last.
	 *
	 * @param inWaGkeys the collection to sort.
	 * @return a sorted list.
	 */
	protected Collection<Serializable> sortWorkAssignmentsForCompletion(final Collection<Serializable> inWaGkeys) {
		// sort particular WaMovePurposeEnums most important first
		final List<WaMovePurposeEnum> sortOrder = Arrays.asList(
				WaMovePurposeEnum.ITV_DELIVER, WaMovePurposeEnum.TRANSFER_IN);

		startHibernateWithAscUser();
		try {
			List<WorkAssignment> sortedWorkAssignments = new ArrayList<>(inWaGkeys.size());
			for (Serializable gkey : inWaGkeys) {
				sortedWorkAssignments.add(WorkAssignment.hydrate(gkey));
			}
			// order by the rank of the move purpose, unlisted move purposes last
			Collections.sort(sortedWorkAssignments, new Comparator<WorkAssignment>() {
				@Override
				public int compare(WorkAssignment inWa1, WorkAssignment inWa2) {
					return Integer.compare(rank(inWa1), rank(inWa2));
				}

				private int rank(WorkAssignment inWa) {
					int index = sortOrder.indexOf(inWa.getWorkassignmentMovePurposeEnum());
					// With the list below, ITV_DELIVER ranks 0, TRANSFER_IN ranks 1 and every
					// other purpose ranks 2. The sort is stable, so equal ranks keep the input's
					// iteration order, which is unspecified when the input is a HashSet.
					return index < 0 ? sortOrder.size() : index;
				}
			});
			List<Serializable> gkeysToReturn = new ArrayList<>(inWaGkeys.size());
			for (WorkAssignment wa : sortedWorkAssignments) {
				gkeysToReturn.add(wa.getWorkassignmentGkey());
			}
			return gkeysToReturn;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Complete the delivery of the cargo the AGV is transporting to the TransferZone, stepping the work assignment
	 * through sending, sent, travel to the ASC and arrival at the ASC.
	 *
	 * @param inWaGkey the gkey of the work assignment which was reported by CheDispatcher.
	 */
	protected void completeAgvDeliverToTransferZone(Serializable inWaGkey) throws Exception {
		LOGGER.info("HandleAgvInitializeOrder");
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			LOGGER.info("completeAgvDeliverToTransferZone() " + wa);
			// Each transition runs in its own session, in the order UNKNOWN to SENDING, SENDING to
			// SENT, travel, arrival. Every advance names the status it expects to start from, so
			// the steps cannot be reordered.
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		} finally {
			endHibernate();
		}

		LOGGER.info("HandleAgvOrderSent");
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
		} finally {
			endHibernate();
		}

		LOGGER.info("HandleAgvTravelToAscToUnload");
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			new AgvTasks().processAhtTravelToAscToUnload(wa, new Date());
		} finally {
			endHibernate();
		}

		LOGGER.info("HandleAgvAtAscToUnload");
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			WorkInstruction wi = findWorkInstruction(wa);
			LocPosition toPos = wi.getWiToPosition();
			LOGGER.info("HandleAgvAtAscToUnload uses LocPosition: " + toPos);
			new AgvTasks().processAhtAtAscToUnload(wa, new EciPosition(ContextHelper.getThreadUserContext(), toPos), new Date());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Prepare the given work instruction for an ITV to present it for its next, laden dispatch: the move stage becomes
	 * carry underway and the ITV of the work assignment is attached to the work instruction.
	 *
	 * @param inWiGkey the work instruction to prepare.
	 * @param inWaGkey the wa to prepare.
	 */
	protected void prepareForBkgLadenDispatch(Serializable inWiGkey, Serializable inWaGkey) {
		startHibernateWithAscUser();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			LOGGER.info("prepareForBkgLadenDispatch() " + wi);
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// The work instruction is given actual sequence 1 and flagged for a laden dispatch.
			wi.updateWiActualSequence(1L);
			wi.setBkgLadenDispatchRequested(true);

			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Che che = wa.getWorkassignmentChe();
			// The ITV work assignment and the from-ITV id both come from this same work
			// assignment's ChE.
			wi.updateWiItvWorkAssignment(wa);
			wi.setItvFromItvId(che.getCheId());
		} finally {
			endHibernate();
		}
	}

	/**
	 * For an agv to move to qc and receive a work instruction, we need to complete all task handler processing from
	 * {@link WaStatusEnum#SENDING} through being loaded at the QC.
	 *
	 * @param inWaGkey gkey of the work assignment to update.
	 */
	protected void completeAgvMoveToQcToReceiveWithTaskHandlers(Serializable inWaGkey) throws Exception {
		// WaStatusEnum.SENDING
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			LOGGER.info("completeAgvMoveToQcToReceiveWithTaskHandlers() " + wa);
			// Same stepwise order as the deliver path. Each advance names the status it expects to
			// start from, so it must follow the previous step's session.
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		} finally {
			endHibernate();
		}

		// WaStatusEnum.SENT
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
		} finally {
			endHibernate();
		}

		// travel to QC to load
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			new AgvTasks().processAhtTravelToQcToLoad(wa, new Date());
		} finally {
			endHibernate();
		}

		// at QC to load
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Che che = wa.getWorkassignmentChe();

			getControlManager().ensureWorkAssignmentStatusAtMost(wa, WaStatusEnum.ACCEPTED);

			// set TP location and advance the job step
			WorkInstruction wi = findWorkInstruction(wa);
			LocPosition actualLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "XYQCTP", null, wi.getWiUfv().getBasicLength(), false);
			LOGGER.info("HandleAgvAtQcToLoad uses LocPosition: " + actualLocPos);
			che.setCheLastKnownLocPos(actualLocPos);
			getJobStepManager().createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
			// The job step advances to ATSHIPTOCOLLECTCNTR only from TOSHIPTOCOLLECTCNTR or
			// ATPARALLELBUFFER.
			getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATPARALLELBUFFER), CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

			// Register TP occupancy begin
			String ecEventName = "AVCO";
			getControlManager().registerEcEvent(ecEventName, wa, actualLocPos);
			if (actualLocPos != null) {
				getControlManager().registerTpOccupancyBegin(actualLocPos, che, false, ecEventName);
			}

			// The unit's position is corrected only after the TP occupancy is registered for the
			// AGV.
			wi.getWiUfv().correctPosition(actualLocPos, false);
		} finally {
			endHibernate();
		}

		// loaded at QC
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			// This runs in a fresh session, after the TP location and job step changes above were
			// made in a session that has ended.
			new AgvTasks().processAhtLoadedAtQc(wa, new Date(), null);
		} finally {
			endHibernate();
		}
	}

	/**
	 * A loop task that repeatedly runs the ChE Dispatcher and completes the dispatched moves.
	 */
	protected class DispatcherLoopCallable extends AbstractLoopCallable<Object> {

		public DispatcherLoopCallable(final CompletionService<Object> inCompletionService, long inDelayMillis) {
			super(inCompletionService);
			setDelayMilliseconds(inDelayMillis);
		}

		/**
		 * Runs the dispatcher and completes the dispatched moves, blocking until done.
		 *
		 * @return null.
		 */
		@Override
		protected Object innerCall() throws Exception {
			// run dispatcher and block
			runCheDispatcherAndCompleteMoves();
			return null;
		}

		/**
		 * Returns this task because we always run it again.
		 *
		 * @return this instance.
		 */
		@Override
		protected Callable<Object> getNextTask() {
			// The same instance is resubmitted each time, so its state carries over between
			// iterations.
			return this;
		}
	}

	/**
	 * A loop task that repeatedly runs the ASCGM scheduler for the block and asserts that each solve succeeded.
	 */
	protected class GrandModelLoopCallable extends AbstractLoopCallable<Object> {
		protected final Serializable _blockGkey;

		public GrandModelLoopCallable(final CompletionService<Object> inCompletionService, Serializable inBlockGkey) {
			super(inCompletionService);
			_blockGkey = inBlockGkey;
		}

		@Override
		protected AscSchedulerTestResults innerCall() throws Exception {
			LOGGER.info("running " + GrandModelLoopCallable.class);
			final AscSchedulerTestResults results = runAscgmScheduler(_blockGkey);
			// An unsuccessful solve fails this iteration rather than returning a result.
			results.assertSuccess();
			return results;
		}

		@Override
		protected Callable<Object> getNextTask() {
			return this;
		}
	}

	/**
	 * Like {@link GrandModelLoopCallable}, but runs the ASCST scheduler.
	 *
	 * @see GrandModelLoopCallable
	 */
	protected class ShortTermLoopCallable extends AbstractLoopCallable<Object> {
		protected final Serializable _blockGkey;

		public ShortTermLoopCallable(final CompletionService<Object> inCompletionService, Serializable inBlockGkey) {
			super(inCompletionService);
			_blockGkey = inBlockGkey;
		}

		@Override
		protected AscSchedulerTestResults innerCall() throws Exception {
			LOGGER.info("running " + ShortTermLoopCallable.class);
			final AscSchedulerTestResults results = runAscstScheduler(_blockGkey);
			results.assertSuccess();
			return results;
		}

		@Override
		protected Callable<Object> getNextTask() {
			return this;
		}
	}

	/**
	 * Like ShortTermLoopCallable, but runs the ASCID scheduler.
	 *
	 * @see ShortTermLoopCallable
	 */
	protected class AscidLoopCallable extends AbstractLoopCallable<Object> {
		protected final Serializable _blockGkey;

		public AscidLoopCallable(final CompletionService<Object> inCompletionService, Serializable inBlockGkey) {
			super(inCompletionService);
			_blockGkey = inBlockGkey;
		}

		@Override
		protected AscSchedulerTestResults innerCall() throws Exception {
			LOGGER.info("running " + AscidLoopCallable.class);
			final AscSchedulerTestResults results = runAscidScheduler(_blockGkey);
			results.assertSuccess();
			return results;
		}

		@Override
		protected Callable<Object> getNextTask() {
			return this;
		}
	}

	/**
	 * A struct-like class that records a dispatch of a ChE to a work assignment and the time it was recorded.
	 */
	protected static class DispatchRecord {
		private final Serializable _cheGkey;
		private final Serializable _waGkey;
		private final Date _time;

		public DispatchRecord(final Serializable inCheGkey, final Serializable inWaGkey) {
			_cheGkey = inCheGkey;
			_waGkey = inWaGkey;
			// The time is taken when the record is created, which is after the ASC move was
			// completed, not when the dispatcher ran.
			_time = new Date();
		}

		@Override
		public String toString() {
			return "DispatchRecord{" +
					"_cheGkey=" + _cheGkey +
					", _waGkey=" + _waGkey +
					", _time=" + _time +
					'}';
		}
	}

	@Override
	public String getTestName() {
		String testName = _testName;
		// This falls back to the framework's test name until setTestName is called. setUp and
		// tearDown reset it to null.
		return testName == null ? super.getTestName() : testName;
	}

	public void setTestName(final String inTestName) {
		_testName = inTestName;
	}

	/**
	 * Records are added from the dispatcher's worker thread and read on the test thread, hence the
	 * copy-on-write list.
	 */
	protected final List<DispatchRecord> _dispatchRecords = new CopyOnWriteArrayList<>();
	protected ExecutorTestHelper _executor;
	private volatile String _testName;
	private static final Logger LOGGER = Logger.getLogger(AbstractAscScenarioSaTestSuite.class);
}
