/*
 * Base for integration tests that drive automation job scenarios against an emulated equipment
 * control adapter and check them through bus events. setUp picks the adapter, the emulation helper
 * class and the assertion helper from the test class's package name, and skips the rest of setup
 * when no adapter of that kind is configured. The scenario runner registers this object as the
 * Mule test component's event callback, starts the chosen background jobs, runs the subclass hooks
 * and then stops everything. Each event reaches eventReceived, where the subclass marks checklist
 * items; each item is a SimpleFuture that the test thread waits on with a timeout.
 */
package com.talbero.control.integration;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.carina.diagnostic.business.ClusterService;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlBizFacadeImpl;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEciAssertionHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.tls.emulation.TlsEmulationTestHelper;
import com.talbero.control.eci.util.DbEciAssertionHelper;
import com.talbero.control.eci.yardcrane.emulation.YcEmulationTestHelper;
import com.talbero.control.eci.yardcrane.util.YcEciAssertionHelper;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.JmsPollingThreadInitializer;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.mule.EciFlowFilter;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.service.EciClientLifecycleService;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.Junction;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.business.JobGroup;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ClusterNodeUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.business.model.JobConfiguration;
import com.talbero.optimization.portal.SystemProvidedJobConfiguration;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.ServicesField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public abstract class BaseAutoJobExecutionTestCase extends AutomationEciEmulationTestCase
		implements EventCallback {
	/**
	 * Marker type for checklist entries. Instances are the keys of _checkList and are printed with
	 * toString in timer reports and checklist listings, so the implementing type's equals,
	 * hashCode and toString decide both matching and output.
	 */
	protected interface ICheckListItem {
	}

	protected BaseAutoJobExecutionTestCase(@NotNull String inTestName) {
		super(inTestName);
	}

	/** Uses the given emulation test helper instead of constructing one. */
	protected BaseAutoJobExecutionTestCase(@NotNull String inTestName, @NotNull EciEmulationTestHelper inEciEmulationTestHelper) {
		super(inTestName, inEciEmulationTestHelper);
	}

	@Override
	protected void setUp() throws Exception {
		// Adapter discovery runs before super.setUp() so the emulation helper class and assertion
		// helper are already installed when the superclass setup runs. A null ID means no adapter
		// of the package's kind exists; the test then runs without superclass setup, lifecycle
		// services or JMS polling.
		_eciAdapterId = configureEciAdapterForPackage();
		if (_eciAdapterId == null) {
			LOGGER.warn(String.format("cannot find an ECI adapter instance for running test(%s)", getName()));
			// there isn't an ECI adapter for the current test
			return;
		}
		_eciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(_eciAdapterId);
		// An adapter ID with no resolvable type also ends setup early, logged as an error rather
		// than a warning, and getEciAdapterType() then throws if called later.
		if (_eciAdapterType == null) {
			LOGGER.error(String.format("cannot determine type of ECI adapter for(%s)", _eciAdapterId));
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, String.format("test running with ECI AdapterId(%s), AdapterType(%s)",
				_eciAdapterId, _eciAdapterType));

		super.setUp();

		// The JMS polling threads are stopped and restarted only after the superclass setup and
		// the lifecycle services are up.
		startLifecycleService();
		ControlTestUtils.stopJmsPollingThreads();
		ControlTestUtils.restartJmsPollingThreads();
	}

	protected void startLifecycleService() throws Exception {
		// The bean's isEciServiceEnabled() flag chooses the path: the ECI client lifecycle service
		// when enabled, otherwise waiting for the Mule ESB contexts.
		IEciClientPropertyReader propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
		if (propertyReader.isEciServiceEnabled()) {
			startEciLifecycleService();
		} else {
			startMuleLifecycleService();
		}
	}

	protected void startEciLifecycleService() throws Exception {
		// The flag is cleared before the lifecycle service is initialized, so any polling threads
		// set up by that call already see it as false.
		JmsPollingThreadInitializer.setIsWaitForSystemReady(false);
		EciClientLifecycleService lifecycleService = (EciClientLifecycleService) PortalApplicationContext.getBean("eciClientLifecycleService");
		lifecycleService.initialize(null);
	}

	protected void startMuleLifecycleService() throws Exception {
		// Each context gets up to 240 seconds (240000 ms) in turn, event bus first and then
		// control, so the two waits can take up to eight minutes in total.
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS, TimeUnit.SECONDS.toMillis(240));
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL, TimeUnit.SECONDS.toMillis(240));
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Non-deprecated entry point that forwards to the runner below.
	 */
	protected void assertScenarioWithMuleAndSchedulingAndDispatching() {
		runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
	}

	@Deprecated
	protected void runAndVerifyScenarioWithMuleAndSchedulingAndDispatching() {
		LogUtils.forceLogAtInfo(LOGGER, "runAndVerifyScenarioWithMuleAndSchedulingAndDispatching() starting");
		// The callback is registered before any job starts, so events produced by the schedulers
		// or the scenario reach the checklist from the start.
		useMuleTestComponent(this, true);
		// Each handle stays null when its hook declines, and a null handle counts as stopped
		// during cleanup.
		QuartzJobDetail ascScheduler = null;
		QuartzJobDetail ahtScheduler = null;
		QuartzJobDetail vesselDischargeBentoJob = null;
		ExecutorTestHelper cheDispatcher = null;
		try {
			// Background work starts in a fixed order: ASC scheduler, AHT scheduler, CHE
			// dispatcher, then the bento job. Each one starts only when its should-start hook
			// returns true.
			if (shouldStartAscScheduler()) {
				ascScheduler = startAscAutoDispatch();
			}
			if (shouldStartAhtScheduler()) {
				ahtScheduler = startAhtAutoDispatch();
			}
			if (shouldStartCheDispatcher()) {
				cheDispatcher = startCheDispatcher();
			}
			if (shouldStartVesselDischargeBentoJob()) {
				vesselDischargeBentoJob = startVesselDischargeBentoJob();
			}
			// The three subclass hooks run in this order; performTestScenario and
			// verifyTestOutcome fail unless they are overridden.
			generateUnsolicitedEvents();
			performTestScenario();
			verifyTestOutcome();

		} catch(Exception exc) {
			// Any exception from a hook or a start call becomes a test failure. The return still
			// passes through the finally block, so cleanup always runs.
			failOnException(exc.getLocalizedMessage(), exc);
			return;
		} finally {
			LogUtils.forceLogAtInfo(LOGGER, "runAndVerifyScenarioWithMuleAndSchedulingAndDispatching() finishing");
			// The event callback is removed first so no more events reach the checklist while jobs
			// shut down. Every stop is attempted before any assertion, so one failed stop does not
			// leave the others running.
			useMuleTestComponent(this, false);
			boolean vesselDischargeBentoJobStopped = deleteQuartzJobIfScheduled(vesselDischargeBentoJob);
			boolean ascSchedulerStopped = deleteQuartzJobIfScheduled(ascScheduler);
			boolean agvSchedulerStopped = deleteQuartzJobIfScheduled(ahtScheduler);
			// The dispatcher gets up to 10 seconds to terminate. If shutdown throws, the flag
			// stays false and the assertion below fails.
			boolean cheDispatcherStopped = (cheDispatcher == null);
			if (!cheDispatcherStopped) {
				try {
					cheDispatcherStopped = cheDispatcher.shutdownAndAwaitTermination(10L, TimeUnit.SECONDS);
				} catch (Exception exc) {
					LOGGER.error(exc.getMessage() + " while trying to stop CHE dispatcher", exc);
				}
			}
			// Assertions come last. A failure here is thrown from the finally block and replaces
			// any failure raised in the try block.
			assertTrue("Vessel Discharge Bento job stopped", vesselDischargeBentoJobStopped);
			assertTrue("ASC Scheduler stopped", ascSchedulerStopped);
			assertTrue("AGV Scheduler stopped", agvSchedulerStopped);
			assertTrue("CHE Dispatcher stopped", cheDispatcherStopped);
		}
	}

	/**
	 * Returns true without doing anything when the job is null or no longer scheduled. Otherwise
	 * it returns deleteJob()'s result: false if deleteJob throws, and the deleteJob result if only
	 * the job group cleanup throws. The job parameter executionNodeKey names a JobGroup, which is
	 * deleted in its own Hibernate session when present.
	 */
	protected boolean deleteQuartzJobIfScheduled(@Nullable QuartzJobDetail inBackgroundJob) {
		if (inBackgroundJob != null && inBackgroundJob.isJobScheduled()) {
			boolean jobStopped = false;
			try {
				// find the job group for the job params so that we can clean the registration for our cluster node
				String jobGroupName = (String) inBackgroundJob.getJobParmValue("executionNodeKey");

				// delete the job
				jobStopped = inBackgroundJob.deleteJob();

				// A missing or empty group name skips the database work entirely.
				if (jobGroupName != null && !jobGroupName.isEmpty()) {
					// delete job group
					startHibernateWithEciUser();
					JobGroup jobGroup = JobGroup.findJobGroupWithName(jobGroupName);
					if (jobGroup != null) {
						_hibernateApi.delete(jobGroup);
					}
					endHibernate();
				}
			} catch (Exception exc) {
				LOGGER.error(exc.getLocalizedMessage() + " while trying to stop " + inBackgroundJob, exc);
			}
			return jobStopped;
		}
		return true;
	}

	/**
	 * On activation the callback is set before the component is switched on. On deactivation only
	 * the given callback is removed, and then the component is switched off.
	 */
	protected void useMuleTestComponent(@NotNull EventCallback inCallback, boolean inActivate) {
		LogUtils.forceLogAtInfo(LOGGER,
				String.format("%s mule event listener...",
						(inActivate ? "Starting" : "Stopping")));
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		if (inActivate) {
			muleComponent.setEventCallback(inCallback);
		} else {
			muleComponent.removeEventCallback(inCallback);
		}
		muleComponent.setActive(inActivate);
	}

	/* hooks for overriding */
	protected boolean shouldStartAscScheduler() {
		// The ASC and AHT schedulers and the CHE dispatcher default on, while the vessel discharge
		// bento job defaults off. Subclasses override these to change what the scenario runner
		// starts.
		return true;
	}

	protected boolean shouldStartAhtScheduler() {
		return true;
	}

	protected boolean shouldStartCheDispatcher() {
		return true;
	}

	protected boolean shouldStartVesselDischargeBentoJob() {
		return false;
	}

	/**
	 * Returns the generated key of a new JobGroup named inJobGrpId. Its node set holds only the
	 * cluster node matching this host's address and MAC address, which is found or created here.
	 * The group is saved first so its key exists, and the node set is attached to the saved entity
	 * before the session ends.
	 */
	protected Long createJobGroupForCurrentClusterNode(String inJobGrpId) {
		startHibernateWithEciUser();
		// find the cluster node for this node
		ClusterService activeNode = ClusterService
				.findOrCreateClusterNode("Doesn't matter", ClusterNodeUtils.getHostAddress(), ClusterNodeUtils.getMacAddress(), null);
		assertNotNull("There should be at least one cluster node active for " + ClusterService.getCurrentClusterNodeKey(), activeNode);

		// create job group
		JobGroup jobGroup = new JobGroup();
		jobGroup.setJobgroupName(inJobGrpId);
		HibernateApi.getInstance().save(jobGroup);
		Long jobGroupGkey = jobGroup.getJobgroupGkey();

		// set nodes for job group
		Set<ClusterService> jobNodes = new HashSet<>();
		jobNodes.add(activeNode);
		jobGroup.setJobgroupNodes(jobNodes);
		endHibernate();
		return jobGroupGkey;
	}

	protected QuartzJobDetail startVesselDischargeBentoJob() throws BizViolation {
		// The group name is made unique from the given prefix, and the new group's key is passed
		// to the launch call below.
		String jobGroupId = ArgoTestUtil.getUniqueId("VSL_DSCH_BENTO_JOB", 5);
		Long jobGroupGkey = createJobGroupForCurrentClusterNode(jobGroupId);
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		IControlBizFacade bizFacade = new ControlBizFacadeImpl();
		// The job group is created in its own session before this one opens. This session enables
		// sending the discharge bento through the background job, forces the job configuration's
		// repeat interval and launches the job.
		startHibernateWithEciUser();
		setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true);
		SystemProvidedJobConfiguration systemProvidedJobConfiguration = new SystemProvidedJobConfiguration();
		systemProvidedJobConfiguration.setJobConfigurationId("VESSEL DISCHARGE BENTO JOB FREQUENCY");
		systemProvidedJobConfiguration.setDescription("Job configuration for Vessel Discharge Bento Sender Background Job");
		systemProvidedJobConfiguration.setRepeatInterval(VSL_DSCH_BENTO_JOB_CUSTOM_REPEAT_INTERVAL);
		JobConfiguration jobConfiguration = JobConfiguration.findOrCreateJobConfiguration(systemProvidedJobConfiguration);
		// findOrCreateJobConfiguration can return an existing row whose interval differs from
		// VSL_DSCH_BENTO_JOB_CUSTOM_REPEAT_INTERVAL. Such a row is overwritten and saved, so the
		// job runs at the interval set here.
		if(! jobConfiguration.getJobconfigRepeatInterval().equals(VSL_DSCH_BENTO_JOB_CUSTOM_REPEAT_INTERVAL)) {
			LOGGER.warn("overriding the repeat interval of existing job configuration "+ jobConfiguration.getJobconfigId()+" to " +VSL_DSCH_BENTO_JOB_CUSTOM_REPEAT_INTERVAL);
			jobConfiguration.setJobconfigRepeatInterval(VSL_DSCH_BENTO_JOB_CUSTOM_REPEAT_INTERVAL);
			_hibernateApi.save(jobConfiguration);
		}
		// The returned job detail is what the scenario runner later deletes through
		// deleteQuartzJobIfScheduled.
		QuartzJobDetail result = bizFacade.launchVesselDischargeBentoSenderJob(getEciUserContext(), messageCollector, jobGroupGkey);
		Long yardKey = ((Long)ContextHelper.getYardKey(ContextHelper.getThreadUserContext()));
		endHibernate();
		return result;
	}

	/**
	 * Runs before performTestScenario; the default does nothing.
	 */
	protected void generateUnsolicitedEvents() throws Exception {
		// Override to generate unsolicited events
	}

	/**
	 * Required hook: the default fails the test, so every subclass that uses the scenario runner
	 * must override it, and verifyTestOutcome as well.
	 */
	protected void performTestScenario() throws Exception {
		fail("this needs to be overridden by the subclass");
	}

	protected void verifyTestOutcome() throws BizViolation {
		fail("this needs to be overridden by the subclass");
	}

	protected ISolveStatusEvent runCheDispatcher() {
		// Runs the CHE dispatcher problem solver in the yard test user context, with the test
		// dispatch configuration and a timeout argument of 240000. A returned status that reports
		// failure fails the test.
		final ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(), ControlProblemTypeEnum.CHE_DISPATCHER.getId(), new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider()), 240000L);

		if (solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}
		return solveStatusEvent;
	}

	/**
	 * Resolves the event to a work instruction and checks its WI_UYV key against the given keys.
	 * Only events whose primary entity is WorkAssignment or WorkInstruction are considered; any
	 * other event returns false without a query. With no keys given the result is false. When no
	 * work instruction is found, the looked-up key is null, which matches only if null was among
	 * the keys.
	 */
	protected boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey) throws BizViolation {
		assertNotNull(inUyvGkey);
		Serializable waGkey = null;
		Serializable wiGkey = null;
		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
		} else if ("WorkInstruction".equals(inEvent.getPrimaryEntityName())) {
			wiGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
		}
		boolean isForTestUnit = false;
		if (waGkey != null || wiGkey != null) {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
					.addDqField(MovesField.WI_UYV);
			// For a work assignment, a work instruction matches when the assignment is either its
			// CHE or its ITV work assignment. Only the single value object returned by
			// getValueObject("WorkInstruction") is compared.
			if (waGkey != null) {
				PredicateIntf cheWa = PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, waGkey);
				PredicateIntf itvWa = PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, waGkey);
				Junction cheOrItvWorkAssignment = PredicateFactory.disjunction().add(cheWa).add(itvWa);
				dq.addDqPredicate(cheOrItvWorkAssignment);
			}
			else {
				dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, wiGkey));
			}
			BizResponse response = CrudDelegate.doDomainQuery(getEciUserContext(), dq);
			ValueObject vao = response.getValueObject("WorkInstruction");
			Serializable uyvGkey = (vao != null ? (Serializable) vao.getFieldValue(MovesField.WI_UYV) : null);
			isForTestUnit = Arrays.asList(inUyvGkey).contains(uyvGkey);
		}
		return isForTestUnit;
	}

	/**
	 * An event counts as a work instruction change when its move stage is one of the four listed
	 * stages, or when it carries either dispatch state field or an ITV work assignment. Otherwise
	 * the method returns null.
	 */
	@Nullable
	protected ValueObject getWiVaoIfEventForWorkInstruction(@NotNull BaseBusEvent inEvent)
			throws BizViolation {
		boolean isEventForWorkInstruction = inEvent.getFieldValue(MovesField.WI_MOVE_STAGE) == WiMoveStageEnum.CARRY_UNDERWAY
				|| inEvent.getFieldValue(MovesField.WI_MOVE_STAGE) == WiMoveStageEnum.CARRY_COMPLETE
				|| inEvent.getFieldValue(MovesField.WI_MOVE_STAGE) == WiMoveStageEnum.FETCH_UNDERWAY
				|| inEvent.getFieldValue(MovesField.WI_MOVE_STAGE) == WiMoveStageEnum.PUT_UNDERWAY
				|| inEvent.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH) != null
				|| inEvent.getFieldValue(MovesField.WI_EC_STATE_DISPATCH) != null
				|| inEvent.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT) != null;
		if (isEventForWorkInstruction) {
			// The event's primary key is used directly as the work instruction key, and only these
			// six fields are loaded.
			return CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
					"WorkInstruction",
					(Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()),
					new String[]{
							UnitField.WI_UNIT_ID.getQualifiedId(),
							MovesField.WI_EC_STATE_DISPATCH.getFieldId(),
							MovesField.WI_EC_STATE_ITV_DISPATCH.getFieldId(),
							MovesField.WI_MOVE_STAGE.getFieldId(),
							MovesField.WI_CHE_WORK_ASSIGNMENT.getFieldId(),
							MovesField.WI_ITV_WORK_ASSIGNMENT.getFieldId()
					});
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void eventReceived(@NotNull MuleEventContext inContext, Object inComponent) throws Exception {
		// Called on the Mule delivery thread for every message the active test component receives.
		// A payload that is not a BaseBusEvent fails an assertion on that thread.
		MuleMessage message = inContext.getMessage();

		assertTrue(message.getPayload() instanceof BaseBusEvent);

		// Evaluation runs inside a block synchronized on the checklist item array. Marking an item
		// completes its future and wakes any test thread blocked in waitForCheckListItem.
		synchronized(getCheckListItemValues()) {
			evaluateEventChecklist(message);
		}
	}

	/**
	 * The order of this array sets the order of checklist reports and decides which item
	 * getFirstUncompletedCheckListItem names.
	 */
	protected abstract ICheckListItem[] getCheckListItemValues();
	/**
	 * Receives each message delivered while the component is active, and can mark items through
	 * markCheckListItem or markCheckListWaStatusChange.
	 */
	protected abstract void evaluateEventChecklist(MuleMessage message) throws BizViolation;

	protected void resetCheckList() {
		// Replaces the whole checklist with one unresolved future per item, discarding all earlier
		// marks. It must run before any item is marked, waited on or reported, because
		// getCheckListItem needs the map and each key in it.
		ICheckListItem[] checkListItemValues = getCheckListItemValues();
		_checkList = new HashMap<>(checkListItemValues.length);
		for (ICheckListItem item : checkListItemValues) {
			_checkList.put(item, new SimpleFuture<String>());
		}
	}

	protected void resetCheckListItem(@NotNull ICheckListItem inItem) {
		ICheckListItem[] checkListItemValues = getCheckListItemValues();
		// If the map does not exist yet it is created empty, so only this item becomes known.
		// Lookups of the other items then throw IllegalStateException until resetCheckList runs.
		if (_checkList == null) {
			_checkList = new HashMap<>(checkListItemValues.length);
		}
		// Only items returned by getCheckListItemValues() can be reset; any other item fails the
		// test.
		if (Arrays.asList(checkListItemValues).contains(inItem)) {
			_checkList.put(inItem, new SimpleFuture<String>());
		} else {
			fail("Trying to reset invalid checklist item [" + inItem + "]");
		}
	}

	protected void markCheckListWaStatusChange(BaseBusEvent inWaChange, ICheckListItem inItemForInitialized, ICheckListItem inItemForSent, ICheckListItem inItemForAccepted, ICheckListItem inItemForCompleted) {
		markCheckListWaStatusChange(inWaChange, null, inItemForInitialized, inItemForSent, inItemForAccepted, inItemForCompleted);
	}

	protected void markCheckListWaStatusChange(@NotNull BaseBusEvent inWaChange, @Nullable String inUnitId, @Nullable ICheckListItem inItemForInitialized, @Nullable ICheckListItem inItemForSent, @Nullable ICheckListItem inItemForAccepted, @Nullable ICheckListItem inItemForCompleted) {
		// Maps the event's work assignment status to at most one item: SENDING to the initialized
		// item, SENT to sent, ACCEPTED to accepted, COMPLETED to completed. A null item, or any
		// other status, marks nothing.
		final WaStatusEnum statusChange = (WaStatusEnum) inWaChange.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		if (WaStatusEnum.SENDING.equals(statusChange) && inItemForInitialized != null) {
			markCheckListItem(inItemForInitialized, inUnitId);
		} else if (WaStatusEnum.SENT.equals(statusChange) && inItemForSent != null) {
			markCheckListItem(inItemForSent, inUnitId);
		} else if (WaStatusEnum.ACCEPTED.equals(statusChange) && inItemForAccepted != null) {
			markCheckListItem(inItemForAccepted, inUnitId);
		} else if (WaStatusEnum.COMPLETED.equals(statusChange) && inItemForCompleted != null) {
			markCheckListItem(inItemForCompleted, inUnitId);
		}
	}

	protected void markCheckListItem(ICheckListItem inItem) {
		markCheckListItem(inItem, null);
	}

	protected void markCheckListItem(@NotNull ICheckListItem inItem, @Nullable String inUnitId) {
		// The first mark wins: a second mark of the same item is logged and ignored, keeping the
		// earlier time. The stored value is the timer's total milliseconds converted to seconds,
		// so 2500 ms is stored as "2.5". The report label carries the unit ID in brackets when one
		// is given.
		SimpleFuture<String> checkListItem = getCheckListItem(inItem);
		if (checkListItem.isDone()) {
			LogUtils.forceLogAtInfo(LOGGER, "ignored attempt to mark same checklist item twice: " + inItem);
			return;
		}
		if (inUnitId != null ) {
			_timer.report(inItem + " [" + inUnitId + "]");
		} else {
			_timer.report(inItem.toString());
		}
		checkListItem.setValue(String.valueOf(_timer.getTotalMillis() / 1.0e3f));
	}

	protected void waitForCheckListItem(ICheckListItem inItemToWaitFor, long inTimeOutSecs) {
		// Blocks for up to inTimeOutSecs seconds. On the BizFailure from getValue, the checklist
		// is logged and the test fails, naming the awaited item, the first unmarked item and the
		// full listing.
		try {
			SimpleFuture<String> waaCheckListItem = getCheckListItem(inItemToWaitFor);
			waaCheckListItem.getValue(inTimeOutSecs, TimeUnit.SECONDS);
		} catch (BizFailure e) {
			ExceptionUtils.traceIgnoredException(LOGGER, e);
			reportCheckList();
			fail("Timed out waiting for " + inItemToWaitFor
					+ ", first incomplete checklist item: " + getFirstUncompletedCheckListItem()
					+ getCheckListAsString(null));
		}
	}

	protected boolean isCheckListItemMarked(ICheckListItem inItem) {
		// An item that is not in the checklist throws IllegalStateException instead of returning
		// false.
		SimpleFuture<String> checkListItem = getCheckListItem(inItem);
		return checkListItem.isDone();
	}

	protected boolean checkListComplete() {
		// An empty item array counts as complete, because no item is found unmarked.
		return (getFirstUncompletedCheckListItem() == null);
	}

	@Nullable
	protected ICheckListItem getFirstUncompletedCheckListItem() {
		// Walks items in getCheckListItemValues() order and returns the first unmarked one, or
		// null when all are marked.
		for (ICheckListItem item : getCheckListItemValues()) {
			if (!getCheckListItem(item).isDone()) {
				return item;
			}
		}
		return null;
	}

	protected void reportCheckList() {
		reportCheckList(null);
	}

	protected void reportAndAssertCheckList(@Nullable String inUnitId) {
		// A complete list is only logged. Otherwise the test fails with the first unmarked item
		// and the listing for the given unit ID.
		if (checkListComplete()) {
			reportCheckList(inUnitId);
		} else {
			fail(getFirstUncompletedCheckListItem()
					+ " occurred" + getCheckListAsString(inUnitId));
		}

	}

	protected void reportAndAssertCheckList() {
		reportAndAssertCheckList(null);
	}

	protected String getCheckListAsString(@Nullable String inUnitId) {
		// Builds the listing: a header with the unit ID in brackets (empty brackets when null),
		// one line per item showing its recorded seconds or "-", and a footer. For three items
		// with two marked, in a test named testX, the footer reads "Checklist INCOMPLETE for
		// testX: 2/3 item(s) completed".
		StringBuilder sb = new StringBuilder();
		sb
				.append(System.lineSeparator())
				.append("\t-------- Test Checklist [".concat(inUnitId != null ? inUnitId : "").concat("] --------"));
		ICheckListItem[] checkListItems = getCheckListItemValues();
		int numberOfCheckedChecklistItems = 0;
		for (ICheckListItem item : checkListItems) {
			SimpleFuture<String> checkListItem = getCheckListItem(item);
			boolean isDone = checkListItem.isDone();
			sb.append(System.lineSeparator())
					.append(String.format("\t%s: %s", item, (isDone ? checkListItem.getValue() : "-")));
			if (isDone) {
				++numberOfCheckedChecklistItems;
			}
		}
		sb.append(System.lineSeparator())
				.append(String.format("\t-------- Checklist %s for %s: %d/%d item(s) completed --------",
						(numberOfCheckedChecklistItems == checkListItems.length
								? "COMPLETE" : "INCOMPLETE"), getName(), numberOfCheckedChecklistItems,
						checkListItems.length));
		return sb.toString();
	}

	protected void reportCheckList(@Nullable String inUnitId) {
		LOGGER.info(getCheckListAsString(inUnitId));
	}

	protected String getWqNameFromWiGkey(Serializable inWorkInstructionGkey) {
		// Loads the work instruction in its own session and returns its work queue in AutoDbWqId
		// form as text.
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(inWorkInstructionGkey);
		String wqName = AutoDbWqId.of(wi.getWiWorkQueue()).toString();
		endHibernate();
		return wqName;
	}

	protected void updateWqActiveForWi(@NotNull Serializable inWiGkey, boolean inActive) {
		// Sets the active flag of the given work instruction's work queue, and fails the test if
		// the instruction has no work queue.
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		assertNotNull("wi.WiWorkQueue", wi.getWiWorkQueue());
		wi.getWiWorkQueue().setActive(inActive);
		endHibernate();
	}

	protected void updateCvPhaseForWi(@NotNull Serializable inWiGkey, @NotNull CarrierVisitPhaseEnum inCvPhase) {
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		assertNotNull("wi.WiWorkQueue", wi.getWiWorkQueue());
		// The carrier visit is the owner that the work queue reports from its location, and its
		// phase changes through safelyUpdateVisitPhase.
		CarrierVisit cv = wi.getWiWorkQueue().getOwnerFromLocation();
		cv.safelyUpdateVisitPhase(inCvPhase);
		endHibernate();
	}

	protected @NotNull SimpleFuture<String> getCheckListItem(@NotNull ICheckListItem inItem) {
		// The assert runs only when Java assertions are enabled; without them, a null map fails on
		// the get call below. An item missing from the map is logged and raises
		// IllegalStateException rather than returning null.
		assert _checkList != null : "null checklist";
		SimpleFuture<String> checkListItem = _checkList.get(inItem);
		if (checkListItem != null) {
			return checkListItem;
		}
		String message = String.format("illegal reference to unknown checklist item(%s)", inItem);
		LOGGER.error(message);
		throw new IllegalStateException(message);
	}

	protected void assertFetchCheTimeFields(@NotNull String inFetchCheName, @NotNull Serializable inFetchWiGkey,
											@NotNull Serializable inFetchCheWaGkey) {
		// Checks the fetch work instruction's move-history time fields: the three CHE dispatch
		// times, then the fetch, arrival, carry-complete and put-ready times. Each check takes the
		// CHE name, the string argument shown and the work assignment key. The fetch and put times
		// are also compared with move events ordered by ascending applied date.
		startHibernateWithEciUser();
		WorkInstruction fetchWi = WorkInstruction.hydrate(inFetchWiGkey);

		// dispatch time
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);

		//localRobotTC
		// localRobotAC
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH, inFetchCheName, "LRTC", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_COMPLETE, inFetchCheName, "LRAC", inFetchCheWaGkey);

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH, inFetchCheName, "LRTC", inFetchCheWaGkey);
		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_COMPLETE, inFetchCheName, "LRAC", inFetchCheWaGkey);

		assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inFetchCheName, "LRAC", inFetchCheWaGkey);
		assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		endHibernate();
	}

	protected void assertPutCheTimeFields(@NotNull String inPutCheName, @NotNull Serializable inPutWiGkey, @NotNull Serializable inPutCheWaGkey) {
		// Same kind of checks for the put work instruction: the three dispatch times, then the
		// arrival, fetch-ready, fetch and put times, with their own string arguments.
		startHibernateWithEciUser();

		WorkInstruction putWi = WorkInstruction.hydrate(inPutWiGkey);
		assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, inPutCheName, "DSPT", inPutCheWaGkey);

		assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, inPutCheName, "DSPT", inPutCheWaGkey);

		assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, inPutCheName, "DSPT", inPutCheWaGkey);

		assertWiMvhsTimeField(putWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inPutCheName, "ERAC", inPutCheWaGkey);
		assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, inPutCheName, "ERAC", inPutCheWaGkey);
		assertWiMvEventTimeField(putWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		assertWiMvhsTimeField(putWi, MovesField.MVHS_TIME_FETCH, inPutCheName, "LRTP", inPutCheWaGkey);

		assertWiMvEventTimeField(putWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

		endHibernate();
	}

	protected void assertWaComplete(Serializable inWaGKey) {
		// Hydrates the work assignment without opening a Hibernate session here, unlike the checks
		// above; isWaCompleted and assertWiComplete do the same.
		WorkAssignment wa = WorkAssignment.hydrate(inWaGKey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
	}

	protected boolean isWaCompleted(Serializable inWaGKey ) {
		WorkAssignment wa = WorkAssignment.hydrate(inWaGKey);
		WaStatusEnum waStatus = wa.getWorkassignmentStatusEnum();
		// A null status throws NullPointerException from the equals call rather than returning
		// false.
		return waStatus.equals(WaStatusEnum.COMPLETED);
	}

	protected void assertWiComplete(Serializable inWiGKey) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
	}

	protected @NotNull DbEciAssertionHelper getEciAssertionHelper() {
		// Throws IllegalStateException when no helper was installed. configureEciAdapterForPackage
		// installs one only for autodb and yardcrane packages, so tls and dtls tests reach this
		// failure.
		Preconditions.checkState(_dbEciAssertionHelper != null,
				"test configuration error: assertion helper not set");
		return _dbEciAssertionHelper;
	}

	protected final void setEciAssertionHelper(@NotNull DbEciAssertionHelper inHelper) {
		_dbEciAssertionHelper = inHelper;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setEciAssertionHelper(%s)", inHelper));
		}
	}

	protected boolean isDbEciAssertionHelperSet() {
		return _dbEciAssertionHelper != null;
	}

	@Override
	protected @NotNull Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		// Returns the default until setEciEmulationTestHelperClass runs, and always for dtls
		// packages, which never call it.
		if (_emulationTestHelperClass == null) {
			LOGGER.info("no helper installed; defaulting to EciEmulationTestHelper");
			return EciEmulationTestHelper.class;
		}
		return _emulationTestHelperClass;
	}

	protected final void setEciEmulationTestHelperClass(
			@NotNull Class<? extends EciEmulationTestHelper> inHelperClass) {
		_emulationTestHelperClass = inHelperClass;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setEciEmulationTestHelperClass(%s)", inHelperClass));
		}
	}

	@Override
	protected @NotNull String[] getCandidateEciAdapterTypes() {
		// The array is computed when the instance is constructed; a copy is returned so callers
		// cannot change the array held in the field.
		Preconditions.checkState(_candidateEciAdapterTypes != null,
				"unknown candidate ECI Adapter types");
		assert _candidateEciAdapterTypes != null;
		return _candidateEciAdapterTypes.clone();
	}

	protected @NotNull String getEciAdapterId() {
		// Throws IllegalStateException when setUp found no adapter for the package.
		Preconditions.checkState(_eciAdapterId != null, "unknown ECI adapter ID");
		assert _eciAdapterId != null;
		return _eciAdapterId;
	}

	protected @NotNull String getEciAdapterType() {
		// Unset when setUp returned before resolving the type.
		Preconditions.checkState(_eciAdapterType != null, "unknown ECI adapter type");
		assert _eciAdapterType != null;
		return _eciAdapterType;
	}

	/**
	 * Timer behind markCheckListItem: each mark logs a report line on it and stores its total
	 * elapsed milliseconds as seconds.
	 */
	protected CodeTimer _timer = new CodeTimer(LOGGER, Level.WARN);
	protected boolean _standAlone = true;
	/**
	 * Set during setUp for autodb and yardcrane packages; getEciAssertionHelper() refuses to
	 * return it while it is null.
	 */
	@SuppressWarnings("WeakerAccess") // is used in tests also
	protected DbEciAssertionHelper _dbEciAssertionHelper;

	private @NotNull String[] imputeCandidateAdapterTypes() {
		// Uses the runtime class's package, so the subclass's package decides. The checks run in a
		// fixed order with substring matching; ".dtls" does not contain ".tls", so dtls packages
		// reach their own branch. Any other package throws, and because this runs from a field
		// initializer, the test instance cannot be constructed.
		String packageName = getClass().getPackage().getName();
		if (packageName.contains(AUTODB_PACKAGE)) {
			return new String[] {
					"autodb",
					"teams",
			};
		}
		if (packageName.contains(TLS_PACKAGE)) {
			return new String[] {
					"tls",
			};
		}
		if (packageName.contains(DTLS_PACKAGE)) {
			return new String[] {
					"dtls",
			};
		}
		if (packageName.contains(YARD_CRANE_PACKAGE)) {
			return new String[] {
					"yardcrane",
			};
		}
		throw new UnsupportedOperationException(String.format("unsupported ECI adapter test package(%s)",
				packageName));
	}

	@Nullable
	private String configureEciAdapterForPackage() {
		// Applies the same package tests as imputeCandidateAdapterTypes, in the same order. For
		// each kind, a null adapter ID from EciConfigurationHelper returns null so setUp stops
		// early. Otherwise the helper class and, for autodb and yardcrane, the assertion helper
		// are installed before the ID is returned.
		String packageName = getClass().getPackage().getName();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("test(%s) found in package(%s)", getName(), packageName));
		}
		if (packageName.contains(AUTODB_PACKAGE)) {
			String eciAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType(
					"autodb", "teams");
			if (eciAdapterId == null) {
				return null;
			}
			// The helper class is set first; the assertion helper then takes
			// getEciEmulationTestHelper() and the adapter ID.
			setEciEmulationTestHelperClass(AutoDbEmulationTestHelper.class);
			setEciAssertionHelper(new AutoDbEciAssertionHelper(getEciEmulationTestHelper(),
					eciAdapterId, LOGGER));
			return eciAdapterId;
		}
		if (packageName.contains(TLS_PACKAGE)) {
			String tlsAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("tls");
			if (tlsAdapterId == null) {
				return null;
			}
			setEciEmulationTestHelperClass(TlsEmulationTestHelper.class);
			// The test package's logger is raised to DEBUG and EciFlowFilter's logger set to INFO.
			// The dtls branch does the same but installs no helper class.
			Logger.getLogger(getClass().getPackage().getName()).setLevel(Level.DEBUG);
			Logger.getLogger(EciFlowFilter.class.getName()).setLevel(Level.INFO);
			return tlsAdapterId;
		}
		if (packageName.contains(DTLS_PACKAGE)) {
			String dtlsAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("dtls");
			if (dtlsAdapterId == null) {
				return null;
			}
			Logger.getLogger(getClass().getPackage().getName()).setLevel(Level.DEBUG);
			Logger.getLogger(EciFlowFilter.class.getName()).setLevel(Level.INFO);
			return dtlsAdapterId;
		}
		if (packageName.contains(YARD_CRANE_PACKAGE)) {
			// Unlike the other branches, the yardcrane helper class is set before the adapter
			// lookup, so it stays set even when no adapter is found.
			setEciEmulationTestHelperClass(YcEmulationTestHelper.class);
			String ycAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("yardcrane");
			if (ycAdapterId == null) {
				return null;
			}
			setEciAssertionHelper(new YcEciAssertionHelper(getEciEmulationTestHelper(),
					ycAdapterId, LOGGER));
			return ycAdapterId;
		}
		throw new UnsupportedOperationException(String.format("unsupported ECI adapter test package(%s)",
				packageName));
	}

	private static final Logger LOGGER = Logger.getLogger(BaseAutoJobExecutionTestCase.class);
	/**
	 * Package-name fragments matched with contains() by imputeCandidateAdapterTypes and
	 * configureEciAdapterForPackage.
	 */
	private static final String AUTODB_PACKAGE = ".autodb";
	private static final String TLS_PACKAGE = ".tls";
	private static final String DTLS_PACKAGE = ".dtls";
	private static final String YARD_CRANE_PACKAGE = ".yardcrane";

	/**
	 * Repeat interval forced onto the vessel discharge bento job configuration, overwriting any
	 * different stored value.
	 */
	private static final long VSL_DSCH_BENTO_JOB_CUSTOM_REPEAT_INTERVAL = 1L;

	static {
		// A level set explicitly on this logger takes precedence over inherited ones, so the
		// isDebugEnabled() checks in this class stay false unless this level is changed.
		LOGGER.setLevel(Level.INFO);
	}

	/**
	 * Evaluated once per instance during construction, after the superclass constructor has run.
	 */
	private final String[] _candidateEciAdapterTypes = imputeCandidateAdapterTypes();
	private Class<? extends EciEmulationTestHelper> _emulationTestHelperClass;
	/**
	 * Null until resetCheckList or resetCheckListItem creates it. It maps each item to a future
	 * that holds the item's completion time in seconds once marked.
	 */
	private Map<ICheckListItem, SimpleFuture<String>> _checkList;
	/**
	 * Both stay null when setUp returned early, which makes their getters throw.
	 */
	private String _eciAdapterId;
	private String _eciAdapterType;

	// --------------------------------------------------------------------------
	// TEAMS checks: each one runs the same check of the active adapter's assertion helper.
	// --------------------------------------------------------------------------

	/** Checks the ASC order of the WA completed; no door direction is checked. */
	protected void assertTeamsAscOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId,
			@Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
		// Like every TEAMS check below, this fails with IllegalStateException when no assertion
		// helper is installed.
		getEciAssertionHelper().assertAscOrderCompleted(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null);
	}

	/** Checks the ASC order of the WA canceled. */
	protected void assertTeamsAscOrderCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId,
			@Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAscOrderCanceled(inWaGkey, inAscId, inUnitId, inOrigin, inDest);
	}

	/** Checks the ASC order of the WA rejected. */
	protected void assertTeamsAscOrderRejected(@NotNull Serializable inWaGkey, @NotNull String inAscId,
			@Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAscOrderRejected(inWaGkey, inAscId, inUnitId, inOrigin, inDest);
	}

	/** Checks the ASC command of the WA completed. */
	protected void assertTeamsAscCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId,
			@Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(inWaGkey, inAscId, inUnitId, inOrigin, inDest);
	}

	/** Checks the ASC command of the WA canceled. */
	protected void assertTeamsAscCommandCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId,
			@Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAscCommandCanceled(inWaGkey, inAscId, inUnitId, inOrigin, inDest);
	}

	/** Checks the ASC command of the WA rejected. */
	protected void assertTeamsAscCommandRejected(@NotNull Serializable inWaGkey, @NotNull String inAscId,
			@Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAscCommandRejected(inWaGkey, inAscId, inUnitId, inOrigin, inDest);
	}

	/** Checks the AGV order of the WA canceled; no wait time is given. */
	protected void assertTeamsAgvOrderCanceled(@NotNull Serializable inWaGkey, String inAgvId, String inOrderType,
			@Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAgvOrderCanceled(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, inDest, null);
	}

	/** Checks the AGV order of the WA completed; no WI references are checked. */
	protected void assertTeamsAgvOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAgvId,
			@NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable String inDoor1, @Nullable String inUnit2Id,
			@Nullable String inDoor2, @Nullable String inDest, @Nullable String inWqName) throws BizViolation {
		getEciAssertionHelper().assertAgvOrderCompleted(inWaGkey, inAgvId, inOrderType, inUnit1Id, null, inDoor1, inUnit2Id,
				null, inDoor2, inDest, inWqName);
	}

	/** Checks the QC order of the WA completed; no door direction or WI reference is checked. */
	protected void assertTeamsQcOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inQcId,
			@Nullable String inUnitId, @NotNull String inQcRefId, @NotNull Long inQcTranId) throws BizViolation {
		getEciAssertionHelper().assertQcOrderCompleted(inWaGkey, inQcId, inUnitId, inQcRefId, inQcTranId, null, null);
	}

	/** Checks the AGV order of the WA rejected; no WI references are checked. */
	protected void assertTeamsAgvOrderRejected(@NotNull Serializable inWaGkey, @NotNull String inAgvId,
			@NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest)
			throws BizViolation {
		getEciAssertionHelper().assertAgvOrderRejected(inWaGkey, inAgvId, inOrderType, inUnit1Id, null, inUnit2Id, null, inDest);
	}

	/** Checks the AGV command of the WA completed. */
	protected void assertTeamsAgvCommandCompleted(@NotNull Serializable inWaGkey, @Nullable String inAgvId,
			@Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @NotNull String inDest)
			throws BizViolation {
		getEciAssertionHelper().assertAgvCommandCompleted(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, inDest);
	}

	/** Checks the AGV command of the WA canceled. */
	protected void assertTeamsAgvCommandCanceled(@NotNull Serializable inWaGkey, String inAgvId, String inOrderType,
			@Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAgvCommandCanceled(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, inDest);
	}

	/** Checks the AGV command of the WA rejected. */
	protected void assertTeamsAgvCommandRejected(@NotNull Serializable inWaGkey, String inAgvId, String inOrderType,
			@Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest) throws BizViolation {
		getEciAssertionHelper().assertAgvCommandRejected(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, inDest);
	}

	/** Checks the QC command of the WA completed. */
	protected void assertTeamsQcCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inQcId,
			@Nullable String inUnitId, @NotNull String inQcRefId, @NotNull Long inQcTranId) throws BizViolation {
		getEciAssertionHelper().assertQcCommandCompleted(inWaGkey, inQcId, inUnitId, inQcRefId, inQcTranId);
	}

	/** Checks that a column of the WA's row in the given table holds the expected value. */
	protected void assertTeamsWaRefTableValue(@Nullable Object inExpectedValue, @NotNull String inTableName,
			@NotNull String inColumnName, @NotNull Serializable inWaGkey) throws BizViolation {
		getEciAssertionHelper().assertWaRefTableValue(inExpectedValue, inTableName, inColumnName, inWaGkey);
	}

	/** Checks that the ECS shows the WI at the given move stage. */
	protected void assertTeamsWorkInstructionStatus(@NotNull Serializable inWiGkey, @NotNull WiMoveStageEnum inMoveStage)
			throws BizViolation {
		// The helper receives the move stage's key rather than the enum itself.
		getEciAssertionHelper().assertWorkInstructionStatus(inWiGkey, inMoveStage.getKey());
	}

	/** Starts the AGV auto dispatch: the AGVs are the AHTs that {@link #startAhtAutoDispatch()} dispatches. */
	protected QuartzJobDetail startAgvAutoDispatch() {
		return startAhtAutoDispatch();
	}
}
