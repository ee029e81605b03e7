package com.talbero.control.business;

import com.google.common.base.Throwables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.UniversalQueryTestUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.business.api.IProblemSolutionFinder;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.IOException;
import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for tests that drive the CHE dispatcher, the AHT/AGV/ASH schedulers and the ASC
 * scheduler against the database, and that set up yard and CHE state for them.
 */
public final class ControlTestUtils {

	public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

	/**
	 * Publish a work assignment bus event with an unknown status for the given work assignment.
	 *
	 * @param inUserContext The server's user context.
	 * @param inEventType   The event type.
	 * @param inWaGkey      The targeted WaGkey.
	 */
	public static void generateEciEventForWa(@NotNull final UserContext inUserContext,
	                                         @NotNull final BusEventTypeEnum inEventType,
	                                         @NotNull final Long inWaGkey) {
		// The event carries only the assignment gkey and an UNKNOWN status.
		Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>();
		eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		eventMap.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN);

		BaseBusEvent event = new BaseBusEvent(inUserContext, inEventType.getKey(), "WorkAssignment",
				ArgoField.WORKASSIGNMENT_GKEY, eventMap);

		// Publishing goes through the shared logging handler, so bus responses appear in the test
		// log.
		IEventBusClient publisher = (IEventBusClient)PortalApplicationContext.getBean("eventBusPublisher");
		publisher.publish(event, null, BUS_RESPONSE_HANDLER);
	}

	/**
	 * Releases every active work assignment of the named CHE. Its instructions go back to PLANNED
	 * and the assignment is rejected. The test fails if no CHE has that short name.
	 */
	public static void cancelActiveWasForChe(@NotNull String inCheShortName) {

		Che che = Che.findCheByShortNameProxy(inCheShortName);
		Assert.assertNotNull(che);

		for(WorkAssignment wa : getControlFinder().findActiveWAsForChe(che)) {
			LOGGER.info("undispatching " + ControlUtils.describeWaInclWi(wa));

			for(WorkInstruction wi : getControlFinder().findWorkInstructionsForWorkAssignment(wa)) {

				// A work instruction can point at the assignment from its CHE slot or its ITV
				// slot. Only the matching slot and its dispatch flag are cleared. With else-if, a
				// match on both clears only the CHE slot, and a match on neither leaves the
				// instruction untouched.
				if (wa == wi.getWiCheWorkAssignment()) {
					wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
					wi.updateWiCheWorkAssignment(null);
					wi.updateWiEcStateDispatch(false);

					LOGGER.info("undispatched " + wi.describeWi());

				} else if (wa == wi.getWiItvWorkAssignment()) {
					wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
					wi.updateWiItvWorkAssignment(null);
					wi.updateWiEcStateItvDispatch(false);

					LOGGER.info("undispatched " + wi.describeWi());
				}

			}

			// The assignment is marked rejected only after all of its instructions are released
			// back to PLANNED.
			wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);

		}

	}


	/**
	 * This must stay declared below LOGGER. Static initializers run in textual order, so moving it
	 * above LOGGER would build the handler with a null logger.
	 */
	@NotNull
	private static final IEventBusResponseHandler BUS_RESPONSE_HANDLER =
			new LoggingEventBusResponseHandler(LOGGER);

	@NotNull
	public static IEventBusResponseHandler getLoggingEventBusResponseHandlerForTesting() {
		return BUS_RESPONSE_HANDLER;
	}


	public static Extension findOrCreateExtension(String inExtName, String inExtensionTypeId,
	                                              String inCodeExtensionPath) throws IOException {
		// The file is read before the user context is checked, so a bad path fails with
		// IOException first.
		byte[] extensionBody = loadGroovy(inCodeExtensionPath);

		UserContext userContext = ContextHelper.getThreadUserContext();
		Assert.assertNotNull(userContext);

		Extension updateExtension = Extension.createOrUpdateAtGivenScope(
				inExtName, ExtensionLanguageEnum.GROOVY, inExtensionTypeId, extensionBody,
				userContext.getScopeCoordinate());

		IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService =
				(IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>)
						PortalApplicationContext.getBean("extensionService");

		// The extension service is told about the extension by its unique key after the create or
		// update, so later calls use the new body.
		extensionService.updateExtension(updateExtension.getUniqueKey(), Extension.class.getSimpleName());

		return updateExtension;
	}

	@NotNull
	public static byte[] loadGroovy(String inFilePath) throws IOException {
		return IOUtils.toByteArray(ArgoUtils.getFileInputStream(inFilePath));
	}

	public static void setupDeckingPenalties() {
		Map<String, String> penaltyTable = YardTestUtils.getDefaultDeckingPenaltyValues();
		YardTestUtils.setupDeckingPenaltiesForTable(penaltyTable);
	}

	public static void updateDeckingPenalties(Map<String, String> inPenaltyMap) {
		YardTestUtils.updateDeckingPenalties(inPenaltyMap);
	}

	public static void resetCheLastKnownLocPos(Che inChe) {
		// The last known position becomes a yard position in the "LOST" slot rather than null.
		LocPosition cheLostPos = LocPosition.createLocPosition(LocTypeEnum.YARD, "", null, "LOST", null);
		inChe.setCheLastKnownLocPos(cheLostPos);
		HibernateApi.getInstance().update(inChe);
	}

	public static void resetCheMaxWeight(Che inChe) {
		// A null maximum weight clears any weight limit set on the CHE.
		inChe.setCheMaximumWeight(null);
		HibernateApi.getInstance().update(inChe);
	}

	public static Date incrementByMinute(Date inTime, int inMinutes) {
		// The date is shifted on the time line, so 30 minutes always adds exactly 1,800,000 ms,
		// even across a zone offset change. A negative count moves the date back.
		ZonedDateTime time = ZonedDateTime.ofInstant(inTime.toInstant(), ZoneId.systemDefault());
		ZonedDateTime revisedTime = time.plus(inMinutes, ChronoUnit.MINUTES);
		return Date.from(revisedTime.toInstant());
	}


	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext) {
		// The default timeout is 120000 ms, which is 2 minutes.
		return runCheDispatcher(inUserContext, 120000);
	}
	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext, long inTimeOutInMillis) {
		DefaultCheDispatchSolveContext solveContext =
				new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider());
		return runCheDispatcher(inUserContext, inTimeOutInMillis, solveContext);
	}

	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext, long inTimeOutInMillis, DefaultCheDispatchSolveContext inSolveContext) {
		return OptimizationTestUtils.runProblemSolver(inUserContext,
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(),
				inSolveContext,
				inTimeOutInMillis);
	}

	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext, ICheDispatchConfigurationProvider inConfigProvider) {
		// A caller-supplied configuration gets a one-hour timeout of 3,600,000 ms.
		return runCheDispatcher(inUserContext, TimeUnit.HOURS.toMillis(1), new DefaultCheDispatchSolveContext(inConfigProvider));
	}

	public static ISolveStatusEvent runBasicAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey) {

		//Enable the library code for AgvModelBasicConfigurationReader
		AgvTestUtils.createLibraryCodeExtension(inUserContext, "AgvModelBasicConfigurationReader", "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy");

		//Run the AGV scheduler with the basic job.
		return runBasicAgvScheduler(inUserContext, inAgvPoolGKey, null);

	}

	public static ISolveStatusEvent runBasicAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey, @Nullable Long inTimeOutInMillis) {
		AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(
				AhtSchedulerTypeEnum.AHT_BASIC);
		// "BASIC" selects the scheduler solution whose description contains that text, ignoring
		// case.
		return runAhtScheduler(inUserContext, inAgvPoolGKey, "BASIC", inTimeOutInMillis, configurationProvider);
	}

	/**
	 * Clear the intended che of the pool's work instructions that have no preferred transfer location.
	 *
	 * @param inUserContext The server's user context.
	 * @param inChePoolGkey The AgvPoolGkey
	 * @param inConfigProvider The configuration used to run the AGV scheduler.
	 */
	private static void flushIntendedCheBeforeRunningAgvSchedulerIfNeeded(UserContext inUserContext, Serializable inChePoolGkey,
			IAhtSchedulerConfigurationProvider inConfigProvider) {
		// A null pool gkey skips the flush entirely.
		if(inChePoolGkey != null) {
			Serializable chePoolGkey = inChePoolGkey;
			PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
			persistenceTemplate.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
					Serializable[] powKeys = dbHelper.listPointOfWorkKeys(chePoolGkey);
					List<WorkInstruction> wis = dbHelper.listWorkInstructions(powKeys, inConfigProvider);
					for(WorkInstruction wi : wis) {
						// Instructions that have a preferred transfer location keep their intended
						// CHE.
						if(wi.getWiPreferredTransferLocation() == null) {
							// clear intended che
							wi.updateIntendedChe(null);
						}
					}
				}
			});
		}
	}

	/**
	 * Update the specified solution with a filter predicate on the name of the given AHT pool.
	 * @param inProblemSolutionGKey the solution to update
	 * @param inAgvPoolGKey the agv pool to filter on.
	 */
	public static void setupPredicateForAgvSchedulerProblemSolution(Serializable inProblemSolutionGKey, Serializable inAgvPoolGKey) {
		ProblemSolution solution = ProblemSolution.hydrate(inProblemSolutionGKey);
		ChePool pool = ChePool.hydrate(inAgvPoolGKey);
		ValueObject vao = UniversalQueryTestUtils.getTestPredicateVao(ArgoField.POOL_NAME, PredicateVerbEnum.EQ, pool.getPoolName());
		// The solution is restricted to work whose pool name equals this pool's name.
		solution.updateFilterPredicate(vao);
	}

	public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey) {
		return runAdvancedAgvScheduler(inUserContext, inAgvPoolGKey, (List<ProblemSolverEventListener>)null);
	}

	public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey,
			@Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners) {
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		// The push rate is off, and the next work queue may start before the current one
		// completes.
		configProvider.setUsePushRate(false);
		configProvider.setCompleteCurrentWqBeforeStartingNext(false);
		return runAdvancedAgvScheduler(inUserContext, inAgvPoolGKey, "Advanced AGV", configProvider, inProblemSolverEventListeners, null);
	}

	/**
	 * The caller's configuration is used as given, with the default timeout.
	 */
	public static ISolveStatusEvent runAdvancedAshScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey, IAhtSchedulerConfigurationProvider inConfigurationProvider) {
		return runAhtScheduler(inUserContext, inAhtPoolGKey, "Advanced ASH", null, inConfigurationProvider);
	}

	public static ISolveStatusEvent runAdvancedAshScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey) {
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED);
		configProvider.setUsePushRate(false);
		// The ASH run assumes 3 available and 3 occupied backreach lanes.
		configProvider.setDefaultAvailableBackreachLanes(3);
		configProvider.setDefaultOccupiedBackreachLanes(3);
		return runAhtScheduler(inUserContext, inAhtPoolGKey, "Advanced ASH", null, configProvider);
	}

	public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey,
			@NotNull String inProblemSolutionDesc, @NotNull IAhtSchedulerConfigurationProvider inConfigurationProvider,
			@Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners, @Nullable Long inTimeOutInMillis) {
		DefaultAgvSolveContext solveContext =  new DefaultAgvSolveContext();

		// The lookup runs in its own transaction. throwIfError rethrows any failure raised inside
		// it before the result is read.
		Long solutionGkey = (Long) new PersistenceTemplate(inUserContext)
				.invokeCallable(() -> findAgvSchedulerProblemSolutionGkey(inUserContext, inProblemSolutionDesc))
				.throwIfError()
				.getResult();
		// A null key from the lookup means no solution description contained the given text.
		if (solutionGkey == null) {
			throw BizFailure.create("runAdvancedAshScheduler: Could not find the problem solution key for the problem type["
			 + ControlProblemTypeEnum.AHT_SCHEDULER.getId() + "] which contains the string [" + inProblemSolutionDesc + "] ignoring the case");
		}
		solveContext.setChePoolGkey(inAhtPoolGKey);
		solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
		// With a null provider the solve context keeps its own default configuration.
		if (inConfigurationProvider != null) {
			solveContext.setConfigProviderOverride(inConfigurationProvider);
		}

		// This runs before the solver starts, so the scheduler reads the pool's instructions with
		// their intended CHE already cleared. It uses its own transaction, separate from the
		// solution lookup above.
		flushIntendedCheBeforeRunningAgvSchedulerIfNeeded(inUserContext, inAhtPoolGKey, inConfigurationProvider);

		// A null timeout means 240000 ms, which is 4 minutes.
		long timeOut = (inTimeOutInMillis == null) ? 240000 : inTimeOutInMillis;
		IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext, solutionGkey, solveContext).buildClientAndStart();
		try {
			// This blocks until the solver finishes or the timeout passes. Interruption, solver
			// failure and timeout are all rethrown unchecked.
			return (ISolveStatusEvent) client.get(timeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw Throwables.propagate(e);
		}
	}

	private static ISolveStatusEvent runAhtScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey,
			@NotNull String inProblemSolutionDesc, @Nullable Long inTimeOutInMillis, IAhtSchedulerConfigurationProvider inConfigurationProvider) {
		return runAdvancedAgvScheduler(inUserContext, inAhtPoolGKey, inProblemSolutionDesc, inConfigurationProvider, null, inTimeOutInMillis);
	}

	@Nullable
	public static Serializable findAgvSchedulerProblemSolutionGkey(@NotNull UserContext inUserContext, String inDescription) {

		IProblemSolutionFinder problemSolutionFinder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
		Serializable problemTypeGkey = problemSolutionFinder.findProblemTypeGkey(ControlProblemTypeEnum.AHT_SCHEDULER.getId());
		if (problemTypeGkey == null) {
			throw BizFailure.create("Could not find the problem type gkey for problem id[" + ControlProblemTypeEnum.AHT_SCHEDULER.getId() + "]");
		}

		List<ProblemSolution> matches = problemSolutionFinder.findEffectiveScopedProblemSolutions(inUserContext, problemTypeGkey);
		for (ProblemSolution item : matches) {
			// The match is a case-insensitive substring test, and the first solution in finder
			// order wins. For example, "BASIC" matches a description "Aht Basic Scheduler", so
			// descriptions that share a substring can shadow each other.
			if(item.getSolutionDescription().toUpperCase().contains(inDescription.toUpperCase())) {
				return item.getPrimaryKey();
			}
		}
		// If no description matches, this logs and returns null, while a missing problem type
		// throws. Callers must handle both outcomes.
		LOGGER.error("findAgvSchedulerProblemSolutionKey: Could not find the problem solution key for the problem type[" +
				ControlProblemTypeEnum.AHT_SCHEDULER.getId() + "]");
		return null;

	}

	@Nullable
	public static Serializable findAshSchedulerProblemSolutionGkey(@NotNull UserContext inUserContext, String inDescription) {

		IProblemSolutionFinder problemSolutionFinder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
		Serializable problemTypeGkey = problemSolutionFinder.findProblemTypeGkey(ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId());
		if (problemTypeGkey == null) {
			throw BizFailure.create("Could not find the problem type gkey for problem id["
			                        + ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId() + "]");
		}

		List<ProblemSolution> matches = problemSolutionFinder.findEffectiveScopedProblemSolutions(inUserContext, problemTypeGkey);
		for (ProblemSolution item : matches) {
			if(item.getSolutionDescription().toUpperCase().contains(inDescription.toUpperCase())) {
				return item.getPrimaryKey();
			}
		}
		LOGGER.error("findAshSchedulerProblemSolutionGkey: Could not find the problem solution key for the problem type[" +
				ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId() + "]");
		return null;

	}

	public static AscSchedulerTestResults runAscScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inBlockGkey) {

		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());

		//Allow CHEs from other blocks, and write the ASC solving logging to a folder named after the block.
		configProvider.findComponent(AscCheFinderComponent.class).setExcludeCheFromDifferentBlock(false);
		// The output folder is keyed by block gkey so that runs for different blocks write to
		// separate folders.
		configProvider.setOutputPath("build/testresults/" + inBlockGkey);

		try {
			AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(inBlockGkey, configProvider);
			AscSchedulerTestResults results = new BaseAscDataTestCase.AscSchedulerCallable(inUserContext, solveContext,
					ControlProblemTypeEnum.ASC_IDR_SCHEDULER).call();
			results.assertSuccess();
			return results;
		} catch (Exception e) {
			String message = "exception while running asc scheduler for block: " + inBlockGkey;
			LOGGER.error(message, e);
			throw new RuntimeException(e);
		}
	}

	public static AscSchedulerTestResults runAscScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inBlockGkey,
			AscTestConfigurationProvider inConfigurationProvider) {

		//Write the ASC solving logging to a folder named after the block.
		AscTestConfigurationProvider configProvider = inConfigurationProvider;
		// This overwrites the output path on the caller's provider object, so the change is still
		// visible after the call returns.
		configProvider.setOutputPath("build/testresults/" + inBlockGkey);

		try {
			AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(inBlockGkey, configProvider);
			AscSchedulerTestResults results = new BaseAscDataTestCase.AscSchedulerCallable(inUserContext, solveContext,
					ControlProblemTypeEnum.ASC_IDR_SCHEDULER).call();
			results.assertSuccess();
			return results;
		} catch (Exception e) {
			String message = "exception while running asc scheduler for block: " + inBlockGkey;
			LOGGER.error(message, e);
			throw new RuntimeException(e);
		}
	}

	public static void setupRacks(String inTzBlockCode) {
		StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockCode);
		Assert.assertNotNull(tzBlock);
		// Only the section at row index 22 of the block gets racks. The test fails by assertion if
		// the block or that section is absent.
		YardSection rackSection = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, 22L);
		Assert.assertNotNull(rackSection);

		Serializable[] stackGKeys = YardStack.findAllYardStacksOwnedBySection(rackSection.getAbnGkey());
		for (Serializable stackGKey : stackGKeys) {
			YardStack stack = YardStack.hydrate(stackGKey);
			setupRackForBin(stack);
		}
	}

	public static void setupRackForBin(AbstractBin inBin) {
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		StackStatusUtils.updateRackStatus(binRackStatus, true);
		// saveOrUpdate is used because the status may have just been created by
		// findOrCreateStackStatus.
		HibernateApi.getInstance().saveOrUpdate(binRackStatus);
	}
	
}
