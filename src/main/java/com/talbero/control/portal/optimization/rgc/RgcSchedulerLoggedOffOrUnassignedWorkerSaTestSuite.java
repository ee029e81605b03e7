/*
 * Checks how the RGC scheduler treats work instructions nominated to a worker once that worker is
 * made unavailable or its transfer zone stack status changes. Each test loads layout and move XML
 * data, runs the scheduler once, and takes the worker at index 1 of the first run's original
 * model. It records every work instruction nominated to that worker's CHE, then changes the CHE
 * status or the stack status and runs the scheduler again. It then rehydrates each recorded
 * instruction and asserts on its nominated CHE and estimated move time, skipping the worker's
 * active instruction. Every test reassigns the shared _data field.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcSchedulerLoggedOffOrUnassignedWorkerSaTestSuite extends BaseRgcSchedulerTestCase {

	public RgcSchedulerLoggedOffOrUnassignedWorkerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Purges the track plan named by TRACK_PLAN_NAME inside its own Hibernate session before each
	 * test, so each test's data load starts without a plan of that name left by an earlier test.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
		endHibernate();
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Discharge data with the online requirement on: after the worker's CHE is set to UNAVAIL, the
	 * second run must clear the nomination and estimated move time from each recorded instruction.
	 */
	public void testUnassignedWorkerClearingWisForLoggedOffRgcs()
			throws Exception {


		//==== Set up the test data ====
		_data = new RgcSchedulerTestData(UNASSIGNED_WORKER_LAYOUT_DATA_XML, UNASSIGNED_DISCHARGE_MOVE_DATA_XML);
		sessionForYard1111().invokeRunnable(() -> {
			_data.initLayoutData();
			_data.initMoveData();
		}).throwIfError();


		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
		// This flag is the only setup difference from the next test, which sets it false and
		// expects the opposite result for the same data and status change.
		configurationProvider.setRgcIsRequiredToBeOnline(true);
		// ===== Run the Rgc Scheduler =====

		ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
		IRgcModel originalModel = completionEvent.getOriginalModel();

		IndexSet<IRgcWorker> workers = originalModel.getWorkers();
		// The gkey of this worker is used as a CHE gkey, both to hydrate the Che and to filter
		// work instructions by nominated CHE.
		IRgcWorker rgcWorker01 = workers.getByIndex(1);
		Serializable cheGkey = rgcWorker01.getGkey();

		WorkAssignment rgcWa = sessionForYard1111().invokeCallable(() ->{
			Che che = Che.hydrate(cheGkey);
			WorkAssignment wa = getControlFinder().findFirstActiveWorkAssignmentForChe(che);
			return wa;
		}).throwIfError().getResult();

		// Captured right after the first run and before the status change, so the list holds the
		// first run's nominations that the second run is checked against.
		List<WorkInstruction> workInstructionsForUnassignedWorker = sessionForYard1111().invokeCallable(() -> {

			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, cheGkey));
			List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			return wiList;
		}).throwIfError().getResult();

		WorkInstruction activeWorkInstruction = null;

		// With no active work assignment, no instruction is exempt and every recorded instruction
		// is checked.
		if (rgcWa != null) {
			activeWorkInstruction = getControlManager().findActiveWorkInstructionForWorkAssignment(rgcWa);
		}

		sessionForYard1111().invokeRunnable(() -> {
			Che che  =  Che.hydrate(cheGkey);
			che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

			// Flushes so the UNAVAIL status is written before the scheduler runs again.
			_hibernateApi.flush();
			assertEquals("Che status should now be unavailable", che.getCheStatusEnum(), CheStatusEnum.UNAVAIL);
		}).throwIfError();


		// Lambdas can only capture effectively final locals, and activeWorkInstruction is
		// reassigned above, so a final copy is taken.
		WorkInstruction finalActiveWorkInstruction = activeWorkInstruction;
		sessionForYard1111().invokeRunnable(() -> {

			// Runs the second solve inside the session so the hydrations below read the state it
			// leaves.
			runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);

			// If the first run nominated nothing to this CHE, the loop asserts nothing and the
			// test passes.
			for (WorkInstruction wi : workInstructionsForUnassignedWorker) {
				if (finalActiveWorkInstruction != null) {
					if (finalActiveWorkInstruction.equals(wi)) {
						continue;
					}
				}
				// Rehydrates by gkey instead of reading the entity loaded in the earlier session,
				// which would still hold the first run's values.
				WorkInstruction updatedWi = WorkInstruction.hydrate(wi.getWiGkey());
				LOGGER.info("WorkInstruction : " + updatedWi);
				assertTrue("Nominated che and emt should be null for this work instruction",
						updatedWi.getWiNominatedChe() == null && updatedWi.getWiEstimatedMoveTime() == null);

			}

			}).throwIfError();
	}

	/**
	 * Same steps and data as the test above, with the online requirement off: the UNAVAIL CHE must
	 * keep its nominations and estimated move times after the second run.
	 */
	public void testUnassignedWorkerWisForLoggedOffRgcs()
			throws Exception {


		//==== Set up the test data ====
		_data = new RgcSchedulerTestData(UNASSIGNED_WORKER_LAYOUT_DATA_XML, UNASSIGNED_DISCHARGE_MOVE_DATA_XML);
		sessionForYard1111().invokeRunnable(() -> {
			_data.initLayoutData();
			_data.initMoveData();
		}).throwIfError();


		RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
		configurationProvider.setRgcIsRequiredToBeOnline(false);
		// ===== Run the Rgc Scheduler =====

		ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
		IRgcModel originalModel = completionEvent.getOriginalModel();

		IndexSet<IRgcWorker> workers = originalModel.getWorkers();
		IRgcWorker rgcWorker01 = workers.getByIndex(1);
		Serializable cheGkey = rgcWorker01.getGkey();

		WorkAssignment rgcWa = sessionForYard1111().invokeCallable(() ->{
			Che che = Che.hydrate(cheGkey);
			WorkAssignment wa = getControlFinder().findFirstActiveWorkAssignmentForChe(che);
			return wa;
		}).throwIfError().getResult();

		List<WorkInstruction> workInstructionsForUnassignedWorker = sessionForYard1111().invokeCallable(() -> {

			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, cheGkey));
			List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			return wiList;
		}).throwIfError().getResult();

		WorkInstruction activeWorkInstruction = null;

		if (rgcWa != null) {
			activeWorkInstruction = getControlManager().findActiveWorkInstructionForWorkAssignment(rgcWa);
		}

		sessionForYard1111().invokeRunnable(() -> {
			Che che  =  Che.hydrate(cheGkey);
			che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

			_hibernateApi.flush();
			assertEquals("Che status should now be unavailable", che.getCheStatusEnum(), CheStatusEnum.UNAVAIL);
		}).throwIfError();


		WorkInstruction finalActiveWorkInstruction = activeWorkInstruction;
		sessionForYard1111().invokeRunnable(() -> {

			runRgcScheduler(_data.getTrackPlanGkey(), configurationProvider);

			for (WorkInstruction wi : workInstructionsForUnassignedWorker) {
				if (finalActiveWorkInstruction != null) {
					if (finalActiveWorkInstruction.equals(wi)) {
						continue;
					}
				}
				WorkInstruction updatedWi = WorkInstruction.hydrate(wi.getWiGkey());
				LOGGER.info("WorkInstruction : " + updatedWi);
				assertTrue("Nominated che and emt should not be null for this work instruction",
						updatedWi.getWiNominatedChe() != null && updatedWi.getWiEstimatedMoveTime() != null);

			}

		}).throwIfError();
	}

		/**
		 * Load move data, default configuration and no CHE status change. The stack status of
		 * transfer zone TRZ1 is set instead, and the second run must clear the nominations from
		 * each recorded non-active instruction.
		 */
		public void testUnassignedWorkerClearingWisForUnassignedWorker()
			throws Exception {


		//==== Set up the test data ====
		_data = new RgcSchedulerTestData(UNASSIGNED_WORKER_LAYOUT_DATA_XML, UNASSIGNED_LOAD_MOVE_DATA_XML);
		// Opens and closes the Hibernate session directly instead of through a session runnable,
		// so each startHibernateAtYard1111 call must be matched by endHibernate.
		startHibernateAtYard1111();
			_data.initLayoutData();
			_data.initMoveData();
		endHibernate();

		//==== run the scheduler ====
		ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
		IRgcModel originalModel = completionEvent.getOriginalModel();

		//==== get the worker that has a wa ====
		IndexSet<IRgcWorker> workers = originalModel.getWorkers();
		Serializable cheGkey = workers.getByIndex(1).getGkey();

		//==== Get the set of wis that are nominated for this rgc ====
		startHibernateAtYard1111();
		// The Che is loaded in the same session as the work instruction query so the assignment
		// lookup below can use it.
		Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);

		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_NOMINATED_CHE, cheGkey));
		List<WorkInstruction> workInstructionsForUnassignedWorker = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		//==== Find the active work assignment of the rgc ====
		WorkAssignment rgcWa = getControlFinder().findFirstActiveWorkAssignmentForChe(che);
		endHibernate();

		WorkInstruction activeWorkInstruction = null;

		// A null rgcWa leaves activeWorkInstruction null, so the loop below checks every recorded
		// instruction.
		if (rgcWa != null) {
			activeWorkInstruction = getControlManager().findActiveWorkInstructionForWorkAssignment(rgcWa);
		}

		//==== Set the stack status of the transfer zone ====
		startHibernateAtYard1111();
		// Sets the stack status for the range given by these arguments on transfer zone TRZ1,
		// creating the records if missing; this is the change the second run reacts to.
		YardTestUtils.findOrCreateStackStatusForRange(_data.getTransferZones().get("TRZ1"), 1L, 35L,
				1L, 1L, "   M");
		endHibernate();

		//==== Run the rgc scheduler ====

		runRgcScheduler(_data.getTrackPlanGkey());

		// The session stays open for the whole loop because each hydrate needs it.
		startHibernateAtYard1111();

		for (WorkInstruction wi : workInstructionsForUnassignedWorker) {
			if( activeWorkInstruction != null ) {
				if (activeWorkInstruction.equals(wi)) {
					continue;
				}
			}
			WorkInstruction updatedWi = WorkInstruction.hydrate(wi.getWiGkey());
			assertTrue ("Nominated che and emt should be null for this work instruction",
					                 updatedWi.getWiNominatedChe() == null && updatedWi.getWiEstimatedMoveTime() == null);

		}
		endHibernate();
	}

	/**
	 * Reassigned at the start of each test, so it never carries data from one test into another.
	 */
	private RgcSchedulerTestData _data = null;
	private static final String TRACK_PLAN_NAME = "TRPL1";
	private static final String UNASSIGNED_WORKER_LAYOUT_DATA_XML = "testdata/rgcdata/UnassignedWorkerLayoutData.xml";
	private static final String UNASSIGNED_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/UnassignedWorkerRailDischarge.xml";
	private static final String UNASSIGNED_LOAD_MOVE_DATA_XML = "testdata/rgcdata/UnassignedWorkerRailLoad.xml";
	private static final Logger LOGGER = Logger.getLogger(RgcSchedulerLoggedOffOrUnassignedWorkerSaTestSuite.class);
}
