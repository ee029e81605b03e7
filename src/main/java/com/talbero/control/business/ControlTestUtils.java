package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.esb.eventbus.EventBusQueueManagerImpl;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.workflow.util.WorkflowTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.transport.Connector;
import org.mule.transport.vm.VMConnector;
import org.mule.util.queue.Queue;

public final class ControlTestUtils {

	/*  Statics  */
	public static final Logger LOGGER                                 = Logger.getLogger(ControlTestUtils.class);

	/*  Statics  */
	public static final  String EVENT_BUS_CONNECTOR_NAME            = "eventBusConnector";
	public static final  String LINE_OP_1_ID                        = "POPEYE";
	public static final  int                      FIVE_METERS             = 500;
	public static final int     FIFTEEN_METERS     = 1500;
	public static final String  UNIT_EQUIP_TYPE_40FT                    = "4200";
	public static final String  UNIT_EQUIP_TYPE_20FT                    = "2200";
	public static final String  UNIT_EQUIP_TYPE_45FT                    = "4520";
	public static final String  UNIT_EQUIP_TYPE_2263                    = "2263";
	public static final String  UNIT_EQUIP_TYPE_22PC                    = "22PC";
	public static final String  WQ_ABOVE_DECK                           = "A";
	public static final String  WQ_BELOW_DECK                           = "B";
	public static final String CHE_LAST_KNOWN_POS_LOST = "LOST";
	public static final String ASC_ORDER_ABORTED_EXTENSION = "HandleAscOrderAborted";
	public static final String AGV_ORDER_ABORTED_EXTENSION = "HandleAgvOrderAborted";
	public static final String ASH_ORDER_ABORTED_EXTENSION = "HandleAshOrderAborted";
	public static final String ASH_ORDER_REJECTED_EXTENSION = "HandleAshOrderRejected";
	public static final String ECSD_ASTR_INITIALIZE_MOVE                       = "HandleAstrInitializeMove";
	public static final String ECSD_ASTR_CONTAINERS_LIFTED                     = "HandleAstrContainersLifted";
	public static final String ECSD_ASTR_CONTAINERS_GROUNDED                   = "HandleAstrContainersGrounded";
	public static final String ECSD_ASTR_MOVE_COMPLETED                        = "HandleAstrMoveCompleted";
	public static final String ECSD_ASTR_MOVE_ABORTED                          = "HandleAstrMoveAborted";
	public static final String ECSD_ASTR_CANCEL                       = "HandleAstrCancel";
	public static final String ECSD_ASTR_HARD_CANCEL                   = "HandleAstrHardCancel";

	public static void setTestWiDoorDirection(@NotNull WorkInstruction inOutWi,
										  @NotNull DoorDirectionEnum inNewDoorDirection){
		DoorDirectionEnum oldDoorDirection = inOutWi.getWiDoorDirection();
		String msg = String.format("changing WI(%s) door direction from(%s) to(%s)",inOutWi, oldDoorDirection, inNewDoorDirection);
		LogUtils.forceLogAtInfo(LOGGER, msg);
		inOutWi.updateWiDoorDirection(inNewDoorDirection);
	}

	/**
	 * Clears the offline event bus queue, then logs and discards the messages left in the Mule event bus queue.
	 */
	public static void drainEventBusQueueToLog() {
		LogUtils.forceLogAtInfo(LOGGER, "draining queued event bus messages...");
		//drain offline event bus queue
		EventBusQueueManagerImpl muleEventBusQueueManager = (EventBusQueueManagerImpl) PortalApplicationContext.
				getBean("eventBusQueueManager");
		// The backlog is measured before clearQueue() because clearing resets it. It is size minus
		// remaining capacity, so the log marks it as approximate ("~").
		int offlineQueueLength = muleEventBusQueueManager.getQueueSize() - muleEventBusQueueManager.getQueueRemainingCapacity();
		muleEventBusQueueManager.clearQueue();
		// An empty offline queue logs nothing here.
		if (offlineQueueLength != 0) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("drained ~%s message(s) from offline queue", offlineQueueLength));
		}
		//drain Mule queue
		// Get direct references to the Mule queue registered with the EventBus connector
		String complaintPrefix = "unsuccessful drainage of EventBus messages: ";
		// A missing ESB manager or Mule context is not treated as a failure. The method logs at
		// info level and returns, so callers cannot tell whether draining happened.
		IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
		if (esbManager == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(complaintPrefix + "ESBMuleServerManager not found");
			}
			return;
		}
		MuleContext muleContext = esbManager.getMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
		if (muleContext == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(complaintPrefix + String.format("ESB context(%s) is not available", EsbConfigurationTypeEnum.EVENT_BUS));
			}
			return;
		}
		Connector connector = muleContext.getRegistry().lookupConnector(EVENT_BUS_CONNECTOR_NAME);
		// A null connector also fails this check and is reported as "not a VMConnector".
		if (connector instanceof VMConnector) {
			VMConnector myConnector = (VMConnector) connector;
			String queueUrl = "vm://event.bus?connector=" + EVENT_BUS_CONNECTOR_NAME;
			Queue queue = myConnector.getQueueManager().getQueueSession().getQueue(queueUrl);
			// Each message is polled with a 500 ms timeout. A null result ends the loop, so a
			// reported size that never drops cannot spin forever; whatever is left is reported
			// below.
			while (queue.size() > 0) {
				Object next = null;
				try {
					next = queue.poll(500);
					if (next == null) {
						break;
					}
				} catch (InterruptedException e) {
					LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "drainage of EventBus messages ceased"), e);
					break;
				}
				LOGGER.warn(String.format("drained unprocessed EventBus message: %s", next));
			}
			if (queue.size() > 0) {
				LOGGER.error(complaintPrefix + String.format("%s EventBus message(s) remain in Mule Queue", queue.size()));
			}
		} else {
			LOGGER.error(complaintPrefix + String.format("connector(%s) is not a VMConnector", EVENT_BUS_CONNECTOR_NAME));
		}
	}


	/**
	 * Returns null and creates nothing when inBlockName is null. A non-null name must match an
	 * existing stack block or the assertion fails.
	 */
	public static StackBlock setupWsTzAsStraddle(final String inBlockName, final String inTzBlockName, final  Che inFetchChe) {
		StackBlock wsTz;
		StackBlock stowBlock;
		if (inBlockName != null) {
			stowBlock = StackBlock.findStackBlock(inBlockName);
			Assert.assertNotNull(stowBlock);

			wsTz = initTz(stowBlock, inTzBlockName, inBlockName,
						new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove},
						YardTestUtils.getDefaultStraddleTZBlockFieldChanges(), YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), 1, 2, 1, 4, TZBlockAssociationEnum.ROWHIGH);

			// Flush so the new TZ is persisted before its stacks are looked up for racking.
			HibernateApi.getInstance().flush();
			setupRackForStraddleWsTz(wsTz);
			// The zone bounds repeat the 1, 2, 1, 4 range passed to initTz above, so the fetch CHE
			// covers the same area as the TZ. Keep the two in step.
			findOrCreateCheZone(inFetchChe, new BlockRange(wsTz, 1, 2, 1, 4, 0, 0));
			HibernateApi.getInstance().flush();
			return wsTz;
		}
		return null;
	}

	/**
	 * Only stacks whose AST column index is 1 or 2 get a rack. A stack with a null column index
	 * throws NullPointerException on longValue().
	 */
	public static void setupRackForStraddleWsTz(@NotNull AbstractBin inBlockBin) {
		List<AbstractBin> wsStacks = inBlockBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin stack : wsStacks) {
			YardStack ys = YardStack.downcast(stack);
			if (ys.getAstColIndex().longValue() == 1 || ys.getAstColIndex().longValue()==2) {
				ControlTestUtils.setupRackForBin(ys);
			}
		}
	}

	/**
	 * Loads the system provided workflows.
	 */
	@Deprecated
	public static void loadWorkflowResources() {
		WorkflowTestUtils.loadSystemProvidedWorkflows();
	}

	/**
	 * Initializes the job-step configurations, after the code-extensions.
	 */
	public static void loadSystemProvidedJobStepConfigurations() {
		// Code extensions are initialized first because the job-step configuration depends on
		// them.
		loadSystemProvidedCodeExtensions();
		ILifecycleService jobStepConfigurationLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("jobStepConfigurationLifecycleService");
		// The hasInitialized guard makes repeated calls no-ops. The flag is set only after
		// initialize() returns, so a failed initialize is retried on the next call.
		if (jobStepConfigurationLifecycleService.hasInitialized()) {
			return;
		}
		jobStepConfigurationLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
		jobStepConfigurationLifecycleService.setInitialized(true);
	}

	/**
	 * Initializes problem-solutions, after the code-extensions.
	 */
	public static void loadSystemProvidedProblemSolutions() {
		// Code extensions must be loaded before problem-solutions, as with job-step
		// configurations.
		loadSystemProvidedCodeExtensions();

		ILifecycleService problemSolutionLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("optimizationLifecycleService");
		if (problemSolutionLifecycleService.hasInitialized()) {
			return;
		}
		problemSolutionLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
		problemSolutionLifecycleService.setInitialized(true);
	}

	/**
	 * Initializes code-extensions.
	 */
	public static void loadSystemProvidedCodeExtensions() {

		ILifecycleService extensionLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("codeExtensionLifecycleService");
		if (extensionLifecycleService.hasInitialized()) {
			return;
		}
		extensionLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
		extensionLifecycleService.setInitialized(true);
	}

	/**
	 * Finds or create Che based on the given name
	 */
	@NotNull
	public static Che findOrCreateChe(final String inCheShortName, final CheKindEnum inCheKind, final ChePool inChePool, @Nullable final PointOfWork inPow) {
		return YardTestUtils.findOrCreateChe(inCheShortName, inCheKind, inChePool, inPow);
	}

	/**
	 * Removes Che Zones for the given Che. Will only call flush if CheZones exist for the given Che
	 */
	public static void removeCheZonesForChe(Che inChe) {
		DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, inChe.getCheYard().getYrdGkey()));
		List<CheZone> chezoneList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		if (!chezoneList.isEmpty()) {
			for (CheZone existingZone : chezoneList) {
				HibernateApi.getInstance().delete(existingZone);
			}
			HibernateApi.getInstance().flush();
		}
	}

	/**
	 * Purges the CheZones for the given block.
	 * @param inBlock the block whose CheZones are purged
	 */
	public static void purgeCheZonesForBlock(StackBlock inBlock){
		YardTestUtils.purgeCheZonesForBlock(inBlock);
	}

	/**
	 * For the given POW Name, retrieves the POW from database or creates a new one if it does not exist
	 * @param inPowName POW name to find or create
	 * @param inChePool Pool to assign to the POW. WARNING: will override what was in the POW if the pool existed already
	 */
	public static PointOfWork findOrCreatePow(String inPowName, ChePool inChePool) {
		return findOrCreatePow(inPowName, inChePool, null);
	}

	/**
	 * For the given POW Name, retrieves the POW from database or creates a new one if it does not exist
	 * @param inPowName POW name to find or create
	 * @param inChePool Pool to assign to the POW. WARNING: will override what was in the POW if the pool existed already
	 * @param inPushRate The push rate for the POW; 36 is used if null
	 */
	public static PointOfWork findOrCreatePow(String inPowName, @Nullable ChePool inChePool, @Nullable Long inPushRate) {
		// Needs a thread default yard; without one this throws BizFailure rather than creating a
		// POW in no yard.
		Yard yard = ContextHelper.getThreadDefaultYard();
		if (yard == null) {
			throw BizFailure.create("Unable to determine the yard for current context");
		}

		PointOfWork pointOfWork = PointOfWork.findPointOfWorkByName(inPowName, yard.getPrimaryKey());
		if (pointOfWork == null) {
			pointOfWork = createPointOfWork(inPowName, yard);
		}
		if (inChePool != null) {
			// Any pool whose name contains "AGV" switches the POW to dispatch mode A4. Other pools
			// leave the existing mode unchanged, so a POW once bound to an AGV pool keeps A4.
			if (inChePool.getPoolName().contains("AGV")) {
				pointOfWork.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			}
			pointOfWork.updatePointofworkOwnerPool(inChePool);
		}
		// The push rate is always written, even on an existing POW. Passing null resets it to 36
		// instead of keeping its current value.
		if (inPushRate != null) {
			pointOfWork.setPointofworkPushRate(inPushRate);
		} else {
			pointOfWork.setPointofworkPushRate(36L); //a reasonable default
		}
		HibernateApi.getInstance().saveOrUpdate(pointOfWork);
		HibernateApi.getInstance().flush();
		return pointOfWork;
	}

	/**
	 * Given the pool name, look up for an existing CHE pool. If missing, create it
	 */
	public static ChePool findOrCreateChePool(String inPoolName) {
		return YardTestUtils.findOrCreateChePool(inPoolName);
	}

	/**
	 * Function retrieves the CHE Zone from the database or creates a new one if
	 * it does not exist
	 * 
	 * @param inChe - The che to which the zone belongs
	 * @param inBlockRange - The range of the zone; nothing is created if null
	 */
	public static CheZone findOrCreateCheZone(Che inChe, BlockRange inBlockRange) {
		// ITVs only get a warning; the zone is still looked up or created for them.
		if (inChe.isItv()) {
			LOGGER.warn("findOrCreateCheZone being used on " + inChe + ", " + inChe.getCheKindEnum());
		}

		if (inBlockRange == null) {
			LOGGER.warn("Skipping Creation of null che range for " + inChe);
			return null;
		}

		// A zone already in the same block is returned as is, even if its range differs from
		// inBlockRange.
		CheZone cheZone = findCheZoneInBlock(inChe, inBlockRange.getBrBlock());
		if (cheZone == null) {
			cheZone = createCheZone(inChe, inBlockRange);
		}

		return cheZone;
	}


	/**
	 * Returns the first CheZone of the given Che in the given Block, or null if there is none
	 */
	public static CheZone findCheZoneInBlock(Che inChe, AbstractBlock inBlock) {
		// Zones are matched by block name. When several exist, the first one returned by the query
		// wins.
		DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, inChe.getCheYard().getPrimaryKey()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, inBlock.getAbnName()));
		List<CheZone> chezoneList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		return (!chezoneList.isEmpty() ? chezoneList.get(0) : null);
	}

	/**
	 * Get the WorkAssignment of the given WI if it belongs to the given CHE and has an active status, otherwise null
	 */
	@Nullable
	public static WorkAssignment getActiveWaForCheAndWi(@NotNull Che inChe,
																	 @NotNull WorkInstruction inWorkInstruction) {
		// ITVs are tracked through the WI's ITV work assignment, all other CHE kinds through its
		// CHE work assignment.
		WorkAssignment wiWork = inChe.isItv() ? inWorkInstruction.getWiItvWorkAssignment() : inWorkInstruction.getWiCheWorkAssignment();
		if (wiWork != null && wiWork.getWorkassignmentChe().equals(inChe) && wiWork.hasSomeActiveStatus()) {
			return wiWork;
		}
		return null;
	}

	/**
	 * Unlike getActiveWaForCheAndWi, this returns the assignment whatever its status.
	 */
	@Nullable
	public static WorkAssignment getWaForCheAndWi(@NotNull Che inChe,
														   @NotNull WorkInstruction inWorkInstruction) {
		WorkAssignment wiWork = inChe.isItv() ? inWorkInstruction.getWiItvWorkAssignment() : inWorkInstruction.getWiCheWorkAssignment();
		wiWork = (wiWork != null && inChe.equals(wiWork.getWorkassignmentChe())) ? wiWork : null;
		return wiWork;
	}

	/**
	 * For given move, the function first tries to find an existing WorkAssignment and return that if it can be found; otherwise, creates
	 * a new WorkAssignment
	 */
	@NotNull
	public static WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		WorkAssignment workAssignment = getWaForCheAndWi(inChe, inWorkInstruction);
		if (workAssignment != null) {
			// An active assignment is reused and a pending one is dispatched. Any other status
			// falls through, and a new assignment is dispatched.
			if (workAssignment.hasSomeActiveStatus()) {
				return workAssignment;
			} else if (WaStatusEnum.PENDING_DISPATCH.equals(workAssignment.getWorkassignmentStatusEnum())) {
				return getControlDispatcher().dispatchPendingWorkAssignment(workAssignment);
			}
		}

		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
		CheAssignment cheAssignment;
		// QC assignments carry the QC_MOVE purpose; other kinds use the CheAssignment default.
		if (inChe.getCheKindEnum().equals(CheKindEnum.QC)) {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.QC_MOVE);
		} else {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment));
		}
		workAssignment = getControlDispatcher().dispatch(cheAssignment);
		// Flush so the new assignment and its WI links are persisted before the caller queries
		// them.
		HibernateApi.getInstance().flush();

		return workAssignment;
	}

	@NotNull
	public static WorkAssignment createWorkAssignmentForUnorderedMove(@NotNull Che inChe) throws BizViolation {
		try {
			// The current time in milliseconds serves as the identifying string. Two calls in the
			// same millisecond get the same value.
			WorkAssignment workAssignment = getControlDispatcher().dispatchUnorderedAssignment(inChe, String.valueOf(System.currentTimeMillis()));
			return workAssignment;
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getLocalizedMessage());
			throw inBizViolation;
		}
	}

	/**
	 * Only an active assignment is reused here. A pending one is not dispatched, and a new
	 * assignment is created instead. No flush follows the dispatch, unlike the two-argument
	 * overload.
	 */
	@NotNull
	public static WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, WaMovePurposeEnum inMovePurposeEnum) throws BizViolation {
		try {
			WorkAssignment workAssignment = getActiveWaForCheAndWi(inChe, inWorkInstruction);
			if (workAssignment != null){
				return workAssignment;
			}
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
			CheAssignment cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment), inMovePurposeEnum);
			workAssignment = getControlDispatcher().dispatch(cheAssignment);
			return workAssignment;
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getLocalizedMessage());
			throw inBizViolation;
		}
	}

	/**
	 * For the given WI, the function first tries to find an existing WorkAssignment and return that if it can be found; otherwise, creates
	 * a new WorkAssignment for the WI and its twin companion
	 */
	@Nullable
	public static WorkAssignment findOrCreateWorkAssignmentForTwinnedWi(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		WorkAssignment activeWa = getWaForCheAndWi(inChe, inWorkInstruction);
		if (activeWa != null) {
			if (activeWa.hasSomeActiveStatus()) {
				return activeWa;
			} else if (WaStatusEnum.PENDING_DISPATCH.equals(activeWa.getWorkassignmentStatusEnum())) {
				return getControlDispatcher().dispatchPendingWorkAssignment(activeWa);
			}
		}

		//ok, create new
		WorkInstruction twinWi = inWorkInstruction.getTwinCompanion(true);
		// A twinned WI is required; the assertion fails if the WI has no twin companion.
		Assert.assertNotNull(twinWi);

		// The given WI gets ITV dispatch order 1 and its twin order 2, matching their order in the
		// assignment list below.
		inWorkInstruction.updateWiItvDispatchOrder(1L); //here we order the twin companions
		twinWi.updateWiItvDispatchOrder(2L);

		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
		CheUnitAssignment cheUnitAssignmentTwin = new CheUnitAssignment(twinWi.getWiUyv().getUyvGkey(), twinWi.getWiPosition());

		// The given WI goes first, its twin second
		List<CheUnitAssignment> cheAssignments = new ArrayList<CheUnitAssignment>();
		cheAssignments.add(cheUnitAssignment);
		cheAssignments.add(cheUnitAssignmentTwin);
		CheAssignment cheAssignment = new CheAssignment(inChe.getCheGkey(), cheAssignments);

		WorkAssignment dispatchWa = getControlDispatcher().dispatch(cheAssignment);
		return dispatchWa;
	}

	public static List<WorkAssignment> readAllWorkAssignments() {
		// Ordered by gkey so results come back in creation order and stay stable across runs.
		final DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment")
				.addDqOrdering(Ordering.asc(ArgoField.WORKASSIGNMENT_GKEY));

		List<WorkAssignment> wasses = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
		return wasses;
	}

	/**
	 * Candidates are planned WIs not yet dispatched to the equipment control system and without a
	 * CHE work assignment, in sequence order. A null queue searches all queues.
	 */
	public static List<WorkInstruction> findCandidateAscWis(WorkQueue inQueue) {
		List<WorkInstruction> incompleteWis = null;
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_DISPATCH, Boolean.FALSE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
				.addDqPredicate(PredicateFactory.isNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		if (inQueue != null) {
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inQueue.getWqGkey()));
		}
		incompleteWis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		List<WorkInstruction> incompleteAscWis = new ArrayList<WorkInstruction>();
		// The ASC suitability filter keeps the sequence order of the query.
		for (WorkInstruction wi : incompleteWis) {
			if (ControlUtils.isAscSuitablePlan(wi)) {
				incompleteAscWis.add(wi);
			}
		}

		return incompleteAscWis;
	}
}
