package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.dispatch.AbstractCheDispatchSolveStrategy;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.util.Arrays;
import java.util.Date;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test class for AGV load swaps at an ASC.
 */
@SuppressWarnings("SameParameterValue")
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {


	/**
	 * Dispatches the AHT to a twinned WI and returns its work assignment. It uses two sessions:
	 * the first finds or creates the assignment, and the second reloads it by primary key. The
	 * caller therefore gets the persisted state rather than an instance left over from a closed
	 * session.
	 */
	@NotNull
	protected WorkAssignment dispatchAhtToTwins(Che inAht, WorkInstruction inItvWi) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inItvWi);
		// twins should be a-ok to dispatch to Aht
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(Che.hydrate(inAht.getPrimaryKey()), inItvWi);
		endHibernate();

		startHibernateAtYard1111();
		_hibernateApi.refresh(inItvWi);
		// The instance from the first session is only used for its primary key.
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		endHibernate();
		return wa;
	}

	protected void cancelWa(WorkAssignment inWa, WaStatusEnum inStatus) {
		sessionForYard1111().invokeRunnable(() -> {
			_hibernateApi.refresh(inWa);
			getControlDispatcher().cancelDispatch(inWa, "Rejected by test", new Date());
		}).throwIfError();
	}

	protected void departAhtToAscToLoad(WorkAssignment inAhtWa) throws BizViolation {
		startHibernateAtYard1111();
		assertNotNull(inAhtWa);
		_hibernateApi.refresh(inAhtWa);

		_agvTasks.processAhtTravelToAscToLoad(inAhtWa, new Date());
		_agvTasks.processAhtExitedOrigin(inAhtWa, new Date());
		endHibernate();
	}

	/**
	 * No session is opened here, so the caller must already hold one. The overload taking a
	 * WorkInstruction opens its own session.
	 */
	protected void arriveAhtAtAscToLoad(WorkAssignment inAhtWa, @Nullable EciPosition inEciPosition) throws BizViolation {
		assertNotNull(inAhtWa);
		_hibernateApi.refresh(inAhtWa);

		_agvTasks.processAhtAtAscToLoad(inAhtWa, inEciPosition, new Date());
	}


	protected void parkAhtAtAsc(Che inAht, String inAscTp) throws BizViolation {
		_hibernateApi.refresh(inAht);
		inAht.setCheLastKnownLocPos(LocPosition.createYardPosition(
				ContextHelper.getThreadYard(),
				inAscTp,
				null,
				EquipBasicLengthEnum.BASIC20,
				true));
	}

	protected void deleteMoveKindAllowedForBin(AbstractBin inBin) {
		MoveKindAllowed moveKindAllowedForBin = MoveKindAllowed.findMoveKindAllowed(inBin, ContextHelper.getThreadYard());
		HibernateApi.getInstance().delete(moveKindAllowedForBin);
	}

	protected AbstractBin getCheLastKnownPosBin(Che inChe) {
		return inChe.getCheLastKnownLocPos().getPosBin();
	}

	protected void updateOrCreateMoveKindsAllowedForChePosition(AbstractBin inCheBin, WiMoveKindEnum... inMoveKindAllowed) {
		MoveKindAllowed.createOrUpdateMoveKindsAllowed(inCheBin, Arrays.asList(inMoveKindAllowed), ContextHelper.getThreadYard());
	}


	/**
	 * The arrival position is the from-position of the given ITV WI, refreshed in this session
	 * first.
	 */
	protected void arriveAhtAtAscToLoad(WorkAssignment inAhtWa, WorkInstruction inItvWiForArrivalDest) throws BizViolation {
		startHibernateAtYard1111();

		_hibernateApi.refresh(inItvWiForArrivalDest);
		_hibernateApi.refresh(inAhtWa);

		arriveAhtAtAscToLoad(inAhtWa, new EciPosition(getTestUserContextAtYrd1111(), inItvWiForArrivalDest.getWiFromPosition()));
		endHibernate();
	}

	/**
	 * This is an inner class, not a static one, so each call reads the test's current
	 * _swapTimeoutSeconds. A value set through setSwapTimeoutSeconds before the dispatcher runs
	 * takes effect.
	 */
	protected class CheDispatchConfigProviderOverride extends TestCheDispatchConfigurationProvider {
		@Override
		public int getAgvLoadSwapAtAscTimeoutSeconds() {
			return AgvLoadSwapAtAscSaTestSuiteSlow.this._swapTimeoutSeconds;
		}

		@Override
		public boolean isAgvLoadSwapForAscInitiatedMoveAllowed() {
			return true;
		}

		@Override
		public boolean isAgvLoadSwapAtAscWithTwinAllowed() {
			return true;
		}
	}

	private boolean moveQualifiesForAgvSwapAtAsc(@NotNull AscMove inAscMove, @Nullable WorkInstruction inItvWi) {
		return moveQualifiesForAgvSwapAtAsc(new CheDispatchConfigProviderOverride(), inAscMove, inItvWi);
	}

	/**
	 * Builds the same params and config the swap strategy uses. The EMT threshold is not
	 * overridden here, so it comes from the provider passed in.
	 */
	private boolean moveQualifiesForAgvSwapAtAsc(
			@NotNull ICheDispatchConfigurationProvider inConfigProvider,
			@NotNull AscMove inAscMove,
			@Nullable WorkInstruction inItvWi) {
		WorkAssignment ascWa = WorkAssignment.hydrate(inAscMove.getAscmoveWorkAssignmentGkey());

		ItvSwapAtYcParams itvSwapAtYcParams = new ItvSwapAtYcParams(
				inAscMove.isInitiated(),
				ascWa,
				inAscMove.getAscmoveWorkInstruction(),
				inItvWi);

		ItvSwapAtYcConfig itvSwapAtYcConfig = new ItvSwapAtYcConfig()
				.setAhtTwinSwapAtYcEnabled(inConfigProvider.isAgvLoadSwapAtAscWithTwinAllowed())
				.setAscInitiatedAhtSwapEnabled(inConfigProvider.isAgvLoadSwapForAscInitiatedMoveAllowed())
				.setAhtSwapAtYcMoveTimeThresholdSecs(inConfigProvider.getAgvLoadSwapAtAscEmtThresholdSeconds());

		AhtOutboundMoveSwapStrategy itvSwapHandler = new AhtOutboundMoveSwapStrategy(itvSwapAtYcParams, itvSwapAtYcConfig);

		return itvSwapHandler.isMoveEligibleForSwap();
	}

	/**
	 * Preconditions: the ASC has no active swap, the trigger move qualifies, and inToAgv is the
	 * best candidate. Afterwards exactly one NEW swap exists with the given from/to CHEs and their
	 * old WAs. The from side may be null.
	 */
	protected CheSwap runCheDispatcherInitiateSwap(
			@Nullable Che inFromAgv,
			@Nullable WorkAssignment inFromAgvWa,
			@NotNull Che inToAgv,
			@Nullable WorkAssignment inToAgvWa,
			@NotNull AscMove inAscMove,
			@NotNull WorkInstruction inSwapTriggerWi) {

		startHibernateAtYard1111();
		_hibernateApi.refresh(inAscMove);
		Che asc = Che.hydrate(inAscMove.getAscmoveCraneGkey());

		CheSwap activeSwap = getControlFinder().findActiveSwapForRelatedChe(asc.getCheGkey());
		assertNull("no active swap yet: " + activeSwap, activeSwap);

		_hibernateApi.refresh(inSwapTriggerWi);
		assertTrue(moveQualifiesForAgvSwapAtAsc(inAscMove, inSwapTriggerWi));
		// Passing true requires a candidate to exist. The later call passes null to require that
		// none remains once the swap is active.
		assertBestCandidateAhtForSwapAtAsc(inToAgv, inSwapTriggerWi, inFromAgv, true);

		assertActiveSwapForRelatedChe(null, asc);

		// The yard key is read while the session is still open, because the cache rebuild below
		// runs after endHibernate.
		Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
		endHibernate();
		// The cache is rebuilt before the dispatcher runs so that it works from the positions set
		// up so far.
		YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

		// Let CheDispatcher do its thing
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), new CheDispatchConfigProviderOverride());

		startHibernateAtYard1111();
		_hibernateApi.refresh(asc);

		activeSwap = getControlFinder().findActiveSwapForRelatedChe(asc.getCheGkey());
		assertNotNull(activeSwap);
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.NEW);

		assertEquals(inFromAgv, activeSwap.getCswFromChe());
		assertEquals(inFromAgvWa, activeSwap.getCswFromCheOldWa());
		assertEquals(inToAgv, activeSwap.getCswToChe());
		assertEquals(inToAgvWa, activeSwap.getCswToCheOldWa());
		assertEquals(asc, activeSwap.getCswRelatedChe());
		assertEquals(inSwapTriggerWi.getWiGkey(), activeSwap.getCswRelatedWiGkey());

		// Creating the swap must also give the ASC a new work assignment.
		assertNotNull(activeSwap.getCswRelatedCheNewWa());

		assertBestCandidateAhtForSwapAtAsc(null, inSwapTriggerWi, inFromAgv);

		endHibernate();
		return activeSwap;
	}

	protected void runCheDispatcherRequestAgvCancel(CheSwap inActiveSwap, boolean inExpectedSuccess) {
		runCheDispatcherRequestAgvCancel(inActiveSwap, inExpectedSuccess, null);
	}

	/**
	 * Uses a fresh ControlDispatcherPea with a TestEciServiceInvoker, injected as the script's
	 * autoControlDispatcher bean. Cancel requests therefore go to the test invoker. The swap must
	 * be NEW on entry. On success it becomes REQUESTED. Otherwise it is ABORTED with no new WA on
	 * either AGV.
	 */
	protected void runCheDispatcherRequestAgvCancel(
			CheSwap inActiveSwap,
			boolean inExpectedSuccess,
			@Nullable String inExpectedNote) {

		ControlDispatcherPea testControlDispatcher = new ControlDispatcherPea();
		testControlDispatcher.setEciServiceInvoker(new TestEciServiceInvoker());

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.NEW);

		GroovyHelper groovyHelper = getCheDispatcherGroovyHelper(testControlDispatcher);

		// The from-CHE is optional on a swap; the to-CHE is always asked to cancel.
		if (inActiveSwap.getCswFromChe() != null) {
			groovyHelper.invokeMethod("requestCancelIfNeeded", new Object[]{inActiveSwap.getCswFromChe()});
		}
		groovyHelper.invokeMethod("requestCancelIfNeeded", new Object[]{inActiveSwap.getCswToChe()});

		endHibernate();

		// A new session is used so the status is read after the cancel requests were committed.
		startHibernateAtYard1111();
		if (inExpectedSuccess) {
			assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.REQUESTED, inExpectedNote);
		} else {
			assertCheSwapAbortedBeforeRequest(inActiveSwap, inExpectedNote);
		}
		endHibernate();
	}

	/**
	 * Handles the to-CHE first, then the from-CHE if there is one. The final refresh loads the
	 * swap state both runs left behind.
	 */
	protected void runCheDispatcherAgvAcceptedCancelPreDispatch(CheSwap inActiveSwap) throws BizViolation {
		runCheDispatcherAgvAcceptedCancelPreDispatch(inActiveSwap.getCswToChe());

		if (inActiveSwap.getCswFromChe() != null) {
			runCheDispatcherAgvAcceptedCancelPreDispatch(inActiveSwap.getCswFromChe());
		}

		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);
		endHibernate();
	}

	protected void runCheDispatcherAgvAcceptedCancelPreDispatch(@NotNull Che inChe) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inChe);

		GroovyHelper groovyHelper = getCheDispatcherGroovyHelper();
		groovyHelper.invokeMethod("predispatchAcceptedOpportunisticCancels", new Object[]{inChe});

		endHibernate();
	}

	/**
	 * The from-AGV is dispatched and committed in its own session before the to-AGV is dispatched.
	 * The second dispatch sees the first one's result.
	 */
	protected void runCheDispatcherAgvDispatch(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);
		GroovyHelper groovyHelper = getCheDispatcherGroovyHelper();
		if (inActiveSwap.getCswFromChe() != null) {
			groovyHelper.invokeMethod("dispatchToIdleAgvTask",
					new Object[]{inActiveSwap.getCswFromChe().getCheGkey(), ContextHelper.getThreadUserContext()});
		}

		endHibernate();

		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);

		groovyHelper.invokeMethod("dispatchToIdleAgvTask",
				new Object[]{inActiveSwap.getCswToChe().getCheGkey(), ContextHelper.getThreadUserContext()});

		endHibernate();
	}

	protected void runCheDispatcherAscDispatch(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();
		_hibernateApi.refresh(inActiveSwap);

		Che asc = inActiveSwap.getCswRelatedChe();
		AbstractCheDispatchSolveStrategy strategy = getCheDispatchSolveStrategy(new CheDispatchConfigProviderOverride());
		assertNotNull(strategy);

		// Passed by reflection, so the order and types must match the dispatchToIdleAsc signature:
		// gkey, short name, id, kind.
		Object[] args = {asc.getCheGkey(), asc.getCheShortName(), asc.getCheId(), asc.getCheKindEnum()};
		InvokerHelper.invokeMethod(strategy, "dispatchToIdleAsc", args);

		endHibernate();
	}

	@NotNull
	private GroovyHelper getCheDispatcherGroovyHelper() {
		return getCheDispatcherGroovyHelper(null);
	}

	/**
	 * Loads the dispatch script anew on each call. The autoControlDispatcher bean is replaced only
	 * when a dispatcher is given.
	 */
	@NotNull
	private GroovyHelper getCheDispatcherGroovyHelper(@Nullable IControlDispatcher inCustomControlDispatcher) {
		GroovyHelper groovyHelper = GroovyHelper.create("extension/system/dispatch/CheDispatchSolveStrategy.groovy");
		if (inCustomControlDispatcher != null) {
			groovyHelper.overrideBean(BeanFactoryKeyEnum.ROASTERY, "autoControlDispatcher", inCustomControlDispatcher);
		}

		//noinspection UnnecessaryLocalVariable
		AbstractCheDispatchSolveStrategy cheDispatcher = groovyHelper.as(AbstractCheDispatchSolveStrategy.class);

		// replace the config provider with a test one
		InvokerHelper.setAttribute(cheDispatcher, "_configProvider", new CheDispatchConfigProviderOverride());
		return groovyHelper;
	}

	protected void assertCheSwapStatus(@NotNull CheSwap inSwap, @NotNull CheSwapStatusEnum inExpectedStatus) {
		assertCheSwapStatus(inSwap, inExpectedStatus, null);
	}

	/**
	 * The swap is refreshed first, so the status comes from the database, not from a stale
	 * instance. The note is compared only when an expected note is given; a null argument skips
	 * that check.
	 */
	protected void assertCheSwapStatus(
			@NotNull CheSwap inSwap,
			@NotNull CheSwapStatusEnum inExpectedStatus,
			@Nullable String inExpectedNote) {
		// Refresh to get the latest status
		_hibernateApi.refresh(inSwap);

		assertEquals("status of the swap " + inSwap, inExpectedStatus, inSwap.getCswStatus());
		if (inExpectedNote != null) {
			assertEquals("note of the swap " + inSwap, inExpectedNote, inSwap.getCswNote());
		}

		LOGGER.info("Status of " + inSwap.describeCheSwap() + " is as-expected; CheSwap note = \"" + inSwap.getCswNote() + "\"");
	}

	protected void assertCheSwapAbortedBeforeRequest(@NotNull CheSwap inSwap) {
		assertCheSwapAbortedBeforeRequest(inSwap, null);
	}

	/**
	 * Aborted before request means neither AGV got a new work assignment.
	 */
	protected void assertCheSwapAbortedBeforeRequest(@NotNull CheSwap inSwap, @Nullable String inExpectedNote) {
		assertCheSwapStatus(inSwap, CheSwapStatusEnum.ABORTED, inExpectedNote);
		assertNull(inSwap.getCswFromCheNewWa());
		assertNull(inSwap.getCswToCheNewWa());
	}

	protected void setSwapTimeoutSeconds(int inSwapTimeoutSeconds) {
		LOGGER.info("overriding swapTimeoutSeconds for this test to " + inSwapTimeoutSeconds);
		_swapTimeoutSeconds = inSwapTimeoutSeconds;
	}

	/**
	 * Defaults to 10 * 60 = 600 seconds. This is an instance field, so each test instance starts
	 * at 600 unless setSwapTimeoutSeconds is called.
	 */
	protected int _swapTimeoutSeconds = 10 * 60;

	protected static final int TIMEOUT_IN_THE_PAST = -1;

	protected final AgvTasks _agvTasks = new AgvTasks();
	protected final AscTasks _ascTasks = new AscTasks();

	protected WorkInstruction _swapTriggerSingleWi;
	protected WorkInstruction _swapTriggerTwinWi1;
	protected WorkInstruction _swapTriggerTwinWi2;

	protected WorkInstruction _swapVictimSingleWi;
	protected WorkInstruction _swapVictimTwinWi1;
	protected WorkInstruction _swapVictimTwinWi2;
	protected static WorkInstruction _wi1;
	protected static WorkInstruction _wi2;
	protected static WorkInstruction _wi3;
	protected static WorkInstruction _wi4;
	protected static WorkInstruction _wi5;
	protected static WorkInstruction _wi6;
	protected static WorkInstruction _wi7;
	protected static WorkInstruction _wi8;
	protected static WorkInstruction _wi9;
	protected static WorkInstruction _wi10;
	protected static WorkInstruction _wi11;
	protected static WorkQueue _wq;
	protected static Che _asc01;
	protected static Che _asc02;
	protected static Che _aht01;
	protected static Che _aht02;
	protected static Che _aht03;
	protected static Che _aht04;
	protected static Che _aht05;
	protected static Che _aht06;
	protected static Che _qc;
	/**
	 * Static, like the WIs and CHEs above, so it survives across test instances in the same JVM,
	 * unlike the instance fields.
	 */
	protected static boolean _testEnvInitialized;
	protected static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
	protected static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
	protected static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";
	protected static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

	protected static final String UNIT_1 = "TEST0000010";
	protected static final String UNIT_2 = "TEST0000020";
	protected static final String UNIT_3 = "TEST0000030";
	protected static final String UNIT_4 = "TEST0000040";
	protected static final String UNIT_5 = "TEST0000050";
	protected static final String UNIT_6 = "TEST0000060";
	protected static final String UNIT_7 = "TEST0000070";
	protected static final String UNIT_8 = "TEST0000080";
	protected static final String UNIT_9 = "TEST0000090";
	protected static final String UNIT_10 = "TEST0000100";
	protected static final String UNIT_11 = "TEST4000140";

	protected static final String ORIGIN_1 = "010131.1";
	protected static final String ORIGIN_2 = "010132.1";
	protected static final String ORIGIN_3 = "010133.1";
	protected static final String ORIGIN_4 = "010134.1";
	protected static final String ORIGIN_5 = "010135.1";
	protected static final String ORIGIN_6 = "010136.1";
	protected static final String ORIGIN_7 = "010137.1";
	protected static final String ORIGIN_8 = "010138.1";
	protected static final String ORIGIN_9 = "010151.1";
	protected static final String ORIGIN_10 = "010151.1";

	protected static final String DEST_1 = "110382";
	protected static final String DEST_2 = "110182";
	protected static final String DEST_3 = "110082";
	protected static final String DEST_4 = "111282";
	protected static final String DEST_5 = "131282";
	protected static final String DEST_6 = "111082";
	protected static final String DEST_7 = "131082";
	protected static final String DEST_8 = "110882";
	protected static final String DEST_9 = "130882";
	protected static final String DEST_10 = "010153.1";


	protected static final String ASC01 = "AS01W";
	protected static final String ASC_BLOCK01 = "01ASC";
	protected static final String ASC_WSTZ01 = "01WS";
	protected static final String ASC_LSTZ01 = "01LS";

	protected static final String ASC_WSTZ01TP1_1 = "010411.1";
	protected static final String ASC_WSTZ01TP1_3 = "010431.1";
	protected static final String ASC_WSTZ01TP1_2 = "010421.1";

	protected static final String ASC_WSTZ01TP2 = "010413.1";
	protected static final String ASC_WSTZ01TP5_1 = "010415.1";
	protected static final String ASC_WSTZ01TP5_3 = "010435.1";
	protected static final String ASC_WSTZ01TP5_2 = "010425.1";

	protected static final String ASC_LSTZ01TP1 = "010015.1";

	protected static final String ASC02 = "AS02W";
	protected static final String ASC_BLOCK02 = "02ASC";
	protected static final String ASC_WSTZ02 = "02WS";
	protected static final String ASC_LSTZ02 = "02LS";
	protected static final String ASC_WSTZ02TP1 = "020411.1";

	protected static final String AGV01 = "AGV01";
	protected static final String AGV02 = "AGV02";
	protected static final String AGV03 = "AGV03";
	protected static final String AGV04 = "AGV04";
	protected static final String AGV05 = "AGV05";
	protected static final String AGV06 = "AGV06";

	protected static final String QC_NAME = "QC64";
	protected static final String CVID = "C11";

	private static Object CHE_DISPATCHER_CLASS_INSTANCE;

	private static final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

}
