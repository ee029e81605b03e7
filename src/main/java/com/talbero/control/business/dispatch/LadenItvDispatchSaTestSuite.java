/*
 * Scenario tests for laden ITV dispatch: once an AGV or truck holds one or two containers, the
 * dispatcher decides whether to issue a new work assignment that takes them on to a TP, a QC or
 * another block, and these tests fix when it must and must not. Each test builds its data through
 * a test-data object, then plays equipment events (QC and ASC moves, _agvTasks, _ascTasks) and
 * dispatch calls in a chain of separate Hibernate session brackets, reloading WIs and WAs by gkey
 * between them. Changes that dispatch must see, such as suspend states, replans, actual sequences
 * or allowed move kinds, are made before the dispatch call, usually in an earlier bracket. Checks
 * look at isLadenDispatchRequested, whether a WA comes back, which WIs it holds, their TZ and
 * slot, and what the CHE still carries. setUp pins the bento processing setting to "N4" and
 * tearDown writes back the value it found; several tests switch it to "XPS_SERVER" in between.
 */
package com.talbero.control.business.dispatch;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.VesselDschPlannedToWheeledAreaTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * The base test case supplies the session brackets, the laden-dispatch assertion helpers and the
 * _agvTasks and _ascTasks event simulators, so each test method reads as a script of equipment
 * events followed by checks on the resulting WIs and WAs.
 */
public class LadenItvDispatchSaTestSuite extends BaseLadenItvTestCase {
	/**
	 * Measured weight given to the discharge unit in the heavy-container rack test, after
	 * CHE_WEIGHT_LIMITS has been loaded from the test settings XML; both are in place before the
	 * discharge is received, so the expected change of decking restriction is checked with this
	 * weight and those limits together.
	 */
	private static final int UNIT_MEASURED_WEIGHT = 37500;
	/**
	 * Resource holding load moves keyed "101" and "102" that go to different QCs; read through
	 * VesselLoadTestDataProvider by the twin-to-different-QC test, which resets the second record
	 * with reset(false).
	 */
	private static final String LOAD_DATA_DIFFERENT_QC =
			"testdata/steadystate/TwinLoadFromDifferentOriginToDifferentQc.xml";
	/**
	 * Inter-block resource whose records "101" and "102" supply the two independent moves that the
	 * concurrent dispatch test runs side by side.
	 */
	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestData.xml";
	/**
	 * Discharge scenario read by ContainerMoveTestDataProvider; the precedence test takes the
	 * first two entries of its discharge list, so the file must hold at least two, or get(1)
	 * throws IndexOutOfBoundsException.
	 */
	private static final String TWO_MOVES_TO_SAME_TP =
			"testdata/agvdata/transferclaims/TransferClaimsAgvDschTestData_TwoMovesToSameTp.xml";

	/**
	 * The test name is handed to the base case, which is how a JUnit 3 style suite binds each
	 * instance to one test method.
	 */
	public LadenItvDispatchSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Builds the suite by reflection over this class, so each public void method whose name starts
	 * with test becomes a case with its own instance constructed from that name.
	 */
	public static Test suite() {
		return new TestSuite(LadenItvDispatchSaTestSuite.class);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		startHibernateAtYard1111();
		// The setting is read as a String[] and only its first element is kept, so a missing or
		// empty array fails setUp; the kept value is what tearDown writes back.
		String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
		_originalBentoProcessingSetting = setting[0];
		// Forces "N4" as the baseline mechanism; tests that need XPS behaviour switch to
		// "XPS_SERVER" themselves and rely on tearDown, not on their own local copy, to put the
		// setting back.
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
		endHibernate();
		// Raises the shared LOGGER to DEBUG, which the prior-yard-move test uses when it logs WI
		// descriptions.
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		// The setting is restored in its own session before super.tearDown, so the base cleanup
		// runs with the original mechanism in place again.
		startHibernateAtYard1111();
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
		endHibernate();
		super.tearDown();
	}

	/**
	 * Static so the value read in setUp is still available in tearDown whichever instance runs it;
	 * each setUp call overwrites it with the value current at that moment.
	 */
	private static String _originalBentoProcessingSetting;

	/**
	 * Suspend states on the carried WI must block automatic laden dispatch: SUSPEND, BYPASS and
	 * SYSTEM_BYPASS are tried in separate brackets and each must yield no WA, then NONE must yield
	 * one even while the CHE has auto dispatch suspended.
	 */
	public void testReceiveSingleFromAscBypassedSuspended() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		// Dispatch, arrival at the ASC and the ASC load run in one bracket so the laden-dispatch
		// request is committed before it is read in the next one.
		testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad();
		testData.completeAscLoadContainerOnAgv().getWiGkey();
		endHibernate();

		startHibernateAtYard1111();
		// The request flag must be set before any suspend state is tried, otherwise the refusals
		// below would prove nothing about the suspend states.
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		endHibernate();

		startHibernateAtYard1111();
		// Each blocking state gets its own bracket; none is undone explicitly, the next bracket
		// simply overwrites the suspend state with the next value.
		updateWiSuspendStateEnum(testData.getCarryWi(), WiSuspendStateEnum.SUSPEND);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		updateWiSuspendStateEnum(testData.getCarryWi(), WiSuspendStateEnum.BYPASS);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		updateWiSuspendStateEnum(testData.getCarryWi(), WiSuspendStateEnum.SYSTEM_BYPASS);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		updateWiSuspendStateEnum(testData.getCarryWi(), WiSuspendStateEnum.NONE);
		// Suspending auto dispatch on the CHE does not stop laden dispatch here: with the WI back
		// at NONE the check still expects a new WA. The flag is cleared again before the bracket
		// closes so the CHE is left unsuspended.
		testData.getCarryChe().setCheSuspendAutoDispatch(true);
		WorkAssignment newWorkAssignment = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(newWorkAssignment, testData.getCarryChe());
		// The new WA must take the WI to a TP of the destination ASC block's TZ, at the data's
		// destination TZ position, and the request flag must be cleared once the WA exists.
		assertLadenWiIsToTpOfTheTz(newWorkAssignment, testData.getDestinationAscBlockTzName(), testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), testData.getDestinationTzPosition());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		testData.getCarryChe().setCheSuspendAutoDispatch(false);
		endHibernate();
	}

	/**
	 * An AGV cancel accepted between the ASC lifting and landing the container: the AGV still ends
	 * up carrying the WI, no laden dispatch is requested, and only manual dispatch after the WI's
	 * suspend state is cleared produces a WA.
	 */
	public void testReceiveSingleFromAscOntoCanceledAgv() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();

		//carry wi assigned to agv, agv arrives at asc
		startHibernateAtYard1111();
		testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad();
		WorkInstruction wiTo1stTz = testData.getMoveTo1stTz();
		wiTo1stTz.getWiGkey();
		Date date = Calendar.getInstance().getTime();
		WorkAssignment workAssignment = wiTo1stTz.getWiCheWorkAssignment();
		// Order matters: lifted, at TZ laden, AGV cancel accepted, then landed, all with one
		// timestamp, so the cancel is processed after the lift but before the landing.
		_ascTasks.processAscContainerLifted(workAssignment, null, null, date);
		_ascTasks.processAscAtTzLaden(workAssignment, date);
		_agvTasks.processAhtCancelAccepted(testData.getCarryWaFromWi(), "Canceled by test", date);
		_ascTasks.processAscContainerLanded(workAssignment, null, date);

		//Hard canceled
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
		// The hard cancel leaves no laden-dispatch request on the WI even though the CHE carries
		// it.
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		endHibernate();

		startHibernateAtYard1111();
		// Manual dispatch is refused while the WI keeps the suspend state it has after the cancel;
		// setting it to NONE in the same bracket is enough for manual dispatch to yield a WA.
		assertLadenManualItvDispatchYieldsNoWa(testData.getCarryChe());
		updateWiSuspendStateEnum(testData.getCarryWi(), WiSuspendStateEnum.NONE);
		assertLadenManualItvDispatchYieldsNewWa(testData.getCarryChe());
		endHibernate();
	}

	/**
	 * QC discharge onto an AGV under the "N4" mechanism: no XPS decking step is involved, so as
	 * soon as the AGV is loaded automatic laden dispatch yields a delivery WA to TZ "02WS", slot
	 * "020421.1".
	 */
	public void testReceiveSingleFromQcSkipXpsDecking() throws Exception {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		endHibernate();

		//carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		WorkAssignment fetchWa = testData.initiateQcMove();
		// Before the container is on the AGV, manual laden dispatch must yield nothing and the CHE
		// must be in ATSHIPTOCOLLECTCNTR.
		assertLadenManualItvDispatchYieldsNoWa(testData.getCarryChe());
		assertEquals(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		testData.completeAgvLoadedAtQc(agvReceiveWa);
		endHibernate();

		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge", agvReceiveWa != agvDeliverWa);
		// Laden dispatch creates a new WA but leaves the WI a vessel discharge with original
		// from-qualifier "V"; only the target position changes.
		assertEquals("Work instructions move kind should still be ", WiMoveKindEnum.VeslDisch, testData.getCarryWi().getWiMoveKind());
		assertEquals("Work instructions orig qualifier should still be", "V", testData.getCarryWi().getWiOriginalFromQual());
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, "02WS", testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), "020421.1");
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());  // agv_to_tp dispatch resets it.
		// A manual dispatch straight after the automatic one returns null and leaves the CHE in
		// ATSHIPTOCOLLECTCNTR, so a request already served is not dispatched a second time.
		assertNull(getControlDispatcher().manuallyDispatchLadenItv(testData.getCarryChe())); // manual dispatch yields nothing more
		assertEquals(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, testData.getCarryChe().getCheJobStepStateEnum());
		endHibernate();
	}

	/**
	 * Same discharge under "XPS_SERVER": dispatch waits until the WI has an actual sequence and a
	 * destination outside the decking block. Completion clears the sequence, a sequence plus an
	 * EQPC decking position still gives no WA, and only a replan to the planned destination lets
	 * dispatch through.
	 */
	public void testReceiveSingleFromQcXpsDecks() throws Exception {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		// Switches the mechanism for this test only; the restore is done by tearDown with the
		// value captured in setUp.
		String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER");
		endHibernate();

		MockEcHandler.setIgnoreNextCntrMove(true);
		// carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		WorkAssignment fetchWa = testData.initiateQcMove();
		// simulate that planned sequence of the discharge WI has been modified by XPS rules processing after from/to position became SS2
		testData.getCarryWi().updateWiActualSequence(666L);
		testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		assertNull(testData.getCarryWi().getWiActualSequence());
		testData.completeAgvLoadedAtQc(agvReceiveWa);
		endHibernate();

		startHibernateAtYard1111();
		// With no actual sequence, automatic laden dispatch yields no WA even though the request
		// flag is set.
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		// The bin gkey is captured before the position is overwritten with the EQPC decking
		// position, so the earlier bin can be reloaded in the next bracket.
		final Long prevWiBinGkey = testData.getCarryWi().getWiToPosition().getPosBin().getAbnGkey();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		assertNull(testData.getCarryWi().getWiActualSequence());
		// An actual sequence of 1 alone is not enough: the WI is also redirected to the EQPC
		// logical block, and dispatch must still refuse.
		testData.getCarryWi().updateWiActualSequence(1L);
		// simulate "XPS allocated decking position in EQPC block" case
		testData.getCarryWi().updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());  // Still a discharge
		AbstractBin preWiBin = (AbstractBin)_hibernateApi.load(AbstractBin.class, prevWiBinGkey);
		// Replanning back to the data's destination, with sequence 1 still in place, is what lets
		// automatic dispatch produce the delivery WA to "02WS" slot "020421.1".
		testData.replanCarryWiTo(testData.getDestination());  // Replan to destination
		WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge", agvReceiveWa != agvDeliverWa);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, "02WS", testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), "020421.1");
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());  // agv_to_tp dispatch resets it.
		endHibernate();
	}

	// With XPS, the discharge is decked and the original destination is TZ+FTD
	public void testReceiveSingleFromQcXpsDecksTzFtd() throws Exception {
		// When the destination TZ's stack block allows no move kinds, the XPS decking puts the WI
		// in the FDEC logical block and dispatch refuses until the allowed kinds are restored and
		// the WI replanned. The second half aborts the delivery WA, checks the WI becomes
		// SYSTEM_BYPASS, and shows that dispatch through the biz facade also refuses while the
		// block is closed again.
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER");
		endHibernate();

		MockEcHandler.setIgnoreNextCntrMove(true);
		// carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		WorkAssignment fetchWa = testData.initiateQcMove();
		testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		testData.completeAgvLoadedAtQc(agvReceiveWa);
		endHibernate();

		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		// Purging the allowed move kinds of the destination TZ's stack block is what later sends
		// the decking to FDEC; it runs in its own bracket so the next dispatch attempt sees it
		// committed.
		YardTestUtils.purgeMoveKindAllowedForBlock(YardTestUtils.findStackBlock(testData.getDestinationAscBlockTzName()));
		endHibernate();

		startHibernateAtYard1111();
		assertNull(testData.getCarryWi().getWiActualSequence());
		testData.getCarryWi().updateWiActualSequence(1L);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		// With sequence 1 set but the block closed to every move kind, dispatch yields no WA and
		// the WI's to-position becomes the FDEC logical-block position.
		assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), testData.getCarryWi().getWiToPosition()); // decking in the FTD
		endHibernate();

		startHibernateAtYard1111();
		// Allowing only VeslDisch reopens the block for this discharge; the replan in the next
		// bracket must return the same WI, checked by gkey, not a new one.
		YardTestUtils.createOrUpdateMoveKindsAllowed(YardTestUtils.findStackBlock(testData.getDestinationAscBlockTzName()),
				new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch});  // now hold wheels
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction carryWi = testData.getCarryWi();
		assertTrue("isLadenDispatchRequested", carryWi.isLadenDispatchRequested());
		WorkInstruction retWi = testData.replanCarryWiTo(testData.getDestination());  // Replan to destination in a TZ
		assertEquals(retWi.getWiGkey(), carryWi.getWiGkey());
		// Dispatch from the FDEC decking to the TZ yields a new WA, and the carried WI now has a
		// next WI behind it.
		WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe()); // OK to TZ, previous from QC, from decking to TZ
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge", agvReceiveWa != agvDeliverWa);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, "02WS", testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), "020421.1");
		assertNotNull(testData.getCarryWi().getNextWorkInstruction());

		// 5 - simulate aborted (canceled) wa.
		endHibernate();
		startHibernateAtYard1111();
		// The abort is fed in through the HandleAgvOrderAborted task handler extension with the
		// thread user context and the WA gkey as input, in its own bracket so the next bracket
		// sees its effects.
		ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(),
				"HandleAgvOrderAborted",
				BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(),
						agvDeliverWa.getWorkassignmentGkey()));

		// 6 - Abort was processed properly
		endHibernate();
		startHibernateAtYard1111();
		// The WA is reloaded by gkey because the instance held from the earlier bracket is stale;
		// the abort must leave it ABORTED and the WI SYSTEM_BYPASS.
		agvDeliverWa = (WorkAssignment)WorkAssignment.hydrate(agvDeliverWa.getWorkassignmentGkey());
		assertEquals(WaStatusEnum.ABORTED, agvDeliverWa.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData.getCarryWi().getWiSuspendState());

		// 7 - resume it.
		endHibernate();
		startHibernateAtYard1111();
		// Resuming clears the bypass, and purging the move kinds again in the same bracket
		// recreates the FDEC condition before the direct dispatch call.
		resumeWorkInstructions(testData.getCarryWi());

		// 8 - purge the allowed move kinds of the block again
		YardTestUtils.purgeMoveKindAllowedForBlock(YardTestUtils.findStackBlock(testData.getDestinationAscBlockTzName()));
		endHibernate();

		// 9 - call dispatch directly; no WA is expected.
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// Called outside any bracket: the facade takes the test user context, a fresh message
		// collector and the CHE gkey, returns the WA gkey as a Serializable, and here must return
		// null.
		Serializable waGkey = getControlBizFacade().
				dispatchItvIfLaden(getTestUserContextAtYrd1111(), mc, testData.getCarryCheGkey());
		assertNull(waGkey);

		// 10 - verify the WI is still decked in the FTD.
		startHibernateAtYard1111();
		// The refused dispatch leaves the WI decked in FDEC with no next WI, so the next WI seen
		// after the earlier dispatch is gone after the abort and resume, while the request flag
		// stays set.
		assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC), testData.getCarryWi().getWiToPosition());
		assertEquals(null, testData.getCarryWi().getNextWorkInstruction());
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());  // Still a discharge
		endHibernate();

		// 11 - Now make sure move kinds are in correct order and dispatch goes through.
		startHibernateAtYard1111();
		// One more refusal is checked before the block is reopened; this time both VeslDisch and
		// YardMove are allowed, and the WI is replanned to the destination in the same bracket.
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		YardTestUtils.createOrUpdateMoveKindsAllowed(YardTestUtils.findStackBlock(testData.getDestinationAscBlockTzName()),
				new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});  // can hold wheels again
		testData.replanCarryWiTo(testData.getDestination());  // Replan to destination in a TZ
		endHibernate();

		// 12 - dispatch goes through now
		startHibernateAtYard1111();
		// The second delivery WA must hold the carried WI and have move purpose ITV_DELIVER.
		WorkAssignment agvDeliverWa2 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa2, testData.getCarryChe());
		assertWaHasWis(agvDeliverWa2, testData.getCarryWi());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, agvDeliverWa2.getWorkassignmentMovePurposeEnum());
		endHibernate();

	}

	/**
	 * Under XPS_SERVER with no decking and no sequence arriving, automatic dispatch stays refused
	 * but manual laden dispatch still produces the delivery WA to "02WS", slot "020421.1", and
	 * clears the request flag.
	 */
	public void testReceiveSingleFromQcXpsNeverDecksManualDisp() throws Exception {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER");
		endHibernate();

		MockEcHandler.setIgnoreNextCntrMove(true);
		// carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		WorkAssignment fetchWa = testData.initiateQcMove();
		// simulate that planned sequence of the discharge WI has been modified by XPS rules processing after from/to position became SS2
		testData.getCarryWi().updateWiActualSequence(666L);
		testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		assertNull(testData.getCarryWi().getWiActualSequence());
		testData.completeAgvLoadedAtQc(agvReceiveWa);
		endHibernate();

		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		assertNull(testData.getCarryWi().getWiActualSequence());
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());  
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvDeliverWa = assertLadenManualItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge", agvReceiveWa != agvDeliverWa);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, "02WS", testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), "020421.1");
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());  // agv_to_tp dispatch resets it.
		endHibernate();
	}

	/**
	 * The QC puts the container on AGV02, not on the AGV dispatched to receive it. Afterwards the
	 * WI has no ITV WA and no request, automatic dispatch of the dispatched AGV yields nothing,
	 * and manual dispatch of AGV02 yields a WA and shows AGV02 carrying the WI.
	 */
	public void testReceiveSingleFromQcOntoIdleAgvManualDisp() throws Exception {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		endHibernate();
		//carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		// Before the QC move the WI's ITV WA must be the receive WA just dispatched, so the later
		// null shows the landing on AGV02 detached it.
		assertEquals(agvReceiveWa, testData.getCarryWi().getWiItvWorkAssignment());
		WorkAssignment fetchWa = testData.initiateQcMove();

		String offlineAgvName = "AGV02";
		// AGV02 is initialised as an idle AGV with a CHE id different from the carry CHE; only its
		// gkey is kept, and it is reloaded from that key once the bracket has ended.
		Che offlineAgv = ControlTestUtils.initAhtChe(offlineAgvName, CheKindEnum.AGV);
		Serializable offlineAgvKey = offlineAgv.getCheGkey();
		assertEquals(CheJobStepStateEnum.IDLE, offlineAgv.getCheJobStepStateEnum());
		assertNotSame(offlineAgv.getCheId(), testData.getCarryChe().getCheId());

		testData.moveFromVesselToMainTrolley(fetchWa);
		testData.identifyContainer(fetchWa);
		// The ECI position string is built from the AGV name, so the QC lands the container on
		// AGV02 and not on the carry CHE.
		testData.moveFromMainTrolleyToAgv(fetchWa, getEciPositionFor("AGV." + offlineAgvName + ".C.F"));
		testData.completeQcMove(fetchWa);
		endHibernate();
		startHibernateAtYard1111();
		offlineAgv = (Che)Che.hydrate(offlineAgvKey);
		assertEquals(null, testData.getCarryWi().getWiItvWorkAssignment());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		WorkAssignment agvDeliverWa = assertLadenManualItvDispatchYieldsNewWa(offlineAgv);
		assertLadenDispatchWaState(agvDeliverWa, offlineAgv);
		assertTrue("new WA present to deliver the discharge", agvReceiveWa != agvDeliverWa);
		assertCheIsCarryingWis(offlineAgv, testData.getCarryWi());
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, "02WS", testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), "020421.1");
		endHibernate();
	}

	/**
	 * Twin inter-block receive: each container is lifted by its own ASC onto one AGV, after which
	 * both WIs request laden dispatch and one WA takes both to "02WS", the first WI to slot
	 * "020431.1" and the second to "020411.1".
	 */
	public void testReceiveTwinFromAsc() throws Exception {
		startHibernateAtYard1111();
		BasicInterBlockTwinJobTestData testData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		testData.reset();
		endHibernate();

		// carry wi assigned to agv, agv arrives at asc
		startHibernateAtYard1111();
		WorkAssignment carryWa = testData.dispatchTwinnedCarryWi();
		testData.arriveAgvToAscToLoad();
		testData.performAscMove(testData.getUyv1(), testData.getFetchChe1()).getWiGkey();
		testData.performAscMove(testData.getUyv2(), testData.getFetchChe2()).getWiGkey();
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		// After this loaded-at-ASC event both WIs are expected to request laden dispatch; the
		// event is given the WA looked up from the carry WI, not the local carryWa.
		_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

		carryWa = null;
		endHibernate();

		startHibernateAtYard1111();
		// WIs are reloaded by gkey in the new bracket instead of reusing instances from the
		// previous one.
		WorkInstruction wi1 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi1Gkey());
		WorkInstruction wi2 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi2Gkey());
		assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());
		WorkAssignment newWorkAssignment = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(newWorkAssignment, testData.getCarryChe());
		assertLadenWiIsToTpOfTheTz(newWorkAssignment, "02WS", testData.getCarryWi1(), testData.getCarryWi2());
		assertWiPosSlot(testData.getCarryWi1(), "020431.1");
		assertWiPosSlot(testData.getCarryWi2(), "020411.1");
		endHibernate();
	}

	/**
	 * Every combination of one or both twin WIs in SUSPEND, BYPASS or SYSTEM_BYPASS, nine cases
	 * with three per bracket, must block automatic dispatch; only when both are NONE does dispatch
	 * yield the WA to "02WS" with the same slots as the plain twin case.
	 */
	public void testReceiveTwinFromAscBypassedSuspended() throws Exception {
		startHibernateAtYard1111();
		BasicInterBlockTwinJobTestData testData = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		testData.reset();
		endHibernate();

		// carry wi assigned to agv, agv arrives at asc
		startHibernateAtYard1111();
		WorkAssignment carryWa = testData.dispatchTwinnedCarryWi();
		testData.arriveAgvToAscToLoad();
		testData.performAscMove(testData.getUyv1(), testData.getFetchChe1()).getWiGkey();
		testData.performAscMove(testData.getUyv2(), testData.getFetchChe2()).getWiGkey();
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		_agvTasks.processAhtLoadedAtAsc(testData.getCarryWaFromWi(), commandsUpdatedTime);

		carryWa = null;
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi1 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi1Gkey());
		WorkInstruction wi2 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi2Gkey());
		assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());
		endHibernate();

		startHibernateAtYard1111();

		wi1 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi1Gkey());
		wi2 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi2Gkey());
		// One suspended twin blocks the pair: wi1 SUSPEND with wi2 NONE, then the reverse, then
		// both, each update overwriting the states set just before it.
		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.SUSPEND);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.NONE);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.NONE);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.SUSPEND);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.SUSPEND);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.SUSPEND);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		wi1 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi1Gkey());
		wi2 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi2Gkey());
		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.BYPASS);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.NONE);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.NONE);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.BYPASS);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.BYPASS);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.BYPASS);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		wi1 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi1Gkey());
		wi2 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi2Gkey());
		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.SYSTEM_BYPASS);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.NONE);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.NONE);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.SYSTEM_BYPASS);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.SYSTEM_BYPASS);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.SYSTEM_BYPASS);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		wi1 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi1Gkey());
		wi2 = (WorkInstruction) WorkInstruction.hydrate(testData.getCarryWi2Gkey());
		updateWiSuspendStateEnum(wi1, WiSuspendStateEnum.NONE);
		updateWiSuspendStateEnum(wi2, WiSuspendStateEnum.NONE);
		WorkAssignment newWorkAssignment = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(newWorkAssignment, testData.getCarryChe());
		assertLadenWiIsToTpOfTheTz(newWorkAssignment, "02WS", testData.getCarryWi1(), testData.getCarryWi2());
		assertWiPosSlot(testData.getCarryWi1(), "020431.1");
		assertWiPosSlot(testData.getCarryWi2(), "020411.1");
		endHibernate();

	}

	/**
	 * Receives twins from two ascs.
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void fixMeTestTwinFromAndToDiffAscDirect() throws Exception {
		// Two single inter-block moves are twinned by plan, and the second is held by BYPASS after
		// the first is loaded: neither automatic nor manual dispatch may then produce a WA. Once
		// it is NONE again, dispatch on the first CHE sends the AGV to the second origin TZ to
		// collect the twin, and both are delivered one after the other.
		AgvTestUtils.setMoreVerboseLogging(true);
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		// twinUpPlans links the two carry WIs, which is what lets laden dispatch of the first CHE
		// pick up the second container.
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		startHibernateAtYard1111();
		testData1.dispatchCarryWi();
		// The from-position must be a TZ and not an asynchronous TP; the same check guards the
		// second WI's origin and both destinations further down.
		assertTrue(testData1.getCarryWi().getWiFromPosition().isTransferZone() && !testData1.getCarryWi().getWiFromPosition().isAsynchronousTp());
		testData1.arriveAgvAtAscToLoad();
		testData1.performMoveTo1stTz();
		testData1.assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertCheIsCarryingWis(testData1.getCarryChe(), testData1.getCarryWi());
		endHibernate();
		startHibernateAtYard1111();
		testData1.completeAgvLoadedAtAsc(testData1.getCarryWaFromWi());
		testData2.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		endHibernate();
		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());

		WorkInstruction wi2 = testData2.getCarryWi();
		assertFalse("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

		// With the twin bypassed, dispatch must refuse in both modes; clearing the bypass in the
		// same bracket lets automatic dispatch return the receive WA for the second container,
		// checked against the second data's CHE and origin TZ.
		assertLadenItvDispatchYieldsNoWa(testData1.getCarryChe());
		assertLadenManualItvDispatchYieldsNoWa(testData1.getCarryChe());
		testData2.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);

		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(receiveWa2, testData2.getOriginAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlotInBlock(testData2.getCarryWi(), testData2.getOriginTzName());
		assertTrue(testData2.getCarryWi().getWiFromPosition().isTransferZone() && !testData2.getCarryWi().getWiFromPosition().isAsynchronousTp());
		testData2.arriveAgvAtAscToLoad(receiveWa2);
		testData2.completeAscLoadContainerOnAgv(receiveWa2).getWiGkey();
		receiveWa2 = null;
		endHibernate();

		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		// With both containers on board and both requests set, the next WA delivers only the first
		// WI to its destination TZ, yet both request flags are cleared.
		WorkAssignment deliverWa1 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(deliverWa1, testData1.getCarryChe());
		assertLadenWiIsToTpOfTheTz(deliverWa1, testData1.getDestinationAscBlockTzName(), testData1.getCarryWi());
		assertWiPosSlotInBlock(testData1.getCarryWi(), testData1.getDestinationTzName());
		assertFalse("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		assertTrue(testData1.getCarryWi().getWiToPosition().isTransferZone() && !testData1.getCarryWi().getWiToPosition().isAsynchronousTp());
		testData1.arriveAgvAtAscToUnload(deliverWa1);
		testData1.completeAscUnloadContainerFromAgv(deliverWa1);
		deliverWa1 = null;
		endHibernate();

		startHibernateAtYard1111();
		assertEquals(CheJobStepStateEnum.ATROWTODROPCNTR, testData1.getCarryChe().getCheJobStepStateEnum());
		// enable autoDispatch for the AGV so agv will take the remaining move.
		testData1.getCarryChe().setCheSuspendAutoDispatch(Boolean.FALSE);
		_hibernateApi.flush();  // make the carry wi state visible to AhtSnapshotReader
		ChePool chePool = testData1.getCarryChe().getChePool();
		// The snapshot reader builds the AGV model for the CHE pool from the database, and the
		// worker is looked up by the carry CHE's gkey; its job step type must read TOROWTODROPCNTR
		// after the first delivery.
		AhtSnapshotReader snapshotReader = new AhtSnapshotReader(chePool.getPoolGkey());
		IAhtModel agvModel = snapshotReader.readModelFromDatabase();
		IAhtWorker ladenAgvWorker = (IAhtWorker) agvModel.getWorkers().getByKey(testData1.getCarryChe().getCheGkey());
		assertEquals("Expecting the worker to be in JobStepType LADEN_TO_ROW", "TOROWTODROPCNTR", ladenAgvWorker.getJobStepType().toString());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment deliverWa2 = assertLadenItvDispatchYieldsNewWa(testData2.getCarryChe());
		assertLadenDispatchWaState(deliverWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(deliverWa2, testData2.getDestinationAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlot(testData2.getCarryWi(), testData2.getDestinationTzPosition());
		assertFalse("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		assertTrue(testData2.getCarryWi().getWiToPosition().isTransferZone() && !testData2.getCarryWi().getWiToPosition().isAsynchronousTp());
		testData2.arriveAgvAtAscToUnload(deliverWa2);
		testData2.completeAscUnloadContainerFromAgv(deliverWa2);
		deliverWa2 = null;
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNoWa(testData2.getCarryChe());  // WI is no longer requesting laden dispatch
		endHibernate();
	}

	/**
	 * When laden dispatch picks up the remaining twin, it should re-use the wa that had been created for that twin
	 * as part of pre-dispatch.
	 *
	 * @throws Exception
	 */
	public void testReceiveTwinUsesPredispatchedWa() throws Exception {
		// Setup
		startHibernateAtYard1111();
		// Pre-dispatch creates a receive WA for each twin before any container moves; when the
		// first container is loaded, laden dispatch must hand out the WA already made for the
		// second twin, shown by equal WA gkeys.
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		// Simulate pre-dispatch
		startHibernateAtYard1111();

		// Both pre-dispatch calls use ITV_RECEIVE with TransferLocationEnum.NONE and an undefined
		// transfer-type request passed twice, stamped with the current time; only non-null results
		// are checked here.
		WorkAssignment predispatchedWa1 = getControlDispatcher()
				.preDispatchUnitMove(testData1.getCarryWi(), testData1.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE,
						TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(),
						TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), new Date());

		assertNotNull(predispatchedWa1);

		WorkAssignment predispatchedWa2 = getControlDispatcher()
				.preDispatchUnitMove(testData2.getCarryWi(), testData2.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE,
						TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(),
						TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), new Date());

		assertNotNull(predispatchedWa2);

		// Simulate load on AGV and auto laden dispatch
		endHibernate();
		startHibernateAtYard1111();
		// The first twin goes through normal dispatch, arrival and ASC load in its own bracket;
		// the receive WA reference is dropped and laden dispatch runs in a fresh bracket.
		WorkAssignment receiveWa1 = testData1.dispatchCarryWi();
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(receiveWa1).getWiGkey();
		receiveWa1 = null;
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());

		//Verification. Laden dispatch should've dispatched the predispatched Wa
		assertEquals("Twin receive should use preDispatched WA ", predispatchedWa2.getWorkassignmentGkey(), receiveWa2.getWorkassignmentGkey());

		//Cleanup
		endHibernate();
	}

	/**
	 * When laden dispatch picks up the remaining twin, it should re-use the wa that had been created for that twin
	 * as part of pre-dispatch.
	 *
	 * The difference in this test from testReceiveTwinUsesPredispatchedWa is that the preDispatch is simulated via
	 * Job Step Projection updates.
	 *
	 * @throws Exception
	 */
	public void testReceiveOpportunisticTwinUsesPredispatchedWa() throws Exception {
		// Setup
		startHibernateAtYard1111();
		// Same check as the pre-dispatch test, but the twins are not linked by plan: pending WAs
		// are created directly with TWIN_FIRST and TWIN_SECOND order on the first CHE, and job
		// step projections with reason WA_PREDISPATCH are written for both. Laden dispatch after
		// the first load must return the WA made for the second WI.
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		endHibernate();

		// Simulate pre-dispatch
		startHibernateAtYard1111();

		WorkInstruction wi1 = testData1.getCarryWi();
		WorkInstruction wi2 = testData2.getCarryWi();
		WorkAssignment predispatchedWa1 = createPendingWaFor(testData1.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE, wi1, JobExecutionOrderEnum.TWIN_FIRST);
		WorkAssignment predispatchedWa2 = createPendingWaFor(testData1.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE, wi2, JobExecutionOrderEnum.TWIN_SECOND);

		// The job step manager is fetched through Roastery by bean name; both projections are
		// written before the bracket ends, so the later dispatch sees them.
		IJobStepManager jobStepManager = (IJobStepManager)Roastery.getBean("jobStepManager");
		jobStepManager.createOrUpdateJobStepProjection(predispatchedWa1, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
		jobStepManager.createOrUpdateJobStepProjection(predispatchedWa2, new Date(), JobStepRevisionReasonEnum.WA_PREDISPATCH);

		// Simulate load on AGV and auto laden dispatch
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData1.dispatchCarryWi();
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(receiveWa1).getWiGkey();
		receiveWa1 = null;
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());

		//Verification. Laden dispatch should've dispatched the predispatched Wa
		assertEquals("Twin receive should use preDispatched WA ", predispatchedWa2.getWorkassignmentGkey(), receiveWa2.getWorkassignmentGkey());

		//Cleanup
		endHibernate();
	}

	/**
	 * Twinned inter-block receive where both origin TZs have racks: rack WIs are created for the
	 * TZs and marked definite, the AGV collects both containers in turn, then delivers each to its
	 * destination TZ, the second only after the first has been unloaded.
	 */
	public void testTwinFromAndToDiffAscViaRack() throws Exception {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		startHibernateAtYard1111();
		// Both origin TZ racks are switched on before the rack WIs are requested from the
		// transfer-zone helper.
		updateRackStatus(testData1.getOriginAscBlockTzName(), true, true);
		updateRackStatus(testData2.getOriginAscBlockTzName(), true, true);

		// this will yield a rack wi for the TZ, will reserve space on the TZ
		WorkInstruction wi1 = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(testData1.getCarryWi(),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), testData1.getFetchChe());

		WorkInstruction wi2 = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(testData2.getCarryWi(),
				QueueServerClass.getAsynchronousTransferTypeRequest(false), testData2.getFetchChe());

		// Mark it as definite move
		wi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		// Both rack WIs get WI_IS_DEFINITE_MOVE through the generic field setter before any move
		// is performed.
		wi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

		// This will execute the direct move to 1st tz rack wi
		testData1.performMoveTo1stTz();
		// Only the first twin's move to its TZ is performed now; for the second only
		// getMoveTo1stTz is called, and its move is performed after the AGV arrives at that ASC.
		testData2.getMoveTo1stTz();
		endHibernate();

		startHibernateAtYard1111();
		// Simulate AGV auto dispatch processing which happens when AGV is moving to the ASC for tp claim.
		Date commandsUpdatedTime = Calendar.getInstance().getTime();

		// The receive WA is ACCEPTED with the WI still PLANNED and the CHE at ATROWTOCOLLECTCNTR
		// before the loaded event, and COMPLETED with the WI CARRY_UNDERWAY after it; the same
		// pair of checks is repeated for the second twin.
		WorkAssignment receiveWa1 = testData1.dispatchCarryWi();
		testData1.arriveAgvAtAscToLoad();
		testData1.assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		_agvTasks.processAhtLoadedAtAsc(receiveWa1, commandsUpdatedTime);
		testData1.assertCarryWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		receiveWa1 = null;

		assertTrue("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		// With only the first twin loaded, dispatch on its CHE returns a receive WA for the
		// second, whose WI must target a slot in the second origin's TZ.
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(receiveWa2, testData2.getOriginAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlotInBlock(testData2.getCarryWi(), testData2.getOriginTzName());

		testData2.arriveAgvAtAscToLoad(receiveWa2);
		testData2.performMoveTo1stTz();
		testData2.assertCarryWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Simulate AGV auto dispatch processing which happens when AGV is moving to the ASC for tp claim.
		_agvTasks.processAhtLoadedAtAsc(receiveWa2, commandsUpdatedTime);
		testData2.assertCarryWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		receiveWa2 = null;

		endHibernate();

		startHibernateAtYard1111();

		assertTrue("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		// Once both are loaded, the first delivery clears the request on both WIs though it
		// carries only the first; the second delivery is dispatched only after the first has been
		// unloaded, in the next bracket.
		WorkAssignment deliverWa1 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(deliverWa1, testData1.getCarryChe());
		assertLadenWiIsToTpOfTheTz(deliverWa1, testData1.getDestinationAscBlockTzName(), testData1.getCarryWi());
		assertWiPosSlotInBlock(testData1.getCarryWi(), testData1.getDestinationTzName());
		assertFalse("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		testData1.arriveAgvAtAscToUnload(deliverWa1);
		testData1.completeAscUnloadContainerFromAgv(deliverWa1);
		deliverWa1 = null;

		endHibernate();

		startHibernateAtYard1111();

		WorkAssignment deliverWa2 = assertLadenItvDispatchYieldsNewWa(testData2.getCarryChe());
		assertLadenDispatchWaState(deliverWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(deliverWa2, testData2.getDestinationAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlot(testData2.getCarryWi(), testData2.getDestinationTzPosition());
		assertFalse("isLadenDispatchRequested", testData1.getCarryWi().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData2.getCarryWi().isLadenDispatchRequested());

		testData2.arriveAgvAtAscToUnload(deliverWa2);
		testData2.completeAscUnloadContainerFromAgv(deliverWa2);
		deliverWa2 = null;
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNoWa(testData2.getCarryChe());  // WI is no longer requesting laden dispatch
		endHibernate();
	}

	/**
	 * Test a special case where a twin with both tandem wi deliver the two container to the same decking location on the first tz
	 *
	 * @throws Exception
	 */
	public void testReceiveTwinFromQcToSameAscSkipXpsDecking() throws Exception {
		// Twin QC discharge onto one AGV with both containers' door direction set to AFT; under
		// "N4" no XPS decking happens, and the first laden dispatch sends both WIs to TZ "02WS",
		// slots "020431.1" and "020411.1".
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		endHibernate();

		// carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		testData.getUyv1().getUyvUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		testData.getUyv2().getUyvUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		endHibernate();

		startHibernateAtYard1111();

		// build and dispatch the move to first tz
		agvReceiveWa = (WorkAssignment)WorkAssignment.hydrate(agvReceiveWa.getWorkassignmentGkey());
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		// The WIs taken off the receive WA are recorded by gkey before the loaded-at-QC event with
		// TWIN lift mode, and the check after it requires that event to attach the same WIs again.
		List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(agvReceiveWa);
		_agvTasks.processAhtLoadedAtQc(agvReceiveWa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		assertDisassociatedWiAreReassociated(agvReceiveWa, disassociatedWiGkeys);

		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());

		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1(), testData.getCarryWi2());
		assertWiPosSlot(testData.getCarryWi1(), "020431.1");
		assertWiPosSlot(testData.getCarryWi2(), "020411.1");
		endHibernate();
	}

	/**
	 * Twin discharge decked by XPS; laden dispatch proceeds once both WIs are replanned to their destinations.
	 * @throws Exception
	 */
	public void testReceiveTwinFromQcToSameAscXpsDecks() throws Exception {
		// Twin QC discharge under XPS_SERVER where both WIs first point elsewhere; dispatch waits
		// until each WI is replanned to its destination and given an actual sequence, then both
		// travel on one WA to "02WS" and are unloaded one after the other.
		startHibernateAtYard1111();

		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		// The initial replans to "030163.1" and "030165.1" move both WIs off their destinations,
		// so each later replan to its destination is a separate step.
		testData.replanCarryWi(testData.getCarryWi1(), "030163.1");
		testData.replanCarryWi(testData.getCarryWi2(), "030165.1");

		String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER");
		endHibernate();

		MockEcHandler.setIgnoreNextCntrMove(true);

		// carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		endHibernate();

		startHibernateAtYard1111();

		// build and dispatch the move to first tz
		agvReceiveWa = (WorkAssignment)WorkAssignment.hydrate(agvReceiveWa.getWorkassignmentGkey());
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(agvReceiveWa);
		_agvTasks.processAhtLoadedAtQc(agvReceiveWa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		assertDisassociatedWiAreReassociated(agvReceiveWa, disassociatedWiGkeys);
		// After loading, the twin link is cleared on both WIs and their ITV dispatch orders set to
		// 0 for the first and 2 for the second; the flush writes these before the bracket ends.
		testData.getCarryWi2().updateWiTwinWith(TwinWithEnum.NONE);
		testData.getCarryWi1().updateWiTwinWith(TwinWithEnum.NONE);
		testData.getCarryWi2().updateWiItvDispatchOrder(2L);
		testData.getCarryWi1().updateWiItvDispatchOrder(0L);
		_hibernateApi.flush();
		endHibernate();

		startHibernateAtYard1111();
		assertNull(testData.getCarryWi1().getWiActualSequence());
		// Only the first WI is replanned and sequenced (1); the second has no sequence yet, and
		// dispatch must yield no WA.
		testData.replanCarryWi(testData.getCarryWi1(), testData.getDestination1());
		testData.getCarryWi1().updateWiActualSequence(1L);
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		assertNull(testData.getCarryWi2().getWiActualSequence());
		// Giving the second WI its destination and sequence 2 completes the pair, and one WA now
		// takes both.
		testData.replanCarryWi(testData.getCarryWi2(), testData.getDestination2());
		testData.getCarryWi2().updateWiActualSequence(2L);
		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());

		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1(), testData.getCarryWi2());
		assertWiPosSlot(testData.getCarryWi1(), "020431.1");
		assertWiPosSlot(testData.getCarryWi2(), "020411.1");
		Long waGkey = agvDeliverWa1.getWorkassignmentGkey();
		endHibernate();

		startHibernateAtYard1111();
		// arrive the first tp tz to drop the first twin part
		agvDeliverWa1 = (WorkAssignment) WorkAssignment.hydrate(waGkey);
		testData.arriveAgvAtAscToUnload(agvDeliverWa1, testData.getEciPositionFor(testData.getAutoDbPosDest1WsTzSlot()));
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		// The first container's WI leaves the CHE as soon as the ASC lifts it, before landing and
		// order completion; the second lift alone does not change what is carried, and only
		// completeAscUnloadContainerFromAgv empties the CHE.
		WorkAssignment ascWa1 = testData.ascLiftedContainer(testData.getUyv1(), testData.getPutChe1()).getWiCheWorkAssignment();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());
		_ascTasks.processAscContainerLanded(ascWa1, null, null);
		_ascTasks.processAscOrderCompleted(ascWa1, null);

		testData.ascLiftedContainer(testData.getUyv2(), testData.getPutChe2());
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());

		// drop the second twin part
		testData.completeAscUnloadContainerFromAgv(agvDeliverWa1);
		assertCheIsCarryingWis(testData.getCarryChe());
		endHibernate();
	}

	/**
	 * Both twin WIs get ITV dispatch order 0 after the QC load; correcting each WI's place on the
	 * ITV (first AFT, second FWD, doors AFT) and then dispatching manually must renumber them and
	 * produce one WA for both to "02WS".
	 */
	public void testReceiveTwinFromQcCorrectWiOnAgvAndManualLadenDisp() throws Exception {
		// Setup
		final BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		// Each step runs in its own session through sessionForYard1111().invokeRunnable, and
		// throwIfError is called on each result so failures raised inside a session reach the
		// test.
		sessionForYard1111().invokeRunnable(testData::reset).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
					testData.dispatchTwinnedCarryWi();
					testData.processAgvTravelToQcToLoad();
					WorkAssignment[] fetchWa = testData.dispatchQcMove();
					testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
				}
		).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			Date commandsUpdatedTime = Calendar.getInstance().getTime();
			WorkAssignment wa = testData.getCarryWaFromWi();
			List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(wa);
			_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
			assertDisassociatedWiAreReassociated(wa, disassociatedWiGkeys);
			testData.getCarryWi2().updateWiTwinWith(TwinWithEnum.NONE);
			testData.getCarryWi1().updateWiTwinWith(TwinWithEnum.NONE);
			testData.getCarryWi2().updateWiItvDispatchOrder(0L);
			testData.getCarryWi1().updateWiItvDispatchOrder(0L);
			_hibernateApi.flush();
		}).throwIfError();


		//Test
		sessionForYard1111().invokeRunnable(() -> {
			assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());

			getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi1(), CarryPositionEnum.AFT,
					DoorDirectionEnum.AFT);
			getControlDispatcher().correctWiOnItv(testData.getCarryChe(), testData.getCarryWi2(), CarryPositionEnum.FWD,
					DoorDirectionEnum.AFT);
		}).throwIfError();


		sessionForYard1111().invokeRunnable(() -> {

			assertTrue("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
			assertTrue("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
			WorkAssignment agvDeliverWa1 = assertLadenManualItvDispatchYieldsNewWa(testData.getCarryChe());
			assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
			// Worked from the values set above: both orders were 0 before the correction; after
			// manual dispatch wi1 reads 1 and wi2 reads 2.
			assertTrue("Wrong itvDispatch order ", 1 == testData.getCarryWi1().getWiItvDispatchOrder());
			assertTrue("Wrong itvDispatch order ", 2 == testData.getCarryWi2().getWiItvDispatchOrder());
			assertTrue("new WA present to deliver the discharge 1", testData.getCarryWaGkey() != agvDeliverWa1.getWorkassignmentGkey());
			assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1(), testData.getCarryWi2());
			assertWiPosSlot(testData.getCarryWi1(), "020431.1");
			assertWiPosSlot(testData.getCarryWi2(), "020411.1");
		}).throwIfError();
	}


	/**
	 * Twin discharge where the second twin goes to a different ASC block:
	 *  1. the first twin is delivered to its TZ
	 *  2. the remaining twin is dispatched to its own destination ASC.
	 *
	 * @throws Exception
	 */
	public void testReceiveTwinFromQcToDiffAscs() throws Exception {
		// Twin discharge where the second container goes to another block: the first laden WA
		// carries only wi1 to "02WS", wi2 keeps its own destination, and after wi1 is unloaded a
		// second dispatch, gated by wi2's actual sequence, takes wi2 to "03WS".
		startHibernateAtYard1111();

		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		final String tzFor2ndWi = "03WS";
		final String tpFor2ndWi = "030411.1";

		// The second twin's destination details are set before reset, so the reset scenario uses
		// ASC03, block 03ASC, TZ "03WS" and TP "030411.1".
		testData.setPutChe2Name("ASC03");
		testData.setDestination2("030163.1");
		testData.setDest2AscBlockName("03ASC");
		testData.setDest2AscBlockTzName(tzFor2ndWi);
		testData.setDest2TzPosition(tpFor2ndWi);
		testData.reset();

		testData.getCarryWi1().updateIsDefiniteMove(true);
		testData.getCarryWi2().updateIsDefiniteMove(true);
		endHibernate();

		startHibernateAtYard1111();
		// carry wi assigned to agv, agv arrives at qc
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		endHibernate();

		startHibernateAtYard1111();
		// build and dispatch the move to first tz
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		WorkAssignment wa = testData.getCarryWaFromWi();
		List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(wa);
		_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		assertDisassociatedWiAreReassociated(wa, disassociatedWiGkeys);
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		assertTrue("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
		// The first WA carries only wi1, which lands in slot "020411.1" rather than "020431.1" as
		// in the same-block twin tests, while wi2's to-position stays at its destination.
		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1());
		assertWiPosSlot(testData.getCarryWi1(), "020411.1");
		assertWiPosSlot(testData.getCarryWi2(), testData.getDestination2());
		Long waGkey = agvDeliverWa1.getWorkassignmentGkey();
		endHibernate();

		startHibernateAtYard1111();
		// Both request flags read false once the first WA exists, although wi2 is not in it; wi2's
		// flag is set again only after wi1 has been unloaded.
		assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		// *****************************************************************
		// arrive the first tp tz to drop the first twin part
		startHibernateAtYard1111();
		agvDeliverWa1 = (WorkAssignment) WorkAssignment.hydrate(waGkey);
		testData.arriveAgvAtAscToUnload(agvDeliverWa1, testData.getEciPositionFor(testData.getAutoDbPosDest1WsTzSlot()));
		testData.ascLiftedContainer(testData.getUyv1(), testData.getPutChe1());
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		testData.completeAscUnloadContainerFromAgv(agvDeliverWa1);
		endHibernate();
		// ***************************************************************

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());
		endHibernate();

		// now dispatch it and send it to the destination asc.
		startHibernateAtYard1111();
		assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertTrue("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());

		// An actual sequence of 0 is not enough: the direct attemptLadenItvDispatch returns null.
		testData.getCarryWi2().updateWiActualSequence(0L);
		WorkAssignment agvDeliverWa2 = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
		assertNull("no actual sequence should prevent laden dispatch", agvDeliverWa2);
		endHibernate();

		startHibernateAtYard1111();
		// A completed move is inserted ahead of wi2 with sequence 2 and stage COMPLETE; with that
		// in place dispatch goes through and sends wi2 to "03WS" slot "030411.1".
		WorkInstruction prependedDischarge = prependMove(testData.getCarryWi2());
		prependedDischarge.updateWiActualSequence(2L);
		prependedDischarge.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

		agvDeliverWa2 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa2, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 2", agvDeliverWa2 != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa2, "03WS", testData.getCarryWi2());
		assertWiPosSlot(testData.getCarryWi2(), "030411.1");

		endHibernate();

		startHibernateAtYard1111();
		assertFalse("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());

		endHibernate();
	}

	/**
	 * Test that twin dispatch correctly assigns destination for two twins for different blocks.
	 *
	 * @throws Exception
	 */

	public void testTwinDispatchWithTwoWAsForDifferentBlocks() throws Exception {

		// Pre-dispatch of both twins to one ITV must build a single WA holding both; once wi2 is
		// moved to a slot in another block, laden dispatch must return a WA with only wi1, and
		// after wi1 is delivered a further attempt returns a WA with only wi2.
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
			// Creates block 03ASC with TZ "03WS" and CHE ASC03 in the same session as the reset,
			// giving wi2 a second ASC to be sent to.
			ControlTestUtils.initAscBlockAndChe("03ASC", "03WS", null, "ASC03");
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			testData.dispatchTwinnedCarryWi();
			testData.processAgvTravelToQcToLoad();
			WorkAssignment[] fetchWa = testData.dispatchQcMove();
			testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			Date commandsUpdatedTime = Calendar.getInstance().getTime();
			WorkAssignment wa = testData.getCarryWaFromWi();
			List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(wa);
			_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
			assertDisassociatedWiAreReassociated(wa, disassociatedWiGkeys);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {

			assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());

			assertTrue("isLadenDispatchRequested", testData.getCarryWi1().isLadenDispatchRequested());
			assertTrue("isLadenDispatchRequested", testData.getCarryWi2().isLadenDispatchRequested());
			WorkAssignment agvDeliverWa1 = getControlDispatcher().preDispatchWisToItv(Lists.newArrayList(testData.getCarryWi1(), testData.getCarryWi2()),
					testData.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER, true);
			// This is the key part of this test - we're checking out if the predispatch is allocating one WA for both WIs.
			assertWaHasWis(agvDeliverWa1, testData.getCarryWi1(), testData.getCarryWi2());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			// We need to ensure in this test that the two WIs are dispatched to two different ASCs, so move one of them to different block.
			LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "030411.1", null, EquipBasicLengthEnum.BASIC20, true);
			testData.getCarryWi2().updateWiPosition(pos);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());

			// Dispatch now yields a WA with wi1 only, yet both request flags are cleared.
			WorkAssignment agvDeliverWa2 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
			assertWaHasWis(agvDeliverWa2, testData.getCarryWi1());
			assertFalse(testData.getCarryWi1().isLadenDispatchRequested());
			assertFalse(testData.getCarryWi2().isLadenDispatchRequested());

			// Deliver the first, singular wi. The Twin Wi should already have been predispatched.
			testData.arriveAgvAtAscToUnload(agvDeliverWa2);
			testData.completeAscUnloadContainerFromAgv(agvDeliverWa2);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());

			// Here, we check that both WIs have been correctly allocated a destination, via the predispatch algorithm.
			WorkAssignment agvDeliveryWa3 = getControlDispatcher().attemptLadenItvDispatch(testData.getCarryChe());
			assertWaHasWis(agvDeliveryWa3, testData.getCarryWi2());
		}).throwIfError();
	}

	/**
	 * Inserts a new WI for the same unit yard visit in front of the given one: its move number
	 * comes from calculateNewWiMoveNumberPrev, it joins the same work queue at the queue's next
	 * sequence number, and it targets a yard position with no slot and the unit's basic length.
	 * Both WIs end with the given WI's original move kind, written after creation so that is what
	 * remains. The caller sets sequence and stage.
	 */
	private WorkInstruction prependMove(WorkInstruction inWorkInstruction) throws BizViolation {
		WiMoveKindEnum origMoveKind = inWorkInstruction.getWiMoveKind();
		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		WorkQueue wq = inWorkInstruction.getWiWorkQueue();
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), null, null, ufv.getBasicLength(), true);
		WorkInstruction prependedMove = WorkInstruction.createWorkInstruction(inWorkInstruction.getWiUyv(),
				inWorkInstruction.calculateNewWiMoveNumberPrev(), wq, wq.getNextSequenceNbrForNewWi(), pos);
		prependedMove.updateWiMoveKind(origMoveKind);
		inWorkInstruction.updateWiMoveKind(origMoveKind);
		return prependedMove;
	}

	/**
	 * Test a special case where a twin with both tandem wi deliver the two container to the same tp tz of the same asc block
	 *
	 * @throws Exception
	 */
	public void testReceiveTwinFromQcToSameTpsOfSameAscEarlyTzDeck() throws Exception {
		// Transfer plans to both twins' destination TZ positions are made up front and both WIs
		// marked definite; after the QC load one laden WA takes both to "02WS", and the CHE still
		// carries both after that dispatch.
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();

		// create the transfer plans to the TZ positions
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(testData.getCarryWi1(),
				ControlTestUtils.findOrCreateTransferQueue(),
				LocPosition.createYardPosition(getYrd1111(), testData.getDest1TzPosition(), null, null, true), false);

		TransferZoneWorkInstructionProvider.createTransferPlanForWi(testData.getCarryWi2(),
				ControlTestUtils.findOrCreateTransferQueue(),
				LocPosition.createYardPosition(getYrd1111(), testData.getDest2TzPosition(), null, null, true), false);

		// Mark the twins as definite moves
		testData.getCarryWi1().setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		testData.getCarryWi2().setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		endHibernate();

		startHibernateAtYard1111();
		// carry wi assigned to agv, agv arrives at qc
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		endHibernate();

		startHibernateAtYard1111();
		// build and dispatch the move to first tz
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		WorkAssignment wa = testData.getCarryWaFromWi();
		List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(wa);
		_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		assertDisassociatedWiAreReassociated(wa, disassociatedWiGkeys);
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();
	}


	/**
	 * Test a special case where a twin with both tandem wi deliver the two container to the different tps tz of the same asc block
	 *
	 * @throws Exception
	 */
	public void testReceiveTwinFromQcToDiffTpsOfSameAscEarlyTzDeck() throws Exception {
		// Like the same-TP case, but the second twin's transfer plan targets TP "020423.1": the
		// first WA carries only wi1, and after wi1 is unloaded a second WA takes wi2 to the same
		// TZ.
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();

		final String tpFor2ndWi = "020423.1";

		// create the transfer plans to two different TPs of the TZ
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(testData.getCarryWi1(),
				ControlTestUtils.findOrCreateTransferQueue(),
				LocPosition.createYardPosition(getYrd1111(), testData.getDest1TzPosition(), null, null, true), false);

		TransferZoneWorkInstructionProvider.createTransferPlanForWi(testData.getCarryWi2(),
				ControlTestUtils.findOrCreateTransferQueue(),
				LocPosition.createYardPosition(getYrd1111(), tpFor2ndWi, null, null, true), false);

		// Mark the twins as definite moves
		testData.getCarryWi1().setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		testData.getCarryWi2().setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		endHibernate();

		startHibernateAtYard1111();
		// carry wi assigned to agv, agv arrives at qc
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();
		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		endHibernate();

		startHibernateAtYard1111();
		// build and dispatch the move to first tz
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		WorkAssignment wa = testData.getCarryWaFromWi();
		List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(wa);
		_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		assertDisassociatedWiAreReassociated(wa, disassociatedWiGkeys);
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi1());
		Long waGkey = agvDeliverWa1.getWorkassignmentGkey();
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		// arrive the first tp to drop the first twin part
		startHibernateAtYard1111();
		agvDeliverWa1 = (WorkAssignment) WorkAssignment.hydrate(waGkey);
		testData.arriveAgvAtAscToUnload(agvDeliverWa1);

		testData.completeAscUnloadContainerFromAgv(agvDeliverWa1);
		// The CHE's last known position is set to where wi1 was dropped, so the second dispatch
		// sees the AGV at that TP.
		testData.getCarryChe().setCheLastKnownLocPos(testData.getCarryWi1().getWiToPosition());
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());
		endHibernate();

		// now dispatch the second twin part
		startHibernateAtYard1111();

		WorkAssignment agvDeliverWa2 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa2, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 2", agvDeliverWa2 != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa2, "02WS", testData.getCarryWi2());

		endHibernate();
		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi2());
		endHibernate();
	}


	/**
	 * Twin discharge where the two containers on the AGV have opposite door directions; they are delivered one at a time.
	 *
	 * @throws Exception
	 */
	public void testReceiveTwinFromQcToSameAscOppositeDoorsOnAgv() throws Exception {

		// Twins with opposite door directions on one AGV are delivered separately to "02WS"; with
		// ITV dispatch order 2 for wi1 and 1 for wi2, the first WA carries wi2 and the second,
		// after wi2 is unloaded, carries wi1.
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		testData.reset();
		endHibernate();

		// carry wi assigned to agv, agv arrives at qc
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = testData.dispatchTwinnedCarryWi();
		testData.processAgvTravelToQcToLoad();

		WorkAssignment[] fetchWa = testData.dispatchQcMove();
		testData.moveContainerFromVesselToAgvViaPlatform(fetchWa);
		endHibernate();

		startHibernateAtYard1111();
		// build and dispatch the move to first tz
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		WorkAssignment wa = testData.getCarryWaFromWi();
		List<Long> disassociatedWiGkeys = disassociateActiveInProgressItvWisFrom(wa);
		_agvTasks.processAhtLoadedAtQc(wa, commandsUpdatedTime, EciCraneLiftMode.TWIN);
		assertDisassociatedWiAreReassociated(wa, disassociatedWiGkeys);
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		testData.getUyv1().getUyvUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		testData.getUyv2().getUyvUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		endHibernate();

		startHibernateAtYard1111();
		// Values set here are wi1 = 2 and wi2 = 1; the WI with the lower value goes first, as the
		// check on agvDeliverWa1 below shows.
		testData.getCarryWi1().updateWiItvDispatchOrder(2L);
		testData.getCarryWi2().updateWiItvDispatchOrder(1L);

		WorkAssignment agvDeliverWa1 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa1, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 1", agvReceiveWa != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa1, "02WS", testData.getCarryWi2());
		Long waGkey = agvDeliverWa1.getWorkassignmentGkey();
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1(), testData.getCarryWi2());
		endHibernate();

		startHibernateAtYard1111();
		// arrive the first tp tz to drop the second twin

		agvDeliverWa1 = (WorkAssignment) WorkAssignment.hydrate(waGkey);
		testData.arriveAgvAtAscToUnload(agvDeliverWa1, testData.getEciPositionFor(testData.getAutoDbPosDest1WsTzSlot()));
		testData.completeAscUnloadContainerFromAgv(agvDeliverWa1);
		endHibernate();

		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment agvDeliverWa2 = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa2, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge 2", agvDeliverWa2 != agvDeliverWa1);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa2, "02WS", testData.getCarryWi1());
		endHibernate();


		startHibernateAtYard1111();
		assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi1());
		endHibernate();
	}


	/**
	 * Load from an ASC block to a QC: once the AGV is loaded, laden dispatch yields a delivery WA;
	 * after the AGV reports unloaded at the QC but before the QC lifts the container, the CHE
	 * still carries the WI, is IDLE, has no request, and further dispatch yields nothing.
	 */
	public void testDeliverSingleToQc() throws Exception {
		// invokeCallable carries the reset test data out of the session; getResult is cast back to
		// the data type.
		BasicVesselLoadJobTestData testData = (BasicVesselLoadJobTestData) sessionForYard1111().invokeCallable(() -> {
			BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			data.reset();
			return data;
		}).getResult();

		// An AtomicLong holds the ASC WA gkey because a lambda may capture only effectively final
		// locals; it is filled inside the session and readable after it.
		AtomicLong ascWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment carryWa = testData.dispatchCarryWi();
			testData.arriveAgvAtAscToLoad(carryWa);
			WorkInstruction wiTo1stTz = testData.getMoveTo1stTz();
			WorkAssignment ascWa = wiTo1stTz.getWiCheWorkAssignment();
			// The ASC is only taken to lifted and at-TZ-laden; landing and order completion are
			// not reported, yet the AGV is marked loaded and laden dispatch proceeds.
			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			_ascTasks.processAscAtTzLaden(ascWa, new Date());
			ascWaGkey.set(ascWa.getWorkassignmentGkey());
			testData.completeAgvLoadedAtAsc(carryWa);
		}).throwIfError();

		Long putWaGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
			WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
			// The QC put move is started right after the laden WA exists, and its gkey is returned
			// out of the session for the final step.
			WorkAssignment putWa = testData.initiateQcMove();

			testData.completeAgvUnloadedAtQc(agvDeliverWa);
			assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
			assertEquals(CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
			assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
			return putWa.getWorkassignmentGkey();
		}).getResult();

		sessionForYard1111().invokeRunnable(() -> {
			// After the unloaded report laden dispatch has nothing to do; the QC lift is then
			// played on the reloaded put WA.
			assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
			WorkAssignment putWa = (WorkAssignment) WorkAssignment.hydrate(putWaGkey);
			testData.qcLiftContainerOffAgv(putWa);
		}).throwIfError();
	}

	/**
	 * Same load, but the carry CHE is converted to an auto truck: with the ASC only lifted and at
	 * the TZ, dispatch must refuse, and it succeeds only after the ASC reports the container
	 * landed and the order completed. Here the QC lifts before the truck reports unloaded, and the
	 * truck then carries nothing.
	 */
	public void testDeliverSingleToQcOnAutoTruck() throws Exception {
		BasicVesselLoadJobTestData testData = (BasicVesselLoadJobTestData) sessionForYard1111().invokeCallable(() -> {
			BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
			data.reset();
			// hijack the Che to be an auto truck
			ControlTestUtils.convertToAutoTruck(data.getCarryChe());
			return data;
		}).getResult();

		AtomicLong ascWaGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment carryWa = testData.dispatchCarryWi();
			testData.arriveAgvAtAscToLoad(carryWa);

			WorkInstruction wiTo1stTz = testData.getMoveTo1stTz();
			WorkAssignment ascWa = wiTo1stTz.getWiCheWorkAssignment();
			_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
			_ascTasks.processAscAtTzLaden(ascWa, new Date());
			ascWaGkey.set(ascWa.getWorkassignmentGkey());
			testData.completeAgvLoadedAtAsc(carryWa);
		}).throwIfError();

		// With the ASC only lifted and at the TZ, laden dispatch for the auto truck must yield
		// nothing.
		sessionForYard1111().invokeRunnable(() ->
				assertLadenItvDispatchYieldsNoWa(testData.getCarryChe())).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment ascWa = (WorkAssignment) WorkAssignment.hydrate(ascWaGkey.get());
			_ascTasks.processAscContainerLanded(ascWa, null, new Date());
			_ascTasks.processAscOrderCompleted(ascWa, new Date());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
			WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());

			WorkAssignment putWa = testData.initiateQcMove();

			testData.qcLiftContainerOffAgv(putWa);

			testData.completeAgvUnloadedAtQc(agvDeliverWa);

			// The flush writes the unload before the carried WIs and job step state are checked in
			// the same session.
			_hibernateApi.flush();

			assertCheIsCarryingWis(testData.getCarryChe());
			assertEquals(CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
			assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		}).throwIfError();


		sessionForYard1111().invokeRunnable(() ->
				assertLadenItvDispatchYieldsNoWa(testData.getCarryChe())).throwIfError();
	}

	/**
	 * X-ray round trip: after the move to the X-ray the CHE carries the next WI, bound for the
	 * EQPC logical block; dispatch refuses while it points there, and after it is replanned to the
	 * origin dispatch sends it to the origin TZ and clears its request.
	 */
	public void testDeliverSingleFromXray() throws BizViolation {
		startHibernateAtYard1111();
		BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad();
		testData.completeAscLoadContainerOnAgv().getWiGkey();
		endHibernate();

		startHibernateAtYard1111();
		testData.performMoveToXray();
		endHibernate();

		startHibernateAtYard1111();

		// check the second move.
		WorkInstruction wiFromXray = testData.getCarryWi().getNextWorkInstruction();
		assertNotNull(wiFromXray);
		assertCheIsCarryingWis(testData.getCarryChe(), wiFromXray);
		assertEquals(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC), wiFromXray.getWiToPosition());
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		// replan the second move to the origin
		wiFromXray = testData.getCarryWi().getNextWorkInstruction();
		assertTrue("isLadenDispatchRequested", wiFromXray.isLadenDispatchRequested());
		assertTrue(wiFromXray.getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
		// replanCarryWiTo must act on the next WI, confirmed by comparing gkeys.
		WorkInstruction retWi = testData.replanCarryWiTo(testData.getOrigin());
		assertEquals(retWi.getWiGkey(), wiFromXray.getWiGkey());
		endHibernate();

		// this time around, laden dispatch should go through
		startHibernateAtYard1111();
		wiFromXray = testData.getCarryWi().getNextWorkInstruction();
		assertFalse(wiFromXray.getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
		assertTrue("isLadenDispatchRequested", wiFromXray.isLadenDispatchRequested());
		WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, testData.getOriginTzName(), wiFromXray);
		assertWiPosSlot(wiFromXray, testData.getOriginTzPosition());
		assertFalse("isLadenDispatchRequested", wiFromXray.isLadenDispatchRequested());
		endHibernate();
	}

	/**
	 * Test that the dispatch can go ahead for two async multiTZ blocks while multiTZ is dispatching.
	 *
	 * @throws Exception
	 */
	public void testInvokeMultipleTzDecking() throws Exception {
		// Two independent inter-block moves from TEST_DATA_XML records "101" and "102" are set up
		// from scratch, loaded onto their AGVs, then laden-dispatched at once from two threads;
		// each must get a WA, and their TPs in the destination TZs must differ.
		BasicInterBlockJobTestData testData1 = new InterBlockTestDataProvider().getTestData(TEST_DATA_XML, "101");
		BasicInterBlockJobTestData testData2 = new InterBlockTestDataProvider().getTestData(TEST_DATA_XML, "102");

		startHibernateAtYard1111();
		// Moves, history, both units and the CHEs named by each data set are purged in their own
		// session before yards, CHEs and units are initialised again.
		purgeMovesAndHistory();
		ControlTestUtils.purgeUnit(testData1.getUnitId());
		ControlTestUtils.purgeUnit(testData2.getUnitId());
		ControlTestUtils.purgeChes(testData1.getFetchCheName(), testData1.getCarryCheName(), testData1.getPutCheName());
		ControlTestUtils.purgeChes(testData2.getFetchCheName(), testData2.getCarryCheName(), testData2.getPutCheName());
		endHibernate();

		startHibernateAtYard1111();
		testData1.initYardAndChes();
		testData2.initYardAndChes();
		testData1.initUnits();
		testData2.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		testData1.dispatchCarryWi();
		testData2.dispatchCarryWi();
		testData1.arriveAgvAtAscToLoad();
		testData2.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv();
		testData2.completeAscLoadContainerOnAgv();
		endHibernate();

		// Both dispatches run in parallel, each in its own transaction.
		Callable dispatchLadenTestData1 = new Callable() {
			// Each task opens its own session and runs the dispatch check in doInTransaction; a
			// BizViolation becomes a test failure through failOnException, and a new Object is
			// returned when the task finishes.
			public Object call() throws Exception {
				sessionForYard1111().invoke(new CarinaPersistenceCallback() {
					protected void doInTransaction() {
						try {
							assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
						} catch (BizViolation inBv) {
							failOnException(inBv.getMessage(), inBv);
						}
					}
				});
				return new Object();
			}
		};
		Callable dispatchLadenTestData2 = new Callable() {
			public Object call() throws Exception {
				sessionForYard1111().invoke(new CarinaPersistenceCallback() {
					protected void doInTransaction() {
						try {
							assertLadenItvDispatchYieldsNewWa(testData2.getCarryChe());
						} catch (BizViolation inBv) {
							failOnException(inBv.getMessage(), inBv);
						}
					}

				});
				return new Object();
             }
        };

		List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
		tasks.add(dispatchLadenTestData1);
		tasks.add(dispatchLadenTestData2);
		// A pool of two threads lets both tasks run at once; invokeAll returns only after both
		// have finished, so get with its 5-second timeout returns at once or throws
		// ExecutionException carrying a failure raised in a task.
		ExecutorService executorService = Executors.newFixedThreadPool(2);
		List<Future<Object>> results = executorService.invokeAll(tasks);

		for(Future<Object> obj : results) {
			assertNotNull(obj.get(5, TimeUnit.SECONDS));
		}

		startHibernateAtYard1111();
		// Both WIs must point at TPs of their destination TZs, and not at the same one, so the two
		// concurrent dispatches did not end on one TP.
		ControlTestUtils.assertPosIsTp(testData1.getCarryWi().getWiToPosition(), testData1.getDestinationAscBlockTzName());
		ControlTestUtils.assertPosIsTp(testData2.getCarryWi().getWiToPosition(), testData2.getDestinationAscBlockTzName());
		assertFalse(testData1.getCarryWi().getWiToPosition().equals(testData2.getCarryWi().getWiToPosition()));
		endHibernate();
	}

	/**
	 * Heavy discharge planned to a rack on a TZ with rack status on: after the AGV is loaded the
	 * decking restriction must change from TRANSFER_RACK to TRANSFER_DIRECT, and laden dispatch
	 * must then send the container to a non-rack position other than the planned slot "020421.1".
	 * Rack status is switched off at the end.
	 */
	public void testDirectTransferForPlannedRackTransferOfHeavyContainer() throws BizViolation {
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		updateRackStatus(testData.getDestinationAscBlockTzName(), true, true);
		testData.getCarryWi().updateWiDeckingRestriction(DeckingRestrictionEnum.TRANSFER_RACK);

		// The weight limits XML comes from the test utilities and is stored in its own session
		// opened while the outer one is still open; the measured weight is set afterwards, before
		// the outer bracket ends.
		String xmlSettingsContent = ControlTestUtils.getTestSettingsForCheWeightLimits();
		startHibernateAtYard1111();
		setSetting(ArgoConfig.CHE_WEIGHT_LIMITS, xmlSettingsContent);
		endHibernate();

		testData.setContainerMeasuredWeight(UNIT_MEASURED_WEIGHT);

		endHibernate();

		startHibernateAtYard1111();

		//Decking restriction should correctly update to TRANSFER_RACK.
		assertEquals("WI decking restriction not updated to TRANSFER_RACK as expected.",
				DeckingRestrictionEnum.TRANSFER_RACK, testData.getCarryWi().getWiDeckingRestrict());
		endHibernate();

		startHibernateAtYard1111();
		//carry wi assigned to agv, agv arrives at qc and move is completed.
		WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		WorkAssignment fetchWa = testData.initiateQcMove();
		testData.getCarryWi().updateWiActualSequence(666L);  // simulate that planned sequence of the discharge WI has been modified by XPS rules processing after from/to position became SS2
		testData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		assertNull(testData.getCarryWi().getWiActualSequence());
		testData.completeAgvLoadedAtQc(agvReceiveWa);

		//Decking restriction should correctly update to TRANSFER_DIRECT.
		assertEquals("WorkInstruction decking restriction has not been updated to TRANSFER_DIRECT as expected.",
				DeckingRestrictionEnum.TRANSFER_DIRECT, testData.getCarryWi().getWiDeckingRestrict());

		endHibernate();

		startHibernateAtYard1111();
		//WI should now be able to be sent for laden dispatch.
		WorkAssignment agvDeliverWa = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(agvDeliverWa, testData.getCarryChe());
		assertTrue("new WA present to deliver the discharge", agvReceiveWa != agvDeliverWa);
		assertLadenWiIsToTpOfTheTz(agvDeliverWa, "02WS", testData.getCarryWi());

		//Should not be Planned Yard Slot (020421.1).
		String actualPosSlot = testData.getCarryWi().getWiToPosition().getPosSlot();
		assertTrue("Destination position has not been changed as expected. Actual PosSlot: " +
						actualPosSlot + ". Planned Slot:" + "020421.1",!actualPosSlot.equals("020421.1"));
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		assertTrue("WorkInstruction destination is a rack location when a non-rack location is expected.",!testData.getCarryWi().getWiToPosition().isRack() );
		endHibernate();

		startHibernateAtYard1111();
		//Refresh default data.
		updateRackStatus(testData.getDestinationAscBlockTzName(), false, false);
		endHibernate();
	}

	/**
	 * Discharge planned to wheels: the QC puts it on AGV01 through the wheels data while the AGV
	 * side comes from the default AGV data. Dispatch refuses while the WI keeps its plan and when
	 * it points at wheeled TZ "WTZ1.1"; after it is moved to the APRN logical block automatic
	 * dispatch succeeds and manual dispatch then yields nothing.
	 */
	public void testDischPlannedToWheelsLandedOnAgv() throws BizViolation {
		// Set the planned position to wheels in a YARD, but put the AGV on the seaside as before, followed by the Qc VesselToITv.
		startHibernateAtYard1111();
		// The ITV position in ECS format is set before reset so the reset scenario uses it; the
		// AGV data is reset afterwards with false.
		VesselDschPlannedToWheeledAreaTestData planToWheelsData = VesselDschPlannedToWheeledAreaTestData.getDschPlannedToWheelsTestData();
		planToWheelsData.setPosOnItvEcsFormat("AGV.AGV01.C.F");
		planToWheelsData.reset();
		endHibernate();

		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData agvData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		agvData.reset(false);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment wa1 = agvData.dispatchCarryWi();
		endHibernate();
		startHibernateAtYard1111();
		// The receive WA is reloaded by gkey in the next bracket, and reloaded again when passed
		// to completeAgvLoadedAtQc.
		wa1 = (WorkAssignment)WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
		agvData.processAgvTravelToQcToLoad();
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment fetchWa = planToWheelsData.initiateQcMove();
		planToWheelsData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
		// hydrate the wa again so a fresh instance is used
		agvData.completeAgvLoadedAtQc(WorkAssignment.hydrate(wa1.getPrimaryKey()));
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNoWa(agvData.getCarryChe());
		endHibernate();

		startHibernateAtYard1111();
		LocPosition wheeledTz = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WTZ1.1", null,
				EquipBasicLengthEnum.BASIC20, false);
		planToWheelsData.getCarryWi().updateWiPosition(wheeledTz);
		assertLadenItvDispatchYieldsNoWa(agvData.getCarryChe());  // shouldn't be able to process now that our WI is in a WTZ
		endHibernate();

		startHibernateAtYard1111();
		planToWheelsData.getCarryWi().updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN)); // Just updates it to a non-WTZ for this test's purpose.
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNewWa(agvData.getCarryChe());
		assertLadenManualItvDispatchYieldsNoWa(agvData.getCarryChe()); // no need for manual dispatch if we've already done auto.
		endHibernate();
	}

	/**
	 * Test Laden delivery of twin loads where both are in same QCWQ.
	 * @throws BizViolation
	 */
	public void testDeliverTwinToSameQcSameWq() throws BizViolation {
		// Twin load from one ASC block to one QC in one work queue: once both containers are on
		// the AGV, one laden WA must carry both WIs.
		BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		startHibernateAtYard1111();
		data.reset();
		endHibernate();

		startHibernateAtYard1111();
		data.dispatchTwinnedCarryWi();
		data.arriveAgvToAscToLoad();
		data.completeAscLoadContainerOnAgv();
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi1 = data.getCarryWi1();
		assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());

		WorkInstruction wi2 = data.getCarryWi2();
		assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
		assertWaHasWis(firstDeliverWa, wi1, wi2);

		endHibernate();
	}

	/**
	 * Test Laden delivery of twin loads where both are in different QCWQs.
	 * @throws BizViolation
	 */
	public void testDeliverTwinToSameQcDiffWqs() throws BizViolation {
		// Same twin load, but the second WI is moved into a new work queue before dispatch: the
		// first WA carries only wi1, and wi2 gets its own WA after the QC lifts wi1 and the AGV
		// reports unloaded.
		BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		startHibernateAtYard1111();
		data.reset();
		endHibernate();

		startHibernateAtYard1111();
		data.dispatchTwinnedCarryWi();
		data.arriveAgvToAscToLoad();
		data.completeAscLoadContainerOnAgv();
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi1 = data.getCarryWi1();
		assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());

		WorkInstruction wi2 = data.getCarryWi2();
		assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

		WorkQueue origWq = wi2.getWiWorkQueue();
		// The new queue reuses the original queue's owner location, point of work and vessel LCG
		// and is tied to wi2's to-position; the boolean flags are passed as they stand.
		WorkQueue newWq = ControlTestUtils.createWorkQueueForVesselVisit(origWq.getOwnerFromLocation(), wi2.getWiToPosition(), origWq.getWqPowViaWorkShift(), false, origWq.getWqVesselLcg(), true);
		wi2.updateWiWorkQueue(newWq);

		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
		assertWaHasWis(firstDeliverWa, wi1);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment qcWa = data.initiateQcMove(data.getCarryWi1().getWiUyv(), data.getPutChe1());
		data.qcLiftContainerOffAgv(qcWa);
		data.completeAgvUnloadedAtQc(data.getCarryWaFromWi());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment secondDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(secondDeliverWa, data.getCarryChe());
		assertWaHasWis(secondDeliverWa, wi2);

		endHibernate();
	}

	/**
	 * Test Laden delivery of twin loads where both are to different QCs.
	 * @throws BizViolation
	 */
	public void testDeliverTwinToDifferentQc() throws BizViolation {
		// Two loads to different QCs are collected one after the other; the first laden WA becomes
		// wi1's ITV WA but not wi2's, and after the first delivery the second laden WA, dispatched
		// through the second data's carry CHE, becomes wi2's ITV WA and leaves wi1's untouched.
		BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider.getTestData(LOAD_DATA_DIFFERENT_QC, "101");
		BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider.getTestData(LOAD_DATA_DIFFERENT_QC, "102");

		startHibernateAtYard1111();

		data101.reset();
		data102.reset(false);

		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment collectFirstTwinWa = data101.dispatchCarryWi();
		data101.arriveAgvAtAscToLoad(collectFirstTwinWa);
		data101.performMoveTo1stTz();
		data101.completeAgvLoadedAtAsc(collectFirstTwinWa);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment collectSecondTwinWa = data102.dispatchCarryWi();
		data102.arriveAgvAtAscToLoad(collectSecondTwinWa);
		data102.performMoveTo1stTz();
		data102.completeAgvLoadedAtAsc(collectSecondTwinWa);
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi1 = data101.getCarryWi();
		assertTrue("isLadenDispatchRequested", wi1.isLadenDispatchRequested());

		WorkInstruction wi2 = data102.getCarryWi();
		assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data101.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data101.getCarryChe());
		assertTrue("First twin is NOT dispatched for laden delivery", firstDeliverWa.equals(wi1.getWiItvWorkAssignment()));
		assertFalse("Second twin should NOT be dispatched for laden delivery", firstDeliverWa.equals(wi2.getWiItvWorkAssignment()));

		// Deliver the first twin to its QC
		WorkAssignment qcWa1 = data101.initiateQcMove();
		data101.qcLiftContainerOffAgv(qcWa1);
		data101.completeAgvUnloadedAtQc(firstDeliverWa);
		endHibernate();

		startHibernateAtYard1111();
		wi1 = data101.getCarryWi();
		assertFalse("isLadenDispatchRequested", wi1.isLadenDispatchRequested());

		wi2 = data102.getCarryWi();
		assertTrue("isLadenDispatchRequested", wi2.isLadenDispatchRequested());

		WorkAssignment secondDeliverWa = assertLadenItvDispatchYieldsNewWa(data102.getCarryChe());
		assertLadenDispatchWaState(secondDeliverWa, data102.getCarryChe());
		assertFalse("First twin has already been delivered; itv WA should NOT be updated", secondDeliverWa.equals(wi1.getWiItvWorkAssignment()));
		assertTrue("Second twin is NOT dispatched for laden delivery", secondDeliverWa.equals(wi2.getWiItvWorkAssignment()));

		WorkAssignment qcWa2 = data102.initiateQcMove();
		data102.qcLiftContainerOffAgv(qcWa2);
		data102.completeAgvUnloadedAtQc(secondDeliverWa);
		endHibernate();

		startHibernateAtYard1111();
		// With both containers delivered, no further WA is dispatched.
		assertLadenItvDispatchYieldsNoWa(data101.getCarryChe());
		endHibernate();
	}

	/**
	 * This function tests the unit with hold active on them processing by AGV deliver order.
	 *  1. a unit with hold is dispatched
	 *  2. the unit is put on the apron and gets an actual sequence
	 *  3. the hold is released
	 *  4. the bypassed wi is resumed and received by the agv
	 *  5. laden dispatch yields a new wa.
	 *
     * @throws BizViolation
     */
	public void testAgvDeliveryOrderForUnitWithHold() throws BizViolation {
		// Discharge under a hold: the hold is applied before the QC move, the container goes to
		// the apron after identification on the main trolley, a permission lifts the hold, and the
		// bypassed next WI is resumed and received by an AGV through a second QC move; laden
		// dispatch must then yield a WA.
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		// Apron position and transfer location COLLOW are set before the hold so the QC move
		// places the container on the apron.
		testData.setAutoDbPosApron("QCSTACK.QC102.C");
		testData.getUfv().setTransferLocation(TransferLocationEnum.COLLOW);

		// A HOLD flag type "HOLD_DISCH" and a SIMPLE_HOLD service rule on UNIT_DISCH events are
		// found or created, then the hold is applied to the unit through the services manager.
		FlagType flagType = FlagType.findOrCreateFlagType("HOLD_DISCH", "test unit with hold",
				FlagPurposeEnum.HOLD, Boolean.FALSE, LogicalEntityEnum.UNIT);

		EventType eventType = EventType.findEventType(EventEnum.UNIT_DISCH.getKey());
		ServiceRule.findOrCreateServiceRule("DISCH_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);
		Unit unit = testData.getUfv().getUfvUnit();
		ServicesManager srvMgr = (ServicesManager)Roastery.getBean("servicesManager");
		srvMgr.applyHold(flagType.getFlgtypId(), unit, null, null, true);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment fetchWa = testData.dispatchQcMove();
		testData.moveFromVesselToMainTrolley(fetchWa);
		testData.identifyContainer(fetchWa);
		testData.moveFromMainTrolleyToApron(fetchWa);
		testData.completeQcMove(fetchWa);
		assertTrue(testData.getCarryWi().isCarryOrPutComplete());
		// After the apron drop the carry WI must count as carry-or-put complete, and it is given
		// actual sequence 1.
		testData.getCarryWi().updateWiActualSequence(1L);
		endHibernate();

		startHibernateAtYard1111();
		unit = testData.getUfv().getUfvUnit();
		flagType = FlagType.findFlagType("HOLD_DISCH");
		// applyPermission with the same flag type id lifts the hold; unit and flag type are looked
		// up again in this bracket.
		srvMgr.applyPermission(flagType.getFlgtypId(), unit, null, null, true);
		endHibernate();

		startHibernateAtYard1111();
		// The hold left the next WI bypassed; it is resumed before a replacement carry WI is
		// dispatched for it.
		WorkInstruction bypassedWi = testData.getCarryWi().getNextWorkInstruction();
		assertTrue(bypassedWi.isBypassed());

		// resume the wi data.
		resumeWorkInstructions(bypassedWi);

		// process the Carry Wa.
		WorkAssignment receiveWa = testData.dispatchReplacementCarryWi(bypassedWi);
		testData.processAgvTravelToQcToLoad();

		// The QC ref id is raised by one so the second QC move, apron to trolley to AGV, is a
		// separate move from the first.
		testData.setQcRefId(testData.getQcRefId() + 1);
		WorkAssignment fetchWa2 = testData.dispatchQcMove();
		testData.moveFromApronToMainTrolley(fetchWa2);
		testData.identifyContainer(fetchWa2);
		testData.moveFromMainTrolleyToAgv(fetchWa2);
		testData.completeQcMove(fetchWa2);
		testData.completeAgvLoadedAtQc(receiveWa);
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		endHibernate();

	}

	/**
	 * Test AGV Deliver Order for units with hold active on them when the unit is identified only on the apron.
	 */
	public void testAgvDeliveryOrderForUnitWithHoldIdentifiedOnApron() throws BizViolation {
		// Variant where the container is identified only on the apron: the carry WI itself is
		// bypassed and not complete, its destination is not a TZ, a first receive WA is aborted
		// without changing that, and a second QC move with a second replacement carry WA gets the
		// container onto the AGV for laden dispatch.
		startHibernateAtYard1111();
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		testData.setAutoDbPosApron("QCSTACK.QC102.C");
		testData.getUfv().setTransferLocation(TransferLocationEnum.COLLOW);

		FlagType flagType = FlagType.findOrCreateFlagType("HOLD_DISCH", "test unit with hold",
				FlagPurposeEnum.HOLD, Boolean.FALSE, LogicalEntityEnum.UNIT);

		EventType eventType = EventType.findEventType(EventEnum.UNIT_DISCH.getKey());
		ServiceRule.findOrCreateServiceRule("DISCH_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);
		Unit unit = testData.getUfv().getUfvUnit();
		ServicesManager srvMgr = (ServicesManager)Roastery.getBean("servicesManager");
		srvMgr.applyHold(flagType.getFlgtypId(), unit, null, null, true);
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment fetchWa = testData.dispatchQcMove();
		testData.moveFromVesselToMainTrolley(fetchWa);
		testData.moveFromMainTrolleyToApron(fetchWa);
		testData.identifyContainer(fetchWa);
		testData.completeQcMove(fetchWa);
		assertFalse(testData.getCarryWi().isWiMoveComplete());
		endHibernate();

		startHibernateAtYard1111();
		unit = testData.getUfv().getUfvUnit();
		flagType = FlagType.findFlagType("HOLD_DISCH");
		srvMgr.applyPermission(flagType.getFlgtypId(), unit, null, null, true);
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction bypassedWi = testData.getCarryWi();
		assertTrue(bypassedWi.isBypassed());

		// resume the wi data.
		resumeWorkInstructions(bypassedWi);

		LocPosition origWiDest = bypassedWi.getWiToPosition();

		assertFalse(origWiDest.isTransferZone());

		// process the Carry Wa.
		WorkAssignment receiveWa1 = testData.dispatchReplacementCarryWi(bypassedWi);
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, receiveWa1.getWorkassignmentMovePurposeEnum());

		// simulate aborted (canceled) wa
		ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(),
				"HandleAgvOrderAborted",
				BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), receiveWa1.getWorkassignmentGkey()));
		assertFalse(testData.getCarryWi().getWiToPosition().isTransferZone());
		endHibernate();

		startHibernateAtYard1111();
		testData.setQcRefId(testData.getQcRefId() + 1);
		WorkAssignment fetchWa2 = testData.dispatchQcMove();
		testData.moveFromApronToMainTrolley(fetchWa2);
		// Move stage is CARRY_READY once the container is back on the trolley and FETCH_UNDERWAY
		// after identification.
		assertEquals(WiMoveStageEnum.CARRY_READY, testData.getCarryWi().getWiMoveStage());
		testData.identifyContainer(fetchWa2);
		assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, testData.getCarryWi().getWiMoveStage());

		WorkAssignment receiveWa2 = testData.dispatchReplacementCarryWi(testData.getCarryWi());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, receiveWa2.getWorkassignmentMovePurposeEnum());

		testData.processAgvTravelToQcToLoad();
		testData.moveFromMainTrolleyToAgv(fetchWa2);
		testData.completeQcMove(fetchWa2);
		testData.completeAgvLoadedAtQc(receiveWa2);
		endHibernate();

		startHibernateAtYard1111();
		assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		endHibernate();

	}
	
	/**
	 * Twin loads from different blocks where the first twin has a prior yard move.
	 * 
	 * @throws BizViolation
	 */
	@SuppressWarnings("deprecation")
	public void testTwinsLoadFromDiffBlockWithPriorYardMove() throws BizViolation {

		//Setup for this test case -
        BaseAscDataTestCase dataTestCase = new BaseAscDataTestCase("");
        // Switches the yard to the bin model of the base ASC data test case before any session is
        // opened, so the twin data from different blocks is built on that model.
        changeModelForYard1111(dataTestCase.getBinModelCode());
        
        startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
		data.reset(); // this will have the load moves from each block.

		// Door directions are set with the four values AFT, AFT, FWD, FWD; the yard layout without
		// AGV repositioning, the reset drive-time data and the invalidated drive data provider are
		// applied in the same session before the prior move is built.
		data.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
		
		ControlTestUtils.layoutYardNoAgvRepositioning();
        
		//Re-setting uncommtimes and dropping jsps for cleaner test scope.
		ControlTestUtils.resetDriveTimeManagerData();
		IDriveDataProvider driveDataProvider = (IDriveDataProvider)Roastery.getBean("pbEnabledEciDriveDataProvider");
		driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), true);

		endHibernate();

		startHibernateAtYard1111();

		//Creating a prior Yard move for first laden twin load move on agv.
		WorkInstruction wi1 = data.getCarryWi1();
		// A prior yard move for the first twin's unit is created at stack "020133" with move
		// number 0.5 in the transfer queue at sequence 1, and a WA for it on the carry CHE is
		// found or created; the AGV then travels to the ASC, the first twin's ASC move is
		// performed, and the AGV is reported loaded against that WA.
		LocPosition priorMovePosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
						"020133", null, wi1.getWiUfv().getBasicLength(), true);
		WorkInstruction priorWi = WorkInstruction.createWorkInstruction(wi1.getWiUyv(),
				0.5, ControlTestUtils.findOrCreateTransferQueue(), 1, priorMovePosition);
		LOGGER.debug("The Yard prior move is " + priorWi.describeWi());
		LOGGER.debug("The load move1 is " + wi1.describeWi());
		LOGGER.debug("The load move2 is " + data.getCarryWi2().describeWi());
		
		//Prior Wi and load moves.
		Serializable priorWiGkey = priorWi.getWiGkey();
    	Serializable wi1Gkey = wi1.getWiGkey();
    	Serializable wi2Gkey = data.getCarryWi2().getWiGkey();

    	//Test UYVs for each WI.
    	Serializable uyvGkey1 = wi1.getWiUyv().getUyvGkey();
    	Serializable uyvGkey2 = data.getCarryWi2().getWiUyv().getUyvGkey();
    	
		//Find the work assignment for yard move and dispatch
		WorkAssignment priorWa =  ControlTestUtils.findOrCreateWorkAssignment(data.getCarryChe(), priorWi);
		assertNotNull(priorWa);

		// Simulate the AGV travelling to and arriving at the asc to load
		_agvTasks.processAhtTravelToAscToLoad(priorWa, new Date());
		Date timeAtDestiantion = Calendar.getInstance().getTime();
		_agvTasks.processAhtAtAscToLoad(priorWa, null, timeAtDestiantion );

		// Perform the asc move of the first twin
		data.performAscMove(data.getUyv1(), data.getFetchChe1());

		// Simulate the agv loaded at the asc
		Date commandsUpdatedTime = Calendar.getInstance().getTime();
		_agvTasks.processAhtLoadedAtAsc(priorWa, commandsUpdatedTime);
		
		endHibernate();
		
		startHibernateAtYard1111();
		// The prior WI is reloaded by gkey; it is the WI requesting laden dispatch, and the first
		// laden WA must hold it.
		priorWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class,priorWiGkey);
		assertTrue("isLadenDispatchRequested", priorWi.isLadenDispatchRequested());
		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
		assertWaHasWis(firstDeliverWa, priorWi );
		
		//Simulate agv exit the origin by the first twin load that has prior yard move. 
		_agvTasks.processAhtExitedOrigin(firstDeliverWa, new Date());
		endHibernate();
		
		startHibernateAtYard1111();
		
		UnitYardVisit uyv1 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class,uyvGkey1);
		UnitYardVisit uyv2 = (UnitYardVisit)_hibernateApi.load(UnitYardVisit.class,uyvGkey2);
		// After the AGV exits the origin, the first unit yard visit has four WIs and the second
		// one; assertSame on Integer.valueOf holds here because Java caches small Integer values.
		// Both load WIs must then start from protected yard positions.
		assertSame("Unexpected number of moves for the uyv1 ",Integer.valueOf(4) ,Integer.valueOf(uyv1.getUyvWiList().size()));
		assertSame("Unexpected number of moves for the uyv2 ",Integer.valueOf(1) ,Integer.valueOf(uyv2.getUyvWiList().size()));
		
		WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		WorkInstruction loadWi2 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi2Gkey);		
		assertTrue("Unexpected from position for load WI1",loadWi1.getWiFromPosition().isProtectedYardPosition());
		assertTrue("Unexpected from position for load WI2",loadWi2.getWiFromPosition().isProtectedYardPosition());		
		endHibernate();
		
	}

	/**
	 * Two discharges decked to one TP with CHE precedence validation on: every stack in "01WS"
	 * except the one holding "010431.1" is blocked, both WIs get transfer WIs, share one TP and
	 * are predispatched; the first projected end time must come first, and laden dispatch by the
	 * auto dispatcher for the first CHE returns a WA in status UNKNOWN.
	 */
	public void testLadenDispatchChePrecedenceValidationWhenDeckedToTheSameTp() {

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TWO_MOVES_TO_SAME_TP,
				null, null, null, null, null, null);
		List<BasicVesselDschOnAgvJobTestData> dischargeList = testdataProvider.getVesselDischargeMoveList();
		BasicVesselDschOnAgvJobTestData dischMove1Data = dischargeList.get(0);
		BasicVesselDschOnAgvJobTestData dischMove2Data = dischargeList.get(1);

		sessionForYard1111().invokeRunnable(() -> {
			List<Serializable> excludedStackList = new ArrayList<>();
			// The bin of "010431.1" is excluded from the temporary blocking, so it is the one
			// stack left open in "01WS".
			LocPosition positionToLeaveOpen = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(),
					"010431.1", null, EquipBasicLengthEnum.BASIC20);
			excludedStackList.add(positionToLeaveOpen.getPosBin().getAbnGkey());
			ControlTestUtils.tempBlockStacksInBlock("01WS", excludedStackList, "Testing");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Receive the discharges on the AGVs
			setSetting(ControlConfig.CONTROL_CHE_PRECEDENCE_VALIDATE_DISPATCH, true);
			WorkAssignment wa1 = dischMove1Data.dispatchCarryWi();
			WorkAssignment fetchWa1 = dischMove1Data.initiateQcMove();
			dischMove1Data.completeQcMoveCtrFromVesselToItv(fetchWa1, true);
			dischMove1Data.completeAgvLoadedAtQc(wa1);

			assertTrue("isLadenDispatchRequested", dischMove1Data.getCarryWi().isLadenDispatchRequested());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment wa1 = dischMove2Data.dispatchCarryWi();
			WorkAssignment fetchWa1 = dischMove2Data.initiateQcMove();
			dischMove2Data.completeQcMoveCtrFromVesselToItv(fetchWa1, true);
			dischMove2Data.completeAgvLoadedAtQc(wa1);

			assertTrue("isLadenDispatchRequested", dischMove2Data.getCarryWi().isLadenDispatchRequested());
		}).throwIfError();

		// Decking is then done by test for both moves
		sessionForYard1111().invokeRunnable(() -> {
			// Both WIs are decked by hand to separate BASIC40 positions at stacks "010181" and
			// "010281", each with "A" as second argument.
			LocPosition pos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010181", "A",
					EquipBasicLengthEnum.BASIC40, true);
			LocPosition pos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010281", "A",
					EquipBasicLengthEnum.BASIC40, true);

			dischMove1Data.getCarryWi().updateWiPosition(pos1);
			dischMove2Data.getCarryWi().updateWiPosition(pos2);
		}).throwIfError();

		// Create the required transfer moves for both WIs
		sessionForYard1111().invokeRunnable(() -> {
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(dischMove1Data.getCarryWi());

			Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			// Each WI gets its transfer WI in its own call with the undefined transfer-type
			// request and UNDEFINED urgency; no reservation may change in either call, shown by
			// the empty updatedReservations collection.
			List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null,
					updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false,
					null, null, QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());
			wiList.clear();
			wiList.add(dischMove2Data.getCarryWi());

			updatedReservations.clear();
			tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
					Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null,
					QueueJob.JobUrgency.UNDEFINED);
			assertTrue(updatedReservations.isEmpty());

			wiList.clear();
		}).throwIfError();

		//For simulating both loads are at the same tp
		sessionForYard1111().invokeRunnable(() -> {
			// The second WI is given the first WI's to-position, which after the transfer WIs puts
			// both on the same TP.
			dischMove2Data.getCarryWi().updateWiPosition(dischMove1Data.getCarryWi().getWiToPosition());
		}).throwIfError();

		//Predispatch Laden moves for ITV deliver
		sessionForYard1111().invokeRunnable(() -> {
			// Each WI is predispatched alone to its own CHE as ITV_DELIVER; both calls must return
			// a non-null WA with that purpose.
			WorkAssignment itvWa1 = getControlDispatcher().preDispatchWisToItv(
					Collections.singletonList(dischMove1Data.getCarryWi()), dischMove1Data.getCarryChe(),
					WaMovePurposeEnum.ITV_DELIVER, true);
			WorkAssignment itvWa2 = getControlDispatcher().preDispatchWisToItv(
					Collections.singletonList(dischMove2Data.getCarryWi()), dischMove2Data.getCarryChe(),
					WaMovePurposeEnum.ITV_DELIVER, true);
			assertNotNull("Laden predispatch failed", itvWa1);
			assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvWa1.getWorkassignmentMovePurposeEnum());
			assertNotNull("Laden predispatch failed", itvWa2);
			assertEquals(WaMovePurposeEnum.ITV_DELIVER, itvWa2.getWorkassignmentMovePurposeEnum());
		}).throwIfError();

		//Both provisional WAs should have a projected end time, the first one earlier
		sessionForYard1111().invokeRunnable(() -> {
			// Projected end times for the two WAs, looked up through each carry WI, must both
			// exist, with the first strictly earlier.
			IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
			java.util.Date wa1JspEndTime = jsm.findProjectedEndTime(dischMove1Data.getCarryWaFromWi());
			java.util.Date wa2JspEndTime = jsm.findProjectedEndTime(dischMove2Data.getCarryWaFromWi());
			assertNotNull(wa1JspEndTime);
			assertNotNull(wa2JspEndTime);
			assertTrue(wa1JspEndTime.before(wa2JspEndTime));
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			// Uses the autoControlDispatcher bean rather than getControlDispatcher; the returned
			// WA for the first CHE must be non-null with status UNKNOWN.
			IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean("autoControlDispatcher");
			WorkAssignment ladenWa = controlDispatcher.attemptLadenItvDispatch(dischMove1Data.getCarryChe());
			assertNotNull("Laden dispatch failed", ladenWa);
			assertEquals(WaStatusEnum.UNKNOWN, ladenWa.getWorkassignmentStatusEnum());
		}).throwIfError();
	}
}
