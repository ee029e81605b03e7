package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IJobStepContextProvider;
import com.talbero.control.business.api.IJobStepProjectionsProviderWrapper;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks drive time manager resolution, ASC and auto shuttle projection timing, and job step
 * context resolution for shuttle work assignments.
 */
public class AutoShuttleJobStepManagerSaTestSuite extends BaseControlTestCase {

	public AutoShuttleJobStepManagerSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Job step configurations and problem solutions must be loaded before any test runs a
		// scheduler or resolves a drive time manager.
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts();

		// Cached live positions for the thread's yard are cleared so that state from an earlier
		// test cannot affect this one.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	public void testResolveDriveTimeManagerWithAshChe() throws Exception {

		TlsInterblockJobTestData data = (TlsInterblockJobTestData) sessionForYard1111().invokeCallable(() -> {
			TlsInterblockJobTestData interblockJobTestData = TlsInterblockJobTestData.getTestData();
			// reset returns the test data to its starting state before this test uses it.
			interblockJobTestData.reset();
			return interblockJobTestData;
		}).getResult();

		assertNotNull("TlsInterblockJobTestData should not be null", data);

		sessionForYard1111().invokeRunnable(() -> {
			Serializable solutionGKey = ControlTestUtils.findAshSchedulerProblemSolutionGkey(ContextHelper.getThreadUserContext(), "ASH Backreach Priority Scheduler");
			ChePool chePool = data.getCarryChe().getChePool();
			// The predicate is set only when the named problem solution is found; otherwise
			// resolution goes ahead without it.
			if (solutionGKey != null) {
				ControlTestUtils.setupPredicateForAgvSchedulerProblemSolution(solutionGKey, chePool.getPrimaryKey());
			}

			IJobStepProjectionsProviderWrapper providerWrapper = (IJobStepProjectionsProviderWrapper) Roastery.getBean("jobStepProjectionsProviderWrapper");
			IDriveTimeManager dtm = providerWrapper.resolveDriveTimeManager(data.getCarryChe());
			assertNotNull("DriveTimeManager should not be null", dtm);
		}).throwIfError();
	}

	/**
	 * When AHT has pre-dispatched,
	 * 1. Ensure that job step projections for both AHT and Asc are in sync.
	 * 2. Job step for PU will not be projected until the active job step in Asc is complete.
	 */
	public void testAshProjectionSyncWithAsc() throws BizViolation, InterruptedException {
		changeModelForYard1111("789081");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		TlsInterblockJobTestData interblockJobTestData = TlsInterblockJobTestData.getTestData();
		interblockJobTestData.reset();
		Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(interblockJobTestData);
		ControlTestUtils.layoutYard();
		// The session is ended before the scheduler runs, because the scheduler takes its own user
		// context.
		endHibernate();

		// run AHT scheduler and pre-dispatch AHT
		ISolveStatusEvent event = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
		assertTrue("Aht scheduler execution failed", event.isSuccess());

		// Run Asc scheduler to kick off job step projection
		startHibernateAtYard1111();
		assertNotNull("Move is not pre-dispatched", interblockJobTestData.getCarryWaFromWi());
		StackBlock originBlock = StackBlock.findStackBlock(interblockJobTestData.getOriginAscBlockName());
		Serializable originBlkGkey = originBlock.getPrimaryKey();
		endHibernate();

		ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), originBlkGkey);
		// Event distribution is switched on and a short wait follows, so projections can be
		// written before they are read.
		EventBusTestUtils.setEventDistribution(true);
		sleep(10);

		startHibernateAtYard1111();
		WorkAssignment ahtWa = interblockJobTestData.getCarryWaFromWi();
		WorkAssignment ascWa = getControlFinder().resolveAscWaFromAgvWa(ahtWa);
		assertNotNull("Asc Wa is null", ascWa);
		JobStepProjection ascTzStep = JobStepProjection.findJobStepProjection(ascWa.getWorkassignmentGkey(), CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
		assertNotNull("Asc TZ step is null", ascTzStep);
		JobStepProjection ahtTzStep = JobStepProjection.findJobStepProjection(ahtWa.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
		assertNotNull("Ash TZ step is null", ahtTzStep);
		// Equal times pass the check: the shuttle may reach the transfer zone exactly when the ASC
		// finishes.
		assertTrue("Auto shuttle cannot be at TZ before Asc completes transferring container to TZ", ahtTzStep.getStartTime().equals(ascTzStep.getEndTime()) || ahtTzStep.getStartTime().after(ascTzStep.getEndTime()));
		// first job step for aht starts before ASC lands the container in the TZ
		JobStepProjection ahtJobStartStep = JobStepProjection.findFirstJobStep(ahtWa);
		assertNotNull("Ash job step is null", ahtJobStartStep);
		// The shuttle's first step must start before the ASC lands the container, so the two
		// projections overlap rather than run one after the other.
		assertTrue("Auto shuttle could very well start before Asc lands container in TZ", ahtJobStartStep.getStartTime().before(ascTzStep.getEndTime()));
		endHibernate();

	}

	/**
	 * If AHT's Primary Work instruction is not its current instruction. Resolve the job step based on the current work instruction.
	 * The PNR field on AhtInfo helps Asc identify the AHT in loaded state.
	 *
	 *1. Create a Pre-dispatched scenario of Asc twinlift transfer with Aht in sight for both origin and destination
	 *2. Dump the PNR so that space in version is updated to tell Asc that AHT will be in loaded state when it arrives.
	 *3. Run the che dispatcher and Verify that jobstep is resolved Asc twins
	 *
	 */
	public void testResolveJobStepContextAfterPnrPassed() throws BizViolation {
		changeModelForYard1111("945631");
		startHibernateAtYard1111();
		TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();
		data.reset();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment unladenWa = data.dispatchCarryWi();
		Serializable unladenWaGkey = unladenWa.getWorkassignmentGkey();
		// When AHT has passed origin PNR, Asc should not be able to use the aht with primary work instruction for carry.
		data.markPnrPassed(unladenWa);
		// The passed-PNR state is committed before the dispatcher runs in its own context.
		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();
		IJobStepContextProvider jscProvider = (IJobStepContextProvider) Roastery.getBean("jobStepContextProvider");
		JobStepContext jsc = jscProvider.resolveJobStepModel(WorkAssignment.hydrate(unladenWaGkey), JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		assertNotNull(jsc);
		// The primary instruction must still be the carry instruction after the PNR is passed.
		assertEquals("", data.getCarryWi(), jsc.getPrimaryWorkInstruction());

		// Use AshTasks to simulate aht loading to get loaded aht's job step context
		new AshTasks().processAhtAtAscToLoad(data.getCarryWaFromWi(), new EciPosition(ContextHelper.getThreadUserContext(), data.getCarryWi().getWiFromPosition()), new Date());

		endHibernate();

		startHibernateAtYard1111();
		// The context is resolved again in a new session after loading, and the primary
		// instruction must remain the carry instruction.
		jsc = jscProvider.resolveJobStepModel(WorkAssignment.hydrate(unladenWaGkey), JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
		assertNotNull(jsc);
		assertEquals("", data.getCarryWi(), jsc.getPrimaryWorkInstruction());
		endHibernate();
	}


	private static Logger LOGGER = LogManager.getLogger(AutoShuttleJobStepManagerSaTestSuite.class);
}
