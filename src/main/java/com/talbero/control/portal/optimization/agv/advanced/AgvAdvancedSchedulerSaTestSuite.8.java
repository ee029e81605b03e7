package com.talbero.control.portal.optimization.agv.advanced;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup4Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorEnforceSequenceBuilder;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import junit.framework.TestCase;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * These are advanced AGV scheduler tests. The shared fields are reassigned from the XML data
 * provider at the start of each test, so no test depends on another's data.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	private Serializable _agvPoolGkey;

	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
	
	private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

	public void testSolveStatusHandlerForCheSwap() {
		// The AHT pool name is set before any data is loaded, so the pool is created under this
		// name.
		ControlTestUtils.setAhtPoolName("123435");
		//given moveData
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		// The XML data must hold at least two vessel load moves, or get(1) throws.
		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		//given dispatched carry work instructions
		sessionForYard1111().invokeCallable(() -> {
			moveData1.dispatchCarryWi();
			final WorkAssignment unladenWa2 = moveData2.dispatchCarryWi();
			moveData2.arriveAgvAtAscToLoad(unladenWa2);

			return null;
		});

		//given AGV pool for pow
		sessionForYard1111().invokeCallable(() -> {
			// The pool comes from the first move's carry CHE. AGV03 is added to that same pool
			// before the pool is assigned to the point of work.
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			ControlTestUtils.initAgvChe("AGV03", pool.getPoolName());
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
			return null;
		});

		//when
		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, null);
		assertTrue(solveStatusEvent.isSuccess());

		sessionForYard1111().invokeCallable(() -> {
			Che agv1 = moveData1.getCarryChe();
			Che agv2 = moveData2.getCarryChe();
			WorkAssignment agv1OldWa = moveData1.getCarryWaFromWi();
			WorkAssignment agv2OldWa = moveData2.getCarryWaFromWi();
			Che asc1 = moveData1.getFetchChe();
			WorkInstruction wi = moveData1.getCarryWi();
			CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
			assertNotNull(swap);
			return null;
		});

		//then
		IAhtMove move = (IAhtMove) sessionForYard1111().invokeCallable(() -> {
			final IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			Collection<IAhtControlAction> controlAction = completionEvent.getControlActions();
			// get() throws NoSuchElementException if no control action's name key contains this
			// unit id, which fails the test.
			IAhtMove ahtMove = controlAction
					.stream()
					.filter(c -> c.getNameKey().contains("TEST0000001"))
					.map(IAhtControlAction::getMove)
					.findFirst()
					.get();
			return ahtMove;
		}).getResult();
		CheSwap cheSwapExistsForMove = (CheSwap) sessionForYard1111().invokeCallable(() -> {
			GroovyHelper groovyHelper = GroovyHelper.create("extension/system/agv/AgvSchedulerSolveStatusHandler.groovy");
			// The Groovy handler is called inside a session with the move the solve produced. The
			// test expects it to find the swap created above.
			return groovyHelper.invokeMethod("activeCheSwapExistsForMove", new Object[] {move});
		}).getResult();

		assertNotNull(cheSwapExistsForMove);
	}
	
	public void testSchedulerSkipWisWithActiveCheSwap() {
		ControlTestUtils.setAhtPoolName("123435");
		//given moveData
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		//given dispatched carry work instructions
		sessionForYard1111().invokeCallable(() -> {
			WorkInstruction wi1 = moveData1.getCarryWi();
			// The first WI's EMT is set 200 seconds before the second's, making move 1 the earlier
			// move in sequence.
			wi1.setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), -200));
			WorkInstruction wi2 = moveData2.getCarryWi();
			wi2.setEstimatedMoveTime(ArgoUtils.timeNow());
			moveData1.dispatchCarryWi();
			final WorkAssignment unladenWa2 = moveData2.dispatchCarryWi();
			moveData2.arriveAgvAtAscToLoad(unladenWa2);

			return null;
		});

		//given AGV pool for pow
		sessionForYard1111().invokeCallable(() -> {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
			return null;
		});

		//when
		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, null);
		assertTrue(solveStatusEvent.isSuccess());

		sessionForYard1111().invokeCallable(() -> {
			Che agv1 = moveData1.getCarryChe();
			Che agv2 = moveData2.getCarryChe();
			WorkAssignment agv1OldWa = moveData1.getCarryWaFromWi();
			WorkAssignment agv2OldWa = moveData2.getCarryWaFromWi();
			Che asc1 = moveData1.getFetchChe();
			WorkInstruction wi = moveData1.getCarryWi();
			// The CHE swap is created after the solve, between the two AGVs, for move 1's WI. The
			// next snapshot load then sees it as active.
			CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
			assertNotNull(swap);
			return null;
		});

		//then
		AhtProblemSnapshot problemSnapshot = (AhtProblemSnapshot) sessionForYard1111().invokeCallable(() -> {
			GroovyHelper groovyHelper = GroovyHelper.create("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy");
			IProblemSolver solver = IProblemSolver.newBuilderFromDatabase(getTestUserContext(), ControlProblemTypeEnum.AHT_SCHEDULER.getName(), new DefaultAgvSolveContext())
					.setDataProvider((IDataProvider) groovyHelper.as(IDataProvider.class))
					.setConfigProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED))
					.buildProblemSolver();
			solver.wireComponents();
			AhtProblemSnapshot snapshot = (AhtProblemSnapshot) groovyHelper.invokeMethod("loadProblemSnapshot", new Object[0]);
			return snapshot;
		}).getResult();
		// Moves with the Park instruction type are counted. With the swap active none are expected
		// in the snapshot.
		long numerOfProductiveMoves = problemSnapshot.getMoves().getCollection().stream().filter(m -> "Park".equals(m.getInstructionType().getNameKey())).count();

		assertEquals("moves with active che swap should not be included in the AGV scheduler", 0L, numerOfProductiveMoves);
	}

	public void testD2BCancellationWithStuckAgv() {
		ControlTestUtils.setAhtPoolName("124613");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					ArgoUtils.timeNow();

					WorkAssignment unladenWa = moveData1.dispatchCarryWi();
					moveData1.arriveAgvAtAscToLoad(unladenWa);
					moveData1.completeAgvLoadedAtAsc(unladenWa);

					BaseControlTestCase.getControlDispatcher().attemptLadenItvDispatch(moveData1.getCarryChe());
					moveData1.arriveAgvAtQcToUnload();

					// Setting the last update and jobstep times 200 seconds in the past makes the
					// first AGV look stuck. It is then pre-dispatched to move 2's WI while move
					// 2's own AGV goes out of service.
					Date lastUpdateTime = DateUtils.addSeconds(ArgoUtils.timeNow(), -200);
					moveData1.getCarryChe().setCheLastTime(lastUpdateTime);
					moveData1.getCarryChe().setCheLastJobstepTransition(lastUpdateTime);
					preDispatchAgv(moveData1.getCarryChe(), moveData2.getCarryWi());
					moveData2.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
				} catch (BizViolation vio) {
					LOGGER.error(vio);
					TestCase.fail(vio.getMessage());
				}
			}
		});
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData(null);

		// The scheduler must emit a Cancel for move 2 and log exactly one pre-dispatch cancel
		// event for the first AGV.
		assertTrue("D2B should be canceled", !AgvTestUtils.findControlActionForMove(controlActions, moveData2.getUnitId(), Arrays.asList("Cancel")).isEmpty());
		assertServiceEventExists(EventEnum.PREDISP_TO_BUSY_CANCEL_INITIATED, moveData1.getCarryCheName(), 1);

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();
		// The work assignment is read in a Hibernate session opened after the dispatcher run, so
		// its status reflects the cancellation.
		WorkAssignment agvWa = moveData2.getCarryWaFromWi();
		assertEquals("Pending work assignment should be cancelled.", WaStatusEnum.REJECTED, agvWa.getWorkassignmentStatusEnum());

		endHibernate();
	}

	/*
	 * Tests the Enforce Sequence setting for not dispatching WIs to AGVs
	 * when another WI is dispatched out of sequence
	 */
	public void testOutOfSequenceAssignment() {
		ControlTestUtils.setAhtPoolName("136257");
		// The EMTs are 1200 and 1260 seconds from now. Three runs follow. With sequence
		// unenforced, and with a 0.1 penalty, move 2 is expected to be dispatched out of sequence.
		// With a 100 penalty it is expected not to be.
		int firstEmtSeconds = 20 * 60;
		int secondEmtSeconds = 21 * 60;
		int fetchWindowSeconds = 700;
		double driveTimeEarly = 20;
		double driveTimeLate = 10;
		double defaultDriveTime = 20;
		double unenforcedSeqPenalty = 10;
		double strictSeqPenalty = 100;
		double laxSeqPenalty = 0.1;
		// Sequence not enforced
		runOutOfSequenceAssignmentTest(firstEmtSeconds, secondEmtSeconds, fetchWindowSeconds, driveTimeEarly, driveTimeLate, defaultDriveTime, false, unenforcedSeqPenalty, true);
		// Sequence enforced with a low penalty
		runOutOfSequenceAssignmentTest(firstEmtSeconds, secondEmtSeconds, fetchWindowSeconds, driveTimeEarly, driveTimeLate, defaultDriveTime, true, laxSeqPenalty, true);
		// Sequence enforced with a high penalty
		runOutOfSequenceAssignmentTest(firstEmtSeconds, secondEmtSeconds, fetchWindowSeconds, driveTimeEarly, driveTimeLate, defaultDriveTime, true, strictSeqPenalty, false);
	}

	protected void runOutOfSequenceAssignmentTest(int inFirstMoveEmt, int inSecondMoveEmt, final int inFetchTimeWindow, double inFirstMoveDriveTime, double inSecondMoveDriveTime, double inDefaultDriveTime, boolean inEnableEnforceSequence, double inOutOfSequencePenalty, boolean inExpectOutOfSequence) {
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable(() -> {
			final ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
		}).throwIfError();

		// Set up the early-late AHTs

		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);
		sessionForYard1111().invokeRunnable(() -> {
			// Only the second move's AGV stays in service, and it is placed at its own WI's from
			// position. The first move can then be served only by an AGV out of sequence.
			moveData1.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			moveData2.getCarryChe().setCheLastKnownLocPos(moveData2.getCarryWi().getWiFromPosition());

			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, inFirstMoveEmt);
			moveData1.getCarryWi().setEstimatedMoveTime(calendar.getTime());
			// The calendar already holds now plus the first EMT, so adding the difference puts the
			// second EMT at now plus inSecondMoveEmt. With 1200 and 1260 seconds, the second move
			// is due 60 seconds after the first and 1260 seconds from now.
			calendar.add(Calendar.SECOND, inSecondMoveEmt - inFirstMoveEmt);
			moveData2.getCarryWi().setEstimatedMoveTime(calendar.getTime());
			// Both WIs are put on the same work queue, so their EMT order, first before second, is
			// the sequence under test.
			moveData2.getCarryWi().updateWiWorkQueue(moveData1.getCarryWi().getWiWorkQueue());
		}).throwIfError();

		// Build and set the TestConfigProvider

		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(false);
		configProvider.setCompleteCurrentWqBeforeStartingNext(false);
		AgvInputCalculatorAgendaGroup4Builder fetchTimeBuilder = new AgvInputCalculatorAgendaGroup4Builder(true) {
			@Override
			protected long getFetchTimeWindowInMilliseconds(IAhtMove inMove, IAhtControlActionType inActionType) {
				// Converts the window from seconds to milliseconds, so 700 becomes 700000. The
				// product is computed in int before widening to long, so it overflows for inputs
				// above about 2147483 seconds.
				return inFetchTimeWindow * 1000;
			}
		};
		configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup4Builder.class, fetchTimeBuilder);

		int idleAgvsToEnforceSeq = 2;
		AgvInputCalculatorEnforceSequenceBuilder builder = new AgvInputCalculatorEnforceSequenceBuilder()
				.setOutOfSequencePenalty(inOutOfSequencePenalty)
				.setEnforceSequence(inEnableEnforceSequence)
				.setIdleAgvsToEnforceSequence(idleAgvsToEnforceSeq);
		// If replacing the enforce-sequence calculator throws, the builder is appended to the
		// calculator list instead, so either way it takes part in the solve.
		try {
			configProvider.replaceInputCalculator(AgvInputCalculatorEnforceSequenceBuilder.class, builder);
		} catch (Exception ex) {
			// The calculator could not be replaced, so add it instead
			configProvider.getInputCalculatorBuilders().add(builder);
		}

		// Build and set the mock drive time manager

		MultiKeyMap driveTimes = new MultiKeyMap();
		// Drive times are keyed by these exact pairs of values. Any other pair falls back to
		// inDefaultDriveTime.
		driveTimes.put("", "01WS", inFirstMoveDriveTime);
		driveTimes.put("", "02WS", inSecondMoveDriveTime);

		IDriveTimeManager driveTimeManager = new MockDriveTimeManager(inDefaultDriveTime, driveTimes);
		configProvider.setDriveTimeManager(driveTimeManager);

		// Call the scheduler

		Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager, configProvider);

		// assert the results
		assertTrue("Expecting first WI to not be dispatched", inExpectOutOfSequence == AgvTestUtils.findControlActionForMove(controlActions, moveData1.getUnitId(), Arrays.asList("Dispatch")).isEmpty());
		// This assertion is the mirror of the one above. When inExpectOutOfSequence is true, move
		// 1 has no Dispatch and move 2 has one. When it is false, move 1 is dispatched and move 2
		// is not.
		assertTrue("Expecting second WI to not be dispatched", inExpectOutOfSequence != AgvTestUtils.findControlActionForMove(controlActions, moveData2.getUnitId(), Arrays.asList("Dispatch")).isEmpty());

	}

	/**
	 * ************
	 * TEST UTILS *
	 * ************
	 **/

	protected Collection<IAhtControlAction> runAscInitiatedAgvTest(int inEmtStart, int inPutCraneInterval, int inNumberInitiatedTwins, @Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners) {
		ControlTestUtils.setAhtPoolName("ARGO111106");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null,
				null,
				null,
				null,
				null,
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml",
				null,
				null);

		_allTwinMoveList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Only the first twin load move is used. Both of its transfer zone positions get a rack
		// status update before the work assignments are set up.
		BaseTwinCntrMoveTestData loadData = _allTwinMoveList.get(0);

		//update the rack status of both twins' transfer zone positions
		updateRackStatus(loadData.getOrigin1TzPosition());
		updateRackStatus(loadData.getOrigin2TzPosition());

		setupAscInitiatedMoveWas(inEmtStart, inPutCraneInterval, inNumberInitiatedTwins, loadData);

		return runAgvSchedulerWithXmlData(inProblemSolverEventListeners);
	}

	protected void createTransferPlanForTwinLoad(final BaseTwinCntrMoveTestData inLoadData, final boolean inCreateTransferPlanForTwin1, final boolean inCreateTransferPlanForTwin2) {
		// The transaction runs on a separate single thread. awaitTermination then blocks the
		// caller for up to an hour, so the plans exist before this method returns.
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {
			@Override
			public void run() {
				sessionForYard1111().invoke(new CarinaPersistenceCallback() {
					@Override
					protected void doInTransaction() {
						try {
							WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
							// Create a transfer plan to the rack position of each requested twin's TZ position
							if (inCreateTransferPlanForTwin1) {
								// Each twin's rack position is built at its transfer zone position
								// with a 20-foot basic length.
								LocPosition rackPosition1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inLoadData.getOrigin1TzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
								TransferZoneWorkInstructionProvider.createTransferPlanForWi(inLoadData.getCarryWi1(), transferQueue, rackPosition1, true); // For Twin1
							}
							if (inCreateTransferPlanForTwin2) {
								LocPosition rackPosition2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inLoadData.getOrigin2TzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
								TransferZoneWorkInstructionProvider.createTransferPlanForWi(inLoadData.getCarryWi2(), transferQueue, rackPosition2, true); // For Twin2
							}
						} catch (BizViolation inBizViolation) {
							// A BizViolation is only printed, so the calling test carries on even
							// if a transfer plan was not created.
							inBizViolation.printStackTrace();
						}
					}
				});
			}
		});
		es.shutdown();
		try {
			es.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException inE) {
			// An interrupt while waiting is only logged. The method then returns without knowing
			// whether the plans were made.
			LOGGER.error("Error creating transfer plans", inE);
		}
	}

}
