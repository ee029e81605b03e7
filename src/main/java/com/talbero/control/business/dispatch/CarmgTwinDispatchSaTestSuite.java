package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.PositionOnCarriageCalculatorForOutboundAscMove;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Dispatcher tests for twin ASC moves on CARMG blocks. Each test loads a spreadsheet scenario,
 * adjusts moves in a session, runs the dispatcher and asserts WA status, where UNKNOWN means
 * imminently dispatched.
 */
public class CarmgTwinDispatchSaTestSuite extends BaseCarmgDispatchDataTestCase {

	/**
	 * Constructor.
	 * @param inS  Name of test case.
	 */
	public CarmgTwinDispatchSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Debug logging for the claim manager and the outbound UTR finder. tearDown sets both back
		// to WARN.
		Logger.getLogger(TransferClaimsManagerPea.class).setLevel(Level.DEBUG);
		Logger.getLogger(CandidateUtrForOutboundAscMoveFinder.class).setLevel(Level.DEBUG);
		// Event distribution is turned off for the test run and turned back on in tearDown.
		EventBusTestUtils.setEventDistribution(false);
	}

	@Override
	public void tearDown() throws Exception {
		Logger.getLogger(TransferClaimsManagerPea.class).setLevel(Level.WARN);
		Logger.getLogger(CandidateUtrForOutboundAscMoveFinder.class).setLevel(Level.WARN);
		EventBusTestUtils.setEventDistribution(true);
	}

	public void testSuccessfulOutboundDispatchOfTwins() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwins.xlsx";
		Long blockGkey = initializeData(filePath);

		Long secondTwinMoveGkey = null;
		Long firstTwinMoveGkey = null;
		Long firstTwinWaGkey = null;
		Long firstUtrWiGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			// Each move the test expects the dispatcher to consider gets a start time first.
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();
			firstTwinWaGkey = firstTwinMove.getAscmoveWorkAssignmentGkey();
			firstUtrWiGkey = firstTwinMove.getAscmoveWorkInstructionGkey();

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			// The dependency refers to the first move's WI gkey, not its AscMove gkey.
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the first should imminent dispatch, the second should schedule.
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);

		// Completing the ASC WA and putting the UTR WI in carry-underway together model the truck
		// leaving with the first container.
		completeAscWaWithTaskHandlers(firstTwinWaGkey);
		markUtrWorkInstructionCarryUnderway(firstUtrWiGkey);

		startHibernateWithAscUser();
		try {
			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);

			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			WorkInstruction firstTwinWiForAsc = firstTwinMove.getAscmoveWorkInstruction().getPreviousWorkInstruction();

			// The first move was planned session bound, don't want to rely on rollover actions
			// since those have not occurred yet
			if (firstTwinWiForAsc != null) {
				// The move and its dependent are both repointed to the same previous WI, so the
				// dependency still names the first twin's WI.
				firstTwinMove.setAscmoveWorkInstructionGkey(firstTwinWiForAsc.getWiGkey());
				secondTwinMove.setAscmoveDependsOnMove(firstTwinWiForAsc.getWiGkey());
			}
		}
		finally {
			endHibernate();
		}
		runCheDispatcher();
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testSuccessfulOutboundDispatchOfTwinsWhenTruckMovesAfterScheduleCreated() throws Exception {
		// Basic idea is that the truck has already picked up the first container before the second move has been created
		// This will mean that the TP needed for the second outbound container is very expensive - as the UTR much move back
		// to that tp once collect the first container - in turn what we expect this test case to output is a proper re-calculate of
		// what the final UTR dispatch looks like

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwinsWhenTruckMovesAfterScheduleCreated.xlsx";

		// The model is kept in a local, not only written, because its move rows are queried again
		// later to find the second TP and the UTR id.
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		assertWorkInstructionWrittenForEachMove(excelModel);

		Long firstTwinMoveGkey;

		Long firstTwinWaGkey, firstUtrWiGkey;

		final String firstContainerId = "06XY000005";
		final String secondContainerId = "06XY000004";
		final String tzBlockName = "S6XY";

		startHibernateWithAscUser();
		try {

			AscMove firstTwinMove = findMoveForContainer(firstContainerId, blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();
			firstTwinWaGkey = firstTwinMove.getAscmoveWorkAssignmentGkey();
			firstUtrWiGkey = firstTwinMove.getAscmoveWorkInstructionGkey();

			// Assert that targets are specified (not null) -- these will be used in unit-move calculations
			assertNotNull(firstTwinMove.getAscmoveDestYardStackGkey());
			assertNotNull(firstTwinMove.getAscmoveWorkInstruction().getWiItvWorkAssignment());

			// Make sure the second move is not specified yet
			AscMove secondTwinMove = findMoveForContainer(secondContainerId, blockGkey);
			// The second move must not exist before the scheduler runs. It is created by
			// runCarmgScheduler after the UTR has been moved off the TP.
			assertNull(secondTwinMove);

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.UNKNOWN);

		// Complete the ASC WA
		completeAscWaWithTaskHandlers(firstTwinWaGkey);
		markUtrWorkInstructionCarryUnderway(firstUtrWiGkey);

		Long utrGkey;

		startHibernateWithAscUser();
		try {

			WorkInstruction firstUtrOutboundWi =
					getOutboundMoveWiFor(WorkAssignment.hydrate(firstTwinWaGkey));

			Long firstUtrOutboundWiGkey = firstUtrOutboundWi.getWiGkey();

			AscMove firstTwinMove = findMoveForContainer(firstContainerId, blockGkey);

			LocPosition firstTwinMoveDest = firstTwinMove.createAscmoveDestinationLocPosition();

			// Assert the UTR is carrying the container
			assertNotNull(firstTwinMove.getAscmoveWorkInstruction().getCarryingChe());
			utrGkey = firstTwinMove.getAscmoveWorkInstruction().getCarryingChe().getCheGkey();

			// The last known position of the UTR must be the target of the first move
			assertNotNull(firstTwinMove.getAscmoveWorkInstruction().getCarryingChe().getCheLastKnownLocPos());
			assertEquals(firstTwinMoveDest, firstTwinMove.getAscmoveWorkInstruction()
					.getCarryingChe().getCheLastKnownLocPos());

			// The step state should have moved forward to ATROWTOCOLLECT
			assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, firstTwinMove.getAscmoveWorkInstruction().getCarryingChe().getCheJobStepStateEnum());

			Che utrChe = Che.hydrate(utrGkey);
			
			// Dispatch to a slot that isn't the TP slot, which will force the CARMG/BCM for
			// the first container to go back to the TP to pick up the second container
			LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S60391.1",
					null, EquipBasicLengthEnum.BASIC20, true);
			assertNotNull(pos.getPosBin());

			// Moving the truck's last known position off the TP makes the scheduler treat the
			// return trip as costly.
			utrChe.setCheLastKnownLocPos(pos);

		}
		finally {
			endHibernate();
		}

		AscTestConfigurationProvider testConfig = getCarmgConfigProvider();
		runCarmgScheduler(blockGkey, testConfig).assertSuccess();

		// Now validate the planning for the twin move
		Long secondTwinWaGkey;
		Long secondTwinMoveGkey;

		startHibernateWithAscUser();
		try {

			Che utrChe = Che.hydrate(utrGkey);
			LocPosition chePosAtFirstTp = utrChe.getCheLastKnownLocPos();
			Serializable firstTpPosYardStackGkey = chePosAtFirstTp.getPosBin().getAbnGkey();

			AscMove secondTwinMove = findMoveForContainer(secondContainerId, blockGkey);
			secondTwinWaGkey = secondTwinMove.getAscmoveWorkAssignmentGkey();
			LocPosition secondTwinMoveDest = secondTwinMove.createAscmoveDestinationLocPosition();

			// This pins the scheduler's current choice of the TP the truck is still parked in. If
			// the scheduler starts planning a different TP, this assertion fails before the
			// dispatch part of the test runs.
			assertEquals("Scheduler is expected to incorrectly plan a move for the 2nd container to the TP the truck is still in to collect the first",
					chePosAtFirstTp, secondTwinMoveDest);

			// Depends on the UTR WI of the first twin rather than on its ASC move.
			secondTwinMove.setAscmoveDependsOnMove(firstUtrWiGkey); // set on WI instead
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

		}
		finally {
			endHibernate();
		}

		// Dispatch with a calculator that cannot find the UTR for the slot position on carriage
		GroovyHelper dispatchSolveStrategy = GroovyHelper.create("extension/system/dispatch/CheDispatchSolveStrategy.groovy", new String[]{"getControlDispatcher"});

		// The overridden calculator always throws a BizViolation, so no slot position on carriage
		// can be computed for any UTR WI. The dispatcher is expected to defer the move rather than
		// fail the solve, as checked after the solve.
		IControlDispatcher controlDispatcher = new ControlDispatcherPea() {
			@Override
			protected PositionOnCarriageCalculatorForOutboundAscMove getPositionOnCarriageCalculatorForOutboundAscMove() {
				return new PositionOnCarriageCalculatorForOutboundAscMove(){
					@Override
					protected Integer calculateSlotPositionOnUtr(@NotNull WorkInstruction inUtrWi) throws BizViolation {
						LocPosition fromPosition  = inUtrWi.getWiFromPosition();
						LOGGER.warn(String.format("Cannot find UTR to calculate the slot position on carriage for (%s)", inUtrWi));
						throw BizViolation.create(ControlPropertyKeys.NO_UTR_FOUND_WHEN_CALCULATING_SLOT_POSITION_DEFERRING,
								null,
								fromPosition.toString());

					}
				};
			}
		};

		dispatchSolveStrategy.expect("getControlDispatcher", new Object[0]).andReturn(controlDispatcher).anyTimes();

		dispatchSolveStrategy.replay();

		ISolveContext solveContext = new DefaultCheDispatchSolveContext();

		IProblemSolver problemSolver = IProblemSolver.newBuilderFromDatabase(
				getUserContext(),
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(), solveContext)
				.setSolveStrategy((ISolveStrategy)dispatchSolveStrategy.as(ISolveStrategy.class))
				.setConfigProvider(new TestCheDispatchConfigurationProvider())
				.buildProblemSolver();

		// throwIfError surfaces exceptions thrown inside the persistence callable. isSuccess then
		// checks the outcome of the solve itself.
		ISolveStatusEvent e = (ISolveStatusEvent) new PersistenceTemplate(getUserContext()).invokeCallable(problemSolver).throwIfError()
				.getResult();
		assertTrue("expecting dispatcher success", e.isSuccess());

		String tpPosSlotSecondTwin = null;

		// If deferral left the second move undispatched, the UTR is placed at the second TP and a
		// normal dispatch is run. tpPosSlotSecondTwin is assigned only in this branch.
		if (!checkIfDispatched(secondTwinMoveGkey)) {
			LOGGER.debug("Second CARMG twin move was not dispatch, trying again, but this time positioning the TT at the 2nd TP beforehand");
			// Set the UTR in the second TP then leave to go back and collect the first container and run the scheduler

			startHibernateWithAscUser();
			try {
				// The 2nd move would have been dispatched -- the truck reaches the tp get the 2nd move and bring it back to pick up the first
				IAscMove move = excelModel.findFirstMoveForUnit(secondContainerId);
				tpPosSlotSecondTwin = AscTestUtils.lookupSlotString(move.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
				String utrId = (String) move.getOptionalProperty("TRANSPORT_ID_PROPERTY_KEY");
				arriveUtrAtTpForOutboundMove(utrId, tpPosSlotSecondTwin);
			}
			finally {
				endHibernate();
			}

			runCheDispatcher();
		}

		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.UNKNOWN);

		// And assert its planned for the second slot

		startHibernateWithAscUser();
		try {
			WorkInstruction secondOutboundWi = getOutboundMoveWiFor(WorkAssignment.hydrate(secondTwinWaGkey));
			assertNotNull(secondOutboundWi);

			LocPosition secondOutboundWiPosition = secondOutboundWi.getWiToPosition();
			LocPosition secondTp = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpPosSlotSecondTwin,
					null, EquipBasicLengthEnum.BASIC20, true);

			// Bin gkeys are compared rather than whole positions, so tier or orientation
			// differences in the WI position do not matter.
			assertEquals("The CARMG should have been dispatched to the 2nd TP for the 2nd container : ", secondTp.getPosBin()
					.getAbnGkey(), secondOutboundWiPosition.getPosBin().getAbnGkey());

		}
		finally {
			endHibernate();
		}

	}


	/**
	 * With a single WI on the WA, that WI is returned. Otherwise the first WI with a move number
	 * greater than 1 is returned, and the result is null when there is none.
	 */
	private WorkInstruction getOutboundMoveWiFor(@NotNull WorkAssignment inWorkAssignment) {
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);

		if (wiList.size() == 1) {
			return wiList.get(0);
		}

		// because there are multiple moves on the same WA we need to identify which is correct
		for (WorkInstruction wi : wiList) {
			if(wi.getWiMoveNumber() > 1){
				return wi;
			}
		}
		return null;
	}

	/**
	 * Opens and ends its own session, so it must not be called while another session is open. A WA
	 * in status UNKNOWN is what the tests treat as imminently dispatched.
	 */
	private boolean checkIfDispatched(final @NotNull Serializable inAscMoveGkey) {
		startHibernateWithAscUser();
		try {
			AscMove ascMove = AscMove.get(inAscMoveGkey);
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			return WaStatusEnum.UNKNOWN.equals(wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	public void testSuccessfulInboundDispatchOfTwins() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testSuccessfulInboundDispatchOfTwins.xlsx";
		Long blockGkey = initializeData(filePath);

		Long firstTwinMoveGkey = null;
		Long secondTwinMoveGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("04XY000001", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();

			AscMove secondTwinMove = findMoveForContainer("04XY000002", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// The first should be imminent dispatch, but not the second
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);

		// Complete the ASC move
		completeAscMoveWithTaskHandlers(firstTwinMoveGkey);

		runCheDispatcher();
		// The second move should now be imminent
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.UNKNOWN);

	}

	public void testDualInboundMoveDispatchRespectsSequence() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.dualCoupledInboundInTransferZone.xlsx";
		Long blockGkey = initializeData(filePath);

		Long twinInboundMoveGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove inboundMove = findMoveForContainer("04XY000001", blockGkey);
			inboundMove.setAscmoveStartTime(new Date());
			WorkInstruction wi = inboundMove.getAscmoveWorkInstruction();
			// The first inbound WI is bypassed, so the twin that depends on it must stay pending.
			wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			AscMove twinInboundMove = findMoveForContainer("04XY000002", blockGkey);
			twinInboundMove.setAscmoveStartTime(new Date());
			twinInboundMove.setAscmoveDependsOnMove(wi.getWiGkey());
			twinInboundMoveGkey = twinInboundMove.getAscmoveGkey();

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// The first should be imminent dispatched, because it has no dependencies
		// But Bypassed so still in planned state
		assertWaStatusForAscMove(twinInboundMoveGkey, WaStatusEnum.PENDING_DISPATCH);

	}

	public void testDualOutboundDispatchRespectsSequence() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.dualCoupledOutboundInTransferZone.xlsx";
		Long blockGkey = initializeData(filePath);

		// The scheduler, not the spreadsheet, creates the two outbound moves counted below.
		runCarmgScheduler(blockGkey).assertSuccess();

		// make sure that both outbound moves are there
		assertAscMoveCountInDatabase(2, blockGkey);

		// Find the WI gkeys so we can identify where the dependence exists
		Long wiGkey1 = null;
		Long wiGkey2 = null;
		startHibernateWithAscUser();
		try {
			AscMove obMove1 = findMoveForContainer("04XY000001", blockGkey);
			wiGkey1 = obMove1.getAscmoveWorkInstructionGkey();
			assertNotNull(wiGkey1);
			AscMove obMove2 = findMoveForContainer("04XY000002", blockGkey);
			wiGkey2 = obMove2.getAscmoveWorkInstructionGkey();
			assertNotNull(wiGkey2);
		}
		finally {
			endHibernate();
		}

		// With the wi gkeys lookup the moves and bypass.
		Long dependentMoveGkey = null;
		startHibernateWithAscUser();
		try {
			AscMove ascMove1 = getAscMoveManager().findMoveByWorkInstruction(wiGkey1);
			AscMove ascMove2 = getAscMoveManager().findMoveByWorkInstruction(wiGkey2);
			assertNotNull(ascMove1);
			assertNotNull(ascMove2);
			// Get the move that was actually dependent, could have gone either way when loading the model
			AscMove otherMove = ascMove1.getAscmoveDependsOnMove() != null ? ascMove1 : ascMove2;
			dependentMoveGkey = otherMove.getAscmoveGkey();
			assertNotNull("Expecting at least one move has precedence dependence ", otherMove.getAscmoveDependsOnMove());
			// The WI that the dependent move points to is the one bypassed, not the dependent's
			// own WI.
			WorkInstruction precedingWi = WorkInstruction.hydrate(otherMove.getAscmoveDependsOnMove());
			precedingWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		}
		finally {
			endHibernate();
		}



		// Now dispatch with the preceding move bypassed.
		runCheDispatcher();

		// The dependent move should still be pending dispatch
		assertWaStatusForAscMove(dependentMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}


	
	public void testPosOnTruckForTwinInterstackMove() throws Exception {

		startHibernateWithAscUser();
		try{
			// Any UTR01 left from earlier tests is removed before this test creates it again.
			ControlTestUtils.purgeChe("UTR01");
		} finally {
			endHibernate();
		}

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.twinCoupledInterblockTruckInTransferZone.xlsx";
		Long blockGkey = initializeData(filePath);

		startHibernateAtYard1111();
		try {
			// Plan the move via twin-plans these containers and assign to same UTR so we can test their order
			UnitFacilityVisit ufv1 = getUnitManager().findActiveUfvForUnitDigits("04XY000001");
			WorkInstruction wi1 = ControlTestUtils.planUnitYardMove(ufv1.getUyvForYard(ContextHelper.getThreadYard()), "M50091.1");
			UnitFacilityVisit ufv2 = getUnitManager().findActiveUfvForUnitDigits("04XY000002");
			WorkInstruction wi2 = ControlTestUtils.planUnitYardMove(ufv2.getUyvForYard(ContextHelper.getThreadYard()), "M50093.1");

			// Twinning the plans and putting both on one WA puts both containers on the same
			// truck.
			ControlTestUtils.twinUpPlans(wi1, wi2);

			Che utrChe = ControlTestUtils.initUTRChe("UTR01");
			assertNotNull(utrChe);
			// The trailer flag allows the UTR to carry two containers.
			utrChe.setHasTrailer((long)HasTrailer.HAS_A_TRAILER.toSerialValue());

			// Give it both moves
			WorkAssignment wa = WorkAssignment.create(utrChe);
			wi1.updateWiItvWorkAssignment(wa);
			wi2.updateWiItvWorkAssignment(wa);

		} finally {
			endHibernate();
		}

		// Park in the tp (set location)
		arriveUtrAtTpForOutboundMove("UTR01", "S40091");

		// Now plan the moves
		runCarmgScheduler(blockGkey).assertSuccess();

		// Make sure that both outbound moves are there
		assertAscMoveCountInDatabase(2, blockGkey);

		// Validate planning
		String ascCheName = null;
		Long firstAscMoveGkey = null, secondAscMoveGkey = null;
		Long waGkey1 = null;
		Long firstUtrWiGkey = null, secondUtrWiGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove ascMove1 = findMoveForContainer("04XY000001", blockGkey);
			AscMove ascMove2 = findMoveForContainer("04XY000002", blockGkey);

			assertNotNull(ascMove1);
			assertNotNull(ascMove2);

			// The lower sequence index is taken as the first move. With equal indices, ascMove2
			// becomes the first.
			AscMove firstAscMove = ascMove1.getAscmoveSequenceIndex() < ascMove2.getAscmoveSequenceIndex() ? ascMove1 : ascMove2;
			firstAscMoveGkey = firstAscMove.getAscmoveGkey();
			firstUtrWiGkey = firstAscMove.getAscmoveWorkInstructionGkey();

			AscMove secondAscMove = firstAscMove.equals(ascMove1) ? ascMove2 : ascMove1;
			secondAscMoveGkey = secondAscMove.getAscmoveGkey();
			secondUtrWiGkey = secondAscMove.getAscmoveWorkInstructionGkey();

			// The crane name is taken from the first container's move only. Both position
			// assertions use it, so both moves are expected on the same crane.
			ascCheName = ascMove1.getAscmoveCraneShortName();

			// Complete the ASC WA
			waGkey1 = firstAscMove.getAscmoveWorkAssignmentGkey();
		} finally {
			endHibernate();
		}

		// Move the TP so that a rear loader is in the control tower and one in the rear (in YRD1111)
		setTtSeqForRearLoadingFirst();

		// Re plan
		runCheDispatcher();

		// The first should be imminent dispatched, but not the second
		assertWaStatusForAscMove(firstAscMoveGkey, WaStatusEnum.UNKNOWN);

		// make sure the first one is at position 3 - for loading (will be the rear tt)
		assertWiPositionDispatchedToAsc("3", "Y-YRD1111-S40091.1", ascCheName);


		// The same completion sequence as the other outbound tests frees the second twin.
		completeAscWaWithTaskHandlers(waGkey1);
		markUtrWorkInstructionCarryUnderway(firstUtrWiGkey);

		// Re plan
		runCheDispatcher();

		// The second should now be imminent dispatched
		assertWaStatusForAscMove(secondAscMoveGkey, WaStatusEnum.UNKNOWN);

		// Now make sure the second move is dispatched to position 1 - i.e. right in front of TT
		assertWiPositionDispatchedToAsc("1", "Y-YRD1111-S40091.1", ascCheName);

	}
	
	
	public void testSuccessfulDispatchOfSecondTwinIfFirstPutComplete() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwins.xlsx";
		Long blockGkey = initializeData(filePath);

		Long secondTwinMoveGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			// The first twin is put-complete before the dependency is set. A single dispatch run
			// is then enough for the second twin.
			completeMove(firstTwinMove, WiMoveStageEnum.PUT_COMPLETE, true);

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the second should dispatch
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testUnsuccessfulDispatchOfSecondTwinMove() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testUnsuccessfulDispatchOfSecondTwinMove.xlsx";
		runUnsuccessfulDispatchOfSecondTwinMoveTest(filePath, false, false);
	}
	
	public void testUnsuccessfulDispatchOfSecondTwinMoveTTNotDispatched() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testUnsuccessfulDispatchOfSecondTwinMoveTTNotDispatched.xlsx";
		runUnsuccessfulDispatchOfSecondTwinMoveTest(filePath, true, false);
	}
	
	public void testUnsuccessfulDispatchOfSecondTwinMoveTTParkedInSection() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testUnsuccessfulDispatchOfSecondTwinMoveTTNotDispatched.xlsx";
		runUnsuccessfulDispatchOfSecondTwinMoveTest(filePath, true, true);
	}

	/**
	 * inUndispatchItvMove strips the third move's truck assignment. inParkTTInSection moves the
	 * first twin's WI position up to the parent bin of its slot.
	 */
	public void runUnsuccessfulDispatchOfSecondTwinMoveTest(@NotNull final String inFilePath, boolean inUndispatchItvMove, boolean inParkTTInSection) throws Exception {
		Long blockGkey = initializeData(inFilePath);

		Long secondTwinMoveGkey = null;

		Long firstTwinMoveGkey = null;
		Long firstTwinWaGkey = null;
		
		Long thirdMoveGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();
			firstTwinWaGkey = firstTwinMove.getAscmoveWorkAssignmentGkey();

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();
			
			AscMove thirdMove = findMoveForContainer("06XY000006", blockGkey);
			thirdMove.setAscmoveStartTime(new Date());
			thirdMoveGkey = thirdMove.getAscmoveGkey();
			
			// Clearing the ITV WA and the dispatch flag leaves the third move with no dispatched
			// truck.
			if (inUndispatchItvMove) {
				WorkInstruction thirdMoveWi = thirdMove.getAscmoveWorkInstruction();
				thirdMoveWi.updateWiItvWorkAssignment(null);
				thirdMoveWi.updateWiEcStateItvDispatch(false);
			}

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the first should imminent dispatch, the second and the 3rd should schedule.
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(thirdMoveGkey, WaStatusEnum.PENDING_DISPATCH);

		completeAscWaWithTaskHandlers(firstTwinWaGkey);

		startHibernateWithAscUser();
		try {
			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			// Bypassing the second twin after the first completes is what keeps it in
			// PENDING_DISPATCH on the next run.
			secondTwinMove.getAscmoveWorkInstruction().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			WorkInstruction firstTwinWiForAsc = firstTwinMove.getAscmoveWorkInstruction().getPreviousWorkInstruction();

			// The first move was planned session bound, don't want to rely on rollover actions since those have not occurred yet
			if (firstTwinWiForAsc != null) {
				firstTwinMove.setAscmoveWorkInstructionGkey(firstTwinWiForAsc.getWiGkey());
				secondTwinMove.setAscmoveDependsOnMove(firstTwinWiForAsc.getWiGkey());
			}
			
			if (inParkTTInSection) {
				WorkInstruction firstTwinWi = firstTwinMove.getAscmoveWorkInstruction();
				LocPosition firstTwinWiLocPosition = firstTwinWi.getWiPosition();
				AbstractBin firstTwinWiBin = firstTwinWiLocPosition.getPosBin();
				AbstractBin firstTwinWiSection = firstTwinWiBin.getAbnParentBin();
				
				// The new position is on the section bin, keeping the original orientation, so the
				// WI no longer points at a slot.
				LocPosition modifiedFirstTwinWiLocPosition = LocPosition
					.createYardPosition(ContextHelper.getThreadYard(),
					                    firstTwinWiSection,
					                    firstTwinWiLocPosition.getPosOrientation(),
					                    EquipBasicLengthEnum.BASIC20,
					                    0L);
				
				firstTwinWi.updateWiPosition(modifiedFirstTwinWiLocPosition);
			}
		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the second should NOT dispatch (needs a PUT BYPASS), nor should the 3rd
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(thirdMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}

	public void testSuccessfulOutboundDispatchOfTwinsSwapToDifferentTT() throws Exception {
		// Parking tolerance 1 lets a truck near, but not exactly at, a TP count as arrived.
		setParkingTolerance(1);
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwinsSwapToDifferentTT.xlsx";
		Long blockGkey = initializeData(filePath);

		Long secondTwinMoveGkey = null;
		Long firstTwinMoveGkey = null;
		Long firstTwinWaGkey = null;
		Long firstUtrWiGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();
			firstTwinWaGkey = firstTwinMove.getAscmoveWorkAssignmentGkey();
			firstUtrWiGkey = firstTwinMove.getAscmoveWorkInstructionGkey();

			WorkInstruction firstTwinWi1 = firstTwinMove.getAscmoveWorkInstruction();

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();
			WorkInstruction firstTwinWi2 = secondTwinMove.getAscmoveWorkInstruction();
			// Explicit sequences 1 and 2 fix the twin order before the plans are twinned.
			firstTwinWi1.updateWiSequence(1L);
			firstTwinWi2.updateWiSequence(2L);

			ControlTestUtils.twinUpPlans(firstTwinWi1, firstTwinWi2);

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the first should imminent dispatch, the second should be schedule
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);


		// Complete the ASC WA
		completeAscWaWithTaskHandlers(firstTwinWaGkey);
		markUtrWorkInstructionCarryUnderway(firstUtrWiGkey);

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove2 = findMoveForContainer("06XY000004", blockGkey);

			AscMove firstTwinMove1 = findMoveForContainer("06XY000005", blockGkey);
			assertNotNull(firstTwinMove1);
			assertNotNull(firstTwinMove2);

			WorkInstruction firstTwinWiForAsc = firstTwinMove1.getAscmoveWorkInstruction().getPreviousWorkInstruction();

			// The first move was planned session bound, don't want to rely on rollover actions
			// since those have not occurred yet
			if (firstTwinWiForAsc != null) {
				firstTwinMove1.setAscmoveWorkInstructionGkey(firstTwinWiForAsc.getWiGkey());
				firstTwinMove2.setAscmoveDependsOnMove(firstTwinWiForAsc.getWiGkey());
			}
		}
		finally {
			endHibernate();
		}
		runCheDispatcher();
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.UNKNOWN);
	}

	public void testSuccessfulOutboundDispatchOfTwinsSwapToDifferentTT2() throws Exception {
		setParkingTolerance(1);

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwinsSwapToDifferentTT2.xlsx";
		Long blockGkey = initializeData(filePath);

		Long firstTwinMoveGkey = null, secondTwinMoveGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

			// Make sure they are not dispatched
			undispatchTtForTwins(firstTwinMove, secondTwinMove);

		} finally {
			endHibernate();
		}

		runCheDispatcher();

		// neither should dispatch since the TT is not dispatched for the twins
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}


	public void testUnsuccessfulDispatchOfTwinOnceASingleIsSet() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testUnsuccessfulDispatchOfTwinOnceASingleIsSet.xlsx";
		Long blockGkey = initializeData(filePath);

		Long secondTwinMoveGkey = null;
		Long firstTwinMoveGkey = null;

		Long singleMoveGkey = null;
		Long singleMoveWaGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

			AscMove singleMove = findMoveForContainer("06XY000006", blockGkey);
			singleMove.setAscmoveStartTime(new Date());
			singleMoveGkey = singleMove.getAscmoveGkey();
			singleMoveWaGkey = singleMove.getAscmoveWorkAssignmentGkey();

		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the third should imminent, the first and second should be schedule
		assertWaStatusForAscMove(singleMoveGkey, WaStatusEnum.UNKNOWN);

		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);


		// After the single move completes, the twins still may not dispatch because the first twin
		// puts onto others.
		completeAscWaWithTaskHandlers(singleMoveWaGkey);


		runCheDispatcher();

		// the first and second should remain in schedule because first puts others (ideally wouldn't dispatch to the same position)
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}

	public void testUnsuccessfulDispatchOfTwinOnceASingleIsSetTwinTTNotDispatched() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testUnsuccessfulDispatchOfTwinOnceASingleIsSet.xlsx";
		Long blockGkey = initializeData(filePath);

		Long secondTwinMoveGkey = null;
		Long firstTwinMoveGkey = null;

		Long singleMoveGkey = null;
		Long singleMoveWaGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove.setAscmoveStartTime(new Date());
			firstTwinMoveGkey = firstTwinMove.getAscmoveGkey();

			AscMove secondTwinMove = findMoveForContainer("06XY000004", blockGkey);
			secondTwinMove.setAscmoveDependsOnMove(firstTwinMove.getAscmoveWorkInstructionGkey());
			secondTwinMove.setAscmoveStartTime(new Date());
			secondTwinMoveGkey = secondTwinMove.getAscmoveGkey();

			AscMove singleMove = findMoveForContainer("06XY000006", blockGkey);
			singleMove.setAscmoveStartTime(new Date());
			singleMoveGkey = singleMove.getAscmoveGkey();
			singleMoveWaGkey = singleMove.getAscmoveWorkAssignmentGkey();

			// Make sure they are not dispatched
			undispatchTtForTwins(firstTwinMove, secondTwinMove);


		}
		finally {
			endHibernate();
		}

		runCheDispatcher();

		// the third should imminent, the first and second should be schedule
		assertWaStatusForAscMove(singleMoveGkey, WaStatusEnum.UNKNOWN);

		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);

		completeAscWaWithTaskHandlers(singleMoveWaGkey);

		runCheDispatcher();

		// still want them to be in schedule because first puts others (ideally wouldn't dispatch to the same position)
		assertWaStatusForAscMove(firstTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMoveGkey, WaStatusEnum.PENDING_DISPATCH);
	}

	public void testUnsuccessfulDispatchOfMixedTwinPairSwap() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testUnsuccessfulDispatchOfMixedTwinPairSwap.xlsx";
		Long blockGkey = initializeData(filePath);

		Long firstTwinMove1Gkey = null, firstTwinMove2Gkey = null, secondTwinMove1Gkey = null, secondTwinMove2Gkey = null;
		Long firstTwinMove1WaGkey = null;

		startHibernateWithAscUser();
		try {
			AscMove firstTwinMove1 = findMoveForContainer("06XY000005", blockGkey);
			firstTwinMove1.setAscmoveStartTime(new Date());
			firstTwinMove1Gkey = firstTwinMove1.getAscmoveGkey();
			firstTwinMove1WaGkey = firstTwinMove1.getAscmoveWorkAssignmentGkey();
			WorkInstruction wi1 = firstTwinMove1.getAscmoveWorkInstruction();
			// Sequences 1 to 4 define the order across both twin pairs.
			wi1.updateWiSequence(1L);

			AscMove firstTwinMove2 = findMoveForContainer("06XY000004", blockGkey);
			firstTwinMove2.setAscmoveStartTime(new Date());
			firstTwinMove2Gkey = firstTwinMove2.getAscmoveGkey();
			WorkInstruction wi2 = firstTwinMove2.getAscmoveWorkInstruction();
			wi2.updateWiSequence(2L);
			// Bypassing the second half of the first twin blocks it, and also the whole second
			// twin that follows in sequence.
			wi2.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			AscMove secondTwinMove1 = findMoveForContainer("06XY000007", blockGkey);
			secondTwinMove1.setAscmoveStartTime(new Date());
			secondTwinMove1Gkey = secondTwinMove1.getAscmoveGkey();
			WorkInstruction wi3 = secondTwinMove1.getAscmoveWorkInstruction();
			wi3.updateWiSequence(3L);

			AscMove secondTwinMove2 = findMoveForContainer("06XY000006", blockGkey);
			secondTwinMove2.setAscmoveStartTime(new Date());
			secondTwinMove2Gkey = secondTwinMove2.getAscmoveGkey();
			WorkInstruction wi4 = secondTwinMove2.getAscmoveWorkInstruction();
			wi4.updateWiSequence(4L);

			ControlTestUtils.twinUpPlans(wi1, wi2);
			ControlTestUtils.twinUpPlans(wi3, wi4);

		} finally {
			endHibernate();
		}

		runCheDispatcher();

		// make sure the first put is imminent dispatched
		assertWaStatusForAscMove(firstTwinMove1Gkey, WaStatusEnum.UNKNOWN);

		// make sure the rest are not
		assertWaStatusForAscMove(firstTwinMove2Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMove1Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMove2Gkey, WaStatusEnum.PENDING_DISPATCH);

		completeAscWaWithTaskHandlers(firstTwinMove1WaGkey);

		runCheDispatcher();

		// make sure the rest are still not dispatched (the second move of the first twin is set BYPASS)
		assertWaStatusForAscMove(firstTwinMove2Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMove1Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(secondTwinMove2Gkey, WaStatusEnum.PENDING_DISPATCH);
	}
	
	public void testDispatchOfTwoTwinsDiffBlockSwapsDiffUtr() throws Exception {
		// The goal is to make sure the ITV dispatcher will incorporate the destination TP when searching for a TT
		
		// 1) Have a situation where you plan two twin moves whose itv moves have two different destinations and are claimed by two different UTRs
		// 2) Then swap the tzacs
		// 3) Redispatch and make sure the UTRs are swapped and the ASC wi for the 2nd WI of the first twin is dispatched
		// 4) Arrive at TP for UTR2
		// 5) Redispatch and make sure the ASC wi for the 1st WI of the first twin is dispatched
		
		// step1
		Serializable[] firstTwinWiGkey1 = new Serializable[1], firstTwinWiGkey2 = new Serializable[1], secondTwinWiGkey1 = new Serializable[1], secondTwinWiGkey2 = new Serializable[1], ascMove = new Serializable[1];
		// Lambdas may only capture effectively final locals, so each value that must leave a
		// session runnable goes into a one-element array. Slot 0 is filled inside the runnable and
		// read by later runnables and by the finally block.
		Serializable[] utrGkey1 = new Serializable[1], utrGkey2 = new Serializable[1];
		Serializable[] firstBlockGkey = new Serializable[1];
		Serializable[] secondBlockGkey = new Serializable[1];
		
		setParkingTolerance(1);
		
		final String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwoTwinsDiffBlockSwapsDiffUtr.xlsx";
		firstBlockGkey[0] = initializeData(filePath);
		
		// Step 2 changes shared yard setup in the database. The finally block must restore it even
		// when an assertion fails, or later tests start with the wrong transfer-zone association.
		try {
			sessionForYard1111().invokeRunnable(() -> {
				AscMove outboundMove1 = findMoveForContainer("06XY000004", firstBlockGkey[0]);
				firstTwinWiGkey1[0] = outboundMove1.getAscmoveWorkInstructionGkey();
				WorkInstruction firstTwinWi1 = outboundMove1.getAscmoveWorkInstruction();
				firstTwinWi1.updateWiSequence(1L);
				final String utrId1 = outboundMove1.getAscmoveTransportCheId();
				ascMove[0] = outboundMove1.getPrimaryKey();
				Serializable utrBlockGkey1 = outboundMove1.getAscmoveBlockGkey();

				AscMove outboundMove2 = findMoveForContainer("06XY000005", firstBlockGkey[0]);
				firstTwinWiGkey2[0] = outboundMove2.getAscmoveWorkInstructionGkey();
				WorkInstruction firstTwinWi2 = outboundMove2.getAscmoveWorkInstruction();
				firstTwinWi2.updateWiSequence(2L);
				outboundMove2.setAscmoveStartTime(new Date());

				ControlTestUtils.twinUpPlans(firstTwinWi1, firstTwinWi2);

				AscMove outboundMove3 = findMoveForContainer("06XY000006", firstBlockGkey[0]);
				secondTwinWiGkey1[0] = outboundMove3.getAscmoveWorkInstructionGkey();
				WorkInstruction secondTwinWi1 = outboundMove3.getAscmoveWorkInstruction();
				secondTwinWi1.updateWiSequence(3L);
				final String utrId2 = outboundMove3.getAscmoveTransportCheId();

				AscMove outboundMove4 = findMoveForContainer("06XY000007", firstBlockGkey[0]);
				secondTwinWiGkey2[0] = outboundMove4.getAscmoveWorkInstructionGkey();
				WorkInstruction secondTwinWi2 = outboundMove4.getAscmoveWorkInstruction();
				secondTwinWi2.updateWiSequence(4L);
				ControlTestUtils.twinUpPlans(secondTwinWi1, secondTwinWi2);

				final Che utr1 = Che.findCheByShortName(utrId1, ContextHelper.getThreadYard());
				utrGkey1[0] = utr1.getPrimaryKey();
				Che utr2 = Che.findCheByShortName(utrId2, ContextHelper.getThreadYard());
				utrGkey2[0] = utr2.getPrimaryKey();

				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey1[0], utrGkey2[0]);

				// Get hold of the block of the first twin and store it
				AbstractBin yardStack = firstTwinWi1.getWiFromPosition().getPosBin();
				// The level-2 ancestor of the first twin's from-stack is stored as the second
				// block gkey. The swap and the revert both rely on it.
				AbstractBin firstTwinBlock = yardStack.findAncestorBinAtLevel(2L);
				secondBlockGkey[0] = firstTwinBlock.getPrimaryKey();
			}).throwIfError();
			
			// Step2
			revertTransferZoneAssociation(firstBlockGkey[0], secondBlockGkey[0], 1);
			
			// Step3
			runCheDispatcher();
			sessionForYard1111().invokeRunnable(() -> {
				// The two UTR gkeys are passed in reverse order compared with the first check.
				// This asserts that the dispatcher swapped the trucks after the association
				// change.
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);
	
				// Make sure the 2nd WI for the first twin has been dispatched
				WorkInstruction firstTwinWi2 = WorkInstruction.hydrate(firstTwinWiGkey2[0]);
				WorkInstruction twinCompanionAscWi = getControlFinder().findRelatedAscWi(firstTwinWi2);
				assertNotNull("2nd WI of 1st Twin is not yet dispatched", twinCompanionAscWi);
				assertEquals("Asc WA (2nd WI of 1st twin in block 1) is not yet dispatched", WaStatusEnum.UNKNOWN, twinCompanionAscWi.getWiCheWorkAssignment().getWorkassignmentStatusEnum());

				AscMove firstTwinAscMove = AscMove.hydrate(ascMove[0]);
				// The start time is set only after the check, so the next dispatch run considers
				// this move.
				firstTwinAscMove.setAscmoveStartTime(new Date());
			}).throwIfError();
			
			// Step4
			arriveUtrAtTpForOutboundMove("UTR2", "S70311.1");
			// Step5
			runCheDispatcher();
			sessionForYard1111().invokeRunnable(() -> {
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);
	
				// Now that UTR2 has arrived at the TP, the ASC wi for the 1st WI of the first twin should be dispatched
				WorkInstruction firstTwinWi1 = WorkInstruction.hydrate(firstTwinWiGkey1[0]);
				WorkInstruction twinCompanionAscWi = getControlFinder().findRelatedAscWi(firstTwinWi1);
				assertNotNull("1st WI of 1st Twin is not yet dispatched", twinCompanionAscWi);
				assertEquals("Asc WA (1st WI of 1st twin in block 2) is not yet dispatched", WaStatusEnum.UNKNOWN, twinCompanionAscWi.getWiCheWorkAssignment().getWorkassignmentStatusEnum());
			}).throwIfError();
			
		} finally {
			// Always revert
			revertTransferZoneAssociation(secondBlockGkey[0], firstBlockGkey[0], 0);
		}
	}
	
	public void testDispatchOfTwoTwinsDiffBlockSwapsDiffUtrVictimDisp() throws Exception {
		// The goal is to make sure the ITV dispatcher will incorporate the destination TP when searching for a TT
		// This one is a variant of testDispatchOfTwoTwinsDiffBlockSwapsDiffUtr, with the UTRs parked at the TPs.
		
		// 1) Have a situation where you plan two twin moves whose ITV moves have two different destinations and are claimed by two different UTRs
		// 2) Then swap the tzacs
		// 3) Park UTR1 at it's 1st TP and UTR2 at it's 2nd TP
		// 4) Redispatch and make sure the UTRs are swapped and the ASC wi for the 1st WI of the first twin is dispatched
		// 5) Redispatch and make sure the ASC wi for the 1st WI of the second twin is dispatched
		
		
		// step1
		Serializable[] firstTwinWiGkey1 = new Serializable[1], firstTwinWiGkey2 = new Serializable[1], secondTwinWiGkey1 = new Serializable[1], secondTwinWiGkey2 = new Serializable[1], ascMove = new Serializable[1];
		Serializable[] utrGkey1 = new Serializable[1], utrGkey2 = new Serializable[1];
		Serializable[] firstBlockGkey = new Serializable[1];
		Serializable[] secondBlockGkey = new Serializable[1];
		
		setParkingTolerance(1);
		
		final String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfTwoTwinsDiffBlockSwapsDiffUtr.xlsx";
		firstBlockGkey[0] = initializeData(filePath);
		
		try {
			sessionForYard1111().invokeRunnable(() -> {
				AscMove outboundMove1 = findMoveForContainer("06XY000004", firstBlockGkey[0]);
				firstTwinWiGkey1[0] = outboundMove1.getAscmoveWorkInstructionGkey();
				WorkInstruction firstTwinWi1 = outboundMove1.getAscmoveWorkInstruction();
				outboundMove1.setAscmoveStartTime(new Date());
				firstTwinWi1.updateWiSequence(1L);
				final String utrId1 = outboundMove1.getAscmoveTransportCheId();

				Serializable utrBlockGkey1 = outboundMove1.getAscmoveBlockGkey();

				AscMove outboundMove2 = findMoveForContainer("06XY000005", firstBlockGkey[0]);
				firstTwinWiGkey2[0] = outboundMove2.getAscmoveWorkInstructionGkey();
				// Sequence indexes are set explicitly so the second twin's first move comes before
				// the first twin.
				outboundMove2.setAscmoveSequenceIndex(3L);
				WorkInstruction firstTwinWi2 = outboundMove2.getAscmoveWorkInstruction();
				firstTwinWi2.updateWiSequence(2L);
				ControlTestUtils.twinUpPlans(firstTwinWi1, firstTwinWi2);

				AscMove outboundMove3 = findMoveForContainer("06XY000006", firstBlockGkey[0]);
				secondTwinWiGkey1[0] = outboundMove3.getAscmoveWorkInstructionGkey();
				outboundMove3.setAscmoveSequenceIndex(1L);
				ascMove[0] = outboundMove3.getPrimaryKey();
				WorkInstruction secondTwinWi1 = outboundMove3.getAscmoveWorkInstruction();
				secondTwinWi1.updateWiSequence(3L);
				final String utrId2 = outboundMove3.getAscmoveTransportCheId();

				AscMove outboundMove4 = findMoveForContainer("06XY000007", firstBlockGkey[0]);
				secondTwinWiGkey2[0] = outboundMove4.getAscmoveWorkInstructionGkey();
				outboundMove2.setAscmoveSequenceIndex(2L);
				WorkInstruction secondTwinWi2 = outboundMove4.getAscmoveWorkInstruction();
				secondTwinWi2.updateWiSequence(4L);
				ControlTestUtils.twinUpPlans(secondTwinWi1, secondTwinWi2);

				final Che utr1 = Che.findCheByShortName(utrId1, ContextHelper.getThreadYard());
				utrGkey1[0] = utr1.getPrimaryKey();
				// With no last known position, UTR1 cannot be matched to a TP by location until it
				// is parked.
				utr1.setCheLastKnownLocPos(null);

				Che utr2 = Che.findCheByShortName(utrId2, ContextHelper.getThreadYard());
				utrGkey2[0] = utr2.getPrimaryKey();
				
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey1[0], utrGkey2[0]);
				
				// Get hold of the block of the first twin and store it
				AbstractBin yardStack = firstTwinWi1.getWiFromPosition().getPosBin();
				AbstractBin firstTwinBlock = yardStack.findAncestorBinAtLevel(2L);
				secondBlockGkey[0] = firstTwinBlock.getPrimaryKey();
			}).throwIfError();
			
			// Step2
			revertTransferZoneAssociation(firstBlockGkey[0], secondBlockGkey[0], 1);
			
			// Step3
			parkUtrAtTp("UTR1", "S60311", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			parkUtrAtTp("UTR2", "S70311", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

			// Step4
			runCheDispatcher();
			sessionForYard1111().invokeRunnable(() -> {
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);

				// Now check the ASC move - make sure the ASC wi for the first twin first WI is dispatched
				WorkInstruction firstTwinWi1 = WorkInstruction.hydrate(firstTwinWiGkey1[0]);
				WorkInstruction twinCompanionAscWi = getControlFinder().findRelatedAscWi(firstTwinWi1);
				assertNotNull("1st WI of 1st Twin is not yet dispatched", twinCompanionAscWi);
				// The related ASC WI is moved to CARRY_READY inside the same session before its WA
				// status is checked.
				twinCompanionAscWi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				assertEquals("Asc WA (1st WI of 1st twin in block 2) is not yet dispatched", WaStatusEnum.UNKNOWN, twinCompanionAscWi.getWiCheWorkAssignment().getWorkassignmentStatusEnum());

				AscMove firstTwinAscMove = AscMove.hydrate(ascMove[0]);
				// The second twin's first move gets its start time only now, so it is considered
				// in step 5.
				firstTwinAscMove.setAscmoveStartTime(new Date());
			}).throwIfError();

			// Step5
			runCheDispatcher();
			sessionForYard1111().invokeRunnable(() -> {
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);

				WorkInstruction secondTwinWi1 = WorkInstruction.hydrate(secondTwinWiGkey1[0]);
				WorkInstruction twinCompanionAscWi = getControlFinder().findRelatedAscWi(secondTwinWi1);
				assertNotNull("1st WI of 2nd Twin is not yet dispatched", twinCompanionAscWi);
				assertEquals("Asc WA (1st WI of 2nd twin in block 1) is not yet dispatched", WaStatusEnum.UNKNOWN, twinCompanionAscWi.getWiCheWorkAssignment().getWorkassignmentStatusEnum());
			}).throwIfError();
			
		} finally {
			// Always revert
			revertTransferZoneAssociation(secondBlockGkey[0], firstBlockGkey[0], 0);
		}
	}
	
	public void testDispatchOfThreeTwinsDiffBlockSwapsDiffUtrVictimDisp() throws Exception {
		// The goal is to make sure the ITV dispatcher will incorporate the destination TP when searching for a TT
		// This one is a variant of testDispatchOfTwoTwinsDiffBlockSwapsDiffUtr, with three twins.

		// 1) Have a situation where you plan three twin moves claimed by three different UTRs
		// 2) Then swap the tzacs
		// 3) Arrive UTR1 and UTR3 at the TPs and redispatch; the 1st WI of the 2nd twin should be dispatched, but not the 2nd one
		// 4) Put complete the first move of the 2nd twin, redispatch and make sure the 1st twin is not dispatched
		// 5) Swap the TPs of UTR1 and UTR3 and redispatch; the 2nd WI of the 2nd twin should now be dispatched
		// 6) Put complete it and make sure UTR1 carries both WIs of the 2nd twin

		// step1
		Serializable[] firstTwinWiGkey1 = new Serializable[1], firstTwinWiGkey2 = new Serializable[1],
				       secondTwinWiGkey1 = new Serializable[1], secondTwinWiGkey2 = new Serializable[1],
				       thirdTwinWiGkey1 = new Serializable[1], thirdTwinWiGkey2 = new Serializable[1];

		Serializable[] utrGkey1 = new Serializable[1], utrGkey2 = new Serializable[1], utrGkey3 = new Serializable[1];
		Serializable[] firstBlockGkey = new Serializable[1];
		Serializable[] secondBlockGkey = new Serializable[1];
		Serializable[] twin1Move1Gkey = new Serializable[1], twin1Move2Gkey = new Serializable[1];
		Serializable[] twin2Move1Gkey = new Serializable[1], twin2Move2Gkey = new Serializable[1];

		final String utrId1 = "UTR1", utrId2 = "UTR2", utrId3 = "UTR3";
		// These slots are pinned as destinations in step 1 and reused, swapped, in step 5.
		final String tpPosSlot1 = "S60111.1", tpPosSlot2 = "S70331.1";

		
		setParkingTolerance(1);
		
		final String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgTwinDispatchSaTestSuite.testDispatchOfThreeTwinsDiffBlockSwapsDiffUtr.xlsx";
		firstBlockGkey[0] = initializeData(filePath);
		
		try {
			sessionForYard1111().invokeRunnable(() -> {
				AscMove outboundMove1 = findMoveForContainer("06XY000004", firstBlockGkey[0]);
				twin1Move1Gkey[0] = outboundMove1.getAscmoveGkey();
				firstTwinWiGkey1[0] = outboundMove1.getAscmoveWorkInstructionGkey();
				WorkInstruction firstTwinWi1 = outboundMove1.getAscmoveWorkInstruction();
				outboundMove1.setAscmoveSequenceIndex(2L);
				firstTwinWi1.updateWiSequence(1L);

				AscMove outboundMove2 = findMoveForContainer("06XY000005", firstBlockGkey[0]);
				twin1Move2Gkey[0] = outboundMove2.getAscmoveGkey();
				firstTwinWiGkey2[0] = outboundMove2.getAscmoveWorkInstructionGkey();
				outboundMove2.setAscmoveSequenceIndex(3L);
				WorkInstruction firstTwinWi2 = outboundMove2.getAscmoveWorkInstruction();
				firstTwinWi2.updateWiSequence(2L);

				ControlTestUtils.twinUpPlans(firstTwinWi1, firstTwinWi2);

				AscMove outboundMove3 = findMoveForContainer("06XY000006", firstBlockGkey[0]);
				twin2Move1Gkey[0] = outboundMove3.getAscmoveGkey();
				secondTwinWiGkey1[0] = outboundMove3.getAscmoveWorkInstructionGkey();
				outboundMove3.setAscmoveSequenceIndex(1L);
				outboundMove3.setAscmoveStartTime(new Date());
				WorkInstruction secondTwinWi1 = outboundMove3.getAscmoveWorkInstruction();
				secondTwinWi1.updateWiSequence(3L);

				AscMove outboundMove4 = findMoveForContainer("06XY000007", firstBlockGkey[0]);
				twin2Move2Gkey[0] = outboundMove4.getAscmoveGkey();
				secondTwinWiGkey2[0] = outboundMove4.getAscmoveWorkInstructionGkey();
				// Both moves of the second twin share sequence index 1, ahead of the other twins.
				outboundMove4.setAscmoveSequenceIndex(1L);
				WorkInstruction secondTwinWi2 = outboundMove4.getAscmoveWorkInstruction();
				secondTwinWi2.updateWiSequence(4L);
				ControlTestUtils.twinUpPlans(secondTwinWi1, secondTwinWi2);

				AscMove outboundMove5 = findMoveForContainer("06XY000008", firstBlockGkey[0]);
				thirdTwinWiGkey1[0] = outboundMove5.getAscmoveWorkInstructionGkey();
				outboundMove5.setAscmoveSequenceIndex(2L);
				WorkInstruction thirdTwinWi1 = outboundMove5.getAscmoveWorkInstruction();
				thirdTwinWi1.updateWiSequence(5L);

				AscMove outboundMove6 = findMoveForContainer("06XY000009", firstBlockGkey[0]);
				thirdTwinWiGkey2[0] = outboundMove6.getAscmoveWorkInstructionGkey();
				outboundMove6.setAscmoveSequenceIndex(3L);
				WorkInstruction thirdTwinWi2 = outboundMove6.getAscmoveWorkInstruction();
				thirdTwinWi2.updateWiSequence(6L);
				ControlTestUtils.twinUpPlans(thirdTwinWi1, thirdTwinWi2);

				// Clear the last known position of UTR1
				final Che utr1 = Che.findCheByShortName(utrId1, ContextHelper.getThreadYard());
				utrGkey1[0] = utr1.getPrimaryKey();
				utr1.setCheLastKnownLocPos(null);

				final Che utr2 = Che.findCheByShortName(utrId2, ContextHelper.getThreadYard());
				utrGkey2[0] = utr2.getPrimaryKey();

				final Che utr3 = Che.findCheByShortName(utrId3, ContextHelper.getThreadYard());
				utrGkey3[0] = utr3.getPrimaryKey();

				// All UTRs are on their way to collect
				utr1.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
				utr2.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
				utr3.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

				// The second twin appears in both calls. Together they check twin 1 on UTR1, twin
				// 2 on UTR2 and twin 3 on UTR3.
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey1[0], utrGkey2[0]);
				assertWorkInstructionsDispatchedUtr(secondTwinWiGkey1[0], secondTwinWiGkey2[0], thirdTwinWiGkey1[0], thirdTwinWiGkey2[0], utrGkey2[0], utrGkey3[0]);

				// Get hold of the 2nd Block gkey and store it
				AbstractBin yardStack = thirdTwinWi1.getWiFromPosition().getPosBin();
				AbstractBin block2 = yardStack.findAncestorBinAtLevel(2L);
				secondBlockGkey[0] = block2.getPrimaryKey();

				// Place imminent move destinations manually explicitly to be the right TP
				LocPosition tpPos1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpPosSlot1, null, EquipBasicLengthEnum.BASIC20, true);
				LocPosition tpPos2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpPosSlot2, null, EquipBasicLengthEnum.BASIC20, true);
				// Pins the two moves of the second twin to different TPs, so each half needs a
				// different truck position before it can dispatch.
				outboundMove3.setAscmoveDestYardStackGkey(tpPos1.getPosBin().getAbnGkey());
				outboundMove4.setAscmoveDestYardStackGkey(tpPos2.getPosBin().getAbnGkey());
			}).throwIfError();
			
			// Step2
			revertTransferZoneAssociation(firstBlockGkey[0], secondBlockGkey[0], 1);

			// Step3
			arriveUtrAtTpForOutboundMove(utrId1, tpPosSlot1);
			arriveUtrAtTpForOutboundMove(utrId3, tpPosSlot2);
			runCheDispatcher(); // imminent dispatch
			sessionForYard1111().invokeRunnable(() -> {
				// The expected UTR order is reversed for the first two twins, so twin 1 is now on
				// UTR2, twin 2 on UTR1 and twin 3 stays on UTR3.
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);
				assertWorkInstructionsDispatchedUtr(secondTwinWiGkey1[0], secondTwinWiGkey2[0], thirdTwinWiGkey1[0], thirdTwinWiGkey2[0], utrGkey1[0], utrGkey3[0]);

				WorkInstruction secondTwinWi1 = WorkInstruction.hydrate(secondTwinWiGkey1[0]);
				WorkInstruction twinCompanionAscWi1 = getControlFinder().findRelatedAscWi(secondTwinWi1);
				assertNotNull("1st WI of 2nd Twin is not yet dispatched", twinCompanionAscWi1);
				assertEquals("Unexpected WI move stage for ASC outbound Wi of 2nd twin ", WiMoveStageEnum.PLANNED, twinCompanionAscWi1.getWiMoveStage());
				assertTrue("ASC outbound Wi was not dispatched to the ASC ", twinCompanionAscWi1.getWiEcStateDispatch());
				assertEquals("Asc WA (1st WI of 2nd twin in block 1) is not yet dispatched", WaStatusEnum.UNKNOWN, twinCompanionAscWi1.getWiCheWorkAssignment().getWorkassignmentStatusEnum());

				WorkInstruction secondTwinWi2 = WorkInstruction.hydrate(secondTwinWiGkey2[0]);
				WorkInstruction twinCompanionAscWi2 = getControlFinder().findRelatedAscWi(secondTwinWi2);
				assertNull("2nd WI of 2nd Twin should not be dispatched", twinCompanionAscWi2);
			}).throwIfError();

			// Step4
			// Put complete the first move of the 2nd twin
			completeAscMoveWithTaskHandlers(twin2Move1Gkey[0]);
			assertWaStatusForAscMove(twin2Move1Gkey[0], WaStatusEnum.COMPLETED);
			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction secondTwinWi1 = WorkInstruction.hydrate(secondTwinWiGkey1[0]);
				secondTwinWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
 			}).throwIfError();

			sessionForYard1111().invokeRunnable(() -> {
				// The same local is reused to give both moves of the first twin a start time
				// before the next dispatch.
				AscMove outboundMove1 = AscMove.hydrate(twin1Move1Gkey[0]);
				outboundMove1.setAscmoveStartTime(new Date());
				outboundMove1 = AscMove.hydrate(twin1Move2Gkey[0]);
				outboundMove1.setAscmoveStartTime(new Date());
			}).throwIfError();

			runCheDispatcher();
			sessionForYard1111().invokeRunnable(() -> {
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);
				assertWorkInstructionsDispatchedUtr(secondTwinWiGkey1[0], secondTwinWiGkey2[0], thirdTwinWiGkey1[0], thirdTwinWiGkey2[0], utrGkey1[0], utrGkey3[0]);

				WorkInstruction firstTwin1 = WorkInstruction.hydrate(firstTwinWiGkey1[0]);
				WorkInstruction firstTwin2= WorkInstruction.hydrate(firstTwinWiGkey2[0]);
				WorkInstruction twinCompanionAscWi1 = getControlFinder().findRelatedAscWi(firstTwin1);
				WorkInstruction twinCompanionAscWi2 = getControlFinder().findRelatedAscWi(firstTwin2);
				assertNull("1st WI of 1st Twin should not be dispatched", twinCompanionAscWi1);
				assertNull("2nd WI of 1st Twin should not be dispatched", twinCompanionAscWi2);

			}).throwIfError();

			// Step5
			arriveUtrAtTpForOutboundMove("UTR1", "S70331.1");
			arriveUtrAtTpForOutboundMove("UTR3", "S60111.1");
			sessionForYard1111().invokeRunnable(() -> {

				AscMove outboundMove2 = AscMove.hydrate(twin2Move2Gkey[0]);
				outboundMove2.setAscmoveStartTime(new Date());

			}).throwIfError();

			runCheDispatcher();
			sessionForYard1111().invokeRunnable(() -> {
				assertWorkInstructionsDispatchedUtr(firstTwinWiGkey1[0], firstTwinWiGkey2[0], secondTwinWiGkey1[0], secondTwinWiGkey2[0], utrGkey2[0], utrGkey1[0]);
				assertWorkInstructionsDispatchedUtr(secondTwinWiGkey1[0], secondTwinWiGkey2[0], thirdTwinWiGkey1[0], thirdTwinWiGkey2[0], utrGkey1[0], utrGkey3[0]);

				WorkInstruction secondTwinWi2 = WorkInstruction.hydrate(secondTwinWiGkey2[0]);
				WorkInstruction twinCompanionAscWi2 = getControlFinder().findRelatedAscWi(secondTwinWi2);
				assertNotNull("2nd WI of 2nd Twin is not yet dispatched", twinCompanionAscWi2);
				assertEquals("Unexpected WI move stage for ASC outbound Wi2 of 2nd twin ", WiMoveStageEnum.PLANNED, twinCompanionAscWi2.getWiMoveStage());
				assertTrue("ASC outbound Wi2 was not dispatched to the ASC ", twinCompanionAscWi2.getWiEcStateDispatch());
				assertEquals("Asc WA (2nd WI of 2nd twin in block 2) is not yet dispatched", WaStatusEnum.UNKNOWN, twinCompanionAscWi2.getWiCheWorkAssignment().getWorkassignmentStatusEnum());

			}).throwIfError();
			
			// Step6
			completeAscMoveWithTaskHandlers(twin2Move2Gkey[0]);
			assertWaStatusForAscMove(twin2Move2Gkey[0], WaStatusEnum.COMPLETED);
			sessionForYard1111().invokeRunnable(() -> {
				WorkInstruction secondTwinWi2 = WorkInstruction.hydrate(secondTwinWiGkey2[0]);
				secondTwinWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			}).throwIfError();

			sessionForYard1111().invokeRunnable(() -> {
				Che utr1 = Che.hydrate(utrGkey1[0]);
				// After both halves are put-complete, UTR1 must carry both WIs of the second twin.
				assertCheIsCarryingWis(utr1, WorkInstruction.hydrate(secondTwinWiGkey1[0]), WorkInstruction.hydrate(secondTwinWiGkey2[0]));
			}).throwIfError();
		} finally {
			// Always revert
			revertTransferZoneAssociation(secondBlockGkey[0], firstBlockGkey[0], 0);
		}
	}
	
	public void testDispatchTwinInboundSameCarmg() throws Exception {
		// This test ensures that once the ASC move for the second inbound twin WI comes to dispatch eligible that
		// it isn't dispatched until the first twin is collected

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.dualCoupledInboundInTransferZone.xlsx";
		Long blockGkey = initializeData(filePath);

		Serializable[] twinMove1Gkey = new Serializable[1], twinMove2Gkey = new Serializable[1];
		Serializable[] twinWi1Gkey = new Serializable[1], twinWi2Gkey = new Serializable[1];

		sessionForYard1111().invokeRunnable(() -> {
			AscMove twinMove1 = findMoveForContainer("04XY000001", blockGkey);
			twinMove1.setAscmoveStartTime(new Date());
			twinMove1Gkey[0] = twinMove1.getAscmoveGkey();
			twinWi1Gkey[0] = twinMove1.getAscmoveWorkInstruction().getPrimaryKey();

			AscMove twinMove2 = findMoveForContainer("04XY000002", blockGkey);
			twinMove2.setAscmoveDependsOnMove(twinMove1.getAscmoveWorkInstructionGkey());
			twinMove2.setAscmoveStartTime(new Date());
			twinMove2Gkey[0] = twinMove2.getAscmoveGkey();
			twinWi2Gkey[0] = twinMove2.getAscmoveWorkInstruction().getPrimaryKey();
		}).throwIfError();

		// Make them both discharged
		sessionForYard1111().invokeRunnable(() -> {
			// Both units are corrected onto a generic vessel visit, so their WIs no longer start
			// in a transfer zone, as asserted in the next session.
			LocPosition vesselPosition = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()), null, null);

			WorkInstruction twinWi1 = WorkInstruction.hydrate(twinWi1Gkey[0]);
			WorkInstruction twinWi2 = WorkInstruction.hydrate(twinWi2Gkey[0]);
			UnitFacilityVisit ufv1 = twinWi1.getWiUfv();
			ufv1.correctPosition(vesselPosition, false);
			UnitFacilityVisit ufv2 = twinWi2.getWiUfv();
			ufv2.correctPosition(vesselPosition, false);
		}).throwIfError();
		
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction twinWi1 = WorkInstruction.hydrate(twinWi1Gkey[0]);
			assertFalse(twinWi1.getWiFromPosition().isTransferZone());

			WorkInstruction twinWi2 = WorkInstruction.hydrate(twinWi2Gkey[0]);
			assertFalse(twinWi2.getWiFromPosition().isTransferZone());

		}).throwIfError();

		// The second twin WI arrives first. Neither move may dispatch, because the second depends
		// on the first and the first's truck is not there yet.
		arriveUtrAtTpForInboundMove(twinWi2Gkey[0], "S40101");
		runCheDispatcher();

		// Arrival of the second WI alone does not make the first move dispatchable.
		assertWaStatusForAscMove(twinMove1Gkey[0], WaStatusEnum.PENDING_DISPATCH);  // regardless of WI arrival, this is not dispatch (even if WI is ready to but the previous WI isnt there)
		assertWaStatusForAscMove(twinMove2Gkey[0], WaStatusEnum.PENDING_DISPATCH);

		arriveUtrAtTpForInboundMove(twinWi1Gkey[0], "S40101");
		runCheDispatcher();
		assertWaStatusForAscMove(twinMove1Gkey[0], WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(twinMove2Gkey[0], WaStatusEnum.PENDING_DISPATCH);

		// Complete the ASC move
		completeAscMoveWithTaskHandlers(twinMove1Gkey[0]);
		assertWaStatusForAscMove(twinMove1Gkey[0], WaStatusEnum.COMPLETED);
		
		runCheDispatcher();
		assertWaStatusForAscMove(twinMove2Gkey[0], WaStatusEnum.UNKNOWN);
	}

	public void testDispatchTwinInboundDifferentCarmg() throws Exception {
		// This test ensures that once the ASC move for the twin WI can be dispatched to different cranes
		// it doesn't dispatch until it at the 1st one, and then it only can dispatch to a crane with the 1st
		// move (can't go out of order).

		String filePath = "testdata/ascdata/dispatcher/carmg/dualMoveTestCases/CarmgDispatchSaTestSuite.testDispatchTwinInboundDifferentCarmg.xlsx";
		Long blockGkey = initializeData(filePath);

		Serializable[] twinMove1Gkey = new Serializable[1], twinMove2Gkey = new Serializable[1];
		Serializable[] twinWi1Gkey = new Serializable[1], twinWi2Gkey = new Serializable[1];

		sessionForYard1111().invokeRunnable(() -> {
			AscMove twinMove1 = findMoveForContainer("04XY000001", blockGkey);
			twinMove1.setAscmoveStartTime(new Date());
			twinMove1Gkey[0] = twinMove1.getAscmoveGkey();
			twinWi1Gkey[0] = twinMove1.getAscmoveWorkInstruction().getPrimaryKey();

			AscMove twinMove2 = findMoveForContainer("04XY000002", blockGkey);
			twinMove2.setAscmoveDependsOnMove(twinMove1.getAscmoveWorkInstructionGkey());
			twinMove2.setAscmoveStartTime(new Date());
			twinMove2Gkey[0] = twinMove2.getAscmoveGkey();
			twinWi2Gkey[0] = twinMove2.getAscmoveWorkInstruction().getPrimaryKey();
		}).throwIfError();

		// Make them both discharged
		sessionForYard1111().invokeRunnable(() -> {
			LocPosition vesselPosition = LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()), null, null);

			WorkInstruction twinWi1 = WorkInstruction.hydrate(twinWi1Gkey[0]);
			WorkInstruction twinWi2 = WorkInstruction.hydrate(twinWi2Gkey[0]);
			UnitFacilityVisit ufv1 = twinWi1.getWiUfv();
			ufv1.correctPosition(vesselPosition, false);
			UnitFacilityVisit ufv2 = twinWi2.getWiUfv();
			ufv2.correctPosition(vesselPosition, false);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction twinWi1 = WorkInstruction.hydrate(twinWi1Gkey[0]);
			assertFalse(twinWi1.getWiFromPosition().isTransferZone());

			WorkInstruction twinWi2 = WorkInstruction.hydrate(twinWi2Gkey[0]);
			assertFalse(twinWi2.getWiFromPosition().isTransferZone());
		}).throwIfError();

		// Only the first twin arrives at first. Its ASC move dispatches and the dependent one
		// waits.
		arriveUtrAtTpForInboundMove(twinWi1Gkey[0], "S40081");
		runCheDispatcher();

		assertWaStatusForAscMove(twinMove1Gkey[0], WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(twinMove2Gkey[0], WaStatusEnum.PENDING_DISPATCH);

		// The WA gkey is read in its own session and cast to Long for processAscContainerLifted.
		Serializable ascWaGkey = sessionForYard1111().throwIfError().invokeCallable(() -> {
			WorkInstruction twinWi1 = WorkInstruction.hydrate(twinWi1Gkey[0]);
			return twinWi1.getWiCheWorkAssignment().getPrimaryKey();
		}).getResult();

		// Pickup by the ASC
		processAscContainerLifted((Long)ascWaGkey);

		arriveUtrAtTpForInboundMove(twinWi2Gkey[0], "S40341");
		runCheDispatcher();

		assertWaStatusForAscMove(twinMove1Gkey[0], WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(twinMove2Gkey[0], WaStatusEnum.UNKNOWN);
	}
	

	/**
	 * The first pair of WIs must be on the ITV WA of the first UTR, and the second pair on that of
	 * the second UTR. Argument order therefore encodes which truck is expected.
	 */
	private void assertWorkInstructionsDispatchedUtr(Serializable inFirstWi1Gkey, Serializable inFirstWi2Gkey, Serializable inSecondWi1Gkey, Serializable inSecondWi2Gkey, Serializable inUtr1Gkey, Serializable inUtr2Gkey) {
		WorkInstruction firstTwinWi1 = WorkInstruction.hydrate(inFirstWi1Gkey);
		WorkInstruction firstTwinWi2 = WorkInstruction.hydrate(inFirstWi2Gkey);
		WorkInstruction secondTwinWi1 = WorkInstruction.hydrate(inSecondWi1Gkey);
		WorkInstruction secondTwinWi2 = WorkInstruction.hydrate(inSecondWi2Gkey);
		Che utr1 = Che.hydrate(inUtr1Gkey);
		Che utr2 = Che.hydrate(inUtr2Gkey);
		
		assertEquals("Unexpected UTR for the WI- " + firstTwinWi1, utr1, firstTwinWi1.getWiItvWorkAssignment().getWorkassignmentChe());
		assertEquals("Unexpected UTR for the WI- " + firstTwinWi2, utr1, firstTwinWi2.getWiItvWorkAssignment().getWorkassignmentChe());
		assertEquals("Unexpected UTR for the WI- " + secondTwinWi1, utr2, secondTwinWi1.getWiItvWorkAssignment().getWorkassignmentChe());
		assertEquals("Unexpected UTR for the WI- " + secondTwinWi2, utr2, secondTwinWi2.getWiItvWorkAssignment().getWorkassignmentChe());
	}
	
	private void revertTransferZoneAssociation(Serializable inTzAssociatedBlockGkey, Serializable inBlockGkeyToAssociate, int inListIndex) {
		sessionForYard1111().invokeRunnable(() -> {
			StackBlock tzAssociatedBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inTzAssociatedBlockGkey);
			List<TransferZoneAssociation> tzAssociatedList =
				TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(tzAssociatedBlock,
					TZBlockAssociationEnum.COLHIGH);
			assertFalse("TransferZoneAssociation not found", tzAssociatedList.isEmpty());
			
			// The index picks one of the COLHIGH associations that reference the block. The
			// emptiness check above does not cover index 1, so a block with a single association
			// makes get throw IndexOutOfBoundsException.
			TransferZoneAssociation tzAssoc = tzAssociatedList.get(inListIndex);
			// Repoints the association's stowage bin to the other block. The same call with the
			// arguments swapped and index 0 is used to undo it.
			tzAssoc.setFieldValue(YardField.TZA_STOWAGE_BIN, inBlockGkeyToAssociate);
		}).throwIfError();
	}

	/**
	 * Completes a move directly, without task handlers. It sets the WI move stage, optionally the
	 * previous or next WI's stage, marks the WA COMPLETED and sets the crane IDLE. It must be
	 * called inside an open session.
	 */
	protected void completeMove(@NotNull AscMove inMove, @NotNull WiMoveStageEnum inMoveStage, boolean inCompletePrevious) throws Exception {
		WorkInstruction firstTwinWi = inMove.getAscmoveWorkInstruction();
		firstTwinWi.updateWiMoveStage(inMoveStage);  // complete an operation

		// set the previous or next WI to the same move stage too
		WorkInstruction nextOrPrevWi = null;
		if (inCompletePrevious) {
			nextOrPrevWi = firstTwinWi.getPreviousWorkInstruction();
		} else {
			nextOrPrevWi = firstTwinWi.getNextWorkInstruction();
		}

		if (nextOrPrevWi != null) {
			nextOrPrevWi.updateWiMoveStage(inMoveStage);
		}

		WorkAssignment firstTwinWa = inMove.getAscmoveWorkAssignment();
		firstTwinWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);

		Che asc = Che.hydrate(inMove.getAscmoveCraneGkey());
		asc.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
	}

	/**
	 * Clears the ITV dispatch flag and the ITV WA on both twin WIs. The twins then have no
	 * dispatched truck, which the tests use to keep both moves in PENDING_DISPATCH.
	 */
	protected void undispatchTtForTwins(@NotNull AscMove inFirstTwinMove, @NotNull AscMove inSecondTwinMove) throws Exception {
		WorkInstruction firstWi = inFirstTwinMove.getAscmoveWorkInstruction();
		WorkInstruction secondWi = inSecondTwinMove.getAscmoveWorkInstruction();
		firstWi.updateWiEcStateItvDispatch(false);
		secondWi.updateWiEcStateItvDispatch(false);
		firstWi.updateWiItvWorkAssignment(null);
		secondWi.updateWiItvWorkAssignment(null);
	}

	/**
	 * Used by the calculator override to log the deferred slot calculation.
	 */
	private static final Logger LOGGER = Logger.getLogger(CarmgTwinDispatchSaTestSuite.class);
}
