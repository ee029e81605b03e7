/*
 * Base fixture for tests of the ASC schedulers and their task handlers, working against a live
 * database at yard 1111. The constructor and a once-per-JVM setup prepare shared data, and setUp
 * purges test blocks and restarts the event bus before each test. A test writes a spreadsheet
 * model with writeModelToDatabase and keeps the returned block gkey. It passes that gkey to the
 * read*FromDatabase methods, which run a data provider, or to the run*Scheduler methods, which run
 * a full solve through AscSchedulerCallable. The complete*, process* and arriveAgv* helpers then
 * push work assignments and AGV events through the ASC task handlers, and the assert* helpers
 * check the results.
 */
package com.talbero.control.portal.optimization.asc;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.ControlTestPurger;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.asc.reader.AscMoveValidationComponent;
import com.talbero.control.business.asc.reader.AscTargetTimeComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.asc.reader.TZLanePriorityComponent;
import com.talbero.control.business.asc.reader.WorkQueuePriorityComponent;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.asc.YcContainerMoveData;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.portal.dispatch.CheDispatchDataHolder;
import com.talbero.control.portal.dispatch.CheDispatchDataHolderCollection;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscProblemSnapshotAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.util.AscMoveTruckLocationEnum;
import com.talbero.control.portal.optimization.asc.util.AscidResultsDirectoryWriter;
import com.talbero.control.portal.optimization.asc.util.CarmgResultsDirectoryWriter;
import com.talbero.control.portal.optimization.carmg.CarmgCalculatorAssertions;
import com.talbero.control.portal.optimization.carmg.CarmgModelAssertions;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.CarinaPersistenceCallable;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusQueueManagerImpl;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.eventbus.MuleEventBusDispatcher;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.SparcsInventoryUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.road.business.appointment.model.AppointmentManagerImpl;
import com.talbero.road.business.model.RoadManagerPea;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionContext;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionHandler;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionResponse;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;

/**
 * Constructed with a test name in the JUnit 3 style, so each test method gets its own instance.
 * Subclasses pick their data by overriding getBinModelCode and getTestBlockNameFragement, and can
 * fill the static _dataPathMap for getDataPathForTest.
 */
public class BaseAscDataTestCase extends BaseControlTestCase {

	/**
	 * Sets the yard gkey before oneTimeSetup runs, because the helpers it calls build their user
	 * context from _yardGkey. Any exception is logged and rethrown as an AssertionError, so a
	 * failed setup fails the test that is being constructed. The DEBUG level set here holds only
	 * until setUp lowers it to INFO.
	 */
	public BaseAscDataTestCase(String inS) {
		super(inS);
		LOGGER.setLevel(Level.DEBUG);
		try {
			startHibernateAtYard1111();
			setYardAndUserContext(getYrd1111().getYrdGkey());
			endHibernate();
			oneTimeSetup();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new AssertionError(e);
		}
	}

	/**
	 * Loads the problem solutions, job step configurations, workflow rule artifacts and decking
	 * penalties that every ASC test relies on, and does this once for all instances.
	 */
	private void oneTimeSetup() {
		// compareAndSet flips the static flag before any loading starts. Only the first instance
		// in the JVM enters the block, and a failure partway through is not retried by later
		// instances.
		if (SETUP_FLAG.compareAndSet(false, true)) {
			LOGGER.info("entering one time setup");
			OptimizationTestUtils.loadSystemProvidedProblemSolutions();
			ControlTestUtils.loadSystemProvidedJobStepConfigurations();
			resetWorkflowRulesArtifacts();
			startHibernateWithAscUser();
			try {
				ControlTestUtils.setupDeckingPenalties();
			} finally {
				endHibernate();
			}
		}
	}

	/**
	 * The order matters: the bin model is changed and the event bus is started before the purges
	 * run, and the permanent yard queues are created only after the purges, so that the purges do
	 * not remove them.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
		// Cleared first so the map records only the loggers suppressed for this test. tearDown
		// restores exactly those.
		_suppressedLoggers.clear();
		suppressLog(UnitFacilityVisit.class);
		suppressLog(RoadManagerPea.class);
		suppressLog(AppointmentManagerImpl.class);
		LOGGER.setLevel(Level.INFO);
		LOGGER.info("entering BaseAscDataTestCase.setUp()");

		// getBinModelCode lets a subclass choose the yard bin model that the ASC blocks are
		// written into. The default is ASCTESTS.
		changeModelForYard1111(getBinModelCode());

		AscTestUtils.setLogsMoreVerbose();
		startEventBusIfRequired();
		AutomationTestUtils.disableAutomationFeatures();
		EventBusTestUtils.setEventDistribution(false);
		// Removes control data left by earlier tests, then deletes every block, CHE, unit and
		// power whose name contains the test fragment.
		new ControlTestPurger().doPurge(getUserContext());
		purgeTestBlocks();
		startHibernateAtYard1111();
		ControlTestUtils.createPermanentYardQueues();
		endHibernate();
	}

	/**
	 * Raises the logger to ERROR and remembers its previous level, which log4j reports as null
	 * when the level is inherited. Restoring null makes the logger inherit again. Suppressing the
	 * same class twice in one test records ERROR as the previous level, so call this once per
	 * class per test.
	 */
	protected void suppressLog(Class<?> inClass) {
		Logger logger = Logger.getLogger(inClass);
		Level prevLevel = logger.getLevel();
		logger.setLevel(Level.ERROR);
		_suppressedLoggers.put(logger, prevLevel);
	}

	/**
	 * Lowers this class's logger to WARN and drops any queued offline bus events, so nothing
	 * carries over to the next test. It then puts each suppressed logger back to the level it had.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		LOGGER.setLevel(Level.WARN);
		AscTestUtils.setLogsLessVerbose();
		clearEventBusOfflineQueue();
		for (Map.Entry<Logger, Level> e : _suppressedLoggers.entrySet()) {
			e.getKey().setLevel(e.getValue());
		}
		_suppressedLoggers.clear();
	}

	/**
	 * Starts the Mule context for the event bus only when none is active, so later tests reuse the
	 * context started by the first one. After a fresh start it waits up to 60000 ms for the
	 * context to report that it is running.
	 */
	protected void startEventBusIfRequired() throws InterruptedException, TimeoutException {
		final IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
		MuleContext activeMuleContext = esbManager.getMuleContext(MuleEventBusDispatcher.ESB_CONFIGURATION_TYPE_ENUM);
		// An existing context means the bus is already running, so the method returns without
		// waiting.
		if (activeMuleContext != null) {
			LogUtils.forceLogAtInfo(LOGGER, "Event bus already started: " + MuleEventBusDispatcher.ESB_CONFIGURATION_TYPE_ENUM);
			return;
		}

		final MuleContext newMuleContext;
		try {
			newMuleContext = esbManager.startMuleContext(MuleEventBusDispatcher.ESB_CONFIGURATION_TYPE_ENUM, false);
		} catch (Exception e) {
			String complaint = String.format("caught exception(%s(%s))", e.getClass().getSimpleName(), e.getMessage());
			LOGGER.error(complaint, e);
			fail(complaint);
			// fail() always throws, but the compiler cannot tell. The return keeps the final
			// newMuleContext definitely assigned on every path.
			return;
		}
		if (newMuleContext == null) {
			fail("Mule Context did not start: " + MuleEventBusDispatcher.ESB_CONFIGURATION_TYPE_ENUM);
		}
		ControlEsbUtil.waitForEsbContextToStart(MuleEventBusDispatcher.ESB_CONFIGURATION_TYPE_ENUM, TimeUnit.SECONDS.toMillis(60));
		LogUtils.forceLogAtDebug(LOGGER, "event bus has started");
	}

	protected boolean isEventDistributionEnabled() {
		return false;
	}

	/**
	 * The queue manager is looked up as a bean and cast to the implementation class, because
	 * clearQueue is called on that class.
	 */
	protected void clearEventBusOfflineQueue() {
		EventBusQueueManagerImpl queue = (EventBusQueueManagerImpl) PortalApplicationContext.getBean("eventBusQueueManager");
		queue.clearQueue();
	}

	protected String getRunLabel() {
		return getTestName();
	}

	/**
	 * Deletes every AscMove held by the move manager, not only those of one block, inside its own
	 * session bracket.
	 */
	public void deleteAllAscMoves() {
		startHibernateWithAscUser();
		try {
			getAscMoveManager().deleteMoves();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Runs the model assertions by default. Use the two-argument form to skip them for a model
	 * that is deliberately inconsistent.
	 */
	public Serializable writeModelToDatabase(IAscModel inModel) throws BizViolation {
		return writeModelToDatabase(inModel, true);
	}

	/**
	 * Runs in four steps: it writes the block with event distribution off, lays out bollards in a
	 * second session, advances any truck moves, and finally rebuilds the live positionable cache.
	 * The rebuild comes last, so it sees every position the earlier steps changed. The returned
	 * block gkey is the key that the read and run methods expect.
	 */
	public Serializable writeModelToDatabase(IAscModel inModel, boolean inPerformModelAssertions) throws BizViolation {
		LOGGER.info("write model to database: " + inModel.getBlockName());

		Serializable blockGkey = null;
		startHibernateWithUser(getUserContext());
		// The bus test component's current state is read before distribution is switched off, so
		// the finally block can set distribution again once the write is done.
		boolean prevValue = EventBusTestUtils.getTestComponent().isActive();
		try {
			EventBusTestUtils.setEventDistribution(false);
			blockGkey = new AscSnapshotWriter(inModel).writeModelToDatabase(inPerformModelAssertions);
			LOGGER.info("finished writing block to database: " + inModel.getBlockName() + " [gkey=" + blockGkey + "]");
		} finally {
			endHibernate();
			EventBusTestUtils.setEventDistribution(!prevValue); // back to the way we found it
		}

		// Bollard layout runs in a session of its own, after the block's session has ended.
		startHibernateWithUser(getUserContext());
		try {
			ControlTestUtils.layoutYardWithBollards();
		} finally {
			endHibernate();
		}

		advanceTruckPositionIfRequired(inModel);

		rebuildLivePositionableCacheForYard();

		return blockGkey;
	}

	/**
	 * Only moves carrying a TRUCK_ID_PROPERTY_KEY are handled. YARD advances the truck from the
	 * ingate to the yard. EXCHANGE_LANE does the same and then moves on to the exchange lane,
	 * because that second step starts from the yard. Any other location, or none, leaves the truck
	 * where it is.
	 */
	private void advanceTruckPositionIfRequired(IAscModel inModel) {
		IndexSet<IAscMove> moves = inModel.getMoves();
		for (IAscMove move : moves) {
			if (move.getOptionalProperty("TRUCK_ID_PROPERTY_KEY") != null) {
				AscMoveTruckLocationEnum truckLocationEnum = (AscMoveTruckLocationEnum) move.getOptionalProperty("TRUCK_LOCATION_PROPERTY_KEY");
				Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
				// Each truck move must carry the gkey of the work instruction that was written for
				// it, because both advance steps look the truck up through that work instruction.
				assertNotNull("require a wiGkey for all truck moves", wiGkey);
				if (AscMoveTruckLocationEnum.YARD.equals(truckLocationEnum)) {
					advanceTruckToYardFromIngate(wiGkey);
				} else if (AscMoveTruckLocationEnum.EXCHANGE_LANE == truckLocationEnum) {
					advanceTruckToYardFromIngate(wiGkey);
					advanceTruckToExchangeLaneFromYard(wiGkey, move);
				}
			}
		}
	}

	/**
	 * Wraps the AscTestUtils call in a session for the ASC user and closes it even when the call
	 * throws.
	 */
	private void advanceTruckToYardFromIngate(final Serializable inWiGkey) {
		startHibernateWithAscUser();
		try {
			AscTestUtils.advanceTruckToYardFromIngate(inWiGkey);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Reads the exchange area, lane, truck id and scope in one session and keeps them in final
	 * locals. It then moves the truck outside any session and reopens a session to check the
	 * outcome. Inbound and outbound moves are checked against the transfer point position. Any
	 * other move fails the test.
	 */
	private void advanceTruckToExchangeLaneFromYard(final Serializable inWiGkey, IAscMove inMove) {
		final String tranExchangeAreaId;
		final String laneId;
		final String truckId;
		final String scope;
		final Serializable wiTvGkey;
		UserContext myUserContext = getUserContext();
		startHibernateWithUser(myUserContext);
		try {
			WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
			assertNotNull("cannot locate truck move for wi gkey: " + inWiGkey, workInstruction);
			wiTvGkey = workInstruction.getWiTvGkey();
			assertNotNull("No truck visit gkey found for work instruction: " + workInstruction, wiTvGkey);
			TruckVisitDetails truckVisitDetails = AscTestUtils.getTvDetails(wiTvGkey);
			assertNotNull("No truck visit details found for work instruction: " + workInstruction, truckVisitDetails);
			Serializable wiTranGkey = workInstruction.getWiTranGkey();
			assertNotNull("No truck transaction gkey found for work instruction: " + workInstruction, wiTranGkey);
			TruckTransaction truckTransaction = (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, wiTranGkey);
			assertNotNull("No truck transaction found for work instruction: " + workInstruction, truckTransaction);
			tranExchangeAreaId = truckTransaction.getTranExchangeAreaId();
			laneId = truckVisitDetails.getTvdtlsExchangeLane().getLaneId();
			truckId = truckVisitDetails.getTvdtlsTruckId();
			scope = ArgoUtils.getArgoScopeString(myUserContext.getScopeCoordinate());
			LOGGER.info("TVDTLS: Before Advancing work instruction for asc road move to Exchange lane from Yard: " + truckVisitDetails + " gkey =[" +
					truckVisitDetails.getCvdGkey() + " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "] and exchangeLane =[" +
					truckVisitDetails.getTvdtlsExchangeLane() + "]");
			LOGGER.info("WI: Before Advancing work instruction for asc road move to Exchange lane from Yard: " + workInstruction + " fromPosition =[" +
					workInstruction.getWiFromPosition() + "] and toPosition =[" + workInstruction.getWiToPosition() + "]");
		} finally {
			endHibernate();
		}

		// Called outside any session bracket, with the values captured above. The user context and
		// scope are passed in explicitly.
		AscTestUtils.advanceTruckToExchangeLaneFromYard(getUserContext(), scope, tranExchangeAreaId, laneId, truckId);

		// The work instruction and visit details are loaded again here, because the entities read
		// in the first bracket belong to a session that has ended.
		startHibernateWithAscUser();
		try {
			WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
			TruckVisitDetails truckVisitDetails = AscTestUtils.getTvDetails(wiTvGkey);

			LocPosition tpPosition;
			try {
				// The transfer point is a yard position on the exchange lane, sized by the unit's
				// basic length. A BizViolation raised while building it is rethrown unchecked.
				tpPosition = LocPosition.createYardPosition(workInstruction.getWiUyv().getUyvYard(), laneId, "",
						workInstruction.getWiUfv().getBasicLength(), true);
			} catch (BizViolation inBizViolation) {
				throw BizFailure.wrap(inBizViolation);
			}

			if (inMove.isInboundMove() || inMove.isOutboundMove()) {
				LocPosition locPosition = null;
				boolean isValidPos = false;
				// An inbound unit counts as placed when its last known position equals the
				// transfer point, or when it is a truck position in the exchange lane. An outbound
				// move is checked through the work instruction's position, and only an exact match
				// counts.
				if (inMove.isInboundMove()) {
					//For inbound the position should tp position or truck (AGV) has changed his position.
					locPosition = workInstruction.getWiUfv().getUfvLastKnownPosition();
					isValidPos = tpPosition.isSamePosition(locPosition) || locPosition.isTruckPositionInExchangeLane();
				} else if (inMove.isOutboundMove()) {
					//For outbound the position should tp position
					locPosition = workInstruction.getWiPosition();
					isValidPos = tpPosition.isSamePosition(locPosition);
				}
				assertTrue("The position is not the transfer point position", isValidPos);
			} else {
				fail("This API can only be called for the inbound and out bound moves");
			}

			// After the advance, the lane must have an in-lane time and no cleared time, and the
			// work instruction's EC state must be IMMINENT_MOVE.
			assertNotNull("The lane in lane time is null", truckVisitDetails.getTvdtlsExchangeLane().getLaneInLaneTime());
			assertNull("The lane clear lane time is not null", truckVisitDetails.getTvdtlsExchangeLane().getLaneClearedTime());
			// Check the Ec State
			assertEquals("The Ec state for the WI is not IMMINENT_MOVE", WiEcStateEnum.IMMINENT_MOVE, workInstruction.getWiEcStateFetch());
			LOGGER.info("TVDTLS: After Advancing work instruction for asc road move to Exchange lane from Yard: " + truckVisitDetails + " gkey =[" +
					truckVisitDetails.getCvdGkey() + " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "] and exchangeLane =[" +
					truckVisitDetails.getTvdtlsExchangeLane() + "]");
			LOGGER.info("WI: After Advancing work instruction for asc road move to Exchange lane from Yard: " + workInstruction + " fromPosition =[" +
					workInstruction.getWiFromPosition() + "] and toPosition =[" + workInstruction.getWiToPosition() + "]");

		} finally {
			endHibernate();
		}
	}

	/**
	 * Purges using the fragment from getTestBlockNameFragement, which subclasses may override.
	 */
	public final void purgeTestBlocks() throws BizViolation {
		purgeTestBlocks(getTestBlockNameFragement());
	}

	/**
	 * Used as a name fragment: blocks, CHEs, units and powers whose names contain it are purged.
	 * The default XY is also the pattern findIdleAht matches.
	 */
	public String getTestBlockNameFragement() {
		return "XY";
	}

	public String getBinModelCode() {
		return BIN_MODEL_CODE;
	}

	/**
	 * Works in three phases. The first session collects the matching blocks and their owning
	 * yards. Each block is then purged in a session for its own yard's admin user. Finally a
	 * session at cpx11 clears the EC events, alarms, work instructions and drive instructions, and
	 * the remaining units and powers with the fragment.
	 */
	public final void purgeTestBlocks(String inNameFragment) throws BizViolation {
		final String nameFragment = inNameFragment;
		LOGGER.info("entering purgeTestBlocks() for all block names containing: " + nameFragment);

		// The two lists are kept index-aligned: entry i of yardGkeys is the yard that owns the
		// block at entry i of blockGkeys.
		final List<Serializable> blockGkeys = new ArrayList<Serializable>();
		final List<Serializable> yardGkeys = new ArrayList<Serializable>();
		startHibernateWithAscUser();
		try {
			List<StackBlock> stackBlocks = AscTestUtils.getAllAscBlocksContaining(nameFragment);
			for (StackBlock block : stackBlocks) {
				// The block's parent bin is downcast to YardBinModel to reach the owning yard,
				// because each block must be purged as the admin user of that yard.
				YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(block.getAbnParentBin(), YardBinModel.class);
				Yard yard = yardBinModel.getYrdmdlOwningYard();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("...block will be purged: " + block.getAbnName() + " [gkey=" + block.getAbnGkey() + "][yard=" + yard.getYrdName() + "]");
				}
				blockGkeys.add(block.getAbnGkey());
				yardGkeys.add(yard.getYrdGkey());
			}
			// Decking history is cleared once for all blocks, inside the collecting session.
			InventoryTestUtils.purgeAllDeckingHistoryRecords();
		} finally {
			endHibernate();
		}

		for (int i = 0; i < blockGkeys.size(); i++) {
			Serializable blockGkey = blockGkeys.get(i);
			Serializable yardGkey = yardGkeys.get(i);

			// A new session per block, so work for one block is not mixed with another's. Truck
			// transactions are cancelled before the CHEs, block and units are removed.
			startHibernateWithUser(getAdminUserContextForYard(yardGkey));
			try {
				AscTestUtils.cancelAllTruckTransactions();
				AscTestUtils.purgeChesWithNamesLike(nameFragment);
				AscTestUtils.purgeSingleBlock(blockGkey);
				AscTestUtils.purgeUnitsWithNameLike(nameFragment);
			} finally {
				endHibernate();
			}
		}

		startHibernateAtCpx11();
		try {
			ControlTestUtils.purgeAllEcEvents();
			ControlTestUtils.purgeAllServiceEventsAndAlarms();
			ControlTestUtils.purgeAllWorkInstructions();
			ControlTestUtils.purgeAllDriveInstructions();
			AscTestUtils.purgeUnitsWithNameLike(nameFragment);
			AscTestUtils.purgePowsWithNamesLike(nameFragment);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Writes every imminent-dispatch model file in the order AscTestUtils lists them. It returns
	 * one block gkey per file, in that same order.
	 */
	public final List<Serializable> loadMultipleAscBlocks() throws Exception {
		List<Serializable> blocks = new ArrayList<Serializable>();
		for (String filepath : AscTestUtils.getImminentDispatchFilepaths()) {
			IAscModel model = AscTestUtils.readImminentDispatchModel(filepath);
			blocks.add(writeModelToDatabase(model));
		}
		return blocks;
	}

	/**
	 * The configuration override is stored on the context. AscSchedulerCallable later reads the
	 * output path and the search time limit from it.
	 */
	protected AscSchedulerSolveContext createSolveContext(
			Serializable inBlockGkey,
			IAscConfigurationProvider inConfigProvider
	) {
		final AscSchedulerSolveContext solveContext;
		solveContext = new AscSchedulerSolveContext(inBlockGkey);
		solveContext.setConfigProviderOverride(inConfigProvider);
		return solveContext;
	}

	/**
	 * Loads the Groovy data provider at the path and initialises it against the block, running the
	 * initialisation inside an ASC-user session. The provider is returned already initialised, so
	 * callers can read its problem snapshot straight away.
	 */
	private AbstractAscDataProvider runDataProvider(
			final Serializable inBlockGkey,
			final IAscConfigurationProvider inConfigProvider,
			String inFilepath
	) throws Exception {

		// The live data cache is rebuilt before the provider runs, so the provider reads positions
		// that are current.
		BaseAscDataTestCase.setUpLiveDataCache((Long) getYardGkey());

		final AbstractAscDataProvider dataProvider = (AbstractAscDataProvider) AscTestUtils.loadGroovyAt(inFilepath);
		final AscSchedulerSolveContext solveContext = createSolveContext(inBlockGkey, inConfigProvider);

		LOGGER.debug("running data provider at: " + inFilepath);

		startHibernateWithAscUser();
		try {
			// Elapsed nanoseconds are divided by 1000 × 1000 to log milliseconds. For example,
			// 2,500,000,000 ns logs as 2500 ms.
			final long mark = System.nanoTime();
			dataProvider.initialize(inConfigProvider, solveContext);
			final long elapsed = System.nanoTime() - mark;
			LOGGER.debug("data provider elapsed time: " + (elapsed / (1000L * 1000L)) + " ms");
		} finally {
			endHibernate();
		}

		return dataProvider;
	}

	/**
	 * This method and setTtSeqForRearLoadingSecond write the two values of the same EC parameter
	 * through ArgoTestUtil, each in its own session. Whichever is called last wins.
	 */
	protected void setTtSeqForRearLoadingFirst() {
		startHibernateWithAscUser();
		try {
			ArgoTestUtil.setTRKSSQEcParameter("1");
		} finally {
			endHibernate();
		}
	}

	protected void setTtSeqForRearLoadingSecond() {
		startHibernateWithAscUser();
		try {
			ArgoTestUtil.setTRKSSQEcParameter("0");
		} finally {
			endHibernate();
		}
	}

	/**
	 * This method and setAsDeCoupledOperations create or update the decoupled-operations EC
	 * parameter, passing false here and true there.
	 */
	protected void setAsCoupledOperations() {
		startHibernateWithAscUser();
		try {
			ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
		} finally {
			endHibernate();
		}
	}

	protected void setAsDeCoupledOperations() {
		startHibernateWithAscUser();
		try {
			ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Wraps the default Ascid provider and turns off revision, prepositioning, housekeeping, work
	 * queue sequencing, TZ lane priority and time-based precedence constraints. This keeps solves
	 * small and repeatable. The Double time limit is truncated with intValue, so 15.0 becomes 15
	 * seconds.
	 */
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		AscTestConfigurationProvider configProvider;
		configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
		configProvider.setSearchEngineTimeLimit(ASCID_ILOG_TIME_LIMIT.intValue());
		configProvider.setSearchEngineNumWorkerThreads(ASC_ILOG_NUM_WORKERS);
		configProvider.setRevisionMinWorkload(0);
		configProvider.setRevisionEnabled(false);
		configProvider.setPrepositionEnabled(false);
		configProvider.setHousekeepingEnabled(false);
		configProvider.setWorkQueueSequenceEnforced(false);
		// The che finder, work queue priority, TZ lane priority and precedence tree are used
		// without a null check, so the default provider must contain them. Only the target-time
		// component is treated as optional.
		configProvider.findComponent(AscCheFinderComponent.class).setExcludeCheFromDifferentBlock(false);
		configProvider.findComponent(WorkQueuePriorityComponent.class).setLoadWiThresholdNbr(0);
		if (configProvider.findComponent(AscTargetTimeComponent.class) != null) {
			configProvider.findComponent(AscTargetTimeComponent.class).setInboundDirectInterchangeOffset(0);
			configProvider.findComponent(AscTargetTimeComponent.class).setYardMoveOffset(0);
			configProvider.findComponent(AscTargetTimeComponent.class).setInboundReeferYardMoveOffset(0);
		}
		configProvider.findComponent(TZLanePriorityComponent.class).setTZLanePriorityComponentEnabled(false);
		configProvider.findCalculator(AscMovePrecedenceTree.class).setTimeBasedConstraintsEnabled(false);
		// Adds the AscCandidateMoveTestComponent to the model reader components of the
		// configuration.
		configProvider.addModelReaderComponent(new AscCandidateMoveTestComponent());

		// Results go under build/testresults/<test name>. AscSchedulerCallable.saveResults writes
		// there only when this provider is the solve context's override.
		final String outputPath = "build/testresults/" + getTestName();
		configProvider.setOutputPath(outputPath, true);
		return configProvider;
	}

	/**
	 * Applies fewer overrides than the Ascid configuration: housekeeping off, time limit, worker
	 * count, minimum revision workload of 0, time-based constraints off, and the candidate-move
	 * test component.
	 */
	protected AscTestConfigurationProvider getCarmgConfigProvider() {
		AscTestConfigurationProvider configProvider;
		configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultCarmgConfigProvider());
		configProvider.setHousekeepingEnabled(false);
		configProvider.setSearchEngineTimeLimit(CARMG_ILOG_TIME_LIMIT.intValue());
		configProvider.setSearchEngineNumWorkerThreads(CARMG_ILOG_NUM_WORKERS);
		configProvider.setRevisionMinWorkload(0);
		configProvider.findCalculator(AscMovePrecedenceTree.class).setTimeBasedConstraintsEnabled(false);
		configProvider.addModelReaderComponent(new AscCandidateMoveTestComponent());

		final String outputPath = "build/testresults/" + getTestName();
		configProvider.setOutputPath(outputPath, true);
		return configProvider;
	}

	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return readAscidModelFromDatabase(inBlockGkey, getAscidConfigProvider());
	}

	/**
	 * Each read runs the data provider, checks the processed problem snapshot with
	 * AscProblemSnapshotAssertions, and then returns the original model. Use the snapshot variant
	 * when the calculators are also needed.
	 */
	public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, ASCID_DATA_PROVIDER_PATH);
		new AscProblemSnapshotAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalModel();
	}

	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
		return readAscidSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
	}

	public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, ASCID_DATA_PROVIDER_PATH);
		new AscProblemSnapshotAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalSnapshot();
	}

	/**
	 * Runs the solve on the calling thread through AscSchedulerCallable with the ASC_IDR_SCHEDULER
	 * type. It blocks until the solver finishes.
	 */
	@NotNull
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
		return runAscidSchedulerWithSolveContext(createSolveContext(inBlockGkey, getAscidConfigProvider()));
	}

	@NotNull
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return runAscidSchedulerWithSolveContext(createSolveContext(inBlockGkey, inConfigProvider));
	}

	@NotNull
	public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return new AscSchedulerCallable(getUserContext(), inSolveContext).call();
	}

	/**
	 * A search limit of 60 seconds raises the callable's allowed elapsed time to 300 + 60 = 360
	 * seconds.
	 */
	public AscSchedulerTestResults runCarmgSchedulerFor60Seconds(@NotNull final Long inBlockGkey) throws Exception {
		AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
		configProvider.setSearchEngineTimeLimit(60);
		return runCarmgScheduler(inBlockGkey, configProvider);
	}

	public AscSchedulerTestResults runCarmgScheduler(Serializable inBlockGkey) throws Exception {
		return runCarmgScheduler(inBlockGkey, getCarmgConfigProvider());
	}

	public AscSchedulerTestResults runCarmgScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return runCarmgSchedulerWithSolveContext(createSolveContext(inBlockGkey, inConfigProvider));
	}

	/**
	 * Same as the Ascid path but with the CARMG_SCHEDULER problem type, which also selects the
	 * Carmg results writer in saveResults.
	 */
	public AscSchedulerTestResults runCarmgSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return (new AscSchedulerCallable(getUserContext(), inSolveContext, ControlProblemTypeEnum.CARMG_SCHEDULER)).call();
	}

	public IAscProblemSnapshot readCarmgSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
		return readCarmgSnapshotFromDatabase(inBlockGkey, getCarmgConfigProvider());
	}

	/**
	 * The Carmg reads run the model assertions on the processed snapshot's model and then the
	 * calculator assertions on the whole snapshot.
	 */
	public IAscProblemSnapshot readCarmgSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, CARMG_DATA_PROVIDER_PATH);
		new CarmgModelAssertions(dataProvider.getProblemSnapshot().getModel()).doAssert();
		new CarmgCalculatorAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalSnapshot();
	}

	public IAscModel readCarmgModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, CARMG_DATA_PROVIDER_PATH);
		new CarmgModelAssertions(dataProvider.getProblemSnapshot().getModel()).doAssert();
		new CarmgCalculatorAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalModel();
	}

	public IAscModel readCarmgModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return readCarmgModelFromDatabase(inBlockGkey, getCarmgConfigProvider());
	}

	/**
	 * The short-term (ASC_ST_SCHEDULER) test configuration: the AscstSchedulerConfigProvider extension, set up with
	 * the settings that the Ascid and Carmg test configurations share.
	 */
	protected AscTestConfigurationProvider getAscstConfigProvider() {
		return createAscTestConfigProvider(ASCST_CONFIG_PROVIDER);
	}

	/**
	 * The grand-model (ASC_GM_SCHEDULER) test configuration: the AscgmSchedulerConfigProvider extension, set up
	 * with the settings that the Ascid and Carmg test configurations share.
	 */
	protected AscTestConfigurationProvider getAscgmConfigProvider() {
		return createAscTestConfigProvider(ASCGM_CONFIG_PROVIDER);
	}

	/**
	 * Loads the backing configuration provider from the Groovy script. A load failure is logged
	 * and rethrown as a BizFailure. The shared test settings are then applied on top, with the
	 * Ascid search time limit and worker count.
	 */
	private AscTestConfigurationProvider createAscTestConfigProvider(@NotNull String inConfigProviderPath) {
		final IAscConfigurationProvider backing;
		try {
			backing = AscTestUtils.loadGroovyAt(inConfigProviderPath);
		} catch (Exception e) {
			LOGGER.error("failed to load " + inConfigProviderPath, e);
			throw BizFailure.wrap(e);
		}
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(backing);
		configProvider.setHousekeepingEnabled(false);
		configProvider.setSearchEngineTimeLimit(ASCID_ILOG_TIME_LIMIT.intValue());
		configProvider.setSearchEngineNumWorkerThreads(ASC_ILOG_NUM_WORKERS);
		configProvider.setRevisionMinWorkload(0);
		configProvider.findCalculator(AscMovePrecedenceTree.class).setTimeBasedConstraintsEnabled(false);
		configProvider.addModelReaderComponent(new AscCandidateMoveTestComponent());

		final String outputPath = "build/testresults/" + getTestName();
		configProvider.setOutputPath(outputPath, true);
		return configProvider;
	}

	/**
	 * Reads the short-term model of the block from the database with the short-term test configuration.
	 */
	public IAscModel readAscstModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return readAscstModelFromDatabase(inBlockGkey, getAscstConfigProvider());
	}

	/**
	 * Reads the short-term model of the block from the database with the given configuration.
	 */
	public IAscModel readAscstModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, ASCGM_DATA_PROVIDER_PATH);
		new AscProblemSnapshotAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalModel();
	}

	/**
	 * Reads the short-term snapshot of the block from the database with the given configuration.
	 */
	public IAscProblemSnapshot readAscstSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, ASCGM_DATA_PROVIDER_PATH);
		new AscProblemSnapshotAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalSnapshot();
	}

	/**
	 * Runs the short-term scheduler for the block with the short-term test configuration.
	 */
	@NotNull
	public AscSchedulerTestResults runAscstScheduler(Serializable inBlockGkey) throws Exception {
		return runAscstSchedulerWithSolveContext(createSolveContext(inBlockGkey, getAscstConfigProvider()));
	}

	/**
	 * Runs the short-term scheduler for the block with the given configuration.
	 */
	@NotNull
	public AscSchedulerTestResults runAscstScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return runAscstSchedulerWithSolveContext(createSolveContext(inBlockGkey, inConfigProvider));
	}

	/**
	 * Runs the ASC_ST_SCHEDULER problem type with the solve context.
	 */
	@NotNull
	public AscSchedulerTestResults runAscstSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return new AscSchedulerCallable(getUserContext(), inSolveContext, ControlProblemTypeEnum.ASC_ST_SCHEDULER).call();
	}

	/**
	 * Reads the grand model of the block from the database with the grand-model test configuration.
	 */
	public IAscModel readAscgmModelFromDatabase(Serializable inBlockGkey) throws Exception {
		return readAscgmModelFromDatabase(inBlockGkey, getAscgmConfigProvider());
	}

	/**
	 * Reads the grand model of the block from the database with the given configuration.
	 */
	public IAscModel readAscgmModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, ASCGM_DATA_PROVIDER_PATH);
		new AscProblemSnapshotAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalModel();
	}

	/**
	 * Reads the grand-model snapshot of the block from the database with the given configuration.
	 */
	public IAscProblemSnapshot readAscgmSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		AbstractAscDataProvider dataProvider = runDataProvider(inBlockGkey, inConfigProvider, ASCGM_DATA_PROVIDER_PATH);
		new AscProblemSnapshotAssertions(dataProvider.getProblemSnapshot()).doAssert();
		return dataProvider.getOriginalSnapshot();
	}

	/**
	 * Runs the grand-model scheduler for the block with the grand-model test configuration.
	 */
	@NotNull
	public AscSchedulerTestResults runAscgmScheduler(Serializable inBlockGkey) throws Exception {
		return runAscgmSchedulerWithSolveContext(createSolveContext(inBlockGkey, getAscgmConfigProvider()));
	}

	/**
	 * Runs the grand-model scheduler for the block with the given configuration.
	 */
	@NotNull
	public AscSchedulerTestResults runAscgmScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
		return runAscgmSchedulerWithSolveContext(createSolveContext(inBlockGkey, inConfigProvider));
	}

	/**
	 * Runs the ASC_GM_SCHEDULER problem type with the solve context.
	 */
	@NotNull
	public AscSchedulerTestResults runAscgmSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
		return new AscSchedulerCallable(getUserContext(), inSolveContext, ControlProblemTypeEnum.ASC_GM_SCHEDULER).call();
	}

	/**
	 * Runs one scheduler solve and waits for it, then saves the results and checks that the solve
	 * finished within the allowed time. Only the configuration override held by the solve context
	 * affects where results are saved and how long the solve may take.
	 */
	public static class AscSchedulerCallable implements Callable<AscSchedulerTestResults> {

		/**
		 * False by default, so call() rebuilds the live data cache before solving. Set it to true
		 * when the cache has just been rebuilt.
		 */
		private boolean _cacheRebuildDisabled;
		private final UserContext _yardContext;
		private final Serializable _blockGkey;
		private final AscSchedulerSolveContext _solveContext;
		private final ControlProblemTypeEnum _problemTypeEnum;

		/**
		 * Defaults to the ASC_IDR_SCHEDULER problem type.
		 */
		public AscSchedulerCallable(UserContext inYardContext, AscSchedulerSolveContext inSolveContext) {
			this(inYardContext, inSolveContext, ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
		}

		public AscSchedulerCallable(UserContext inYardContext, AscSchedulerSolveContext inSolveContext, ControlProblemTypeEnum inProblemTypeEnum) {
			_yardContext = inYardContext;
			// The block gkey is taken from the solve context, so the two always refer to the same
			// block.
			_blockGkey = inSolveContext.getBlockGkey();
			_solveContext = inSolveContext;
			_problemTypeEnum = inProblemTypeEnum;
		}

		private boolean hasConfigProviderOverride() {
			return _solveContext.getConfigProviderOverride() != null;
		}

		public void setCacheRebuildDisabled(boolean inCacheRebuildDisabled) {
			_cacheRebuildDisabled = inCacheRebuildDisabled;
		}

		/**
		 * Builds a solver client, from the database definition or, when the Rise property is set,
		 * from the Ascid scripts. It attaches the listeners of the results object, starts the
		 * client and waits for the status event. After that it saves the results and then checks
		 * the elapsed time.
		 */
		@Override
		public AscSchedulerTestResults call() throws Exception {
			if (!_cacheRebuildDisabled) {
				BaseAscDataTestCase.setUpLiveDataCache((Long) ContextHelper.getYardKey(_yardContext));
			}
			LOGGER.info("prepare to run solver for block: " + _blockGkey);
			final AscSchedulerTestResults results = new AscSchedulerTestResults(_yardContext, _blockGkey, _problemTypeEnum);
			IProblemSolverClient client;
			// Boolean.getBoolean is true only when the system property com.talbero.useRiseStrategy
			// is set to true, ignoring case.
			if (Boolean.getBoolean(USE_RISE_SOLVE_STRATEGY)) {
				LogUtils.forceLogAtInfo(LOGGER, "Using Rise solve strategy for Asc scheduler");
				client = buildAscSchedulerSolverWithRiseStrategy(_yardContext, _solveContext);
			} else {
				client = IProblemSolver.newBuilderFromDatabase(_yardContext, _problemTypeEnum.getName(), _solveContext).buildClient();
			}

			// Listeners are attached before start() so that events raised early in the solve are
			// not missed.
			results.attachListeners(client);
			client.start();

			LOGGER.info("this thread will now wait indefinitely for the results of the solver");
			final long mark = System.currentTimeMillis();
			try {
				ISolveStatusEvent e = client.get();
				results.setSolveStatusEvent(e);
			} catch (InterruptedException e) {
				LOGGER.info("thread interrupted while waiting for ASC scheduler", e);
				client.cancel(true);
				Thread.currentThread().interrupt();
				throw e;
			}
			// Whole seconds are taken by integer division, so 315,999 ms counts as 315 s.
			final long elapsedSeconds = (System.currentTimeMillis() - mark) / 1000L;
			LOGGER.info("solver has completed, this thread will resume, elapsed seconds: " + elapsedSeconds);
			// Results are saved before the timeout check, so they are written even when the check
			// then throws.
			saveResults(results);
			// For example, a 15-second search limit allows 300 + 15 = 315 s. Without a
			// configuration override the limit is 120, which allows 420 s.
			final int allowedSeconds = ASC_SCHEDULER_TIMEOUT + getSearchEngineTimeLimit();
			if (elapsedSeconds > allowedSeconds) {
				throw new IllegalStateException("ASC Scheduler should have finished in under " + allowedSeconds + " seconds, elapsed time = " + elapsedSeconds + "s");
			}
			return results;
		}

		/**
		 * Writes nothing when there is no output path. Only the ASC_IDR and CARMG problem types
		 * have a writer. A successful solve writes the full results. A failed one writes only the
		 * original snapshot, and only if there is one.
		 */
		protected void saveResults(AscSchedulerTestResults inResults) {
			String outputPath = getOutputPathMaybeNull();
			if (outputPath == null || outputPath.isEmpty()) {
				LOGGER.info("no output path was specified");
			} else {
				File dir = new File(outputPath);
				LOGGER.info("saving the results to directory: " + dir);
				if (ControlProblemTypeEnum.ASC_IDR_SCHEDULER.equals(_problemTypeEnum)) {
					if (inResults.getSolveStatusEvent().isSuccess()) {
						new AscidResultsDirectoryWriter(dir, inResults).writeResults();
					} else if (inResults.getOriginalSnapshot() != null) {
						new AscidResultsDirectoryWriter(dir, inResults.getOriginalSnapshot()).writeResults();
					}
				}
				if (ControlProblemTypeEnum.CARMG_SCHEDULER.equals(_problemTypeEnum)) {
					if (inResults.getSolveStatusEvent().isSuccess()) {
						new CarmgResultsDirectoryWriter(dir, inResults).writeResults();
					} else if (inResults.getOriginalSnapshot() != null) {
						new CarmgResultsDirectoryWriter(dir, inResults.getOriginalSnapshot()).writeResults();
					}
				}
			}
		}

		/**
		 * Null when the solve context has no configuration override.
		 */
		protected String getOutputPathMaybeNull() {
			return hasConfigProviderOverride() ? _solveContext.getConfigProviderOverride().getOutputPath() : null;
		}

		/**
		 * Falls back to 120 seconds when the solve context has no configuration override.
		 */
		protected int getSearchEngineTimeLimit() {
			return hasConfigProviderOverride() ? _solveContext.getConfigProviderOverride().getSearchEngineTimeLimitSeconds() : 120;
		}

	}

	/**
	 * Builds an ASC_IDR_SCHEDULER client from the Ascid data provider, Rise solve strategy and
	 * status handler scripts named by the class constants.
	 */
	private static IProblemSolverClient buildAscSchedulerSolverWithRiseStrategy(
			@NotNull UserContext inUserContext,
			@NotNull AscSchedulerSolveContext inSolveContext
	) {
		return IProblemSolver.newBuilder().
				setSolveContext(inSolveContext).
				setUserContext(inUserContext).
				setProblemType(ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId()).
				setDataProviderFromPath(BaseAscDataTestCase.ASCID_DATA_PROVIDER_PATH).
				setSolveStrategyFromPath(BaseAscDataTestCase.ASCID_RISE_SOLVE_STRATEGY).
				setStatusHandlerFromPath(BaseAscDataTestCase.ASCID_SOLVE_STATUS).
				buildClient();
	}

	/**
	 * Always the admin context for the yard stored by setYardAndUserContext. It is null-keyed
	 * until that method has run.
	 */
	public final UserContext getUserContext() {
		return getAdminUserContextForYard(_yardGkey);
	}

	@Override
	public synchronized UserContext getAdminUserContextForYard(Serializable inYrdGkey) {
		return super.getAdminUserContextForYard(inYrdGkey);
	}

	public final Serializable getYardGkey() {
		return _yardGkey;
	}

	/**
	 * The yard gkey is stored first because addRequiredEquipTypes opens its session with
	 * getUserContext, which reads the gkey.
	 */
	public final void setYardAndUserContext(Serializable inYardGkey) {
		_yardGkey = inYardGkey;
		addRequiredEquipTypes();
	}

	public void startHibernateWithAscUser() {
		startHibernateWithUser(getUserContext());
	}

	/**
	 * Reads the file, writes its block, solves with the default Ascid configuration and asserts
	 * success. Results are saved by the callable when its configuration has an output path.
	 */
	protected AscSchedulerTestResults runModelAndSaveResults(String inFilepath) throws Exception {
		IAscModel model = AscTestUtils.readImminentDispatchModel(inFilepath);
		Serializable blockGkey = writeModelToDatabase(model);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		return results;
	}

	protected AscSchedulerTestResults runCarmgModelAndSaveResults(@NotNull String inFilePath) throws Exception {
		return runCarmgModelAndSaveResults(inFilePath, getCarmgConfigProvider());
	}

	protected AscSchedulerTestResults runCarmgModelAndSaveResults(@NotNull String inFilePath, @NotNull IAscConfigurationProvider inConfigProvider) throws Exception {
		IAscModel model = AscTestUtils.readImminentDispatchModel(inFilePath);
		Serializable blockGkey = writeModelToDatabase(model);

		AscSchedulerTestResults results = runCarmgScheduler(blockGkey, inConfigProvider);
		results.assertSuccess();
		return results;
	}

	/**
	 * Finds or creates the equipment types the test models refer to. T20 is given ISO group TD and
	 * 4500 a length of 13716 mm.
	 */
	private void addRequiredEquipTypes() {
		startHibernateWithAscUser();
		EquipType.findOrCreateEquipType("2200");
		EquipType.findOrCreateEquipType("4400");
		EquipType.findOrCreateEquipType("21R0");

		EquipType t = EquipType.findOrCreateEquipType("T20");
		t.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);

		t = EquipType.findOrCreateEquipType("4500");
		t.setLengthMm(13716);
		endHibernate();
	}

	/**
	 * Counts the database moves of one block that have the given purpose, inside an ASC-user
	 * session.
	 */
	protected void assertAscMoveCountInDatabase(final int inExpectedCount, final WaMovePurposeEnum inEnum, final Serializable inBlockGkey) {
		startHibernateWithAscUser();
		try {
			List<AscMove> moves = findAscMovesInDatabase(inBlockGkey, inEnum);
			assertEquals("unexpected number of moves in database: " + inEnum, inExpectedCount, moves.size());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Static so that AscSchedulerCallable can call it without a test instance. The rebuild is
	 * timed and reported at INFO.
	 */
	protected static void setUpLiveDataCache(Long inYardKey) {
		CodeTimer codeTimer = new CodeTimer(LOGGER);
		YardTestUtils.rebuildLivePositionableCacheForYard(inYardKey);
		codeTimer.report(Level.INFO, "total duration to setup the live data cache: ", true);
	}

	/**
	 * Each move in the model must have had a work instruction gkey of type Long recorded when the
	 * model was written.
	 */
	protected static void assertWorkInstructionWrittenForEachMove(IAscModel inModel) {
		for (IAscMove move : inModel.getMoves()) {
			assertTrue("work instruction should be created for every move on Excel spreadsheet",
					move.containsOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY", Long.class));
		}
	}

	protected void assertAscMoveCountInDatabase(final int inExpectedCount, Serializable inBlockGkey) {
		startHibernateWithAscUser();
		try {
			Collection<AscMove> moves = getAscMoveManager().findMoves(inBlockGkey);
			assertEquals("unexpected number of moves in database", inExpectedCount, moves.size());
		} finally {
			endHibernate();
		}
	}

	protected void assertAscMoveCountInDatabase(final int inExpectedCount, final ControlAscTimeHorizonEnum inHorizon, Serializable inBlockGkey) {
		startHibernateWithAscUser();
		try {
			List<AscMove> moves = findAscMovesInDatabase(inBlockGkey, inHorizon);
			assertEquals("unexpected number of moves in database: " + inHorizon, inExpectedCount, moves.size());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Counts the model's moves whose time horizon equals the given one. A null model gives a count
	 * of 0 rather than an error.
	 */
	protected void assertAscMoveCountInModel(
			@NotNull final IAscModel inAscModel,
			@NotNull final ControlAscTimeHorizonEnum inHorizon,
			final int inExpectedCount
	) {
		int actualMoveCount = 0;
		if (inAscModel != null) {
			for (IAscMove move : inAscModel.getMoves()) {
				if (inHorizon.equals(move.getTimeHorizon())) {
					actualMoveCount++;
				}
			}
		}
		assertEquals("unexpected number of moves in AscModel for time horizon: " + inHorizon, inExpectedCount, actualMoveCount);
	}

	protected void assertPromotedAscMoveCountInDatabase(final int inExpectedCount, @NotNull final Serializable inBlockGkey) {
		startHibernateWithAscUser();
		try {
			List<AscMove> moves = findPromotedAscMovesInDatabase(inBlockGkey);
			assertEquals("unexpected number of promoted moves in database: ", inExpectedCount, moves.size());
		} finally {
			endHibernate();
		}
	}

	/**
	 * TimeUnit.convert truncates toward zero, so a gap of 29,999 ms counts as 29 s and passes a 30
	 * s limit. A start before now gives a negative gap, which always passes.
	 */
	protected void assertMoveStartsWithinThreshold(
			@NotNull final IAscMove inMove,
			@NotNull final Date inNow,
			final int inTimeLimitInSeconds
	) {
		final long diffInMillis = inMove.getStartTime().getTime() - inNow.getTime();
		final long diffInSeconds = TimeUnit.SECONDS.convert(diffInMillis, TimeUnit.MILLISECONDS);
		assertTrue("The start time [" + inMove.getStartTime() + "] for " + inMove +
				" doesn't begin within " + inTimeLimitInSeconds + " seconds from " + inNow,
				diffInSeconds < inTimeLimitInSeconds
		);
	}

	/**
	 * Passes when at least one of the two moves starts within the limit. Both gaps are truncated
	 * to whole seconds, as in assertMoveStartsWithinThreshold.
	 */
	protected void assertEitherMoveStartsWithinThreshold(
			@NotNull final IAscMove inMove1,
			@NotNull final IAscMove inMove2,
			@NotNull final Date inNow,
			final int inTimeLimitInSeconds
	) {
		final long move1DiffInMillis = inMove1.getStartTime().getTime() - inNow.getTime();
		final long move1DiffInSeconds = TimeUnit.SECONDS.convert(move1DiffInMillis, TimeUnit.MILLISECONDS);
		final long move2DiffInMillis = inMove2.getStartTime().getTime() - inNow.getTime();
		final long move2DiffInSeconds = TimeUnit.SECONDS.convert(move2DiffInMillis, TimeUnit.MILLISECONDS);
		assertTrue("The start time for " + inMove1 + " or " + inMove2 +
				" doesn't begin within " + inTimeLimitInSeconds + " seconds from " + inNow,
				move1DiffInSeconds < inTimeLimitInSeconds || move2DiffInSeconds < inTimeLimitInSeconds
		);
	}

	protected void assertNoTwinLiftAscMoveFields(IAscMove inAscMove) {
		assertNoTwinLiftAscMoveFields(inAscMove.getMoveGkey());
	}

	protected void assertNoTwinLiftAscMoveFields(Long inAscMoveGkey) {
		assertNoTwinLiftAscMoveFields(inAscMoveGkey, false);
	}

	protected void assertTwinLiftAscMoveFields(IAscMove inAscMove) {
		assertTwinLiftAscMoveFields(inAscMove.getMoveGkey());
	}

	protected void assertTwinLiftAscMoveFields(Long inAscMoveGkey) {
		assertTwinLiftAscMoveFields(inAscMoveGkey, false);
	}

	/**
	 * Checks that the AscMove has the twin container id, UFV gkey and origin and destination
	 * stacks. The twin work instruction gkey is checked only when the flag asks for it.
	 */
	protected void assertTwinLiftAscMoveFields(final Long inAscMoveGkey, final boolean inExpectTwinWiGkeySetInAscMove) {
		sessionForYard1111().invokeRunnable(() -> {
			final AscMove ascMove = AscMove.get(inAscMoveGkey);
			assertNotNull(ascMove);
			assertNotNull("AscMove should have twin unit id ", ascMove.getAscmoveTwinLiftContainerId());
			assertNotNull("AscMove should have twin ufv gkey ", ascMove.getAscmoveTwinLiftUfvGkey());
			assertNotNull("AscMove should have twin unit Origin gkey ", ascMove.getAscmoveTwinLiftOrigYardStackGkey());
			assertNotNull("AscMove should have twin unit desitination gkey ", ascMove.getAscmoveTwinLiftDestYardStackGkey());
			if (inExpectTwinWiGkeySetInAscMove) {
				assertNotNull("AscMove should have twin wi gkey ", ascMove.getAscmoveTwinLiftWiGkey());
			}
		}).throwIfError();
	}

	protected void assertNoTwinLiftAscMoveFields(final Long inAscMoveGkey, final boolean inExpectTwinWiGkeySetInAscMove) {
		sessionForYard1111().invokeRunnable(() -> {
			final AscMove ascMove = AscMove.get(inAscMoveGkey);
			assertNotNull(ascMove);
			assertNull("AscMove should not have twin unit id ", ascMove.getAscmoveTwinLiftContainerId());
			assertNull("AscMove should not have twin ufv gkey ", ascMove.getAscmoveTwinLiftUfvGkey());
			assertNull("AscMove should not have twin unit Origin gkey ", ascMove.getAscmoveTwinLiftOrigYardStackGkey());
			assertNull("AscMove should not have twin unit desitination gkey ", ascMove.getAscmoveTwinLiftDestYardStackGkey());
			if (inExpectTwinWiGkeySetInAscMove) {
				assertNull("AscMove should not have twin wi gkey ", ascMove.getAscmoveTwinLiftWiGkey());
			}
		}).throwIfError();
	}

	/**
	 * Scans the block's moves in the order the manager returns them and takes the first whose UFV
	 * primary equipment id equals the container id. It returns null when none matches. It opens no
	 * session, so callers must already hold one.
	 */
	@Nullable
	public AscMove findMoveForContainer(String inContainerId, Serializable inBlockGkey) {
		AscMove foundMove = null;
		Collection<AscMove> moves = getAscMoveManager().findMoves(inBlockGkey);
		for (AscMove move : moves) {
			UnitFacilityVisit ufv = move.getUfv();
			if (ufv != null && ufv.getPrimaryEqId() != null && ufv.getPrimaryEqId().equals(inContainerId)) {
				foundMove = move;
				break;
			}
		}
		return foundMove;
	}

	/**
	 * These three queries open no session of their own, so callers run them inside a bracket, as
	 * the assertion helpers do.
	 */
	protected static List<AscMove> findAscMovesInDatabase(Serializable inBlockGkey, WaMovePurposeEnum inEnum) {
		DomainQuery dq = QueryUtils.createDomainQuery(AscMove.class.getSimpleName());
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, inEnum));
		return (HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
	}

	protected static List<AscMove> findAscMovesInDatabase(Serializable inBlockGkey, ControlAscTimeHorizonEnum inHorizon) {
		DomainQuery dq = QueryUtils.createDomainQuery(AscMove.class.getSimpleName());
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_TIME_HORIZON, inHorizon));
		return (HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
	}

	protected static List<AscMove> findPromotedAscMovesInDatabase(Serializable inBlockGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery(AscMove.class.getSimpleName());
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));
		dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PROMOTED, true));
		return (HibernateApi.getInstance().findEntitiesByDomainQuery(dq));
	}

	/**
	 * Counts the model's moves whose purpose equals the enum. A move with a null purpose never
	 * matches.
	 */
	protected static int countMoves(IAscModel inModel, WaMovePurposeEnum inEnum) {
		int count = 0;
		for (IAscMove m : inModel.getMoves()) {
			if (inEnum.equals(m.getMovePurpose())) {
				count++;
			}
		}
		return count;
	}

	protected static int countMoves(IAscModel inModel, Predicate<IAscMove> inPredicate) {
		return Iterables.size(Iterables.filter(inModel.getMoves(), inPredicate));
	}

	protected static IAscMoveManager getAscMoveManager() {
		return AscTestUtils.getAscMoveManager();
	}

	protected ISolveStatusEvent runCheDispatcher() throws Exception {
		return runCheDispatcher(new TestCheDispatchConfigurationProvider());
	}

	/**
	 * Rebuilds the live data cache, then runs the CHE dispatcher with a one-hour limit
	 * (TimeUnit.HOURS.toMillis(1) = 3,600,000 ms). A failed status fails the test.
	 */
	protected ISolveStatusEvent runCheDispatcher(ICheDispatchConfigurationProvider inConfigProvider) throws Exception {
		setUpLiveDataCache((Long) getYardGkey());

		ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getUserContext(),
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(),
				new DefaultCheDispatchSolveContext(inConfigProvider),
				TimeUnit.HOURS.toMillis(1)
		);
		if (solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}
		return solveStatusEvent;
	}

	/**
	 * The gkey must be a Long before the check runs in a session for yard 1111.
	 */
	protected void assertWaStatusForAscMove(final Serializable inAscMoveGkey, final WaStatusEnum inWaStatusEnum) {
		assertTrue("expected Long gkey, not: " + inAscMoveGkey, inAscMoveGkey instanceof Long);
		sessionForYard1111().invokeRunnable(
				() -> AscMoveAssertions.assertWaStatusForAscMove(inAscMoveGkey, inWaStatusEnum)
		).throwIfError();
	}

	/**
	 * A move whose create flags are absent is not checked. TRUE requires the matching new gkey
	 * property, and FALSE forbids it.
	 */
	protected static void assertWorkInstructionsAndAscMovesAreWrittenAsRequested(IAscModel inExcelModel) {
		for (IAscMove move : inExcelModel.getMoves()) {
			if (Boolean.TRUE.equals(move.getOptionalProperty("CREATE_WORK_INSTRUCTION_PROPERTY_KEY"))) {
				assertTrue("expected a WorkInstruction to be written to the database for: " + move,
						move.containsOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY", Serializable.class));
			}
			if (Boolean.FALSE.equals(move.getOptionalProperty("CREATE_WORK_INSTRUCTION_PROPERTY_KEY"))) {
				assertFalse("a WorkInstruction should not have been written to the database for: " + move,
						move.containsOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY", Serializable.class));
			}
			if (Boolean.TRUE.equals(move.getOptionalProperty("CREATE_MOVE_ENTITY_PROPERTY_KEY"))) {
				assertTrue("expected an AscMove to be written to the database for: " + move,
						move.containsOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY", Serializable.class));
			}
			if (Boolean.FALSE.equals(move.getOptionalProperty("CREATE_MOVE_ENTITY_PROPERTY_KEY"))) {
				assertFalse("an AscMove should not have been written to the database for: " + move,
						move.containsOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY", Serializable.class));
			}
		}
	}

	/**
	 * Both properties must be present as collections. The HashSet keeps one copy of a gkey found
	 * in both, so the result's size can be smaller than the sum of the two.
	 */
	protected static Collection<Serializable> getBlockedAndDeferredGkeys(IAscModel inModel) {
		Collection gkeys = new HashSet<>();
		assertTrue("model must contain BLOCKED_ASCMOVE_GKEYS_PROPERTY",
				inModel.containsOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY", Collection.class));
		assertTrue("model must contain DEFERRED_ASCMOVE_GKEYS_PROPERTY",
				inModel.containsOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY", Collection.class));
		gkeys.addAll((Collection) inModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY"));
		gkeys.addAll((Collection) inModel.getOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY"));
		return gkeys;
	}

	/**
	 * This adds the two counts and does not de-duplicate, unlike getBlockedAndDeferredGkeys. A
	 * move counted as both blocked and deferred adds 2.
	 */
	protected static void assertBlockedOrDeferredCount(int inExpected, IAscModel inModel) {
		assertTrue(inModel.containsOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY", Integer.class));
		assertTrue(inModel.containsOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY", Integer.class));
		int count = (Integer) inModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");
		count += (Integer) inModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
		assertEquals("unexpected number of moves that are either BLOCKED or DEFERRED", inExpected, count);
	}

	protected static void assertBlockedMoveCount(int inExpected, IAscModel inModel) {
		assertTrue(inModel.containsOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY", Integer.class));
		assertEquals("unexpected number of blocked moves", Integer.valueOf(inExpected), inModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY"));
	}

	protected static void assertDeferredMoveCount(int inExpected, IAscModel inModel) {
		assertTrue(inModel.containsOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY", Integer.class));
		assertEquals("unexpected number of deferred moves", Integer.valueOf(inExpected), inModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY"));
	}

	/**
	 * The unit must carry the UFV gkey recorded when the model was written. A planned yard-move
	 * work instruction to the slot is created on the XYASC yard queue with the estimated time. Its
	 * gkey is returned.
	 */
	protected Serializable planUnitTo(IAscUnit inUnit, String inSlot, Date inEstimatedMoveTime) {
		Serializable ufvGkey = (Serializable) inUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		assertNotNull("cannot locate ufv gkey for unit: " + inUnit, ufvGkey);
		startHibernateWithAscUser();
		try {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			assertNotNull("could not locate ufv with gkey: " + ufvGkey, ufv);
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("XYASC", WqTypeEnum.YARD);
			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()), wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, inSlot);
			wi.setEstimatedMoveTime(inEstimatedMoveTime);
			return wi.getWiGkey();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Matches active, automated, online, idle vehicles of the AHT kinds whose short name contains
	 * XY. It returns the first row the query gives, since no sort is set. It opens no session
	 * itself.
	 */
	protected Che findIdleAht() {
		DomainQuery cheDq = QueryUtils.createDomainQuery("Che")
				.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, Che.AHT_CHE_KINDS))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE)) // ignore manually driven agvs
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_JOB_STEP_STATE_ENUM, CheJobStepStateEnum.IDLE))
				.addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES))
				.addDqPredicate(PredicateFactory.like(ArgoField.CHE_SHORT_NAME, "%XY%"));
		cheDq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
		List<Che> ches = _hibernateApi.findEntitiesByDomainQuery(cheDq);
		assertFalse("cannot find any idle agvs", ches.isEmpty());
		LOGGER.debug("idle AGVs: " + ches);
		return ches.get(0);
	}

	/**
	 * Each status step runs in its own session and loads the work assignment again, so every
	 * handler sees what the previous step committed. The order is UNKNOWN to SENDING to SENT, then
	 * moving to lift, at the transfer zone unladen, and lifted.
	 */
	protected void advanceWorkAssignmentToLifted(final Serializable inWaGkey) throws Exception {
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			LOGGER.info("completeAscWaWithTaskHandlers() " + wa);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date transferPointEntryTime = Calendar.getInstance().getTime();
			_ascTasks.processAscAtTzUnladen(wa, transferPointEntryTime);
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date liftTime = Calendar.getInstance().getTime();
			_ascTasks.processAscContainerLifted(wa, null, null, liftTime);
		} finally {
			endHibernate();
		}
	}

	protected void completeAscWaWithTaskHandlers(final Serializable inWaGkey) throws Exception {
		completeAscWaWithTaskHandlers(inWaGkey, false);
	}

	/**
	 * After the lift, the ASC is reported laden at the transfer zone, and
	 * completeInProgressAscMove then lands the container and completes the order.
	 */
	protected void completeAscWaWithTaskHandlers(final Serializable inWaGkey, final boolean inIsTwinLiftAscMove) throws Exception {
		advanceWorkAssignmentToLifted(inWaGkey);

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date transferPointEntryTime = Calendar.getInstance().getTime();
			_ascTasks.processAscAtTzLaden(wa, transferPointEntryTime);
		} finally {
			endHibernate();
		}

		completeInProgressAscMove(inWaGkey, inIsTwinLiftAscMove);
	}

	protected void completeInProgressAscMove(final Serializable inWaGkey) throws Exception {
		completeInProgressAscMove(inWaGkey, false);
	}

	/**
	 * Records each work instruction's slot on carriage before landing, then lands, completes the
	 * order and completes each work instruction. It then writes the recorded slot back onto each
	 * unit's last known position. A single move must have exactly one work instruction. A twin
	 * lift uses the first two.
	 */
	protected void completeInProgressAscMove(final Serializable inWaGkey, final boolean inIsTwinLiftAscMove) throws Exception {
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);

			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			// The list is built in the same order as wis, so index i gives back the slot of work
			// instruction i after completion.
			List<String> locSlotOnCarriages = new ArrayList<String>();
			for(WorkInstruction wi : wis ) {
				locSlotOnCarriages.add(wi.getWiPosition().getPosSlotOnCarriage());
			}

			if (!inIsTwinLiftAscMove) {
				assertEquals("unexpected number of work instructions", 1, wis.size());
				_ascTasks.processAscContainerLanded(wa, null, new Date());
			} else {
				List<YcContainerMoveData> containerLandedParams = new ArrayList<YcContainerMoveData>();
				containerLandedParams.add(createYcContainerMoveDataFromWi(wis.get(0)));
				containerLandedParams.add(createYcContainerMoveDataFromWi(wis.get(1)));
				_ascTasks.processAscContainerLanded(wa, null, new Date(), containerLandedParams);
			}

			_ascTasks.processAscOrderCompleted(wa, new Date());
			for (int index = 0; index < wis.size(); index++) {
				WorkInstruction wi = wis.get(index);
				wi.completeForMockTestUnit();
				wi.getWiUfv().getUfvLastKnownPosition().updatePosSlotOnCarriage(locSlotOnCarriages.get(index));
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Builds the per-container landing data for a twin lift from the work instruction's primary
	 * equipment id.
	 */
	protected YcContainerMoveData createYcContainerMoveDataFromWi(@NotNull final WorkInstruction inWi) {
		YcContainerMoveData containerLandedParam = new YcContainerMoveData();
		containerLandedParam.setCtrId(inWi.getPrimaryEqId());
		containerLandedParam.setWi(inWi);
		return containerLandedParam;
	}

	protected void completeAscMoveWithTaskHandlers(Serializable inAscMoveGkey) throws Exception {
		completeAscMoveWithTaskHandlers(inAscMoveGkey, false);
	}

	/**
	 * Looks up the AscMove's work assignment gkey in one session and closes it before starting the
	 * completion steps, which open their own sessions.
	 */
	protected void completeAscMoveWithTaskHandlers(Serializable inAscMoveGkey, final boolean inIsTwinLiftAscMove) throws Exception {
		Serializable waGkey;
		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(inAscMoveGkey);
			assertNotNull("could not locate AscMove for gkey=" + inAscMoveGkey, move);
			waGkey = move.getAscmoveWorkAssignmentGkey();
			assertNotNull("AscMove has null waGkey " + move, waGkey);
		} finally {
			endHibernate();
		}
		completeAscWaWithTaskHandlers(waGkey, inIsTwinLiftAscMove);
	}

	/**
	 * The assignment must have exactly one work instruction. It opens no session itself.
	 */
	protected final WorkInstruction findWorkInstruction(final WorkAssignment inWa) {
		List<WorkInstruction> list = getControlFinder().findWorkInstructionsForWorkAssignment(inWa);
		assertEquals("unexpected number of work instructions", 1, list.size());
		return list.get(0);
	}

	/**
	 * Counts work assignments whose CHE kind is ASC across the whole database, not just one block.
	 */
	protected void assertAscWaCount(int inExpectedWaCount) {
		startHibernateWithAscUser();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
					.addDqPredicate(
							PredicateFactory.in(
									MetafieldIdFactory.getCompoundMetafieldId(ArgoField.WORKASSIGNMENT_CHE, ArgoField.CHE_KIND_ENUM),
									new Object[]{CheKindEnum.ASC})
							);
			List<WorkAssignment> list = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertEquals("Unexpected number of WorkAssignments", inExpectedWaCount, list.size());
		} finally {
			endHibernate();
		}
	}

	/**
	 * UNKNOWN is the status advanceWorkAssignmentToLifted starts from, and isOnGoingMove treats it
	 * as the dispatched state.
	 */
	protected void assertWaStatusUnknown(final Serializable inAscMoveGkey) {
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(inAscMoveGkey);
			assertNotNull("cannot locate AscMove gkey=" + inAscMoveGkey, moveEntity);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot locate work assignment for " + moveEntity, wa);
			assertEquals("unexpected wa status", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Maps each CHE to the work assignment the dispatcher gave it. It prefers the
	 * WORK_ASSIGNMENT_GKEY property and falls back to the CheDispatchJobData in CHE_JOB_DATA. If
	 * the same CHE appears twice, the later entry overwrites the earlier one.
	 */
	protected Map<Serializable, Serializable> getCheToWaDispatchMap(ISolveStatusEvent inStatusEvent) throws Exception {
		assertTrue("che solve status reports failure", inStatusEvent.isSuccess());
		final CheDispatchSolveCompletionEvent completionEvent = (CheDispatchSolveCompletionEvent) inStatusEvent.getCompletionEvent();

		final Map<Serializable, Serializable> cheWaMap = new HashMap<Serializable, Serializable> ();
		final CheDispatchDataHolderCollection dispatchActionCollection = completionEvent.getCheDispatchDataHolderCollection();
		
		assertNotNull("Evaluated the CheDispatchSolveCompletionEvent. The data holder collection is null.", dispatchActionCollection);
		
		final List<CheDispatchDataHolder> cheDispatchActionList = dispatchActionCollection.getCheDispatchDataHolderList();

		assertNotNull("Evaluated the CheDispatchSolveCompletionEvent. The dispatch action list is null.", cheDispatchActionList);
		
		for (CheDispatchDataHolder cheDispatchAction : cheDispatchActionList) {
			Serializable cheGkey = cheDispatchAction.getCheGkey();

			assertNotNull("The che gkey should not be null for any dispatch action.", cheGkey);

			if (cheDispatchAction.getProperty("WORK_ASSIGNMENT_GKEY") != null) {
				Serializable waGkey = (Serializable) cheDispatchAction.getProperty("WORK_ASSIGNMENT_GKEY");
				cheWaMap.put(cheGkey, waGkey);
			} else {
				Object cheJobAction = cheDispatchAction.getProperty("CHE_JOB_DATA");
				assertNotNull("The Che Job Action should not be null", cheJobAction);
				assertTrue("An incorrect object was put in place as a Che Job Action", cheJobAction instanceof CheDispatchJobData);

				Serializable waGkey = ((CheDispatchJobData) cheJobAction).getWorkAssignmentGkey();
				assertNotNull("waGkey is null", waGkey);
				cheWaMap.put(cheGkey, waGkey);
			}
		}

		return cheWaMap;
	}

	/**
	 * Builds the field map for an operator abort with the given lift and set times. A capacity of
	 * 8 with the default load factor of 0.75 holds these six entries without resizing.
	 */
	public Map<MetafieldId, Serializable> getParam(final Serializable inWaGkey,
												   final Date inLiftTime,
												   final Date inSetTime ) {
		final Map<MetafieldId, Serializable> params = new HashMap<MetafieldId, Serializable>(8);
		params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		params.put(EciBizMetafield.ECI_LIFT_TIME, inLiftTime);
		params.put(EciBizMetafield.ECI_SET_TIME, inSetTime);
		params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORTED_BY_OPERATOR");
		params.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Order Aborted");
		params.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, "999");
		return params;
	} 

	protected Map<String, Object> handlerInputMap(Serializable inWorkAssignmentGkey) {
		Map<MetafieldId, Serializable> waFieldMap = new HashMap<MetafieldId, Serializable>();
		waFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);

		return handlerInputMap(waFieldMap);
	}

	/**
	 * Wraps the fields in a DB_ENTITY_UPDATED bus event for WorkAssignment and puts it under
	 * WORKFLOW_EVENT, the key the workflow handlers read.
	 */
	protected Map<String, Object> handlerInputMap(Map<MetafieldId, Serializable> inParams) {

		final BaseBusEvent baseBusEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getName(),
				"WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inParams);

		final Map<String, Object> theMap = new HashMap<String, Object>();
		theMap.put("WORKFLOW_EVENT", baseBusEvent);
		return theMap;
	}

	protected void orderAborted(Map<String, Object> inInputMap) {
		assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", inInputMap);
	}

	/**
	 * Runs the named workflow extension at yard 1111 and asserts an OK status. If the thread has
	 * no user context, nothing is invoked or asserted.
	 */
	protected void assertTaskHandlerExtensionRunsOk(String inExtensionName, Map<String, Object> inInputMap) {

		startHibernateAtYard1111();

		UserContext userContext = ContextHelper.getThreadUserContext();
		if (userContext != null) {
			WorkflowExtensionContext context = WorkflowExtensionContext.createExtensionContext(userContext, inExtensionName);
			context.setWorkflowProperties(inInputMap);

			WorkflowExtensionHandler workflowExtensionHandler = (WorkflowExtensionHandler) PortalApplicationContext.getBean("workflowExtensionHandler");
			WorkflowExtensionResponse response = (WorkflowExtensionResponse) workflowExtensionHandler.invoke(context);
			ExtensionResponseStatus responseStatus = response.getStatus();
			assertEquals(ExtensionResponseStatus.OK, responseStatus);
		}

		endHibernate();
	}

	/**
	 * Opens no session, so the caller must run it inside one. It predispatches the AGV work
	 * instruction as an ITV receive and requires the new assignment to be in PENDING_DISPATCH.
	 */
	protected static WorkAssignment predispatchAgvReceive(Serializable inAgvGkey, Serializable inAgvWiGkey, Date inEstimatedWaDispatchTime) {
		WorkInstruction agvWi = WorkInstruction.hydrate(inAgvWiGkey);
		LOGGER.info("predispatching agv wi: " + agvWi);
		WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
				agvWi,
				inAgvGkey,
				WaMovePurposeEnum.ITV_RECEIVE,
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				null,
				QueueServerClass.getSynchronousTransferTypeRequest(false),
				inEstimatedWaDispatchTime
		);
		assertNotNull("wa cannot be null", wa);
		assertEquals("unexpected wa status " + wa, WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		return wa;
	}

	/**
	 * Uses the default offsets of -60 s for the to-row event and -10 s for the at-row event,
	 * relative to the snapshot time.
	 */
	protected void arriveAgvForInboundMove(
			@NotNull String inContainerId, @NotNull final Long inBlockGkey, @NotNull final Date inModelSnapshotTime
	) {
		arriveAgvForInboundMove(inContainerId, inBlockGkey, inModelSnapshotTime, -60, -10);
	}

	protected void arriveAgvForInboundMove(
			@NotNull String inContainerId,
			@NotNull final Long inBlockGkey,
			@NotNull final Date inModelSnapshotTime,
			final int inToRowRelativeOffsetInSecs,
			final int inAtRowRelativeOffsetInSecs
	) {
		Date toRowTimestamp = AscSchedulerUtils.getAbsoluteTime(inToRowRelativeOffsetInSecs, inModelSnapshotTime);
		Date atRowTimestamp = AscSchedulerUtils.getAbsoluteTime(inAtRowRelativeOffsetInSecs, inModelSnapshotTime);
		writeAgvEcEventsForInboundMove(inContainerId, inBlockGkey, toRowTimestamp, atRowTimestamp);
	}

	/**
	 * Creates the two events and then stamps them: index 0 is the to-row event and index 1 the
	 * at-row event. The times given at creation are overwritten before saving.
	 */
	private void writeAgvEcEventsForInboundMove(@NotNull final String inContainerId,
												@NotNull final Long inBlockGkey,
												@NotNull final Date inToRowTimestamp,
												@NotNull final Date inAtRowTimestamp) {
		startHibernateWithAscUser();
		try {
			AscMove ascMove = findMoveForContainer(inContainerId, inBlockGkey);
			List<EcEvent> events = new ArrayList<>();
			createAgvEcEventsForInboundMove(ascMove, events);
			events.get(0).setEceventTimestamp(inToRowTimestamp);
			HibernateApi.getInstance().save(events.get(0));
			events.get(1).setEceventTimestamp(inAtRowTimestamp);
			HibernateApi.getInstance().save(events.get(1));
		} finally {
			endHibernate();
		}
	}

	/**
	 * For an inbound move the AGV's work instruction is the one before the ASC's. Its stage is set
	 * to CARRY_UNDERWAY, and the AGV's job step state is set before each of the two events is
	 * created.
	 */
	private void createAgvEcEventsForInboundMove(AscMove inAscMove, List<EcEvent> inOutCreatedEvents) {
		WorkInstruction ascWi = WorkInstruction.hydrate(inAscMove.getAscmoveWorkInstructionGkey());
		assertNotNull("asc work instruction cannot be null", ascWi);

		// for inbound: agv wi is prev wi
		WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
		assertNotNull("agv work instruction cannot be null", agvWi);
		WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
		assertNotNull("agv work assignment cannot be null", agvWa);
		Che agv = agvWa.getWorkassignmentChe();
		assertNotNull("agv cannot be null", agv);

		agvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

		// move the AGV to the row and then onto it, creating an EcEvent for each step
		agv.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
		Long waGkey = agvWa.getWorkassignmentGkey();
		String waId = agvWa.getWorkassignmentIdentifier();
		String unitIdName = agvWi.getPrimaryEqId();
		String workQueue = agvWi.getWiWorkQueue().getWqName();
		String wiMoveKind = agvWi.getWiMoveKind().getKey();
		EcEvent agvEvent = EcEvent.create("TYDR", new Date(), agv, unitIdName, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(), null, false);
		assertNotNull("event for AGV should not be null", agvEvent);
		inOutCreatedEvents.add(agvEvent);
		agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
		agvEvent = EcEvent.create("AYDR", new Date(), agv, unitIdName, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(), null, false);
		assertNotNull("event for AGV should not be null", agvEvent);
		inOutCreatedEvents.add(agvEvent);
	}

	/**
	 * Loads the move by gkey. The block gkey parameter is not read here.
	 */
	private void writeAgvEcEventsForOutboundMove(@NotNull final Long inAscMoveGkey,
												 @NotNull final Long inBlockGkey,
												 @NotNull final Date inToRowTimestamp,
												 @NotNull final Date inAtRowTimestamp) {
		startHibernateWithAscUser();
		try {
			AscMove ascMove = AscMove.hydrate(inAscMoveGkey);
			List<EcEvent> events = new ArrayList<>();
			createAgvEcEventsForOutboundMove(ascMove, events);
			events.get(0).setEceventTimestamp(inToRowTimestamp);
			HibernateApi.getInstance().save(events.get(0));
			events.get(1).setEceventTimestamp(inAtRowTimestamp);
			HibernateApi.getInstance().save(events.get(1));
		} finally {
			endHibernate();
		}
	}

	protected void arriveAgvForOutboundMove(
			@NotNull final String inContainerId,
			@NotNull final Long inBlockGkey,
			@NotNull final Date inModelSnapshotTime
	) {
		arriveAgvForOutboundMove(inContainerId, inBlockGkey, inModelSnapshotTime, -60, -10);
	}

	protected void arriveAgvForOutboundMove(
			@NotNull final String inContainerId,
			@NotNull final Long inBlockGkey,
			@NotNull final Date inModelSnapshotTime,
			final int inToRowRelativeOffsetInSecs,
			final int inAtRowRelativeOffsetInSecs
	) {
		Date toRowTimestamp = AscSchedulerUtils.getAbsoluteTime(inToRowRelativeOffsetInSecs, inModelSnapshotTime);
		Date atRowTimestamp = AscSchedulerUtils.getAbsoluteTime(inAtRowRelativeOffsetInSecs, inModelSnapshotTime);
		writeAgvEcEventsForOutboundMove(inContainerId, inBlockGkey, toRowTimestamp, atRowTimestamp);
	}

	/**
	 * Resolves the move's gkey in a separate session and closes it before calling the gkey
	 * overload, which opens its own. If no move matches, the test fails.
	 */
	private void writeAgvEcEventsForOutboundMove(@NotNull final String inContainerId,
												 @NotNull final Long inBlockGkey,
												 @NotNull final Date inToRowTimestamp,
												 @NotNull final Date inAtRowTimestamp) {

		Long ascMoveGkey = null;
		startHibernateWithAscUser();
		try {
			AscMove ascMove = findMoveForContainer(inContainerId, inBlockGkey);
			if (ascMove != null) {
				ascMoveGkey = ascMove.getAscmoveGkey();
			}
		} finally {
			endHibernate();
		}

		if (ascMoveGkey == null) {
			fail("No AscMove found; unable to write events. Try with AGV WI gkey, if available.");
		} else {
			writeAgvEcEventsForOutboundMove(ascMoveGkey, inBlockGkey, inToRowTimestamp, inAtRowTimestamp);
		}
	}

	/**
	 * Uses the AGV work instruction directly: its stage is set to FETCH_UNDERWAY, and the to-row
	 * and at-row collect events are created in that order.
	 */
	private void createAgvEcEventsForOutboundMove(Long inAgvWiGkey, List<EcEvent> inOutCreatedEvents) {
		WorkInstruction agvWi = WorkInstruction.hydrate(inAgvWiGkey);
		assertNotNull("agv work instruction cannot be null", agvWi);
		WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
		assertNotNull("agv work assignment cannot be null", agvWa);
		Che agv = agvWa.getWorkassignmentChe();
		assertNotNull("agv cannot be null", agv);

		agvWi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

		// move the AGV to the row and then onto it, creating an EcEvent for each step
		agv.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		Long waGkey = agvWa.getWorkassignmentGkey();
		String waId = agvWa.getWorkassignmentIdentifier();
		String unitIdName = agvWi.getPrimaryEqId();
		String workQueue = agvWi.getWiWorkQueue().getWqName();
		String wiMoveKind = agvWi.getWiMoveKind().getKey();
		EcEvent agvEvent = EcEvent.create("TYCO", new Date(), agv, unitIdName, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(), null, false);
		assertNotNull("event for AGV should not be null", agvEvent);
		inOutCreatedEvents.add(agvEvent);
		agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		agvEvent = EcEvent.create("AYCO", new Date(), agv, unitIdName, workQueue, wiMoveKind, false, waGkey, waId, null, null, agv.getCheLastKnownLocPos(), null, false);
		assertNotNull("event for AGV should not be null", agvEvent);
		inOutCreatedEvents.add(agvEvent);
	}

	/**
	 * For an outbound move the AGV's work instruction is the one after the ASC's.
	 */
	private void createAgvEcEventsForOutboundMove(AscMove inAscMove, List<EcEvent> inOutCreatedEvents) {
		WorkInstruction ascWi = WorkInstruction.hydrate(inAscMove.getAscmoveWorkInstructionGkey());
		assertNotNull("asc work instruction cannot be null", ascWi);

		// for outbound: agv wi is next wi
		WorkInstruction agvWi = ascWi.getNextWorkInstruction();
		assertNotNull("agv work instruction cannot be null", agvWi);

		createAgvEcEventsForOutboundMove(agvWi.getWiGkey(), inOutCreatedEvents);
	}

	/**
	 * Sets the move's start time to the current time, in a session for yard 1111.
	 */
	protected void updateAscMoveStartTime(final @NotNull Long inAscMoveGkey) {
		sessionForYard1111().invokeRunnable(() -> {
			final AscMove ascMove = AscMove.hydrate(inAscMoveGkey);
			ascMove.setAscmoveStartTime(new Date());
		}).throwIfError();
	}

	/**
	 * Finds the block's move for the container and changes its work instruction's move kind. A
	 * container with no move throws a NullPointerException.
	 */
	protected void updateWorkInstructionMoveKind(@NotNull String inContainerId,
												 @NotNull final Long inBlockGkey,
												 @NotNull WiMoveKindEnum inMoveKind) {
		startHibernateWithAscUser();
		try {
			final AscMove cntr02 = findMoveForContainer(inContainerId, inBlockGkey);
			final WorkInstruction wi02 = cntr02.getAscmoveWorkInstruction();
			wi02.updateWiMoveKind(inMoveKind);
		} finally {
			endHibernate();
		}
	}

	protected void createChassisMoveEvent(UnitFacilityVisit inChassisUfv, LocPosition inNewPosition, Date inEventTime) {
		MoveEvent.recordMoveEvent(inChassisUfv, inNewPosition, inNewPosition, null,
				MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.YardMove, inEventTime), EventEnum.UNIT_YARD_MOVE);
	}

	/**
	 * Opens no session. It configures the CH40 chassis type, finds or creates the chassis, and
	 * reuses its active unit's UFV, creating a yard-born unit only when there is no active unit.
	 */
	protected UnitFacilityVisit createChassisUfvInYard(final String inChsNbr) throws BizViolation {
		final String chsEqTypeId = "CH40";
		final EquipType chsEqType = EquipType.findOrCreateEquipType(chsEqTypeId);
		chsEqType.setFieldValue(ArgoRefField.EQTYP_CLASS, EquipClassEnum.CHASSIS);
		chsEqType.setFieldValue(ArgoRefField.EQTYP_FITS20, true);
		chsEqType.setFieldValue(ArgoRefField.EQTYP_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		final Chassis chs = Chassis.findOrCreateChassis(inChsNbr, chsEqTypeId, DataSourceEnum.TESTING);

		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		Unit chsUnit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), chs);
		UnitFacilityVisit ufv = null;
		if (chsUnit == null) {
			ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), chs, null, null);
		} else {
			ufv = chsUnit.getUnitActiveUfvNowActive();
		}
		return ufv;
	}

	/**
	 * Activates the XYASC yard queue and creates a 4200 unit in the origin slot with a planned
	 * yard move to the destination. It returns the work instruction gkey.
	 */
	protected Long createUnitAndYardMove(String inUnitId, String inOrigSlot, String inDestSlot) throws BizViolation {
		startHibernateWithAscUser();
		try {
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("XYASC", WqTypeEnum.YARD);
			wq.setActive(Boolean.TRUE);
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "4200", inOrigSlot);
			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, inDestSlot);
			assertNotNull(wi);
			return wi.getWiGkey();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Keeps the slot up to and including its first '.', then appends each tier from 1 to the
	 * maximum. For example, slot A01.3 with a maximum tier of 3 places units prefix1 to prefix3 at
	 * A01.1, A01.2 and A01.3.
	 */
	protected void fillStackWithUnits(LocPosition inPosition, String inUnitPrefix, int inMaxTier, String inEquipTypeString)
			throws Exception {
		String slot = inPosition.getPosSlot();
		slot = slot.substring(0, slot.indexOf('.')+1); // make sure there is a trailing '.'

		for (int i = 1; i <= inMaxTier; i++) {
			ControlTestUtils.createUnitInYard(inUnitPrefix + i, inEquipTypeString, slot + i);
		}
	}

	protected void assertWorkInstructionCount(UnitFacilityVisit inUfv, int inExpectedWiCount) {
		assertNotNull("ufv cannot be null, we are expecting " + inExpectedWiCount + " work instructions", inUfv);

		UnitYardVisit uyv = inUfv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull("uyv cannot be null for ufv " + inUfv, uyv);

		// Counts only the work instructions of this yard visit whose move number is greater than
		// 0.
		final DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, uyv.getUyvGkey()))
				.addDqPredicate(PredicateFactory.gt(MovesField.WI_MOVE_NUMBER, 0.0d));

		assertEquals("unexpected number of work instructions for " + inUfv, inExpectedWiCount, _hibernateApi.findCountByDomainQuery(dq));
	}

	/**
	 * Checks that the named CHE's active assignment is a reposition. Its drive instruction must be
	 * a planned REPOSITION linked to the given work instruction.
	 */
	protected void assertRepositionDispatchedForWi(String inCheName, Serializable inWiGkey) throws BizViolation {
		startHibernateWithAscUser();
		try {
			final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			assertNotNull(wi);
			final Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
			final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
			assertNotNull("Expected to find a work assignment to reposition ", wa);
			assertEquals("Expected the work assignment move purpose to be ", WaMovePurposeEnum.CHE_REPOSITION, wa.getWorkassignmentMovePurposeEnum());
			final DriveInstruction driveInstruction = DriveInstruction.findBy(wa);
			assertNotNull(driveInstruction);
			assertEquals("Expected the drive instruction type to be ", DriveInstructionTypeEnum.REPOSITION, driveInstruction.getDiType());
			assertEquals("Expected the drive instruction status to be ", DriveInstructionStatusEnum.PLANNED, driveInstruction.getDiStatus());
			assertEquals("Expected the drive instruction linked to work instruction ", inWiGkey, driveInstruction.getDiRelatedWorkInstructionGkey());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Rejects the CHE's active work assignment through the ASC task handler.
	 */
	protected void rejectRepositionWa(String inCheName) throws BizViolation {
		startHibernateWithAscUser();
		try {
			final Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
			final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
			assertNotNull("Expected to find a work assignment ", wa);
			_ascTasks.processAscOrderRejected(wa, new Date(), "Rejected");
		} finally {
			endHibernate();
		}
	}

	protected void assertNoRepositionDispatchedForWi(String inCheName) throws BizViolation {
		startHibernateWithAscUser();
		try {
			final Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
			final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
			assertNull("No active work assignment should exist ", wa);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Compares the first move of each unit in the results model, using the given precedence tree.
	 */
	protected boolean hasPrecedenceRelation(IAscModel inResultsModel, AscMovePrecedenceTree inTree, String inUnit1, String inUnit2) {
		final IAscMove move1 = inResultsModel.findFirstMoveForUnit(inUnit1);
		final IAscMove move2 = inResultsModel.findFirstMoveForUnit(inUnit2);
		assertNotNull("cannot locate move for unit " + inUnit1, move1);
		assertNotNull("cannot locate move for unit " + inUnit2, move2);
		return inTree.hasPrecedenceRelation(move1, move2);
	}

	/**
	 * These are the first four steps of advanceWorkAssignmentToLifted. Calling this and then
	 * processAscContainerLifted performs that whole sequence.
	 */
	protected void processAscAtTzUnladen(final Serializable inWaGkey) throws Exception {
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
		} finally {
			endHibernate();
		}

		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date transferPointEntryTime = Calendar.getInstance().getTime();
			_ascTasks.processAscAtTzUnladen(wa, transferPointEntryTime);
		} finally {
			endHibernate();
		}
	}

	protected void processAscContainerLifted(final Serializable inWaGkey) throws Exception {
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date liftTime = Calendar.getInstance().getTime();
			_ascTasks.processAscContainerLifted(wa, null, null, liftTime);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Binds the persistence callable to this test's yard admin context. It is an inner class, so
	 * it needs an enclosing test instance.
	 */
	protected abstract class AscDatabaseCallable<R> extends CarinaPersistenceCallable<R> {

		@Override
		protected final UserContext getUserContext() {
			return BaseAscDataTestCase.this.getUserContext();
		}
	}

	/**
	 * Clears the temporary block status on every ABM_STACK bin under each section of the block.
	 */
	protected void removeTempBlockForBlock(Serializable inParentBinGkey) {
		List<YardSection> sections = YardSection.findAllYardSectionsFromBlockGkey(inParentBinGkey);
		for (YardSection section : sections) {
			removeTempBlockForSection(section);
		}
	}

	protected void removeTempBlockForSection(YardSection inYardSection) {
		List<AbstractBin> stacks = inYardSection.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin stack : stacks) {
			StackStatusUtils.removeTempBlock(stack);
		}
	}

	/**
	 * Requires a subclass to have filled _dataPathMap and to hold an entry for the method name.
	 */
	protected String getDataPathForTest(String inMethodName) {
		assertNotNull("_dataPathMap has not been initialized in the test from which this method is called.", _dataPathMap);
		String path = _dataPathMap.get(inMethodName);
		assertNotNull("No data found for test " + inMethodName, path);
		return path;
	}

	/**
	 * Expects at most one EC event with this CHE name and type description.
	 */
	protected EcEvent findEcEvent(final String inCheName, final String inEcEventType) {
		final DomainQuery ecEventQuery = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));
		return (EcEvent) _hibernateApi.getUniqueEntityByDomainQuery(ecEventQuery);
	}

	/**
	 * Reads the yard key from the thread context inside a short session, then rebuilds the cache
	 * after that session has ended.
	 */
	protected void rebuildLivePositionableCacheForYard() {
		startHibernateAtYard1111();
		final Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
		endHibernate();
		YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);
	}

	protected void updateWorkInstructionMoveStage(final Serializable inWorkInstructionGkey, final WiMoveStageEnum inWiMoveStageEnum) {
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction workInstruction = WorkInstruction.hydrate(inWorkInstructionGkey);
			assertNotNull("WorkInstruction not found", workInstruction);
			workInstruction.updateWiMoveStage(inWiMoveStageEnum);
		}).throwIfError();
	}

	/**
	 * Moves the AGV of the adjacent work instruction to a 40-foot yard position. Inbound moves use
	 * the previous work instruction and outbound moves the next. Other moves are left unchanged.
	 */
	protected void updateAgvLastKnownPosition(String inLocSlot, Serializable inAscMoveGkey) {
		startHibernateWithAscUser();
		try {
			LocPosition wsTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), inLocSlot, null, EquipBasicLengthEnum.BASIC40);
			AscMove ascMove = AscMove.get(inAscMoveGkey);
			if (ascMove.isInbound()) {
				ascMove.getAscmoveWorkInstruction().getPreviousWorkInstruction().getWiItv().setCheLastKnownLocPos(wsTzPosiion);
			} else if (ascMove.isOutbound()) {
				ascMove.getAscmoveWorkInstruction().getNextWorkInstruction().getWiItv().setCheLastKnownLocPos(wsTzPosiion);
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Stores the model and the gkeys of the moves at indexes 1 and 2 in the static fields, so
	 * later test methods can reuse them. It then makes that pair twin-liftable.
	 */
	protected Serializable writeMovesToDBAndMakeUnitTwinLiftable(@NotNull final String inFilePath) throws Exception {
		_excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
		Serializable blockGkey = writeModelToDatabase(_excelModel);

		IAscMove m1 = _excelModel.getMoves().getByIndex(1);
		IAscMove m2 = _excelModel.getMoves().getByIndex(2);
		_wiGkey1 = (Serializable) m1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(_wiGkey1);
		_wiGkey2 = (Serializable) m2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(_wiGkey2);
		updateWiTwinLiftSuitable(m1, _wiGkey1, _wiGkey2);
		return blockGkey;
	}

	protected void updateWiTwinLiftSuitable(@NotNull IAscMove inMove, @NotNull IAscMove inTwinMove) {
		Serializable wiGkey1 = (Serializable)inMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(wiGkey1);
		Serializable wiGkey2 = (Serializable)inTwinMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(wiGkey2);
		updateWiTwinLiftSuitable(inMove, wiGkey1, wiGkey2);
	}

	protected void updateWiTwinLiftSuitable(IAscModel inModel, @NotNull String inUnit, @NotNull String inTwinUnit) {
		final IAscMove modelAscMove1 = inModel.findFirstMoveForUnit(inUnit);
		assertNotNull(modelAscMove1);
		Serializable wiGkey1 = (Serializable)modelAscMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(wiGkey1);

		final IAscMove modelAscMove2 = inModel.findFirstMoveForUnit(inTwinUnit);
		assertNotNull(modelAscMove2);
		Serializable wiGkey2 = (Serializable)modelAscMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(wiGkey2);

		updateWiTwinLiftSuitable(modelAscMove1, wiGkey1, wiGkey2);
	}

	/**
	 * Gives both work instructions the same lift preference, door direction, empty freight kind
	 * and stacking factor. Only the direction of inMove is checked, and its handling is applied to
	 * both.
	 */
	protected void updateWiTwinLiftSuitable(IAscMove inMove, Serializable inWiGkey1, Serializable inWiGkey2) {

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, inWiGkey1);
			assertNotNull(wi1);
			WorkInstruction wi2 = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, inWiGkey2);
			assertNotNull(wi2);
			wi1.updateWiLiftModePreference(null);
			wi2.updateWiLiftModePreference(null);
			wi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
			wi2.updateWiDoorDirection(DoorDirectionEnum.FWD);
			wi1.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.MTY);
			wi2.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.MTY);
			wi1.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");
			wi2.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFCT20");

			// For inbound moves both work instructions are made vessel discharges. The previous
			// work instructions are then deleted when wi1 comes from a rack. Otherwise they are
			// made discharges too, and the second is put on the first's assignment so that one AGV
			// carries both.
			if (inMove.isInboundMove()) {
				String origFromQualifier = String.valueOf(SparcsInventoryUtils.getXpsLocationQualifier(LocTypeEnum.VESSEL));
				wi1.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, origFromQualifier); // as if the ischvw has processed this wi.
				wi2.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, origFromQualifier); // as if the ischvw has processed this wi.
				wi1.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
				wi2.updateWiMoveKind(WiMoveKindEnum.VeslDisch);

				WorkInstruction prevWi1 = wi1.getPreviousWorkInstruction();
				WorkInstruction prevWi2 = wi2.getPreviousWorkInstruction();
				if (prevWi1 != null && prevWi2 != null) {
					if (wi1.getWiFromPosition().isRack()) {
						HibernateApi.getInstance().delete(prevWi1);
						HibernateApi.getInstance().delete(prevWi2);
					} else {
						prevWi1.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, origFromQualifier); // as if the ischvw has processed this wi.
						prevWi2.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, origFromQualifier); // as if the ischvw has processed this wi.
						prevWi1.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
						prevWi2.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
						prevWi2.updateWiItvWorkAssignment(prevWi1.getWiItvWorkAssignment());
					}
				}
			}
		}).throwIfError();
	}

	/**
	 * Creates stack status records over the given inclusive row and cell index range of the named
	 * block.
	 */
	protected void tempBlockAscBlockForRange(@NotNull final String inBlockName,
											 final int inFirstRowIndex,
											 final int inLastRowIndex,
											 final int inFirstCellIndex,
											 final int inLastCellIndex) {

		sessionForYard1111().invokeRunnable(() -> {
			StackBlock ascBlock = StackBlock.findStackBlock(inBlockName);
			assertNotNull(ascBlock);
			YardTestUtils.findOrCreateStackStatusForRange(ascBlock, inFirstRowIndex, inLastRowIndex, inFirstCellIndex, inLastCellIndex, "X     ");
		}).throwIfError();
	}

	/**
	 * Returns the bay index of the end waypoint of the unit's first move.
	 */
	protected static int getFirstAscMoveDestBayIndexForUnit(@NotNull final IAscModel inModel,
															@NotNull String inUnitId) {
		final IAscMove candidateMove = inModel.findFirstMoveForUnit(inUnitId);
		assertNotNull(candidateMove);
		return candidateMove.getEndWaypoint().getCoordinates().getBayIndex();
	}

	protected Long getFirstMoveWiGkeyForUnit(@NotNull final IAscModel inModel,
											 @NotNull String inUnitId) {
		final IAscMove move = inModel.findFirstMoveForUnit(inUnitId);
		assertNotNull(move);
		final Long wiGkey = (Long)move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(wiGkey);
		return wiGkey;
	}

	/**
	 * Returns the first move in list order that isOnGoingMove accepts, or null if there is none.
	 */
	protected IAscMove findCurrentlyDispatchedMove(@NotNull List<IAscMove> inMoves) {
		for (IAscMove move : inMoves) {
			if (isOnGoingMove(move)) {
				return move;
			}
		}
		return null;
	}

	/**
	 * True only when the move has a work assignment whose status is UNKNOWN.
	 */
	protected boolean isOnGoingMove(@NotNull final IAscMove inMove) {
		return (Boolean) sessionForYard1111().invokeCallable(() -> {
			final AscMove move = AscMove.hydrate(inMove.getMoveGkey());
			final WorkAssignment wa = move.getAscmoveWorkAssignment();
			if (wa != null && WaStatusEnum.UNKNOWN.equals(wa.getWorkassignmentStatusEnum())) {
				return true;
			}
			return false;
		}).throwIfError().getResult();
	}

	/**
	 * An inner class of the test, so it needs an enclosing instance. It sets the end of each
	 * accepted candidate move to its start waypoint and counts the calls to the same-stack
	 * blocking hook.
	 */
	public class AscMoveValidationTestComponent extends AscMoveValidationComponent {

		protected int _numberOfSameStartAndEndStackMoves = 0;
		protected int _numberOfSameStartAndEndStackOngoingMoves = 0;

		@Override
		protected void beforeProcess(IAscModelReaderContext inContext) {
			super.beforeProcess(inContext);

			for(ICandidateMove move : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
				getLogger().debug(" Test code - changing end waypoint from " + move.getEndWaypoint() + " to " + move.getStartWaypoint());
				move.setEndWaypoint(move.getStartWaypoint());
			}
		}

		/**
		 * The super call comes first. The count then goes to the ongoing or the non-ongoing total,
		 * depending on the move.
		 */
		@Override
		protected void blockMoveWithSameStartAndEndStack(ICandidateMove inMove) {
			super.blockMoveWithSameStartAndEndStack(inMove);
			if(inMove.isOngoingMove()) {
				_numberOfSameStartAndEndStackOngoingMoves++;
			} else {
				_numberOfSameStartAndEndStackMoves++;
			}
		}

		public int getSameStartAndEndStackMoveCount() {
			return _numberOfSameStartAndEndStackMoves;
		}

		public int getNumberOfSameStartAndEndStackOngoingMoves(){
			return _numberOfSameStartAndEndStackOngoingMoves;
		}
	}

	protected static IAscModel _excelModel = null; // shared between test methods for so slow to setup
	protected static Serializable _wiGkey1 = null; // shared between test methods for so slow to setup
	protected static Serializable _wiGkey2 = null; // shared between test methods for so slow to setup

	/**
	 * Static and null until a subclass fills it. It is keyed by test method name.
	 */
	protected static Map<String, String> _dataPathMap;

	/**
	 * Set by the constructor through setYardAndUserContext. getUserContext reads it for every
	 * session that opens with the ASC user.
	 */
	private Serializable _yardGkey;
	private static final String BIN_MODEL_CODE = "ASCTESTS";
	private static final Logger LOGGER = Logger.getLogger(BaseAscDataTestCase.class);
	/**
	 * Static, so it is shared by every instance in the JVM, and only the first instance runs the
	 * one-time setup.
	 */
	private static final AtomicBoolean SETUP_FLAG = new AtomicBoolean();
	/**
	 * In seconds. AscSchedulerCallable adds it to the search time limit to get the longest elapsed
	 * time a solve may take.
	 */
	protected static final int ASC_SCHEDULER_TIMEOUT = 300;

	// scheduler limits are specified in seconds
	protected static final Double ASCID_ILOG_TIME_LIMIT = 15.0;
	protected static final Double CARMG_ILOG_TIME_LIMIT = 15.0;

	protected static final int ASC_ILOG_NUM_WORKERS = 4;
	protected static final int CARMG_ILOG_NUM_WORKERS = 4;

	/**
	 * Holds only the loggers suppressed during the current test. tearDown empties it.
	 */
	private final Map<Logger, Level> _suppressedLoggers = new HashMap<Logger, Level>();


	/**
	 * The name of a JVM system property. When it is set to true, AscSchedulerCallable uses the
	 * Rise solve strategy builder.
	 */
	private static final String USE_RISE_SOLVE_STRATEGY = "com.talbero.useRiseStrategy";

	/**
	 * Paths of the Groovy scripts loaded by AscTestUtils.loadGroovyAt and by the solver builders.
	 */
	protected static final String ASCID_CONFIG_PROVIDER = "extension/system/asc/id/AscidSchedulerConfigProvider.groovy";
	protected static final String ASCID_RISE_SOLVE_STRATEGY = "extension/system/asc/id/AscidSchedulerRiseSolveStrategy.groovy";
	protected static final String ASCID_SOLVE_STATUS = "extension/system/asc/id/AscidSchedulerStatusHandler.groovy";
	protected static final String ASCID_DATA_PROVIDER_PATH = "extension/system/asc/id/AscidSchedulerDataProvider.groovy";
	protected static final String CARMG_DATA_PROVIDER_PATH = "extension/system/asc/carmg/CarmgSchedulerDataProvider.groovy";
	private static final String ASCST_CONFIG_PROVIDER = "extension/system/asc/st/AscstSchedulerConfigProvider.groovy";
	private static final String ASCGM_CONFIG_PROVIDER = "extension/system/asc/gm/AscgmSchedulerConfigProvider.groovy";
	private static final String ASCGM_DATA_PROVIDER_PATH = "extension/system/asc/gm/AscgmSchedulerDataProvider.groovy";

	/**
	 * One task handler instance per test, used to drive work assignments through the ASC states.
	 */
	protected final AscTasks _ascTasks = new AscTasks();


}
