/*
 * Integration tests for ControlBizFacadeImpl against yard 1111, using a dedicated yard model. Test
 * data is built and checked inside sessionForYard1111() or sessionForFacility111() lambdas, and
 * values cross session boundaries through one-element arrays and atomic holders. Dispatch tests
 * partially mock the facade so getControlDispatcher returns a partially mocked
 * ControlDispatcherPea, then verify how many dispatcher calls each facade method makes. The vessel
 * discharge bento job tests clear job groups, the scheduled Quartz job and its frequency
 * configuration, launch the job through the facade, then inspect the scheduler's trigger and job
 * data. setUp switches the yard model and purges moves; tearDown removes the job artifacts so job
 * tests do not see each other's leftovers.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.bento.BentoTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.quartz.QuartzHelper;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.business.JobGroup;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.bento.TestVesselDischargeMessageHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.handler.HatchClerkData;
import com.talbero.optimization.business.model.JobConfiguration;
import com.talbero.optimization.portal.SystemProvidedJobConfiguration;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.JobDataMap;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class ControlBizFacadeSaTestSuite extends BaseControlTestCase {

	/**
	 * Yard model that setUp switches yard 1111 to before every test.
	 */
	private static final String YARD_MODEL_NAME = "CTLBZ";

	public ControlBizFacadeSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The base setup runs first; the yard model is then changed, and moves and history are
		// purged, so each test starts without work left by earlier tests.
		super.setUp();
		changeModelForYard1111(YARD_MODEL_NAME);
		sessionForYard1111()
				.invokeRunnable(() -> purgeMovesAndHistory())
				.throwIfError();
	}

	@Override
	public void tearDown() throws Exception {
		// Cleanup mirrors the preparation in the job tests: job groups, the scheduled vessel
		// discharge bento job, and the frequency configuration whose id matches the one the launch
		// tests assert on.
		deleteAllJobGroups();
		deleteVslDschBentoJobIfExists();
		deleteJobConfigurationIfExists("VESSEL DISCHARGE BENTO JOB FREQUENCY");
	}

	public void testCheResetWithPendingCompletionWa() throws BizViolation {

		// A one-element array lets the lambda publish a value that is still readable after the
		// session call, because lambdas can only capture effectively final locals.
		TlsInterblockJobTestData[] data = new TlsInterblockJobTestData[1];
		sessionForYard1111().invokeRunnable(() -> {
			data[0] = TlsInterblockJobTestData.getTestData();
			data[0].reset();
		}).throwIfError();

		WorkAssignment[] unladenWa = new WorkAssignment[1];

		sessionForYard1111()
				.invokeRunnable(() -> {
					unladenWa[0] = data[0].dispatchCarryWi();
					unladenWa[0].getWorkassignmentGkey();
					// Marking the PNR as passed moves the carry work assignment into
					// PENDING_COMPLETION, which is the state resetChe is exercised against below.
					data[0].markPnrPassed(unladenWa[0]);
				})
				.throwIfError();
		assertEquals(WaStatusEnum.PENDING_COMPLETION,
				unladenWa[0].getWorkassignmentStatusEnum());
		// Partial mock: only getControlDispatcher is replaced, and every other facade method runs
		// its real code, so resetChe reaches the mocked dispatcher.
		ControlBizFacadeImpl bizFacade =
				EasyMock.createMockBuilder(ControlBizFacadeImpl.class)
						.addMockedMethods("getControlDispatcher")
						.createMock();

		ControlDispatcherPea dispatcher =
				EasyMock.createMockBuilder(ControlDispatcherPea.class)
						.addMockedMethods("enqueueCancelRequest")
						.createMock();

		// atLeastOnce tolerates the facade fetching the dispatcher more than once during one
		// operation.
		EasyMock.expect(bizFacade.getControlDispatcher()).andReturn(dispatcher).atLeastOnce();

		// enqueueCancelRequest is void, so the call is recorded here and expectLastCall().once()
		// requires exactly one call, with any arguments.
		dispatcher.enqueueCancelRequest(EasyMock.anyObject(WorkAssignment.class), EasyMock.anyBoolean(), EasyMock.anyString());
		EasyMock.expectLastCall().once();

		// Expectations recorded before replay become the checked behaviour; calls made after it
		// count against them.
		EasyMock.replay(dispatcher, bizFacade);

		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		sessionForYard1111()
				.invokeRunnable(() ->
						bizFacade.resetChe(getTestUserContextAtYrd1111(), mc, String.valueOf(data[0].getCarryCheGkey()), null, true))
				.throwIfError();
		// verify fails if the pending-completion reset did not enqueue exactly one cancel request.
		EasyMock.verify(bizFacade, dispatcher);
	}

	public void testCancelDispatch() throws BizViolation {
		// Atomic holders carry the generated keys out of the setup session, for the same reason
		// the arrays above do.
		final AtomicLong waGkey = new AtomicLong();
		final AtomicLong cheGkey = new AtomicLong();
		ControlBizFacadeImpl bizFacade =
				EasyMock.createMockBuilder(ControlBizFacadeImpl.class)
						.addMockedMethods("getControlDispatcher")
						.createMock();

		ControlDispatcherPea dispatcher =
				EasyMock.createMockBuilder(ControlDispatcherPea.class)
						.addMockedMethods("cancelDispatch")
						.createMock();

		sessionForYard1111().invokeRunnable(() -> {
			Che itv = ControlTestUtils.findOrCreateChe("ITV01", CheKindEnum.ITV, null, null);
			// The ITV starts as manual, so the first cancelDispatch is expected to reach the
			// dispatcher.
			assertFalse(itv.isAutomatedItv());
			cheGkey.set(itv.getCheGkey());
			WorkAssignment itvWa = WorkAssignment.create(itv);
			waGkey.set(itvWa.getWorkassignmentGkey());

		}).throwIfError();

		EasyMock.expect(bizFacade.getControlDispatcher()).andReturn(dispatcher).atLeastOnce();

		// Every argument must be non-null, and the call must happen exactly once across the whole
		// test.
		dispatcher.cancelDispatch(EasyMock.<WorkAssignment>notNull(), EasyMock.<String>notNull(), EasyMock.<Date>notNull());
		EasyMock.expectLastCall().once();

		EasyMock.replay(dispatcher, bizFacade);

		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		sessionForYard1111().invokeRunnable(() ->
				bizFacade.cancelDispatch(getTestUserContextAtYrd1111(), mc, waGkey.get(), "Canceled by test")).throwIfError();

		// Check Itv is not cancelable if it's automated itv.
		sessionForYard1111().invokeRunnable(() -> {
			// The same assignment is cancelled a second time after its ITV becomes automated; a
			// second dispatcher call would exceed the once() expectation, so the automated case
			// must stop before reaching the dispatcher.
			Che itv = Che.getChe(cheGkey.get());
			itv.setCheIsAutomated(true);
			assertTrue(itv.isAutomatedItv());
			bizFacade.cancelDispatch(getTestUserContextAtYrd1111(), mc, waGkey.get(), "Canceled by test");
		}).throwIfError();

		EasyMock.verify(bizFacade, dispatcher);
	}

	public void testRefineWorkInstructions() throws BizViolation {
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];

		sessionForYard1111().invokeRunnable(() -> {
			testData[0] = TlsVesselDischargeJobTestData.getTestData();
			testData[0].reset();
		}).throwIfError();

		final String[] dischargePosition = new String[1];
		// The discharge target is a transfer point stack of the QC transfer zone, or the zone
		// block itself if none is found.
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		ControlBizFacadeImpl bizFacade =
				EasyMock.createMockBuilder(ControlBizFacadeImpl.class)
						.addMockedMethods("getControlDispatcher")
						.createMock();

		final BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111()
				.invokeRunnable(() -> {
					// The bento message describes one discharge to that position and is logged at
					// debug level to help diagnose failures.
					testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
					LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
				})
				.throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		final BentoNode bentoNode = new BentoNode();

		final int[] result = new int[1];
		sessionForYard1111()
				.invokeRunnable(() -> {
					TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
					// The handler is fed the single hatch clerk entry parsed from the bento node;
					// its return code is checked against 0 after the session.
					List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
					assertNotNull("Hatch Clerk data list is null", hcDataList);
					assertEquals("", 1, hcDataList.size());
					result[0] = dischargeMessageHandler.handleDischargeContainer(hcDataList.get(0), hcDataList);

					MessageCollector mc = MessageCollectorFactory.createMessageCollector();

					// refineWis needs the user context bound to the session thread, so it is read
					// here rather than created.
					UserContext threadUserContext = (UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext());

					WorkInstruction dischargeWI = hcDataList.get(0).getEventWorkInstruction();

					if (dischargeWI != null) {
						// refineWis is checked with a null last argument and with 0; both calls
						// must return true for the discharge work instruction the handler created.
						assertTrue(bizFacade.refineWis(threadUserContext, mc, dischargeWI.getWiGkey(), null));
						assertTrue(bizFacade.refineWis(threadUserContext, mc, dischargeWI.getWiGkey(), Long.valueOf(0)));
					}

					// If the handler produced no work instruction, the refine checks above are
					// skipped and this assertion then fails the test.
					assertNotNull("Discharge WI !null check ", dischargeWI);
				}).throwIfError();
		assertEquals("Unexpected result on parsing bento node " + testNode[0], 0, result[0]);
	}

	public void testLaunchVslDschBentoJob() throws BizViolation {
		// Clear the scheduler and delete the frequency configuration first, so the launch has to
		// create the configuration and schedule the job itself.
		deleteAllJobGroups();
		deleteVslDschBentoJobIfExists();
		assertVesselDischargeBentoJobNotScheduled();
		deleteJobConfigurationIfExists("VESSEL DISCHARGE BENTO JOB FREQUENCY");

		ControlBizFacadeImpl controlBizFacade =
				EasyMock.createMockBuilder(ControlBizFacadeImpl.class)
						.addMockedMethods("getControlDispatcher")
						.createMock();

		String jobGroupId = ArgoTestUtil.getUniqueId("VSL_DSCH_BENTO_JOB", 5);
		// The job group is saved in its own session, and only its gkey is passed to the launch.
		Long jobGroupGkey = createJobGroup(jobGroupId);

		sessionForYard1111().invokeRunnable(() -> {
			UserContext threadUserContext = (UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			controlBizFacade.launchVesselDischargeBentoSenderJob(threadUserContext, messageCollector, jobGroupGkey);
		}).throwIfError();

		assertJobConfigurationExists("VESSEL DISCHARGE BENTO JOB FREQUENCY");
		assertVesselDischargeBentoJobScheduled();
		// With no prior configuration, the test expects a repeat interval of 5, which the helper
		// checks as a 5000 ms trigger interval.
		assertVesselDischargeBentoJobDetails(5L);
	}

	public void testVslDschBentoJobWithExistingJobConfig() throws BizViolation {
		deleteAllJobGroups();
		deleteVslDschBentoJobIfExists();
		assertVesselDischargeBentoJobNotScheduled();

		// The configuration exists before launch with interval 6, so the scheduled trigger must
		// use it (6000 ms) instead of the default 5 checked in the previous test.
		findOrCreateJobConfigWithGivenRepeatInterval("VESSEL DISCHARGE BENTO JOB FREQUENCY",
				ALTERNATE_VSL_DSCH_JOB_REPEAT_INTERVAL);

		ControlBizFacadeImpl controlBizFacade =
				EasyMock.createMockBuilder(ControlBizFacadeImpl.class)
						.addMockedMethods("getControlDispatcher")
						.createMock();

		String jobGroupId = ArgoTestUtil.getUniqueId("VSL_DSCH_BENTO_JOB", 5);
		Long jobGroupGkey = createJobGroup(jobGroupId);

		sessionForYard1111().invokeRunnable(() -> {
			UserContext threadUserContext = (UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			controlBizFacade.launchVesselDischargeBentoSenderJob(threadUserContext, messageCollector, jobGroupGkey);
		}).throwIfError();

		assertJobConfigurationExists("VESSEL DISCHARGE BENTO JOB FREQUENCY");
		assertVesselDischargeBentoJobScheduled();
		assertVesselDischargeBentoJobDetails(ALTERNATE_VSL_DSCH_JOB_REPEAT_INTERVAL);
	}

	public void testVslDschBentoJobNotScheduledAtFacilityLevel() throws BizViolation {
		deleteAllJobGroups();
		deleteVslDschBentoJobIfExists();

		ControlBizFacadeImpl controlBizFacade =
				EasyMock.createMockBuilder(ControlBizFacadeImpl.class)
						.addMockedMethods("getControlDispatcher")
						.createMock();

		String jobGroupId = ArgoTestUtil.getUniqueId("VSL_DSCH_BENTO_JOB", 5);
		Long jobGroupGkey = createJobGroup(jobGroupId);

		// Launching from a facility-level session must not schedule anything; the facade reports
		// it through exactly one message with the not-invoked-at-yard-level key.
		sessionForFacility111().invokeRunnable(() -> {
			UserContext threadUserContext = (UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			// Test launch job at facility level
			controlBizFacade.launchVesselDischargeBentoSenderJob(threadUserContext, messageCollector, jobGroupGkey);

			assertEquals(1, messageCollector.getMessageCount());
			assertTrue(messageCollector.containsMessage(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_INVOKED_AT_YARD_LEVEL));
		}).throwIfError();
		assertVslDschBentoJobNotScheduledAtFcyLevel();
	}

	public void testSuspendAutoDispatch() {
		final AtomicReference<String> cheGkey = new AtomicReference<>();
		final AtomicLong chePkey = new AtomicLong();
		sessionForYard1111()
				.invokeRunnable(() -> {
					// An AGV with suspend auto-dispatch cleared gives a known starting state for
					// the sequence below.
					Che che = ControlTestUtils.initAhtChe("AGV01", CheKindEnum.AGV);
					assertNotNull(che);
					che.setCheSuspendAutoDispatch(false);
					cheGkey.set(String.valueOf(che.getCheGkey()));
					chePkey.set(che.getChePkey());
				}).throwIfError();

		// success: current state is false, pass new state to update as true.
		setAndAssertCheSuspendAutoDispatch(cheGkey.get(), chePkey.get(), false, true);

		// success: current state is true, pass new state to update as true.
		setAndAssertCheSuspendAutoDispatch(cheGkey.get(), chePkey.get(), true, true);

		// success: send state as false to set the current state from true to false
		setAndAssertCheSuspendAutoDispatch(cheGkey.get(), chePkey.get(), true, false);

		// success: send state as false to set the current state from false to false
		setAndAssertCheSuspendAutoDispatch(cheGkey.get(), chePkey.get(), false, false);

		// success: send state as true and pkey as null
		setAndAssertCheSuspendAutoDispatch(cheGkey.get(), null, false, true);

		// success: send state as false and gkey as null
		setAndAssertCheSuspendAutoDispatch(null, chePkey.get(), true, false);
	}

	public void testSuspendAutoDispatchNullCheGkeyPkey() {
		final AtomicReference<String> cheGkey = new AtomicReference<>();
		final AtomicLong chePkey = new AtomicLong();
		// success: pass suspend state as true when both gkey and pkey are null.
		setAndAssertCheSuspendAutoDispatch(null, null, false, true);
	}

	/**
	 * Calls the real facade outside any session, compares its returned prior state, then reloads
	 * the CHE by gkey or pkey in a new session to check the stored flag; when no CHE matches, only
	 * the returned state is checked.
	 */
	private void setAndAssertCheSuspendAutoDispatch(@Nullable String inCheGkey, @Nullable Long inChePkey,
													boolean inExpectedCurrentState, boolean inExpectedNewState) {
		UserContext uc = getTestUserContextAtYrd1111();
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		boolean currentState = getControlBizFacade().setCheSuspendAutoDispatch(uc, mc, inCheGkey, inChePkey, inExpectedNewState);
		assertEquals("Expecting the current state to  be ", inExpectedCurrentState, currentState);

		//Assert the new flag on the che
		sessionForYard1111().invokeRunnable(() -> {
			Che che = Che.findByGkeyOrPkey(inCheGkey, inChePkey);
			if (che != null) {
				assertEquals("Expecting the suspend auto dispatch to be ", Boolean.valueOf(inExpectedNewState), che.getCheSuspendAutoDispatch());
			}
		}).throwIfError();
	}

	private void deleteAllJobGroups() {
		sessionForYard1111().invokeRunnable(() -> {
			// Every job group visible to yard 1111 is deleted, not only those these tests created.
			List<JobGroup> jobGroups = JobGroup.findJobGroups();
			for (JobGroup jobGroup : jobGroups) {
				HibernateApi.getInstance().delete(jobGroup);
			}
		}).throwIfError();
	}

	private void deleteVslDschBentoJobIfExists() {
		sessionForYard1111().invokeRunnable(() -> {
			// Only jobs whose name matches the current yard's vessel discharge bento job name are
			// removed, from the DEFAULT group.
			Collection<QuartzJobDetail> quartzJobs = QuartzHelper.getAllScheduledJobs(true);
			for (QuartzJobDetail quartzJobDetail : quartzJobs) {
				if (isVslDschBentoSenderJob(quartzJobDetail)) {
					QuartzHelper.deletedJob(quartzJobDetail.getKey().getName(), "DEFAULT");
				}
			}
		}).throwIfError();
	}

	private void deleteJobConfigurationIfExists(@NotNull String inJobConfigurationId) {
		sessionForYard1111().invokeRunnable(() -> {
			JobConfiguration jobConfiguration = JobConfiguration.findJobConfigurationWithId(inJobConfigurationId);
			if (jobConfiguration != null) {
				HibernateApi.getInstance().delete(jobConfiguration);
			}
		}).throwIfError();
	}

	private void findOrCreateJobConfigWithGivenRepeatInterval(@NotNull String inJobConfigurationId, long inRepeatInterval) {
		sessionForYard1111().invokeRunnable(() -> {
			// Find-or-create followed by setting the interval leaves the configuration with the
			// requested repeat interval whether or not it already existed.
			SystemProvidedJobConfiguration systemProvidedJobConfiguration = new SystemProvidedJobConfiguration();
			systemProvidedJobConfiguration.setJobConfigurationId("VESSEL DISCHARGE BENTO JOB FREQUENCY");
			systemProvidedJobConfiguration.setDescription("Job configuration for Vessel Discharge Bento Sender Background Job");
			JobConfiguration jobConfiguration = JobConfiguration.findOrCreateJobConfiguration(systemProvidedJobConfiguration);
			jobConfiguration.setJobconfigRepeatInterval(inRepeatInterval);
		}).throwIfError();
	}

	private Long createJobGroup(String inJobGrpId) {
		// The callable returns the generated gkey after save, and getResult hands it back to the
		// caller as a Long.
		return (Long) sessionForYard1111().invokeCallable(() -> {
			JobGroup jobGroup = new JobGroup();
			jobGroup.setJobgroupName(inJobGrpId);
			HibernateApi.getInstance().save(jobGroup);
			return jobGroup.getJobgroupGkey();
		}).throwIfError().getResult();
	}

	private void assertJobConfigurationExists(@NotNull String inJobConfigId) {
		sessionForYard1111()
				.invokeRunnable(() -> {
					assertNotNull(JobConfiguration.findJobConfigurationWithId(inJobConfigId));
				}).throwIfError();
	}

	private void assertVesselDischargeBentoJobDetails(long inExpectedRepeatInterval) {
		sessionForYard1111().invokeRunnable(() -> {
			QuartzJobDetail vslDschJob = getVslDschBentoJobIfScheduled();
			assertNotNull(vslDschJob);
			assertNotNull(vslDschJob.getTrigger());
			// The trigger is checked for its class, a misfire instruction of 4, and a repeat
			// interval equal to the configured value times 1000, e.g. 5 → 5000.
			assertEquals(4, vslDschJob.getTrigger().getMisfireInstruction());
			assertEquals(VesselDischargeBentoSenderBackgroundJob.class, vslDschJob.getJobClass());
			assertEquals(inExpectedRepeatInterval * 1000, ((SimpleTriggerImpl) vslDschJob.getTrigger()).getRepeatInterval());

			JobDataMap jobData = vslDschJob.getJobDataMap();

			// Assert the Job contains Yard Key and Set of ufv gkeys.
			Object yardGkey = jobData.get("YARD_KEY");
			Object ufvGkeys = jobData.get("LAST_RUN_UFV_GKEYS");
			assertNotNull(yardGkey);
			assertNotNull(ufvGkeys);
			LinkedHashSet<Long> ufvGkeySet = (LinkedHashSet<Long>) ufvGkeys;
			assertEquals(0, ufvGkeySet.size());

		}).throwIfError();
	}

	private void assertVslDschBentoJobNotScheduledAtFcyLevel() {
		sessionForFacility111().invokeRunnable(() -> {
			// The lookup compares against the job name for the current yard, so it must run inside
			// the facility session to see what was scheduled there.
			QuartzJobDetail vslDschJob = getVslDschBentoJobIfScheduled();
			assertNull(vslDschJob);
		}).throwIfError();
	}

	/**
	 * Returns the first scheduled job whose name matches this yard's vessel discharge bento job,
	 * or null if none matches; callers must run it inside a session.
	 */
	@Nullable
	private static QuartzJobDetail getVslDschBentoJobIfScheduled() throws BizViolation {
		Collection<QuartzJobDetail> quartzJobs = QuartzHelper.getAllScheduledJobs(true);
		for (QuartzJobDetail quartzJobDetail : quartzJobs) {
			if (isVslDschBentoSenderJob(quartzJobDetail)) {
				return quartzJobDetail;
			}
		}
		return null;
	}

	private static boolean isVslDschBentoSenderJob(@NotNull QuartzJobDetail inJobDetail) throws BizViolation {
		// Matching is by exact job name only; group and job class are not compared.
		return inJobDetail.getKey().getName().equals(VesselDischargeBentoSenderBackgroundJob.getJobNameForCurrentYard());
	}

	private void assertVesselDischargeBentoJobNotScheduled() {
		sessionForYard1111().invokeRunnable(() ->
				assertFalse(VesselDischargeBentoSenderBackgroundJob.isJobScheduled())
		).throwIfError();
	}

	private void assertVesselDischargeBentoJobScheduled() {
		sessionForYard1111().invokeRunnable(() ->
				assertTrue(VesselDischargeBentoSenderBackgroundJob.isJobScheduled())
		).throwIfError();
	}

	private String getTestQcTpPosition(final BasicVesselDschJobTestData inTestData) {
		// Starts as an empty string and is replaced by the transfer zone block name, then by the
		// first ABM_STACK descendant's name when one exists.
		final String[] dischargePosition = new String[]{""};
		sessionForYard1111().invokeRunnable(() -> {
			ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
			// The QC transfer zone block is looked up from the fetch CHE name of the test data,
			// then hydrated to search its bins.
			Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(inTestData.getFetchCheName());
			StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
			List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			dischargePosition[0] = qcTZ.getAbnName();
			if (qcTPs != null && !qcTPs.isEmpty()) {
				AbstractBin tpStack = qcTPs.get(0);
				// The chosen transfer point must be a stack, because the discharge bento is
				// addressed to a stack position.
				assertTrue("Test destination " + tpStack + " is not a stack!", AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
				dischargePosition[0] = tpStack.getAbnName();
			}
		}).throwIfError();
		return dischargePosition[0];
	}

	/**
	 * Kept different from the default interval of 5, so the existing-configuration test can tell
	 * the configured value was applied.
	 */
	private static final Long ALTERNATE_VSL_DSCH_JOB_REPEAT_INTERVAL = 6L;
	/**
	 * Logger used for the forced debug output of the generated bento message.
	 */
	private static final Logger LOGGER = LogManager.getLogger(ControlBizFacadeSaTestSuite.class);


}
