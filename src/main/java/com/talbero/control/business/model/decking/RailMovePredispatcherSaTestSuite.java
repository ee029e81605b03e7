/*
 * Integration tests for the rail move predispatcher solve strategy, a Groovy script loaded at run
 * time. They run it against yard and rail data imported from XML and check four things: which rail
 * loads, rail discharges and cross-track yard moves qualify for splitting at rail transfer zones,
 * how many candidates each work queue may supply, what full solver runs do with the real or an
 * EasyMock TZ-decker, and how transfer work queues are named. setUp imports the layout once into
 * static fields and reloads the move data before every test. Each test wraps its database work in
 * startHibernateAtYard1111/endHibernate pairs. Limits and naming flags live in instance fields,
 * which reach the solver through CustomRailMovePredispatcherConfigurationProvider and reach
 * listRailTzDeckingCandidateWis directly.
 */
package com.talbero.control.business.model.decking;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.ArgoBizFacade;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerCompletionEvent;
import com.talbero.control.business.decking.rail.IRailTransferZoneDeckerInvoker;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.rail.DefaultRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherConfigurationProvider;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveContext;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveStrategy;
import com.talbero.control.business.rail.RailMovePredispatcherCompletionEvent;
import com.talbero.control.business.rail.RailMovePredispatcherTestInvoker;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.BasicInventoryServiceEventRecorder;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.rail.RailField;
import com.talbero.rail.business.entity.RailManagerPea;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.external.rail.BaseWorkInstructionApi;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.EventTypeResolver;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;

/**
 * Rail Units Staging and Predispatch with the Rail TZs.
 * Cross-track rail move's transfer move precedes or follows the cross-track move.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

    public RailMovePredispatcherSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Since this is generally a single-threaded test, Hibernate binding is not handled automatically,
     * let's start a Hibernate session that is handled manually.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Event distribution is off for the whole test and switched back on in tearDown, so events
        // raised while moves are split and completed are not sent out during the test.
        EventBusTestUtils.setEventDistribution(false);

        // The static flag lets only the first test in the JVM pay for the costly setup: logger
        // levels, problem solutions, layout import, solver creation and the heap block. Later
        // tests find the flag set and only reactivate the imported bin model, because the static
        // data and solver are still in place.
        if (!_testEnvInitialized) {
            _testEnvInitialized = true;

            LOGGER.setLevel(Level.DEBUG);
            Logger.getLogger(SOLVE_STRATEGY).setLevel(Level.DEBUG);
            Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(TransferZoneDeckerUtils.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(RailManagerPea.class.getName()).setLevel(Level.DEBUG);

            // The system-provided problem solutions are loaded before the predispatcher solver is
            // built, so the solver setup below can find them.
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();

            // The test data object reads both XML files and is kept in a static field. This lets
            // later tests reuse the imported layout instead of importing it again.
            _initializedGlobalData = new RgcSchedulerTestData(
                    RGC_LAYOUT_DATA_XML,
                    RGC_MOVE_DATA_XML
            );
            // This flag is set before initLayoutData runs, which is the call that reads it while
            // importing the layout.
            _initializedGlobalData._avoidRailCarPlatformDuplication = true;
            // The solver is built once and kept statically. splitWiUsingProblemSolver and
            // runCustomSolveStrategy both use its solve strategy, so they share the instance
            // across tests.
            _problemSolver = getRailMovePredispatcherProblemSolver();

            startHibernateAtYard1111();
            _initializedGlobalData.initLayoutData();

            // The heap block must exist because the eligibility tests resolve positions in
            // HEAP_BLOCK when they move plans and units to a heap.
            NonStackBlock heapBlock = YardTestUtils.findOrCreateHeapBlock(HEAP_BLOCK);
            assertNotNull(heapBlock);
            // The yard key is cached so that runSolver and runCustomSolver can rebuild the live
            // positionable cache for this yard before each run.
            _yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
            endHibernate();
        } else {
            startHibernateAtYard1111();
            // On later tests the layout is already imported, so only the bin model from the
            // earlier import is activated again, inside its own short session.
            _initializedGlobalData.activateBinModelImportedFromSnx();
            endHibernate();
        }

        // Every test reads the shared static data through this instance field. The helper methods
        // below use _data, never the static field.
        _data = _initializedGlobalData;
        startHibernateAtYard1111();
        // Existing moves and their history are purged before the move data is reloaded. Each test
        // therefore starts from freshly created work instructions, however an earlier test changed
        // their stage, position, kind or work queue.
        ControlTestUtils.purgeMovesAndHistory();
        _data.initMoveData();

        //ENSURE THAT WE ONLY DECK ON AVAILABLE MOVES PER TEST CASE FOR ALL YPMS
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch, WiMoveKindEnum.YardMove);

        //ENSURE ALL WORK QUEUES ARE INACTIVE BY DEFAULT
        setWqActivationForAllWqs(false, WqTypeEnum.DISCH, WqTypeEnum.LOAD, WqTypeEnum.YARD);
        // This closes the setup session. Each test must open its own session before it touches
        // entities.
        endHibernate();
    }

    @Override
    protected void tearDown() throws Exception {
        // The base tear-down runs first and event distribution is restored afterwards, undoing the
        // switch made at the start of setUp.
        super.tearDown();

        EventBusTestUtils.setEventDistribution(true);
    }

    /**
     * Test eligibility of rail discharges/loads for splitting them at rail TZs according to the state and type
     */
    public void testRdscWiEligibilityForRailTzDecking() throws Exception {
        // One discharge plan is changed step by step. Before each step, the change from the step
        // before is undone, so each assertion checks one reason for ineligibility. Destinations
        // are changed on the WI itself, while origins are changed by moving the unit's facility
        // visit.
        startHibernateAtYard1111();
        WorkInstruction rdscWi1 = _data.getWorkInstruction(RDSC_1_ID);
        assertNotNull(rdscWi1);
        assertWiFromAndToPos(rdscWi1, RDSC_1_ORIGIN_POS, RDSC_1_DEST_POS);

        LOGGER.info("");
        LOGGER.info("1. Test various move kind/move stage/suspend states of the rail discharge plan");
        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car to a yard stack IS eligible for splitting");
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        // The original destination is kept here and restored before the origin checks in part 3,
        // which need an otherwise eligible plan.
        LocPosition originalToPos = rdscWi1.getWiToPosition();

        LOGGER.info("");
        LOGGER.info("Rail discharge plan is NOT eligible for splitting if move stage is past PLANNED");
        // Only a move stage of PLANNED qualifies, so moving the stage to FETCH_UNDERWAY is enough
        // to make the plan ineligible.
        getControlManager().advanceWiMoveStage(rdscWi1, WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan is NOT eligible for splitting if BYPASSED");
        // The stage goes back to PLANNED before the bypass is set, so that BYPASS alone is what
        // makes the plan ineligible.
        rdscWi1.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        rdscWi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("(Unrealistic) plan from a rail car to a yard stack with a move kind different from RailDisch is NOT eligible for splitting");
        // The suspend state is cleared before the move kind is changed, keeping one cause of
        // ineligibility per check.
        rdscWi1.updateWiSuspendState(WiSuspendStateEnum.NONE);
        rdscWi1.updateWiMoveKind(WiMoveKindEnum.Other);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("(Unrealistic) rail load planned from a rail car to yard is NOT eligible for splitting");
        rdscWi1.updateWiMoveKind(WiMoveKindEnum.RailLoad);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);


        LOGGER.info("");
        LOGGER.info("2. Test various destinations of the rail discharge plan");
        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car to a yard stack IS eligible for splitting");
        rdscWi1.updateWiMoveKind(WiMoveKindEnum.RailDisch);
        assertWiIsEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan to a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
        // This builds tier 1 of the rail TZ stack for RDSC_1, the kind of destination the splitter
        // itself produces. A plan that already ends in a TZ slot must not be split again.
        LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(RDSC_1_TZ_SLOT), /*yardStorageType*/null, rdscWi1.getWiUfv().getBasicLength(), 1L);
        rdscWi1.updateWiPosition(tzSlot);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan to a non-yard location (e.g. to a rail car) is NOT eligible for splitting");
        // Setting the destination equal to the origin puts the plan's destination on a rail car,
        // which is not a yard location.
        rdscWi1.updateWiPosition(rdscWi1.getWiFromPosition());
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan to a logical block is NOT eligible for splitting");
        // EQPC, FDEC and COMM are all checked because the code finds a logical block separately
        // for each purpose. Each must be rejected as a destination.
        rdscWi1.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);
        rdscWi1.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC));
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);
        rdscWi1.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM));
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan to a heap IS eligible for splitting");
        // The heap position is resolved by block name with a 20-foot basic length. A heap is a
        // yard location, so the plan stays eligible even though the destination is not a stack.
        LocPosition heapPos = LocPosition.resolvePosition(
                ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(),
                HEAP_BLOCK, null, EquipBasicLengthEnum.BASIC20);
        rdscWi1.updateWiPosition(heapPos);
        assertWiIsEligibleForRailTzDecking(rdscWi1);


        LOGGER.info("");
        LOGGER.info("3. Test various origins of the rail discharge plan");
        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car to a yard stack IS eligible for splitting");
        // The original destination is restored so that from here on only the origin changes.
        rdscWi1.updateWiPosition(originalToPos);
        assertWiIsEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
        // Origins are changed by correcting the unit's position through its facility visit, not by
        // editing the WI. The actual-position flag passed to correctPosition varies from case to
        // case.
        UnitFacilityVisit ufv = rdscWi1.getWiUfv();
        tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(RDSC_1_TZ_SLOT), /*yardStorageType*/null, rdscWi1.getWiUfv().getBasicLength(), 1L);
        // The unit is put into the RDSC_1 TZ slot, the state it would be in after an earlier
        // split. A plan starting from there is rejected.
        ufv.correctPosition(tzSlot, /*inIsActualPosition*/false);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car spotted on a different track plan is NOT eligible for splitting");
        // A rail car spotted on another track plan is not on the track plan passed to the
        // eligibility check, so its plans are rejected.
        RailcarVisit rcvSpottedOnDiffTrackPlan = _data.getRailcarVisit(RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RDSC);
        LocPosition diffTrackPlanSpottedPos = LocPosition.createRailcarPosition(rcvSpottedOnDiffTrackPlan, RCAR_POS, /*inShipPos*/null);
        ufv.correctPosition(diffTrackPlanSpottedPos, /*inIsActualPosition*/false);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car unspotted on a different track plan is NOT eligible for splitting");
        RailcarVisit rcvUnspottedOnDiffTrackPlan = _data.getRailcarVisit(RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN);
        // The rail car visit id field is set to RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN before the
        // railcar position is built from the visit.
        rcvUnspottedOnDiffTrackPlan.setFieldValue(RailField.RCARV_ID, RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN);
        LocPosition diffTrackPlanUnspottedPos = LocPosition.createRailcarPosition(rcvUnspottedOnDiffTrackPlan, RCAR_POS, /*inShipPos*/null);
        ufv.correctPosition(diffTrackPlanUnspottedPos, /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from an unspotted rail car is NOT eligible for splitting");
        RailcarVisit rcvUnspotted = _data.getRailcarVisit(RCAR_UNSPOTTED_RDSC);
        LocPosition unspottedPos = LocPosition.createRailcarPosition(rcvUnspotted, RCAR_POS, /*inShipPos*/null);
        ufv.correctPosition(unspottedPos, /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car on rail track with no track plan is NOT eligible for splitting");
        // The unspotted rail car's position gives the rail track bin. That track is loaded as a
        // RailTrack entity by the bin's primary key so its parent bin can be changed.
        LocPosition railTrackPos = rcvUnspotted.getRcarvPosition();
        assertNotNull(railTrackPos);
        AbstractBin railTrackBin = railTrackPos.getPosBin();
        assertNotNull(railTrackBin);
        RailTrack railTrack = (RailTrack)HibernateApi.getInstance().get(RailTrack.class, railTrackBin.getPrimaryKey());
        assertNotNull(railTrack);
        AbstractBin savedRailTrackParent = railTrack.getAbnParentBin();
        assertNotNull(savedRailTrackParent);
        // Clearing the parent bin detaches the track from its track plan. It is saved and flushed
        // so the strategy's queries see the change before the assertion runs.
        railTrack.setParentBin(null);
        HibernateApi.getInstance().save(railTrack);
        HibernateApi.getInstance().flush();
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);
        // The parent bin is set back on the in-memory track after the check, before the session is
        // closed.
        railTrack.setParentBin(savedRailTrackParent);

        endHibernate();
        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a rail car with unknown position is NOT eligible for splitting");
        // A new session is opened and the rail car visit is refreshed, so the car's position is
        // reloaded from the database before its bin is cleared.
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(rcvUnspotted);
        // With no bin on the rail car's position, the origin can no longer be placed on any track,
        // and the plan must be rejected.
        rcvUnspotted.getRcarvPosition().setPosBin(null);
        HibernateApi.getInstance().save(rcvUnspotted);
        HibernateApi.getInstance().flush();
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a missing rail car (removed after making the plan) is NOT eligible for splitting");
        // The rail car visit is deleted and flushed while the unit still refers to a position on
        // that car. This models a car removed after the plan was made.
        HibernateApi.getInstance().delete(rcvUnspotted);
        HibernateApi.getInstance().flush();
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("Rail discharge plan from a train is NOT eligible for splitting");
        RailcarVisit rcvSpotted = _data.getRailcarVisit(RCAR_SPOTTED);
        // The train position comes from the outbound carrier visit of the spotted rail car, with
        // slot details left null.
        LocPosition trainPos = LocPosition.createTrainPosition(rcvSpotted.getOutboundCv(), null, null, null);
        ufv.correctPosition(trainPos, /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        LOGGER.info("");
        LOGGER.info("(Unrealistic) rail discharge plan from a logical block is NOT eligible for splitting");
        // The last origin check puts the unit in the EQPC logical block. The session closes
        // straight after it.
        ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC), /*inIsActualPosition*/false);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);

        endHibernate();
    }

    /**
     * Test eligibility of rail discharges/loads for splitting them at rail TZs according to the state and type
     */
    public void testRlodWiEligibilityForRailTzDecking() throws Exception {
        // This mirrors the discharge test for a rail load, whose rail car is at the destination
        // end. Destination checks therefore cover rail car states, and origin checks cover yard,
        // TZ, heap and logical block positions.
        startHibernateAtYard1111();
        WorkInstruction rlodWi11 = _data.getWorkInstruction(RLOD_11_ID);
        assertNotNull(rlodWi11);
        assertWiFromAndToPos(rlodWi11, RLOD_11_ORIGIN_POS, RLOD_11_DEST_POS);

        LOGGER.info("");
        LOGGER.info("1. Test various move kind/move stage/suspend states of the rail load plan");
        LOGGER.info("");
        LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        // The original rail car destination is kept for part 3, which restores it in a new
        // session.
        LocPosition originalToPos = rlodWi11.getWiToPosition();

        LOGGER.info("");
        LOGGER.info("Rail load plan is NOT eligible for splitting if move stage is past PLANNED");
        // Moving the stage past PLANNED, here to CARRY_READY, makes the load ineligible.
        getControlManager().advanceWiMoveStage(rlodWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan is NOT eligible for splitting if BYPASSED");
        rlodWi11.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        rlodWi11.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("(Unrealistic) plan from a yard stack to a rail car with a move kind different from RailLoad is NOT eligible for splitting");
        rlodWi11.updateWiSuspendState(WiSuspendStateEnum.NONE);
        rlodWi11.updateWiMoveKind(WiMoveKindEnum.Other);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);


        LOGGER.info("");
        LOGGER.info("2. Test various destinations of the rail load plan");
        LOGGER.info("");
        LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
        rlodWi11.updateWiMoveKind(WiMoveKindEnum.RailLoad);
        assertWiIsEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
        LocPosition tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(RLOD_11_TZ_SLOT), /*yardStorageType*/null, rlodWi11.getWiUfv().getBasicLength(), 1L);
        // A load plan that already ends in the RLOD_11 TZ slot is what the splitter produces, so
        // it must not be split again.
        rlodWi11.updateWiPosition(tzSlot);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to an unspotted rail car is NOT eligible for splitting");
        // The unspotted rail car is different from the one used in the discharge test, but the
        // rule is the same: a plan to an unspotted car is rejected.
        RailcarVisit rcvUnspotted = _data.getRailcarVisit(RCAR_UNSPOTTED_RLOD);
        LocPosition unspottedPos = LocPosition.createRailcarPosition(rcvUnspotted, RCAR_POS, /*inShipPos*/null);
        rlodWi11.updateWiPosition(unspottedPos);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to a rail car unspotted on a different track plan is NOT eligible for splitting");
        RailcarVisit rcvUnspottedOnDiffTrackPlan = _data.getRailcarVisit(RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN);
        rcvUnspottedOnDiffTrackPlan.setFieldValue(RailField.RCARV_ID, RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN);
        LocPosition diffTrackPlanUnspottedPos = LocPosition.createRailcarPosition(rcvUnspottedOnDiffTrackPlan, RCAR_POS, /*inShipPos*/null);
        rlodWi11.updateWiPosition(diffTrackPlanUnspottedPos);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to a rail car spotted on a different track plan is NOT eligible for splitting");
        RailcarVisit rcvSpottedOnDiffTrackPlan = _data.getRailcarVisit(RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RLOD);
        LocPosition diffTrackPlanSpottedPos = LocPosition.createRailcarPosition(rcvSpottedOnDiffTrackPlan, RCAR_POS, /*inShipPos*/null);
        rlodWi11.updateWiPosition(diffTrackPlanSpottedPos);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to a rail car on rail track with no track plan is NOT eligible for splitting");
        // The rail track whose parent is cleared comes from the car spotted on a different track
        // plan. Its parent bin is set back on the object after the check.
        LocPosition railTrackPos = rcvSpottedOnDiffTrackPlan.getRcarvPosition();
        assertNotNull(railTrackPos);
        AbstractBin railTrackBin = railTrackPos.getPosBin();
        assertNotNull(railTrackBin);
        RailTrack railTrack = (RailTrack)HibernateApi.getInstance().get(RailTrack.class, railTrackBin.getPrimaryKey());
        assertNotNull(railTrack);
        AbstractBin savedRailTrackParent = railTrack.getAbnParentBin();
        assertNotNull(savedRailTrackParent);
        railTrack.setParentBin(null);
        HibernateApi.getInstance().save(railTrack);
        HibernateApi.getInstance().flush();
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);
        railTrack.setParentBin(savedRailTrackParent);

        endHibernate();
        LOGGER.info("");
        LOGGER.info("Rail load plan to a rail car with unknown position is NOT eligible for splitting");
        startHibernateAtYard1111();
        // The rail car visit is refreshed in the new session before its position bin is cleared,
        // saved and flushed.
        HibernateApi.getInstance().refresh(rcvSpottedOnDiffTrackPlan);
        rcvSpottedOnDiffTrackPlan.getRcarvPosition().setPosBin(null);
        HibernateApi.getInstance().save(rcvSpottedOnDiffTrackPlan);
        HibernateApi.getInstance().flush();
        // The WI is hydrated again by primary key after the flush, so the eligibility check reads
        // the current destination rather than a copy loaded in an earlier session.
        rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to a missing rail car (removed after making the plan) is NOT eligible for splitting");
        // This deletes the rail car visit that the load's destination still refers to.
        HibernateApi.getInstance().delete(rcvSpottedOnDiffTrackPlan);
        HibernateApi.getInstance().flush();
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan to a train is NOT eligible for splitting");
        RailcarVisit rcvSpotted = _data.getRailcarVisit(RCAR_SPOTTED);
        LocPosition trainPos = LocPosition.createTrainPosition(rcvSpotted.getOutboundCv(), null, null, null);
        // A train destination built from the spotted car's outbound carrier visit is rejected for
        // a rail load.
        rlodWi11.updateWiPosition(trainPos);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("(Unrealistic) rail load plan to a logical block is NOT eligible for splitting");
        rlodWi11.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Test various origins of the rail load plan");
        LOGGER.info("");
        LOGGER.info("Rail load plan from a yard stack to a rail car IS eligible for splitting");
        startHibernateAtYard1111();
        // The rail load is hydrated again in the new session and its original rail car destination
        // is restored, so that part 3 varies only the unit's origin.
        rlodWi11 = WorkInstruction.hydrate(rlodWi11.getPrimaryKey());
        rlodWi11.updateWiPosition(originalToPos);
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        UnitFacilityVisit ufv = rlodWi11.getWiUfv();

        LOGGER.info("");
        LOGGER.info("Rail load plan from a rail TZ (result of the rail TZ splitter) is NOT eligible for splitting");
        tzSlot = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(RLOD_11_TZ_SLOT), /*yardStorageType*/null, rlodWi11.getWiUfv().getBasicLength(), 1L);
        // The unit is put in the RLOD_11 TZ slot as its actual position. A load that starts in a
        // rail TZ was already split, so it is rejected.
        ufv.correctPosition(tzSlot, /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan from a heap IS eligible for splitting");
        LocPosition heapPos = LocPosition.resolvePosition(
                ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(),
                HEAP_BLOCK, null, EquipBasicLengthEnum.BASIC20);
        // A heap origin is accepted for a rail load, as a heap destination was for a discharge.
        ufv.correctPosition(heapPos, /*inIsActualPosition*/true);
        assertWiIsEligibleForRailTzDecking(rlodWi11);

        LOGGER.info("");
        LOGGER.info("Rail load plan from a logical block is NOT eligible for splitting");
        // The last origin check uses the COMM logical block. A logical block origin is rejected.
        ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM), /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);

        endHibernate();
    }

    /**
     * Tests how many WIs the rail TZ-decker picks from specific WQs depending on their state and type.
     */
    public void testMaxRlodWisToRailTzDeck() throws Exception {
        // Worked counts for the per-work-queue load limit. setUp deactivates every queue, so the
        // list starts empty. With LQ1 active and a limit of 3, 2 or 1, the list holds that many
        // loads, taken in order from the start of the queue: 11, then 12, then 13. A second active
        // queue adds the same number again. A limit of 0 or -1 yields none.
        LOGGER.info("");
        LOGGER.info("0. No moves eligible for TZ-decking with no active WQs");
        LOGGER.info("");
        startHibernateAtYard1111();
        // No queue is active yet, so even with the default limit of 10 no load can become a
        // candidate.
        assertCountOfRailTzDeckingCandidateWis(0);


        LOGGER.info("");
        LOGGER.info("1. Vary the value of MaxLoadMovesPerWqToSplitAtRailTz, 1 load WQ active");
        LOGGER.info("");
        activateWq(RLOD_WQ1_NAME);
        overrideMaxLoadMovesPerWqToSplitAtRailTz(3);
        assertCountOfRailTzDeckingCandidateWis(3);

        LOGGER.info("");
        overrideMaxLoadMovesPerWqToSplitAtRailTz(2);
        assertCountOfRailTzDeckingCandidateWis(2);
        WorkInstruction rlod11 = _data.getWorkInstruction(RLOD_11_ID);
        WorkInstruction rlod12 = _data.getWorkInstruction(RLOD_12_ID);
        assertWiIsInRailTzDeckingCandidateList(rlod11);
        assertWiIsInRailTzDeckingCandidateList(rlod12);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_13_ID); // 3rd unit in WQ

        LOGGER.info("");
        LOGGER.info("MaxLoadMovesPerWqToSplitAtRailTz set to 2, 2 load WQs active");
        // With the limit at 2 and LQ1 and LQ2 active, 2 + 2 = 4 candidates. The third unit of each
        // queue stays out.
        activateWq(RLOD_WQ2_NAME);
        assertCountOfRailTzDeckingCandidateWis(4);
        assertWiIsInRailTzDeckingCandidateList(rlod11);
        assertWiIsInRailTzDeckingCandidateList(rlod12);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_13_ID);
        WorkInstruction rlod21 = _data.getWorkInstruction(RLOD_21_ID);
        WorkInstruction rlod22 = _data.getWorkInstruction(RLOD_22_ID);
        assertWiIsInRailTzDeckingCandidateList(rlod21);
        assertWiIsInRailTzDeckingCandidateList(rlod22);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_23_ID); // 3rd unit in WQ

        LOGGER.info("");
        overrideMaxLoadMovesPerWqToSplitAtRailTz(0);
        assertCountOfRailTzDeckingCandidateWis(0);

        LOGGER.info("");
        // A negative limit gives the same empty list as zero.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(-1);
        assertCountOfRailTzDeckingCandidateWis(0);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_11_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_21_ID);


        LOGGER.info("");
        // A limit of 1 with two active queues gives exactly the first load of each queue, RLOD_11
        // and RLOD_21.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(1);
        assertCountOfRailTzDeckingCandidateWis(2);
        assertWiIsInRailTzDeckingCandidateList(rlod11);
        assertWiIsInRailTzDeckingCandidateList(rlod21);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_12_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_22_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_13_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_23_ID);



        LOGGER.info("");
        LOGGER.info("2. Show that rail load moves split at rail TZ are taken into account, requiring their completion before new candidates for splitting are considered");
        LOGGER.info("");
        LOGGER.info(RLOD_11_ID + " gets split at rail TZ");
        // Splitting RLOD_11 uses up LQ1's one allowed slot. The list therefore drops from 2 to 1,
        // leaving only LQ2's first load.
        splitWiUsingProblemSolver(rlod11, RLOD_11_TZ_SLOT, 1L);
        LOGGER.info("");
        LOGGER.info("Only 1 more split is possible, in WQ " + RLOD_WQ2_NAME);
        assertCountOfRailTzDeckingCandidateWis(1);

        LOGGER.info("");
        LOGGER.info(RLOD_21_ID + " gets split at rail TZ");
        // With RLOD_21 also split, both queues are at their limit of 1 and no candidates remain.
        splitWiUsingProblemSolver(rlod21, RLOD_11_TZ_SLOT, 1L);
        LOGGER.info("");
        LOGGER.info("No new TZ-decking required until one currently split rail load completes");
        assertCountOfRailTzDeckingCandidateWis(0);


        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + rlod11.describeWi() + ") allows TZ-decking of one more move");
        // Setting RLOD_11 to PUT_COMPLETE frees LQ1's slot, so RLOD_12 becomes the single
        // candidate.
        _data.getWorkInstruction(RLOD_11_ID).updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        assertCountOfRailTzDeckingCandidateWis(1);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_11_ID);
        // RLOD_12 is refreshed before the contains check so its state matches what the candidate
        // query just read.
        HibernateApi.getInstance().refresh(rlod12);
        assertWiIsInRailTzDeckingCandidateList(rlod12);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_13_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_21_ID);

        LOGGER.info("");
        LOGGER.info(RLOD_12_ID + " gets split at rail TZ");
        // RLOD_12 is split at a straddle slot, which takes LQ1's slot again. LQ2 is still held by
        // the open split of RLOD_21, so the list is empty.
        splitWiUsingProblemSolver(rlod12, RLOD_12_TZ_STRADDLE_SLOT, 1L);
        LOGGER.info("");
        LOGGER.info("No new TZ-decking required until one currently split rail load completes");
        assertCountOfRailTzDeckingCandidateWis(0);

        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + rlod12.describeWi() + ") allows TZ-decking of one more move");
        // Completing RLOD_12 moves LQ1's candidate on to its third load, RLOD_13.
        _data.getWorkInstruction(RLOD_12_ID).updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        assertCountOfRailTzDeckingCandidateWis(1);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_11_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_12_ID);
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction(RLOD_13_ID));
        endHibernate();

        // Tests rail load not split count is correct if a rail load move is deleted before being done.
        startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("Reverting a TZ-decked move (" + rlod21.describeWi() + ") also allows TZ-decking of one more move");
        // Deleting the split RLOD_21 frees LQ2's slot just as completing it would. The count rises
        // to 2: RLOD_13 from LQ1 and RLOD_22 from LQ2. RLOD_23 stays out.
        HibernateApi.getInstance().delete(_data.getWorkInstruction(RLOD_21_ID));
        assertCountOfRailTzDeckingCandidateWis(2);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_11_ID);
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_12_ID);
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction(RLOD_13_ID));
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction(RLOD_22_ID));
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_23_ID);

        endHibernate();
    }

    /**
     * Test the situation that when Rail TZ-decker picks one discharge WI and one rail load move (that will be split
     * for staging) for decking in one run of Rail Predispatcher, the rest steps in Rail Predispatcher still go through
     * normal path
     */
    public void testPredispatchRailLoadAndDischargeWithMockTzDecker() throws Exception {
        // The real candidate list is checked first. The solver is then run with a mocked decker
        // that accepts RDSC_1 and RLOD_11 and returns no stack for RLOD_12. The test then checks
        // that only the first two were split and that a second run changes nothing.
        startHibernateAtYard1111();

        LOGGER.info("");
        LOGGER.info("1. Rail discharge and rail load ready to be split at rail TZ");
        LOGGER.info("");
        // Both discharge and load queues are activated, so all three WIs named below can be in the
        // candidate list.
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);
        WorkInstruction rdscWi1 = _data.getWorkInstruction(RDSC_1_ID);
        assertNotNull(rdscWi1);
        assertWiIsNotSplitAtRailTz(rdscWi1, RDSC_1_ORIGIN_POS, RDSC_1_DEST_POS);
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        assertWiIsInRailTzDeckingCandidateList(rdscWi1);


        WorkInstruction rlodWi11 = _data.getWorkInstruction(RLOD_11_ID);
        assertNotNull(rlodWi11);
        assertWiIsNotSplitAtRailTz(rlodWi11, RLOD_11_ORIGIN_POS, RLOD_11_DEST_POS);
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        assertWiIsInRailTzDeckingCandidateList(rlodWi11);

        WorkInstruction rlodWi12 = _data.getWorkInstruction(RLOD_12_ID);
        assertNotNull(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12, RLOD_12_ORIGIN_POS, RLOD_12_DEST_POS);
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);
        endHibernate();

        startHibernateAtYard1111();
        // A to-be-determined empty unit is created on the spotted car's outbound carrier visit,
        // with a rail load plan for it to RLOD_TBD_SLOT. It is created in its own session before
        // the candidate list that feeds the mock loop below is read.
        TbdUnit tbdu = TbdUnit.createTbdEmpty(ContextHelper.getThreadFacility(),
                                        _data.getRailcarVisit(RCAR_SPOTTED).getOutboundCv(),
                                        EquipType.findEquipType("2200"), getTestLineOp1(), UnitCategoryEnum.EXPORT);
        assertNotNull(tbdu);
        WorkInstruction tbdWi = new BaseWorkInstructionApi().createRailLoadPlanForTbd(RCAR_SPOTTED, RLOD_TBD_SLOT, null, tbdu.getTbduGkey(), null);
        assertNotNull(tbdWi);
        endHibernate();

        startHibernateAtYard1111();
        // The mock completion event answers by WI gkey. anyTimes lets the solver ask each question
        // any number of times, zero included, so the test does not depend on the order or number
        // of calls.
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = createMock(IRailTransferZoneDeckerCompletionEvent.class);
        // let Rail Predispatcher choose RDSC_1
        expect(mockComplEvent.isFailToDeck(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_SLOT).anyTimes();
        expect(mockComplEvent.getChosenStackGkey(rdscWi1.getWiGkey())).andReturn(getYardStackGkey(RDSC_1_TZ_SLOT)).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_TIER).anyTimes();
        // let Rail Predispatcher choose RLOD_11
        expect(mockComplEvent.isFailToDeck(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_SLOT).anyTimes();
        expect(mockComplEvent.getChosenStackGkey(rlodWi11.getWiGkey())).andReturn(getYardStackGkey(RLOD_11_TZ_SLOT)).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_TIER).anyTimes();
        // RLOD_12 gets no chosen stack, so it is not split
        expect(mockComplEvent.isFailToDeck(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(rlodWi12.getWiGkey())).andReturn(RLOD_11_TZ_SLOT).anyTimes();
        // RLOD_12 is reported as not failed but gets no chosen stack gkey. The solver therefore
        // has nowhere to split it, and the later assertions expect it unsplit.
        expect(mockComplEvent.getChosenStackGkey(rlodWi12.getWiGkey())).andReturn(null).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(rlodWi12.getWiGkey())).andReturn(1L).anyTimes();
        // No other Rail loads or discharges get chosen by Rail Predispatcher
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (!wi.equals(rdscWi1) && !wi.equals(rlodWi11) && !wi.equals(rlodWi12)) {
                expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
                expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
            }
        }

        // The invoker returns the same prepared event on every call, so both solver runs below see
        // identical decker answers.
        IRailTransferZoneDeckerInvoker mockInvoker = createMock(IRailTransferZoneDeckerInvoker.class);
        expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        // replay ends the recording of expectations. It must come after the last expect call, or
        // the mocks would still be recording when the solver queries them.
        replay(mockComplEvent, mockInvoker);
        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, splitting both the rail discharge and the rail load at the rail TZ");
        LOGGER.info("");
        // The mock invoker reaches the strategy through the RAIL_TZ_DECKER_INVOKER property of the
        // solve context set in runCustomSolver.
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        // The WI is refreshed in a new session so that the split links and positions written by
        // the solver are read back.
        HibernateApi.getInstance().refresh(rdscWi1);
        WorkInstruction transferWi = assertWiIsSplitAtRailTz(rdscWi1, RDSC_1_ORIGIN_POS, RDSC_1_DEST_POS);
        // The tier of the transfer's position must match the tier index the mock returned, showing
        // that the chosen tier is used.
        assertEquals("tier", RDSC_1_TZ_TIER, transferWi.getWiPosition().getPosTier());

        HibernateApi.getInstance().refresh(rlodWi11);
        transferWi = assertWiIsSplitAtRailTz(rlodWi11, RLOD_11_ORIGIN_POS, RLOD_11_DEST_POS);
        assertEquals("tier", RLOD_11_TZ_TIER, transferWi.getWiPosition().getPosTier());

        HibernateApi.getInstance().refresh(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12);

        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
        LOGGER.info("");
        startHibernateAtYard1111();
        // A second run with the same mock must leave earlier splits as they are. The rail
        // discharge and rail load, and the transfer WIs created for them, are no longer eligible.
        runCustomSolver(mockInvoker);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();

        HibernateApi.getInstance().refresh(rdscWi1);
        assertWiIsSplitAtRailTz(rdscWi1, RDSC_1_ORIGIN_POS, RDSC_1_DEST_POS);
        assertWiIsNotEligibleForRailTzDecking(rdscWi1);
        // For a discharge the transfer WI follows the rail WI. It too must be ineligible,
        // otherwise the unit could be split twice.
        assertWiIsNotEligibleForRailTzDecking(rdscWi1.getNextWorkInstruction());
        assertUnitIsNotInRailTzDeckingCandidateList(RDSC_1_ID);

        HibernateApi.getInstance().refresh(rlodWi11);
        assertWiIsSplitAtRailTz(rlodWi11, RLOD_11_ORIGIN_POS, RLOD_11_DEST_POS);
        assertWiIsNotEligibleForRailTzDecking(rlodWi11);
        // For a load the transfer WI precedes the rail WI and is likewise ineligible.
        assertWiIsNotEligibleForRailTzDecking(rlodWi11.getPreviousWorkInstruction());
        assertUnitIsNotInRailTzDeckingCandidateList(RLOD_11_ID);


        // RLOD_12 is hydrated again to show that, with no chosen stack in the first run, it is
        // still unsplit, eligible and listed.
        rlodWi12 = WorkInstruction.hydrate(rlodWi12.getPrimaryKey());
        assertWiIsNotSplitAtRailTz(rlodWi12);
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);

        endHibernate();
    }

    /**
     * The mock invoker throws if the solver ever invokes it. Each run therefore shows that the
     * decker is not invoked, first because no queue is active, then because the solve context
     * carries a track plan key that matches no track plan.
     */
    public void testNoTzDeckerInvokedIfTrackPlanMisconfiguredInPredispSolution() throws Exception{
        LOGGER.info("");
        LOGGER.info("1. TZ decker not invoked for correctly configured predispatcher when no moves are " +
                    "eligible for TZ-decking with no active WQs");
        LOGGER.info("");
        startHibernateAtYard1111();
        assertCountOfRailTzDeckingCandidateWis(0);

        // EasyMock's expect with andThrow makes any call to invoke throw instead of returning a
        // completion event.
        IRailTransferZoneDeckerInvoker mockInvoker = createMock(IRailTransferZoneDeckerInvoker.class);
        expect(mockInvoker.invoke()).
                andThrow(new RuntimeException("Unexpected invocation of TZ decker"));
        replay(mockInvoker);

        runCustomSolver(mockInvoker);

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, rail TZ decker does "+
                "not get invoked, because predispatcher is misconfigured");
        LOGGER.info("");

        // After discharge and load queues are activated, candidates exist. The run below only
        // avoids the decker because of the bad track plan key.
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        assertTrue("expecting non-empty list form listRailTzDeckingCandidateWis()", wisToTzDeck.size() > 0);

        // an invalid track plan key misconfigures the predispatcher
        IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(-1L);
        ((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", mockInvoker);
        // The solve context is built with track plan key -1 and carries the throwing invoker.
        // runCustomSolver fails the test unless the run reports SUCCESS.
        runCustomSolver(solveContext);
        endHibernate();
    }
    /**
     * Test the situation that FTD service events are created for WIs that failed to deck but none for any that
     * have been timed out.
     */
    public void testNoServiceEventsFromTimeOutsWithMockTzDecker() throws Exception {
        // The mock reports three outcomes: RDSC_1 and RLOD_12 failed for reasons other than
        // timeout, RLOD_11 decked, and every other candidate failed due to timeout. The checks
        // afterwards expect fail-to-deck service events only for the two non-timeout failures.
        startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("Testing that no service events are generated for wis that are not decked due to timeout...");
        LOGGER.info("1. Rail discharge and rail load ready to be split at rail TZ");
        LOGGER.info("");
        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);
        WorkInstruction rdscWi1 = _data.getWorkInstruction(RDSC_1_ID);
        assertNotNull(rdscWi1);
        assertWiIsNotSplitAtRailTz(rdscWi1, RDSC_1_ORIGIN_POS, RDSC_1_DEST_POS);
        assertWiIsEligibleForRailTzDecking(rdscWi1);
        assertWiIsInRailTzDeckingCandidateList(rdscWi1);


        WorkInstruction rlodWi11 = _data.getWorkInstruction(RLOD_11_ID);
        assertNotNull(rlodWi11);
        assertWiIsNotSplitAtRailTz(rlodWi11, RLOD_11_ORIGIN_POS, RLOD_11_DEST_POS);
        assertWiIsEligibleForRailTzDecking(rlodWi11);
        assertWiIsInRailTzDeckingCandidateList(rlodWi11);

        WorkInstruction rlodWi12 = _data.getWorkInstruction(RLOD_12_ID);
        assertNotNull(rlodWi12);
        assertWiIsNotSplitAtRailTz(rlodWi12, RLOD_12_ORIGIN_POS, RLOD_12_DEST_POS);
        assertWiIsEligibleForRailTzDecking(rlodWi12);
        assertWiIsInRailTzDeckingCandidateList(rlodWi12);
        endHibernate();

        startHibernateAtYard1111();
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = createMock(IRailTransferZoneDeckerCompletionEvent.class);
        //Since RDSC_1 was not decked due to timeout but due to a failure expect a service event for this wi
        expect(mockComplEvent.isFailToDeck(rdscWi1.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(rdscWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_SLOT).anyTimes();
        expect(mockComplEvent.getChosenStackGkey(rdscWi1.getWiGkey())).andReturn(getYardStackGkey(RDSC_1_TZ_SLOT)).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(rdscWi1.getWiGkey())).andReturn(RDSC_1_TZ_TIER).anyTimes();
        //Since RLOD_11 was decked properly, dont expect any service event.
        expect(mockComplEvent.isFailToDeck(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi11.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_SLOT).anyTimes();
        expect(mockComplEvent.getChosenStackGkey(rlodWi11.getWiGkey())).andReturn(getYardStackGkey(RLOD_11_TZ_SLOT)).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(rlodWi11.getWiGkey())).andReturn(RLOD_11_TZ_TIER).anyTimes();
        //Since RLOD_12 was not decked due to a failure other than timeout, expect a service event.
        expect(mockComplEvent.isFailToDeck(rlodWi12.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(rlodWi12.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(rlodWi12.getWiGkey())).andReturn(RLOD_11_TZ_SLOT).anyTimes();
        expect(mockComplEvent.getChosenStackGkey(rlodWi12.getWiGkey())).andReturn(null).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(rlodWi12.getWiGkey())).andReturn(1L).anyTimes();
        //Set all the other wis to 'not decked due to timeout'
        List<WorkInstruction> wisTodeck = listRailTzDeckingCandidateWis();
        for (WorkInstruction wi : wisTodeck) {
            if (!wi.equals(rdscWi1) && !wi.equals(rlodWi11) && !wi.equals(rlodWi12)) {
                // Every other candidate is reported as failed due to timeout, which must not
                // produce a service event.
                expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
                expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
            }
        }

        IRailTransferZoneDeckerInvoker mockInvoker = createMock(IRailTransferZoneDeckerInvoker.class);
        expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        replay(mockComplEvent, mockInvoker);
        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, " );
        LOGGER.info("");
        runCustomSolver(mockInvoker);
        endHibernate();
        LOGGER.info("");
        startHibernateAtYard1111();
        // Every WI in the test data is refreshed and sorted into one of five cases, tested in this
        // order: the three named WIs, other candidates, and non-yard WIs outside the list. Yard
        // moves outside the list match no branch and are not checked.
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);
            if (wi.equals(rdscWi1)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was not decked and a service event generated - as expected...");
            } else if (wi.equals(rlodWi11)) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was decked  - as expected...");
            } else if (wi.equals(rlodWi12)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was not decked and a service event generated - as expected...");
            } else if (wisTodeck.contains(wi)) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was in candiadate list and never considered for decking and no service event was generated - as expected...");
            } else if (wi.getWiMoveKind() != WiMoveKindEnum.YardMove) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
                LOGGER.info("wi: " + wi.describeWi() + " was skipped for decking and no service event was generated - as expected...");
            }
        }
        endHibernate();
        LOGGER.info("");
    }

    /**
     * Test eligible rail discharges/loads getting split at rail TZs by Rail Predispatcher Solve Strategy
     */
    public void testPredispatchRailLoadAndDischarge() throws Exception {
        // Runs the real solver three times with different move kinds allowed on the TZs, then once
        // more with a per-queue load limit of 2. After each run it checks which rail WIs were
        // split and which carry fail-to-deck events.
        startHibernateAtYard1111();

        setWqActivationForAllWqs(true, WqTypeEnum.DISCH, WqTypeEnum.LOAD);

        LOGGER.info("");
        LOGGER.info("1. Rail moves ready to be split at rail TZ");
        LOGGER.info("");

        // Before any run, no rail load or discharge may have an incomplete transfer WI.
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsNotSplitAtRailTz(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, no rail moves are split because no TZs have proper move kinds allowed");
        LOGGER.info("");

        // With only Other allowed on every TZ, neither rail loads nor discharges can be placed.
        // Each is expected unsplit with a fail-to-deck event.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.Other);

        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();
        // runSolver passes only the track plan gkey to the test invoker, so this run does not get
        // CustomRailMovePredispatcherConfigurationProvider or its overridden limits.
        runSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs, splitting only the rail discharges " +
                "because that's the only move kinds allowed on TZs");
        LOGGER.info("");

        // With only RailDisch allowed, discharges are split and rail loads fail to deck, which
        // records an event for each load.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailDisch);

        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();
        runSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);
            if (wi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
                assertWiIsSplitAtRailTz(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
            } else if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
                assertWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi); // EXPECT this on rail load because TZ did not allow the move kind
            }
        }


        LOGGER.info("");
        LOGGER.info("4. All TZs are set to allow both the rail loads and the rail discharges.");
        LOGGER.info("Rail predispatcher runs with MaxLoadMovesPerWqToSplitAtRailTz = 2, splitting 2 rail loads in each WQ.");
        LOGGER.info("");
        // The limit of 2 reaches the strategy only through runCustomSolver, which installs the
        // configuration provider that reads _maxLoadMovesPerWqToSplitAtRailTz.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(2);
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);

        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            HibernateApi.getInstance().refresh(wi);
            // With the limit of 2, rail loads with sequence greater than 2 are expected unsplit.
            // All other rail loads and discharges are expected split.
            if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad && wi.getWiSequence() > 2) {
                assertWiIsNotSplitAtRailTz(wi);
            } else if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                assertWiIsSplitAtRailTz(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher runs with MaxLoadMovesPerWqToSplitAtRailTz set to default, splitting the rest of the rail loads.");
        LOGGER.info("");
        // The limit field is raised to 10 before a run through runSolver, after which every rail
        // load and discharge is expected to be split.
        overrideMaxLoadMovesPerWqToSplitAtRailTz(10);

        endHibernate();

        startHibernateAtYard1111();
        runSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.RailDisch.equals(wi.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(wi.getWiMoveKind())) {
                HibernateApi.getInstance().refresh(wi);
                assertWiIsSplitAtRailTz(wi);
            }
        }

        endHibernate();
    }

    /**
     * With no transfer queue split dependency, all transfers of rail loads and discharges go to the default
     * rail transfer WQ.
     */

    public void testAdvancedNamingDefaultCase() throws Exception {
        // With all three naming flags false, every transfer for the two loads and two discharges
        // is expected in DEFAULT_TRANSFER_WQ, whichever slot it was decked at.
        setTransferQueueSplitSideDependent(false);
        setTransferQueueSplitMoveKindDependent(false);
        setTransferQueueSplitTrainVisitDependent(false);

        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
                RLOD_11_ID, RLOD_11_TZ_SLOT, DEFAULT_TRANSFER_WQ,
                RLOD_12_ID, RLOD_12_TZ_EMPTY_SLOT, DEFAULT_TRANSFER_WQ,
                RDSC_1_ID, RDSC_1_TZ_SLOT, DEFAULT_TRANSFER_WQ,
                RDSC_2_ID, RDSC_2_TZ_SLOT, DEFAULT_TRANSFER_WQ
        );
    }

    /**
     * Test that transfers are placed in WQs named after the track side of the transfer zone
     */
    public void testAdvancedNamingSideDependent() throws Exception {

        // With only side dependence on, the expected names for the first load and discharge use
        // the straddle suffix. Those for the second load and discharge use the empty suffix. The
        // split follows the slot each WI is decked at.
        setTransferQueueSplitSideDependent(true);
        setTransferQueueSplitMoveKindDependent(false);
        setTransferQueueSplitTrainVisitDependent(false);
        String loadStraddleWqName = RAIL_CROSSTRACK_WQ_STRADDLE;
        String loadEmptyWqName = RAIL_CROSSTRACK_WQ_EMPTY;
        String dschStraddleWqName = RAIL_CROSSTRACK_WQ_STRADDLE;
        String dschEmptyWqName = RAIL_CROSSTRACK_WQ_EMPTY;
        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
                RLOD_11_ID, RLOD_11_TZ_SLOT, loadStraddleWqName,
                RLOD_12_ID, RLOD_12_TZ_EMPTY_SLOT, loadEmptyWqName,
                RDSC_1_ID, RDSC_1_TZ_SLOT, dschStraddleWqName,
                RDSC_2_ID, RDSC_2_TZ_SLOT, dschEmptyWqName
        );
    }

    /**
     * Test that transfers are placed in WQs named after the move kind of the split move
     */
    public void testAdvancedNamingMoveKindDependent() throws Exception {

        // With only move-kind dependence on, both loads share one queue name and both discharges
        // share another, whatever side they are decked on.
        setTransferQueueSplitSideDependent(false);
        setTransferQueueSplitMoveKindDependent(true);
        setTransferQueueSplitTrainVisitDependent(false);
        String loadStraddleWqName = "RAIL_TRANSFER_LOAD";
        String loadEmptyWqName = "RAIL_TRANSFER_LOAD";
        String dschStraddleWqName = "RAIL_TRANSFER_DSCH";
        String dschEmptyWqName = "RAIL_TRANSFER_DSCH";

        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
                RLOD_11_ID, RLOD_11_TZ_SLOT, loadStraddleWqName,
                RLOD_12_ID, RLOD_12_TZ_EMPTY_SLOT, loadEmptyWqName,
                RDSC_1_ID, RDSC_1_TZ_SLOT, dschStraddleWqName,
                RDSC_2_ID, RDSC_2_TZ_SLOT, dschEmptyWqName
        );
    }

    /**
     * Test that transfers are placed in WQs named after the train visit of the split move
     */
    public void testAdvancedNamingTrainVisitDependent() throws Exception {

        // With only train-visit dependence on, the expected names differ between the loads and the
        // discharges. Each pair, from one train visit, shares a single queue.
        setTransferQueueSplitSideDependent(false);
        setTransferQueueSplitMoveKindDependent(false);
        setTransferQueueSplitTrainVisitDependent(true);
        String loadStraddleWqName = "RAIL_TRANSFER_TVA";
        String loadEmptyWqName = "RAIL_TRANSFER_TVA";
        String dschStraddleWqName = "RAIL_TRANSFER_TVB";
        String dschEmptyWqName = "RAIL_TRANSFER_TVB";

        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
                RLOD_11_ID, RLOD_11_TZ_SLOT, loadStraddleWqName,
                RLOD_12_ID, RLOD_12_TZ_EMPTY_SLOT, loadEmptyWqName,
                RDSC_1_ID, RDSC_1_TZ_SLOT, dschStraddleWqName,
                RDSC_2_ID, RDSC_2_TZ_SLOT, dschEmptyWqName
        );
    }

    /**
     * Test transfer WQ names with all split dependencies enabled
     */
    public void testAdvancedNamingAllDependent() throws Exception {

        // With all flags on, the expected names join the parts in a fixed order: train visit, then
        // move kind, then side. For example, the first load decked at its straddle slot is
        // expected in RAIL_TRANSFER_TVA_LOAD_STRADDLE.
        setTransferQueueSplitSideDependent(true);
        setTransferQueueSplitMoveKindDependent(true);
        setTransferQueueSplitTrainVisitDependent(true);
        String loadStraddleWqName = "RAIL_TRANSFER_TVA_LOAD_STRADDLE";
        String loadEmptyWqName = "RAIL_TRANSFER_TVA_LOAD_EMPTY";
        String dschStraddleWqName = "RAIL_TRANSFER_TVB_DSCH_STRADDLE";
        String dschEmptyWqName = "RAIL_TRANSFER_TVB_DSCH_EMPTY";
        runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
                RLOD_11_ID, RLOD_11_TZ_SLOT, loadStraddleWqName,
                RLOD_12_ID, RLOD_12_TZ_EMPTY_SLOT, loadEmptyWqName,
                RDSC_1_ID, RDSC_1_TZ_SLOT, dschStraddleWqName,
                RDSC_2_ID, RDSC_2_TZ_SLOT, dschEmptyWqName
        );
    }

    /**
     * Test the WQ names of the transfer moves created when cross-track rail moves are split at rail TZs
     * on either side of the track
     */
    public void testPickRailTransferQueueNameForCrossTrack() throws Exception {
        // A heap-to-straddle move and a straddle-to-heap move are each split twice, once on each
        // side of the track. The queue name of the transfer WI is checked each time. Each first
        // transfer is completed before the second split, because a unit already being moved to a
        // TZ is not split again.
        startHibernateAtYard1111();
        setWqActivationForAllWqs(true, WqTypeEnum.YARD);

        WorkInstruction heapToStraddleBlockWi = _data.getWorkInstruction(CRTR_11_ID);
        assertNotNull(heapToStraddleBlockWi);
        logWiWithWqName("* * * * * Heap to straddle block WI - ", heapToStraddleBlockWi);

        WorkInstruction straddleBlockToHeapWi = _data.getWorkInstruction(CRTR_21_ID);
        // This flush writes the pending queue activations before the second WI is logged.
        HibernateApi.getInstance().flush();
        assertNotNull(straddleBlockToHeapWi);
        logWiWithWqName("* * * * * Straddle block to heap WI - ", straddleBlockToHeapWi);

        endHibernate();

        // Heap to rail TZ (empty)
        WorkInstruction transferWi1 = createRailTransferWiAndAssertItsWqName(heapToStraddleBlockWi,
                true, CRTR_11_TZ_SLOT_1, CRTR_11_TZ_TIER_1, RAIL_CROSSTRACK_WQ_EMPTY,
                "* * * * * Heap to rail TZ WI - ");
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(transferWi1);
        // The transfer must be underway before PUT_COMPLETE is recorded. Recording completion puts
        // the unit in the TZ, from which the rail move can be split on the far side.
        transferWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        // complete the transfer so the move can be split at the other side of the track
        getControlManager().recordWiYardMove(transferWi1, WiMoveStageEnum.PUT_COMPLETE, null);
        endHibernate();

        // Rail TZ (straddle) to straddle block
        createRailTransferWiAndAssertItsWqName(heapToStraddleBlockWi,
                false, CRTR_11_TZ_SLOT_2, CRTR_11_TZ_TIER_2, RAIL_CROSSTRACK_WQ_STRADDLE,
                "* * * * * Rail TZ to straddle block WI - ");

        // Straddle block to rail TZ (straddle)
        WorkInstruction transferWi3 = createRailTransferWiAndAssertItsWqName(straddleBlockToHeapWi,
                true, CRTR_11_TZ_SLOT_2, CRTR_11_TZ_TIER_2, RAIL_CROSSTRACK_WQ_STRADDLE,
                "* * * * * Straddle block to rail TZ WI - ");
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(transferWi3);
        transferWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        getControlManager().recordWiYardMove(transferWi3, WiMoveStageEnum.PUT_COMPLETE, null);
        endHibernate();

        // Rail TZ (empty) to heap
        createRailTransferWiAndAssertItsWqName(straddleBlockToHeapWi,
                false, CRTR_11_TZ_SLOT_1, CRTR_11_TZ_TIER_1, RAIL_CROSSTRACK_WQ_EMPTY,
                "* * * * * Rail TZ to heap WI - ");
    }

    /**
     * Verify that recordServiceEventForFailToDeck() records a fail-to-deck service event for a WI.
     */
    public void testRecordServiceEventForFailToDeck() throws Exception {
        startHibernateAtYard1111();
        // This shows that the assertion helper detects the event. No fail-to-deck event is
        // expected before the strategy method runs, and one is expected after.
        WorkInstruction rdscWi1 = _data.getWorkInstruction(RDSC_1_ID);
        listRailTzDeckingCandidateWis();
        // PROOF THAT THIS ASSERT METHOD WORKS
        LOGGER.info("1. Proving recordServiceEventForFailToDeck() sets Fail to Deck for " +
                rdscWi1.describeWi());
        assertFtdServiceEventDoesNotExistForWi(rdscWi1);

        Object[] args2 = new Object[]{
                rdscWi1,
                new EventTypeResolver(EventEnum.TZ_DECKER_FAIL_TO_DECK),
                new BasicInventoryServiceEventRecorder()
        };
        // InvokerHelper calls recordServiceEventForFailToDeck by name through Groovy's dynamic
        // dispatch, because the method is not part of IRailMovePredispatcherSolveStrategy. The
        // arguments are the WI, an event type resolver for TZ_DECKER_FAIL_TO_DECK and an inventory
        // event recorder.
        InvokerHelper.invokeMethod(getDefaultRailMovePredispatcherSolveStrategy(), "recordServiceEventForFailToDeck",
                args2);
        assertFtdServiceEventExistsForWi(rdscWi1);
        endHibernate();
    }

    /**
     * The default rail transfer work queue should be created inactive.
     */
    public void testRailTransferQueueInactiveUponCreation() throws Exception {
        // The rail transfer queue is deleted if it exists, so the solver has to create it while
        // splitting RLOD_11. The queue it creates must be inactive.
        startHibernateAtYard1111();
        // Activate LQ1 to force a rail load split at rail TZ
        activateWq("LQ1");

        // Delete the rail transfer queue even if it's already active after previous runs
        WorkQueue railTransferWq = WorkQueue.findWorkQueue(WorkQueue.getRailTransferWqName());
        if (railTransferWq != null) {
            LOGGER.info("Deleting " +
                    (railTransferWq.getActive() ? "active " : "inactive ") + railTransferWq);
            HibernateApi.getInstance().delete(railTransferWq);
        }
        endHibernate();

        startHibernateAtYard1111();
        runSolver();
        WorkInstruction rlodWi11 = _data.getWorkInstruction(RLOD_11_ID);
        HibernateApi.getInstance().refresh(rlodWi11);
        // Prove that the rail load was split
        assertWiIsSplitAtRailTz(rlodWi11);
        endHibernate();

        startHibernateAtYard1111();
        railTransferWq = WorkQueue.findWorkQueue(WorkQueue.getRailTransferWqName());
        assertNotNull("rail transfer queue " + WorkQueue.getRailTransferWqName(), railTransferWq);
        // Boolean.TRUE.equals treats a null active flag as inactive, so the check passes for false
        // or null but not for true.
        assertEquals("rail transfer queue is active", /*expected*/false, Boolean.TRUE.equals(railTransferWq.getActive()));
        LOGGER.info(railTransferWq + " is inactive, as expected");

        endHibernate();
    }

    /**
     * Verify that getRepresentativeTzsOnSeparateTrackSides() produces one representative TZ per track side.
     */
    public void testRepresentativeTzsOnSeparateTrackSides() throws Exception {
        startHibernateAtYard1111();

        // The strategy must return exactly two representative TZs for the test track plan, namely
        // TRANSFER_ZONE_NAME_1 and TRANSFER_ZONE_NAME_3.
        List<AbstractBin> repTzs = getDefaultRailMovePredispatcherSolveStrategy().getRepresentativeTzsOnSeparateTrackSides(
                _data.getTrackPlanGkey());
        assertEquals("size of returned representative rail TZ list", 2, repTzs.size());
        LOGGER.info("list of representative TZs: " + Arrays.toString(repTzs.toArray()));
        assertTrue("list of representative TZs contains " + TRANSFER_ZONE_NAME_1, repTzs.contains(_data.getTransferZone(TRANSFER_ZONE_NAME_1)));
        assertTrue("list of representative TZs contains " + TRANSFER_ZONE_NAME_3, repTzs.contains(_data.getTransferZone(TRANSFER_ZONE_NAME_3)));

        endHibernate();
    }

    /**
     * Test eligibility of cross-track rail moves for splitting them at rail TZs according to the state and type
     * of the yard move and the origin/destination locations of the plan
     */
    public void testCrossTrackWiEligibilityForRailTzDecking() throws Exception {
        // A cross-track yard move is taken through states, destinations and origins. It is
        // eligible only while it still has to cross the track and has not already been split on
        // the side it is being checked for.
        startHibernateAtYard1111();
        WorkInstruction crtrWi11 = _data.getWorkInstruction(CRTR_11_ID);
        assertNotNull(crtrWi11);
        assertWiFromAndToPos(crtrWi11, CRTR_11_ORIGIN_POS, CRTR_11_DEST_POS);

        LOGGER.info("");
        LOGGER.info("1. Test various move kind/move stage/suspend states of the yard move");
        LOGGER.info("");
        LOGGER.info("Cross-track yard move IS eligible for splitting");
        assertWiIsEligibleForRailTzDecking(crtrWi11);
        // The original destination is restored for parts 2 and 3.
        LocPosition originalToPos = crtrWi11.getWiToPosition();

        LOGGER.info("");
        LOGGER.info("Cross-track yard move is NOT eligible for splitting if move stage is past PLANNED");
        getControlManager().advanceWiMoveStage(crtrWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Cross-track yard move is NOT eligible for splitting if BYPASSED");
        crtrWi11.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        crtrWi11.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("(Unrealistic) cross-track yard move with a move kind different from YardMove is NOT eligible for splitting");
        crtrWi11.updateWiSuspendState(WiSuspendStateEnum.NONE);
        crtrWi11.updateWiMoveKind(WiMoveKindEnum.Other);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Yard move from a block not connected to any others via YPM is NOT eligible for splitting");
        WorkInstruction noConnectionWi = _data.getWorkInstruction(CRTR_31_ID);
        // CRTR_31 comes from a block not connected to any other by YPM. It must be rejected
        // without changing anything on CRTR_11.
        assertWiIsNotEligibleForRailTzDecking(noConnectionWi);


        LOGGER.info("");
        LOGGER.info("2. Test various destinations of the yard move");
        LOGGER.info("");
        LOGGER.info("Cross-track yard move IS eligible for splitting");
        crtrWi11.updateWiMoveKind(WiMoveKindEnum.YardMove);
        assertWiIsEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Yard move on same side of the track is NOT eligible for splitting");
        // Moving the destination to heap EH2, on the origin's side of the track, removes the
        // crossing, so the move is rejected.
        LocPosition heapPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                "EH2", /*yardStorageType*/null, crtrWi11.getWiUfv().getBasicLength(), /*inPinArmSide*/true);
        crtrWi11.updateWiPosition(heapPos);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Cross-track yard move to a rail TZ on opposite side IS eligible for splitting");
        LocPosition tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(CRTR_11_TZ_SLOT_2), /*yardStorageType*/null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
        // A destination in the TZ on the far side still needs a crossing from the origin, so the
        // move stays eligible.
        crtrWi11.updateWiPosition(tzSlot2);
        assertWiIsEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Cross-track yard move to a rail TZ on same side (result of the rail TZ splitter) is NOT eligible for splitting");
        LocPosition tzSlot1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(CRTR_11_TZ_SLOT_1), /*yardStorageType*/null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_1);
        // A destination in the origin-side TZ is where the first split sends the unit, so it is
        // rejected.
        crtrWi11.updateWiPosition(tzSlot1);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Yard move to a logical block is NOT eligible for splitting");
        crtrWi11.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);


        LOGGER.info("");
        LOGGER.info("3. Test various origins of the yard move");
        LOGGER.info("");
        LOGGER.info("Cross-track yard move IS eligible for splitting");
        crtrWi11.updateWiPosition(originalToPos);
        assertWiIsEligibleForRailTzDecking(crtrWi11);
        UnitFacilityVisit ufv = crtrWi11.getWiUfv();

        LOGGER.info("");
        LOGGER.info("Cross-track yard move from a rail TZ on origin side (result of the rail TZ splitter) IS eligible for splitting");
        tzSlot1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(CRTR_11_TZ_SLOT_1), /*yardStorageType*/null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_1);
        // A unit already in the origin-side TZ, left there by the first split, is eligible so that
        // it can be split again on the far side.
        ufv.correctPosition(tzSlot1, /*inIsActualPosition*/true);
        assertWiIsEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Cross-track yard move from a rail TZ on origin side to rail TZ on destination side is NOT eligible for splitting");
        tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(CRTR_11_TZ_SLOT_2), /*yardStorageType*/null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
        // From the origin-side TZ to the far-side TZ, both ends are already TZ slots, so nothing
        // is left to split.
        crtrWi11.updateWiPosition(tzSlot2);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Yard move from a rail TZ on destination side (result of the rail TZ splitter) is NOT eligible for splitting");
        // The destination is restored, and the unit is placed in the far-side TZ, which is already
        // across the track. That origin is rejected.
        crtrWi11.updateWiPosition(originalToPos);
        tzSlot2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getYardStack(CRTR_11_TZ_SLOT_2), /*yardStorageType*/null, crtrWi11.getWiUfv().getBasicLength(), CRTR_11_TZ_TIER_2);
        ufv.correctPosition(tzSlot2, /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        LOGGER.info("");
        LOGGER.info("Yard move from a logical block is NOT eligible for splitting");
        ufv.correctPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.COMM), /*inIsActualPosition*/true);
        assertWiIsNotEligibleForRailTzDecking(crtrWi11);

        endHibernate();
    }

    /**
     * Test the situation that a cross-track rail move is a candidate for TZ-decking and naturally prevents picking other
     * cross-track moves belonging to the same unit for decking until it completes.
     */
    public void testCrossTrackWiTzDeckerCandidateList() throws Exception {
        // The cross-track limit defaults to 0, so it is raised first. Without that, no yard move
        // could be a candidate.
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);

        startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("1. Cross-track move is candidate for splitting at rail TZ");
        LOGGER.info("");
        setWqActivationForAllWqs(true, WqTypeEnum.YARD);
        WorkInstruction crtrWi1 = _data.getWorkInstruction(CRTR_11_ID);
        assertNotNull(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1, CRTR_11_ORIGIN_POS, CRTR_11_DEST_POS);
        assertWiIsInRailTzDeckingCandidateList(crtrWi1);

        LOGGER.info("");
        LOGGER.info("2. Cross-track move followed by another one back to the original side is candidate for splitting at rail TZ");
        LOGGER.info("");
        // A second yard move takes the unit back to the original slot. It gets move number 2 so it
        // comes after CRTR_11, and it must not be a candidate while CRTR_11 is still open.
        WorkInstruction crtrWi1Back = ControlTestUtils.planUnitYardMove(crtrWi1.getWiUyv(), crtrWi1.getWiFromPosition().getPosSlot());
        crtrWi1Back.updateWiMoveNumber(2d);
        HibernateApi.getInstance().flush();
        assertNotNull(crtrWi1Back);
        assertWiIsInRailTzDeckingCandidateList(crtrWi1);
        assertWiIsNotInRailTzDeckingCandidateList(crtrWi1Back);
        endHibernate();

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher splits the cross-track move at the origin-side rail TZ.");
        LOGGER.info("The unit is not a candidate for further splitting until it's moved to the origin-side rail TZ.");
        LOGGER.info("");
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(crtrWi1);
        // The first split at the origin-side TZ adds a transfer WI before the RGC WI. The unit
        // then leaves the list until the transfer completes.
        splitWiUsingProblemSolver(crtrWi1, CRTR_11_TZ_SLOT_1, CRTR_11_TZ_TIER_1);
        WorkInstruction transferWi = assertTransferPrecedesRgcWi(crtrWi1, CRTR_11_ORIGIN_POS, CRTR_11_DEST_POS);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("4. The unit is not a candidate for further splitting while it's moving to the origin-side rail TZ.");
        LOGGER.info("");
        getControlManager().advanceWiMoveStage(transferWi, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("5. The unit reaches the origin-side rail TZ, becomes a candidate for further split.");
        LOGGER.info("");
        // Once the transfer completes, the unit sits in the origin-side TZ and CRTR_11 becomes a
        // candidate again. The return move still waits behind it.
        getControlManager().recordWiYardMove(transferWi, WiMoveStageEnum.PUT_COMPLETE, null);
        assertWiIsInRailTzDeckingCandidateList(crtrWi1);
        HibernateApi.getInstance().refresh(crtrWi1Back);
        assertWiIsNotInRailTzDeckingCandidateList(crtrWi1Back);

        LOGGER.info("");
        LOGGER.info("6. Rail predispatcher splits the cross-track move at the destination-side rail TZ.");
        LOGGER.info("The unit is not a candidate for further splitting until it's moved to the interim stowage pos.");
        LOGGER.info("");
        // The second split at the far-side TZ adds a transfer WI after the RGC WI. The RGC WI now
        // starts at the long name of the origin-side TZ slot.
        splitWiUsingProblemSolver(crtrWi1, CRTR_11_TZ_SLOT_2, CRTR_11_TZ_TIER_2);
        transferWi = assertTransferFollowsRgcWi(crtrWi1, CRTR_11_TZ_SLOT_1_LONG, CRTR_11_DEST_POS);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("7. The unit is not a candidate for further splitting while it's moving to the destination-side rail TZ.");
        LOGGER.info("");
        getControlManager().advanceWiMoveStage(crtrWi1, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("8. The unit is not a candidate for further splitting while it's at the destination-side rail TZ.");
        LOGGER.info("");
        getControlManager().recordWiYardMove(crtrWi1, WiMoveStageEnum.PUT_COMPLETE, null);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("9. The unit is not a candidate for further splitting while it's moving to the interim stowage pos.");
        LOGGER.info("");
        getControlManager().advanceWiMoveStage(transferWi, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("10. The unit reaches the interim stowage pos., becomes a candidate for split on its move back across the track.");
        LOGGER.info("");
        // Completing the second transfer finishes the crossing. The unit's next WI is the return
        // move, which now becomes a candidate.
        getControlManager().recordWiYardMove(transferWi, WiMoveStageEnum.PUT_COMPLETE, null);
        HibernateApi.getInstance().flush();
        assertEquals("next active WI for the unit is cross-track plan back",
                crtrWi1Back, crtrWi1.getWiUfv().getNextWorkInstruction());
        assertWiIsInRailTzDeckingCandidateList(crtrWi1Back);
        crtrWi1 = null;


        LOGGER.info("");
        LOGGER.info("11. Rail predispatcher splits the cross-track move at the origin-side rail TZ.");
        LOGGER.info("The unit is not a candidate for further splitting until it's moved to the origin-side rail TZ.");
        LOGGER.info("");
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(crtrWi1Back);
        // The return move is split first at the TZ on its own starting side, which is slot 2. The
        // expected origin and destination are swapped compared with the outbound trip.
        splitWiUsingProblemSolver(crtrWi1Back, CRTR_11_TZ_SLOT_2, CRTR_11_TZ_TIER_2);
        transferWi = assertTransferPrecedesRgcWi(crtrWi1Back, CRTR_11_DEST_POS, CRTR_11_ORIGIN_POS);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("12. The unit is not a candidate for further splitting while it's moving to the origin-side rail TZ.");
        LOGGER.info("");
        getControlManager().advanceWiMoveStage(transferWi, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("13. The unit reaches the origin-side rail TZ, becomes a candidate for further split.");
        LOGGER.info("");
        getControlManager().recordWiYardMove(transferWi, WiMoveStageEnum.PUT_COMPLETE, null);
        assertWiIsInRailTzDeckingCandidateList(crtrWi1Back);

        LOGGER.info("");
        LOGGER.info("14. Rail predispatcher splits the cross-track move at the destination-side rail TZ.");
        LOGGER.info("The unit is not a candidate for further splitting until it's moved to the interim stowage pos.");
        LOGGER.info("");
        // The return move's second split is at slot 1, and its RGC WI now starts at the long name
        // of slot 2.
        splitWiUsingProblemSolver(crtrWi1Back, CRTR_11_TZ_SLOT_1, CRTR_11_TZ_TIER_1);
        transferWi = assertTransferFollowsRgcWi(crtrWi1Back, CRTR_11_TZ_SLOT_2_LONG, CRTR_11_ORIGIN_POS);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("15. The unit is not a candidate for further splitting while it's moving to the destination-side rail TZ.");
        LOGGER.info("");
        getControlManager().advanceWiMoveStage(crtrWi1Back, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("16. The unit is not a candidate for further splitting while it's at the destination-side rail TZ.");
        LOGGER.info("");
        getControlManager().recordWiYardMove(crtrWi1Back, WiMoveStageEnum.PUT_COMPLETE, null);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("17. The unit is not a candidate for further splitting while it's moving to the interim stowage pos.");
        LOGGER.info("");
        getControlManager().advanceWiMoveStage(transferWi, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("18. The unit reaches the final stowage pos., is not a candidate for split.");
        LOGGER.info("");
        // After the last transfer completes, the unit has no open cross-track move and must not
        // appear in the list.
        getControlManager().recordWiYardMove(transferWi, WiMoveStageEnum.PUT_COMPLETE, null);
        HibernateApi.getInstance().flush();
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        endHibernate();
    }

    /**
     * Tests how many WIs the rail TZ-decker picks from specific WQs depending on their state and type.
     */
    public void testMaxCrossTrackWisToRailTzDeck() throws Exception {
        // Worked counts for the cross-track limit per work queue. With CTQ1 active, the default 0
        // gives 0, and limits of 1 and 2 give 1 and 2. Adding CTQ2 at limit 2 gives 4, and -1
        // gives 0. With the limit back at 2, each open split takes one slot, and completing a
        // transfer frees it.
        LOGGER.info("");
        LOGGER.info("0. No moves eligible for TZ-decking with no active WQs");
        LOGGER.info("");
        startHibernateAtYard1111();
        assertCountOfRailTzDeckingCandidateWis(0);


        LOGGER.info("");
        LOGGER.info("1. Vary the value of MaxCrossTrackMovesPerWqToSplitAtRailTz, 1 load WQ active");
        LOGGER.info("");
        activateWq(CRTR_WQ1_NAME);
        assertCountOfRailTzDeckingCandidateWis(0); // max cross-track moves per WQ is 0 by default

        LOGGER.info("");
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(1);
        assertCountOfRailTzDeckingCandidateWis(1);

        LOGGER.info("");
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(2);
        assertCountOfRailTzDeckingCandidateWis(2);

        LOGGER.info("");
        LOGGER.info("MaxCrossTrackMovesPerWqToSplitAtRailTz set to 2, 2 yard WQs active");
        activateWq(CRTR_WQ2_NAME);
        assertCountOfRailTzDeckingCandidateWis(4);

        LOGGER.info("");
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(-1);
        assertCountOfRailTzDeckingCandidateWis(0);

        LOGGER.info("");
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(2);
        assertCountOfRailTzDeckingCandidateWis(4);


        LOGGER.info("");
        LOGGER.info("2. Show that cross-track moves split at rail TZ are taken into account, requiring their completion before new candidates for splitting are considered");
        LOGGER.info("");
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction(CRTR_11_ID));
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction(CRTR_12_ID));

        LOGGER.info(CRTR_11_ID + " gets split at rail TZ on origin side");
        // Splitting CRTR_11 at the origin-side TZ takes one of the four slots, so the count goes
        // from 4 to 3.
        WorkInstruction transferWi11 = splitWiUsingProblemSolver(_data.getWorkInstruction(CRTR_11_ID), CRTR_11_TZ_SLOT_1, CRTR_11_TZ_TIER_1);
        LOGGER.info("");
        LOGGER.info("1 fewer split is possible due to the existing split");
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);
        assertCountOfRailTzDeckingCandidateWis(3);

        LOGGER.info(CRTR_12_ID + " gets split at rail TZ on origin side");
        // Splitting CRTR_12 as well takes a second slot, leaving 2.
        splitWiUsingProblemSolver(_data.getWorkInstruction(CRTR_12_ID), CRTR_12_TZ_SLOT_1, CRTR_12_TZ_TIER_1);
        LOGGER.info("");
        LOGGER.info("1 fewer split is possible due to the existing split");
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_12_ID);
        assertCountOfRailTzDeckingCandidateWis(2);


        LOGGER.info("");
        LOGGER.info("1 fewer split is possible while the transfer WI is being executed");
        // A transfer WI that is underway still holds its slot, so the count stays at 2.
        getControlManager().advanceWiMoveStage(transferWi11, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);
        assertCountOfRailTzDeckingCandidateWis(2);

        LOGGER.info("");
        LOGGER.info("Completing one TZ-decked move (" + transferWi11.describeWi() +
                ") at origin TZ allows decking it at dest. TZ");
        // Completing the transfer returns CRTR_11 to the list, bringing the count back to 3.
        getControlManager().recordWiYardMove(transferWi11, WiMoveStageEnum.PUT_COMPLETE, null);
        assertWiIsInRailTzDeckingCandidateList(_data.getWorkInstruction(CRTR_11_ID));
        assertCountOfRailTzDeckingCandidateWis(3);

        LOGGER.info("");
        LOGGER.info(CRTR_11_ID + " gets split at rail TZ on destination side");
        // The far-side split leaves the count at 3, as the assertion expects, while CRTR_11 itself
        // leaves the list.
        splitWiUsingProblemSolver(_data.getWorkInstruction(CRTR_11_ID), CRTR_11_TZ_SLOT_2, CRTR_11_TZ_TIER_2);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);
        assertCountOfRailTzDeckingCandidateWis(3);

        LOGGER.info("");
        LOGGER.info("RGC WI is being executed");
        getControlManager().advanceWiMoveStage(_data.getWorkInstruction(CRTR_11_ID), WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);
        assertCountOfRailTzDeckingCandidateWis(3);

        LOGGER.info("");
        LOGGER.info("Completing RGC move (" + _data.getWorkInstruction(CRTR_11_ID) +
                ") does not affect the numbers");
        // Carrying out and completing the RGC WI does not change the count of 3, and CRTR_11 stays
        // out of the list.
        getControlManager().recordWiYardMove(_data.getWorkInstruction(CRTR_11_ID), WiMoveStageEnum.PUT_COMPLETE, null);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);
        assertCountOfRailTzDeckingCandidateWis(3);

        endHibernate();
    }

    /**
     * Test the situation that when Rail TZ-decker picks one cross-track move for decking in one run of Rail
     * Predispatcher, the rest steps in Rail Predispatcher still go through normal path
     */
    public void testPredispatchCrossTrackWiWithMockTzDecker() throws Exception {
        // Two mocks are used: the first sends CRTR_11 to the origin-side TZ, the second to the
        // far-side TZ. Each is run twice, to check that a second run does not change earlier
        // splits.
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);

        startHibernateAtYard1111();
        LOGGER.info("");
        LOGGER.info("1. Cross-track move ready to be split at rail TZ");
        LOGGER.info("");
        setWqActivationForAllWqs(true, WqTypeEnum.YARD);
        WorkInstruction crtrWi1 = _data.getWorkInstruction(CRTR_11_ID);
        assertNotNull(crtrWi1);
        assertYardWiIsNotSplitAtRailTz(crtrWi1, CRTR_11_ORIGIN_POS, CRTR_11_DEST_POS);
        assertWiIsInRailTzDeckingCandidateList(crtrWi1);
        endHibernate();

        startHibernateAtYard1111();
        // let Rail Predispatcher choose CRTR_11 to be split at the origin-side TZ
        IRailTransferZoneDeckerCompletionEvent mockComplEvent = createMock(IRailTransferZoneDeckerCompletionEvent.class);
        // The first mock picks slot 1 and tier 1 for CRTR_11 and marks every other candidate as
        // failed, not by timeout.
        expect(mockComplEvent.isFailToDeck(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.isFailedToDeckDueToTimeout(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent.getChosenSlot(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_SLOT_1).anyTimes();
        expect(mockComplEvent.getChosenStackGkey(crtrWi1.getWiGkey())).andReturn(getYardStackGkey(CRTR_11_TZ_SLOT_1)).anyTimes();
        expect(mockComplEvent.getChosenTierIndex(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_TIER_1).anyTimes();
        // No other moves get chosen by Rail Predispatcher
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (!wi.equals(crtrWi1)) {
                expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
                expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
            }
        }

        IRailTransferZoneDeckerInvoker mockInvoker = createMock(IRailTransferZoneDeckerInvoker.class);
        expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        replay(mockComplEvent, mockInvoker);
        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs once, splitting the cross-track move at the origin-side rail TZ");
        LOGGER.info("");
        runCustomSolver(mockInvoker);
        endHibernate();
        startHibernateAtYard1111();
            // The transfer created by the first run must come before the RGC WI and sit on the
            // tier the mock returned.
            WorkInstruction transferWi1 = assertTransferPrecedesRgcWi(
                    _data.getWorkInstruction(CRTR_11_ID), CRTR_11_ORIGIN_POS, CRTR_11_DEST_POS);
            assertEquals("tier", CRTR_11_TZ_TIER_1, transferWi1.getWiPosition().getPosTier());
        endHibernate();
        startHibernateAtYard1111();

        // let Rail Predispatcher choose CRTR_11 to be split at the dest-side TZ
        IRailTransferZoneDeckerCompletionEvent mockComplEvent2 = createMock(IRailTransferZoneDeckerCompletionEvent.class);
        // The second mock gives the far-side slot 2 for CRTR_11. Its own loop marks every other
        // current candidate as failed.
        expect(mockComplEvent2.isFailToDeck(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent2.isFailedToDeckDueToTimeout(crtrWi1.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(mockComplEvent2.getChosenSlot(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_SLOT_2).anyTimes();
        expect(mockComplEvent2.getChosenStackGkey(crtrWi1.getWiGkey())).andReturn(getYardStackGkey(CRTR_11_TZ_SLOT_2)).anyTimes();
        expect(mockComplEvent2.getChosenTierIndex(crtrWi1.getWiGkey())).andReturn(CRTR_11_TZ_TIER_2).anyTimes();
        // No other moves get chosen by Rail Predispatcher
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (!wi.equals(crtrWi1)) {
                expect(mockComplEvent2.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
                expect(mockComplEvent2.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
            }
        }
        IRailTransferZoneDeckerInvoker mockInvoker2 = createMock(IRailTransferZoneDeckerInvoker.class);
        expect(mockInvoker2.invoke()).andReturn(mockComplEvent2).anyTimes();
        replay(mockComplEvent2, mockInvoker2);

        LOGGER.info("");
        LOGGER.info("3. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
        LOGGER.info("");
        startHibernateAtYard1111();
        // While the first transfer is still open, CRTR_11 is not a candidate, so running with the
        // second mock must leave the origin-side split as it was.
        runCustomSolver(mockInvoker2);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();
        assertTransferPrecedesRgcWi(_data.getWorkInstruction(CRTR_11_ID), CRTR_11_ORIGIN_POS, CRTR_11_DEST_POS);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        LOGGER.info("");
        LOGGER.info("4. The cross-track move completes at the origin rail TZ");
        LOGGER.info("");
        // The transfer is hydrated again by primary key before its completion is recorded, because
        // the WI held in the variable was loaded in an earlier session.
        transferWi1 = WorkInstruction.hydrate(transferWi1.getPrimaryKey());
        getControlManager().recordWiYardMove(transferWi1, WiMoveStageEnum.PUT_COMPLETE, null);
        endHibernate();

        LOGGER.info("");
        LOGGER.info("5. Rail predispatcher runs once, splitting the cross-track move at the destination-side rail TZ");
        LOGGER.info("");
        startHibernateAtYard1111();
        crtrWi1 = _data.getWorkInstruction(CRTR_11_ID);
        // After completion the RGC WI starts at the long name of the origin-side TZ slot and is
        // unsplit on both sides, so it is a candidate again.
        assertYardWiIsNotSplitAtRailTz(crtrWi1, CRTR_11_TZ_SLOT_1_LONG, CRTR_11_DEST_POS);
        assertWiIsInRailTzDeckingCandidateList(crtrWi1);
        runCustomSolver(mockInvoker2);
        HibernateApi.getInstance().refresh(crtrWi1);

        WorkInstruction transferWi2 =
                assertTransferFollowsRgcWi(crtrWi1, CRTR_11_TZ_SLOT_1_LONG, CRTR_11_DEST_POS);
        // The new transfer follows the RGC WI and uses tier 2 of the far-side TZ, as the second
        // mock returned.
        assertEquals("tier", CRTR_11_TZ_TIER_2, transferWi2.getWiPosition().getPosTier());

        endHibernate();

        LOGGER.info("");
        LOGGER.info("6. Rail predispatcher runs again, nothing changes about the moves which have been split earlier");
        LOGGER.info("");
        startHibernateAtYard1111();
        runCustomSolver(mockInvoker2);
        endHibernate();

        LOGGER.info("");
        startHibernateAtYard1111();
        assertTransferFollowsRgcWi(_data.getWorkInstruction(CRTR_11_ID), CRTR_11_TZ_SLOT_1_LONG, CRTR_11_DEST_POS);
        assertUnitIsNotInRailTzDeckingCandidateList(CRTR_11_ID);

        endHibernate();
    }

    /**
     * Test cross-track rail moves getting split at rail TZs by Rail Predispatcher Solve Strategy
     */
    public void testPredispatchCrossTrackWi() throws Exception {
        // Runs the full solver twice with different move kinds allowed on the TZs. Yard moves
        // listed in INVALID_CRTR_MOVE_IDS are left out of every check because they can never be
        // split.
        overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ);
        startHibernateAtYard1111();

        setWqActivationForAllWqs(true, WqTypeEnum.YARD);

        LOGGER.info("");
        LOGGER.info("1. Cross-track moves ready to be split at rail TZ");
        LOGGER.info("");

        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) &&
                    !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
                HibernateApi.getInstance().refresh(wi);
                assertYardWiIsNotSplitAtRailTz(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("2. Rail predispatcher runs, no cross-track moves are split because no TZs have yard move kinds allowed");
        LOGGER.info("");

        // With only rail loads and discharges allowed on the TZs, no cross-track move can be
        // placed, and each gets a fail-to-deck event.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch);

        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()) &&
                    !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
                HibernateApi.getInstance().refresh(wi);
                assertYardWiIsNotSplitAtRailTz(wi);
                assertFtdServiceEventExistsForWi(wi);
            }
        }

        LOGGER.info("");
        LOGGER.info("3. All TZs are set to allow yard moves.");
        LOGGER.info("Rail predispatcher runs, splitting all cross-track moves.");
        LOGGER.info("");

        // With YardMove allowed, each valid cross-track move is expected to get a transfer WI
        // before its RGC WI and no event.
        setMoveKindsAllowedForAllTzs(WiMoveKindEnum.YardMove);

        LOGGER.info("");
        endHibernate();

        startHibernateAtYard1111();
        runCustomSolver();

        LOGGER.info("");
        for (WorkInstruction wi : _data.getWorkInstructions().values()) {
            if (wi.getWiMoveKind() == WiMoveKindEnum.YardMove &&
                    !INVALID_CRTR_MOVE_IDS.contains(wi.getPrimaryEqId())) {
                HibernateApi.getInstance().refresh(wi);
                assertTransferPrecedesRgcWi(wi);
                assertFtdServiceEventDoesNotExistForWi(wi);
            }
        }
    }

    /**
     * Writes the given move kinds as the allowed kinds for every transfer zone in the test data,
     * creating or updating each record, and logs each TZ.
     */
    protected void setMoveKindsAllowedForAllTzs(WiMoveKindEnum... inMoveKinds) {
        for (StackBlock tz : _data.getTransferZones().values()) {
            MoveKindAllowed.createOrUpdateMoveKindsAllowed(tz, Arrays.asList(inMoveKinds), ContextHelper.getThreadYard());
            LOGGER.info("createOrUpdateMoveKindsAllowed(" + tz.getAbnName() + ", " + Arrays.toString(inMoveKinds) + ")");
        }
    }

    protected void setWqActivationForAllWqs(boolean inDesiredActiveStatus, WqTypeEnum... inWqTypes) {
        // Activates or deactivates every work queue in the test data whose type is in the given
        // list. Queues of other types keep their current state.
        List<WqTypeEnum> wqTypeList = Arrays.asList(inWqTypes);
        for (WorkQueue wq : _data.getWorkQueues().values()) {
            if (wqTypeList.contains(wq.getWqType())) {
                setWqActivation(inDesiredActiveStatus, wq);
            }
        }
    }

    protected void setWqActivation(boolean inDesiredActiveStatus, WorkQueue inWq) {
        // The queue is refreshed first so its current active flag is compared. A null flag counts
        // as inactive. The change is made on a freshly hydrated instance and only when the state
        // actually differs, so repeated calls are harmless.
        HibernateApi.getInstance().refresh(inWq);
        if (inDesiredActiveStatus != Boolean.TRUE.equals(inWq.getActive())) {
            WorkQueue.hydrate((Long) inWq.getPrimaryKey()).setActive(inDesiredActiveStatus);
            LOGGER.info((inDesiredActiveStatus ? "activated " : "deactivated ") + inWq);
        }
    }

    protected void activateWq(String inWqName) {
        // Looks the queue up by name in the test data and activates it.
        setWqActivation(true, _data.getWorkQueues().get(inWqName));
    }

    /**
     * Runs the predispatcher through the test invoker with only the track plan gkey, so the
     * default configuration provider is used. The live positionable cache is rebuilt first so the
     * run sees current positions. Any status other than SUCCESS fails the test and reports the
     * solver's messages.
     */
    protected RailMovePredispatcherCompletionEvent runSolver() throws Exception {
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
        ISolveStatusEvent statusEvent = RailMovePredispatcherTestInvoker.runRailMovePredispatcher(
                ContextHelper.getThreadUserContext(), _data.getTrackPlanGkey());
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(statusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + statusEvent.getMessages());
        }
        RailMovePredispatcherCompletionEvent completionEvent =
                (RailMovePredispatcherCompletionEvent) statusEvent.getCompletionEvent();
        assertNotNull("Solve Completion Event should not be null", completionEvent);
        return completionEvent;
    }

    /**
     * Like runSolver, but builds the solve context itself so that the overload below can add the
     * custom configuration provider.
     */
    protected RailMovePredispatcherCompletionEvent runCustomSolver() throws Exception {
        YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
        IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
        return runCustomSolver(solveContext);
    }

    protected RailMovePredispatcherCompletionEvent runCustomSolver(IRailTransferZoneDeckerInvoker inCustomInvoker)
            throws Exception {
        // This overload does not rebuild the positionable cache. Callers rely on a cache built
        // earlier, or on positions that have not changed.
        IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
        ((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", inCustomInvoker);

        return runCustomSolver(solveContext);
    }

    /**
     * Every custom run gets a fresh configuration provider under CONFIG_PROVIDER, replacing any
     * earlier value. The limits and naming flags therefore come from this test's fields at the
     * time of the run.
     */
    protected RailMovePredispatcherCompletionEvent runCustomSolver(IRailMovePredispatcherSolveContext inSolveContext)
            throws Exception {
        ((BaseSolveContext)inSolveContext).setProperty("CONFIG_PROVIDER",
                 new CustomRailMovePredispatcherConfigurationProvider());

        ISolveStatusEvent statusEvent = RailMovePredispatcherTestInvoker.runRailMovePredispatcher(
                ContextHelper.getThreadUserContext(), inSolveContext);
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(statusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + statusEvent.getMessages());
        }
        RailMovePredispatcherCompletionEvent completionEvent =
                (RailMovePredispatcherCompletionEvent) statusEvent.getCompletionEvent();
        assertNotNull("Solve Completion Event should not be null", completionEvent);
        return completionEvent;
    }

    /**
     * Inner class rather than static, so each getter reads the enclosing test's fields when the
     * strategy calls it. Overrides made before a run therefore take effect without building a new
     * provider.
     */
    private class CustomRailMovePredispatcherConfigurationProvider
            extends AbstractConfigurationProvider implements IRailMovePredispatcherConfigurationProvider {

        @Override
        public int getMaxLoadMovesPerWqToSplitAtRailTz() {
            return _maxLoadMovesPerWqToSplitAtRailTz;
        }

        @Override
        public int getMaxCrossTrackMovesPerWqToSplitAtRailTz() {
            return _maxCrossTrackMovesPerWqToSplitAtRailTz;
        }

        @Override
        public boolean isTransferQueueSplitSideDependent() {
            return _isTransferQueueSplitSideDependent;
        }

        @Override
        public boolean isTransferQueueSplitMoveKindDependent() {
            return _isTransferQueueSplitMoveKindDependent;
        }

        @Override
        public boolean isTransferQueueSplitTrainVisitDependent() {
            return _isTransferQueueSplitTrainVisitDependent;
        }
    }

    /**
     * Sets up the mock completion event so that inWi gets decked at inWiTzSlot, tier 1
     */
    private static void prepareMockForWi(
            @NotNull IRailTransferZoneDeckerCompletionEvent inMockComplEvent,
            @NotNull WorkInstruction inWi,
            @NotNull String inWiTzSlot ) throws Exception {
        // Records that the WI did not fail and names its slot, that slot's stack gkey and tier 1,
        // each answered any number of times. It must be called before replay on the same mock.
        expect(inMockComplEvent.isFailToDeck(inWi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(inMockComplEvent.isFailedToDeckDueToTimeout(inWi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
        expect(inMockComplEvent.getChosenSlot(inWi.getWiGkey())).andReturn(inWiTzSlot).anyTimes();
        expect(inMockComplEvent.getChosenStackGkey(inWi.getWiGkey())).andReturn(getYardStackGkey(inWiTzSlot)).anyTimes();
        expect(inMockComplEvent.getChosenTierIndex(inWi.getWiGkey())).andReturn(1L).anyTimes();
    }

    // helper method for assertion
    private void assertRailTransferWqForWi(@NotNull String inRold1Id, @NotNull String inExpectedRailTransferWqName) {
        // Refreshes the WI, requires it to be split, and compares the name of the transfer WI's
        // work queue with the expected name.
        WorkInstruction inWi = _data.getWorkInstructions().get(inRold1Id);
        HibernateApi.getInstance().refresh(inWi);
        WorkInstruction transferWi = assertWiIsSplitAtRailTz(inWi);
        String transferWqName = transferWi.getWiWorkQueue().getWqName();
        assertEquals("Rail transfer WQ for " + transferWi.describeWi(), inExpectedRailTransferWqName, transferWqName);
        LOGGER.info("Transfer " + transferWi.describeWi() + " was placed in " +
                inExpectedRailTransferWqName + " -- as expected");
    }

    // helper method for assertion
    private IRailTransferZoneDeckerInvoker
    createMockInvokerForRailLoadsAndDischargesFromOppositeSidesOfTracks(
            @NotNull String inRold1Id, @NotNull String inRlod1TzSlot,
            @NotNull String inRold2Id, @NotNull String inRlod2TzSlot,
            @NotNull String inRdsc1Id, @NotNull String inRdsc1TzSlot,
            @NotNull String inRdsc2Id, @NotNull String inRdsc2TzSlot
    ) throws Exception {
        // Opens and closes its own session. It activates LQ1 and DQ so the four WIs are in active
        // queues, and it records the expectations before the candidate list is read.
        startHibernateAtYard1111();

        activateWq(RLOD_WQ1_NAME);

        WorkInstruction rlodWi1 = _data.getWorkInstructions().get(inRold1Id);
        assertNotNull(rlodWi1);

        WorkInstruction rlodWi2 = _data.getWorkInstructions().get(inRold2Id);
        assertNotNull(rlodWi2);

        activateWq(RDSC_WQ_NAME);
        WorkInstruction rdscWi1 = _data.getWorkInstructions().get(inRdsc1Id);
        assertNotNull(rdscWi1);
        WorkInstruction rdscWi2 = _data.getWorkInstructions().get(inRdsc2Id);
        assertNotNull(rdscWi2);

        IRailTransferZoneDeckerCompletionEvent mockComplEvent = createMock(IRailTransferZoneDeckerCompletionEvent.class);
        prepareMockForWi(mockComplEvent, rlodWi1, inRlod1TzSlot);
        prepareMockForWi(mockComplEvent, rlodWi2, inRlod2TzSlot);
        prepareMockForWi(mockComplEvent, rdscWi1, inRdsc1TzSlot);
        prepareMockForWi(mockComplEvent, rdscWi2, inRdsc2TzSlot);
        // No other Rail loads or discharges get chosen by Rail Predispatcher
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            if (!wi.equals(rlodWi1) && !wi.equals(rlodWi2) && !wi.equals(rdscWi1) && !wi.equals(rdscWi2)) {
                expect(mockComplEvent.isFailToDeck(wi.getWiGkey())).andReturn(Boolean.TRUE).anyTimes();
                expect(mockComplEvent.isFailedToDeckDueToTimeout(wi.getWiGkey())).andReturn(Boolean.FALSE).anyTimes();
            }
        }

        IRailTransferZoneDeckerInvoker mockInvoker = createMock(IRailTransferZoneDeckerInvoker.class);
        expect(mockInvoker.invoke()).andReturn(mockComplEvent).anyTimes();
        replay(mockComplEvent, mockInvoker);
        endHibernate();
        return mockInvoker;
    }

    // helper method for assertion
    private void runStrategyAndAssertRailTransferWqsForRailLoadsAndDischargesFromOppositeSidesOfTracks(
            // unit params
            @NotNull String inRold1Id, @NotNull String inRlod1TzSlot, @NotNull String inExpectedRlod1TransferWqName,
            @NotNull String inRold2Id, @NotNull String inRlod2TzSlot, @NotNull String inExpectedRlod2TransferWqName,
            @NotNull String inRdsc1Id, @NotNull String inRdsc1TzSlot, @NotNull String inExpectedRdsc1TransferWqName,
            @NotNull String inRdsc2Id, @NotNull String inRdsc2TzSlot, @NotNull String inExpectedRdsc2TransferWqName
            ) throws Exception {


        // The mock is built in its own session. The run then goes through runCustomSolveStrategy,
        // which calls the shared problem solver directly instead of the test invoker.
        IRailTransferZoneDeckerInvoker mockInvoker =
                createMockInvokerForRailLoadsAndDischargesFromOppositeSidesOfTracks(
                inRold1Id, inRlod1TzSlot,
                inRold2Id, inRlod2TzSlot,
                inRdsc1Id, inRdsc1TzSlot,
                inRdsc2Id, inRdsc2TzSlot
        );
        runCustomSolveStrategy(mockInvoker);

        LOGGER.info("");
        startHibernateAtYard1111();
        // Checks rail transfer wq name for each split move
        assertRailTransferWqForWi(
                inRold1Id, inExpectedRlod1TransferWqName);
        assertRailTransferWqForWi(
                inRold2Id, inExpectedRlod2TransferWqName);
        assertRailTransferWqForWi(
                inRdsc1Id, inExpectedRdsc1TransferWqName);
        assertRailTransferWqForWi(
                inRdsc2Id, inExpectedRdsc2TransferWqName);
        endHibernate();
    }

    private IProblemSolver getRailMovePredispatcherProblemSolver() {
        // The problem definition is assembled from the strategy, data provider and configuration
        // provider Groovy files, with the given completion event and solve context classes.
        ProblemSolution ps = (new OptimizationTestExtensionManager("")).loadProblemDefinition(
                new File("/extension/system/rail/RailMovePredispatcherSolveStrategy.groovy"),
                new File("/extension/system/rail/RailMovePredispatcherDataProvider.groovy"),
                new File("/extension/system/rail/RailMovePredispatcherConfigurationProvider.groovy"),
                "TestProblem",
                SlotChoiceCompletionEvent.class.getName(),
                DefaultRailMovePredispatcherSolveContext.class.getName());
        // The solver is built for the RAIL_MOVE_PREDISPATCHER problem type with the test user
        // context at the yard and with RailMovePredispatcherCompletionEvent as its completion
        // event class.
        return OptimizationTestUtils.getProblemSolverForTesting(
                getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.RAIL_MOVE_PREDISPATCHER.getId(),
                ps.getSolutionDataProvider(),
                ps.getSolutionSolveStrategy(),
                ps.getSolutionConfiguration(),
                RailMovePredispatcherCompletionEvent.class.getName());
    }

    private void runCustomSolveStrategy(IRailTransferZoneDeckerInvoker inCustomInvoker) throws BizViolation {
        startHibernateAtYard1111();
        ISolveStatusEvent sse = null;

        // The decker invoker and the custom configuration provider are both set on the context
        // before solving, as in runCustomSolver.
        IRailMovePredispatcherSolveContext solveContext = new DefaultRailMovePredispatcherSolveContext(_data.getTrackPlanGkey());
        ((BaseSolveContext) solveContext).setProperty("RAIL_TZ_DECKER_INVOKER", inCustomInvoker);

        ((BaseSolveContext) solveContext).setProperty("CONFIG_PROVIDER",
                 new CustomRailMovePredispatcherConfigurationProvider());

        sse = _problemSolver.solve(solveContext);

        // Only the presence of a completion event is checked here. The solve status code is not
        // inspected.
        assertNotNull(sse.getCompletionEvent());
        endHibernate();
    }

    private static YardStack getYardStack(@NotNull String inYardStackName) throws BizViolation {
        // The stack is found by position id in the active yard model and downcast to YardStack.
        // Each step asserts, so a wrong slot name fails the test with the name in the message.
        AbstractBin bin = getYardUtils().findYardStackFromPositionId(
                ArgoBizFacade.getActiveYardModel(), inYardStackName);
        assertNotNull("Bin not found for " + inYardStackName, bin);
        YardStack yardStack = (YardStack) HibernateApi.getInstance().downcast(bin, YardStack.class);
        assertNotNull(bin.toString() + " not a YardStack", yardStack);
        return yardStack;
    }

    private static Long getYardStackGkey(@NotNull String inYardStackName) throws BizViolation {
        // Mocks use this to return the gkey the solver expects for a chosen stack.
        return getYardStack(inYardStackName).getAbnGkey();
    }

    private static void logWiWithWqName(@NotNull String inPreText, @NotNull WorkInstruction inWi) {
        LOGGER.info(inPreText + inWi.describeWi() +
                ", in queue " + inWi.getWiWorkQueue().getWqName());
    }

    @NotNull
    private static WorkInstruction splitWiUsingProblemSolver(@NotNull WorkInstruction inWi,
            @NotNull String inTzSlotStr, @NotNull Long inTzTier) throws Exception {
        // Uses the solve strategy of the shared static solver, so it works without a test instance
        // but needs setUp to have run once.
        IRailMovePredispatcherSolveStrategy ss =
                (IRailMovePredispatcherSolveStrategy)_problemSolver.getSolveStrategy();
        // Splits the WI at the given stack and tier and returns the WI the strategy returns.
        return ss.splitAndMarkWiAtRailTz(inWi, getYardStack(inTzSlotStr), inTzTier);
    }

    @NotNull
    private WorkInstruction createRailTransferWiAndAssertItsWqName(@NotNull WorkInstruction inContextWi,
            boolean inTransferBeforeRgcWi, @NotNull String inTzSlotStr, @NotNull Long inTzTier,
            @NotNull String inExpectedWqName, @NotNull String inLogPreText) throws Exception {
        // The context WI is refreshed before splitting, because the caller loaded it in a
        // different session.
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(inContextWi);
        splitWiUsingProblemSolver(inContextWi, inTzSlotStr, inTzTier);
        // No position names are passed, so only the split itself and the transfer WI's queue type
        // are checked, not origins or destinations.
        WorkInstruction transferWi = assertWiSplitAtRailTz(
                inContextWi, inTransferBeforeRgcWi, /*inExpectToBeSplit*/true, null, null);
        assertNotNull(transferWi);
        String transferWiWqName = transferWi.getWiWorkQueue().getWqName();
        assertEquals(inExpectedWqName, transferWiWqName);
        logWiWithWqName(inLogPreText, transferWi);
        endHibernate();
        return transferWi;
    }

    /**
     * Verify the move's origin and destination
     */
    protected void assertWiFromAndToPos(@NotNull WorkInstruction inWi, @NotNull String inFromPosName, @NotNull String inToPosName) {
        // Compares position names, not objects, so a position built again with the same name still
        // matches.
        assertEquals("Plan " + inWi.describeWi() + " should be from the specified slot ",
                inFromPosName, inWi.getWiFromPosition().getPosName());
        assertEquals("Plan " + inWi.describeWi() + " should be to the specified slot ",
                inToPosName, inWi.getWiToPosition().getPosName());
        LOGGER.debug(inWi.describeWi() + " has the origin " + inFromPosName + " and destination " + inToPosName + " -- as expected");
    }

    /**
     * 'Pure' rail load/discharge split at rail TZ: only from/to position names depend on the move kind
     */
    protected WorkInstruction assertWiIsSplitAtRailTz(@NotNull WorkInstruction inWi) {
        // The direction comes from the move kind: a load's transfer must come before its rail WI
        // and a discharge's after.
        return assertWiSplitAtRailTz(inWi, true, null, null);
    }

    /**
     * 'Pure' rail load/discharge split at rail TZ: only from/to position names depend on the move kind
     */
    protected WorkInstruction assertWiIsSplitAtRailTz(@NotNull WorkInstruction inWi,
            @NotNull String inFromPosName, @NotNull String inToPosName) {
        return assertWiSplitAtRailTz(inWi, true, inFromPosName, inToPosName);
    }

    /**
     * Cross-track rail move split at rail TZ: the transfer move precedes the RGC move
     */
    protected WorkInstruction assertTransferPrecedesRgcWi(@NotNull WorkInstruction inWi) {
        return assertWiSplitAtRailTz(inWi, true, true, null, null);
    }

    /**
     * Cross-track rail move split at rail TZ: the transfer move precedes the RGC move
     */
    protected WorkInstruction assertTransferPrecedesRgcWi(@NotNull WorkInstruction inWi,
            @NotNull String inFromPosName, @NotNull String inToPosName) {
        return assertWiSplitAtRailTz(inWi, true, true, inFromPosName, inToPosName);
    }

    /**
     * Cross-track rail move split at rail TZ: the RGC move precedes the transfer move
     */
    protected WorkInstruction assertTransferFollowsRgcWi(@NotNull WorkInstruction inWi) {
        return assertWiSplitAtRailTz(inWi, false, true, null, null);
    }

    /**
     * Cross-track rail move split at rail TZ: the RGC move precedes the transfer move
     */
    protected WorkInstruction assertTransferFollowsRgcWi(@NotNull WorkInstruction inWi,
            @NotNull String inFromPosName, @NotNull String inToPosName) {
        return assertWiSplitAtRailTz(inWi, false, true, inFromPosName, inToPosName);
    }

    /**
     * This cross-track move may get split forward and backward
     */
    protected void assertYardWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi) {
        assertYardWiIsNotSplitAtRailTz(inWi, null, null);
    }

    /**
     * This cross-track move may get split forward and backward
     */
    protected void assertYardWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi,
            @Nullable String inFromPosName, @Nullable String inToPosName) {
        // Yard moves can be split in either direction, so an unsplit yard move is checked twice:
        // once for a transfer before it and once for one after it.
        assertEquals("please use assertWiIsNotSplitAtRailTz()", WiMoveKindEnum.YardMove, inWi.getWiMoveKind());
        assertWiSplitAtRailTz(inWi, true, false, inFromPosName, inToPosName);
        assertWiSplitAtRailTz(inWi, false, false, inFromPosName, inToPosName);
    }

    /**
     * This 'pure' rail load/discharge move must only get split forward (for rail discharges)
     * or only backward (for rail loads)
     */
    protected void assertWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi) {
        assertWiIsNotSplitAtRailTz(inWi, null, null);
    }

    /**
     * This 'pure' rail load/discharge move must only get split forward (for rail discharges)
     * or only backward (for rail loads)
     */
    protected void assertWiIsNotSplitAtRailTz(@NotNull WorkInstruction inWi,
                @Nullable String inFromPosName, @Nullable String inToPosName) {
        // Rejects yard moves, which must go through assertYardWiIsNotSplitAtRailTz. A rail load or
        // discharge is checked only in the direction its kind allows.
        assertFalse("please use assertYardWiIsNotSplitAtRailTz()", WiMoveKindEnum.YardMove == inWi.getWiMoveKind());
        assertWiSplitAtRailTz(inWi, false, inFromPosName, inToPosName);
    }

    /**
     * 'Pure' rail load/discharge move split at rail TZ if the appropriate transfer WI is present:
     * for rail discharges, the transfer WI must follow the RGC WI.
     * for rail loads, the transfer WI must precede the RGC WI.
     * The transfer WI must be in a WQ with WqType YARD -- rail transfer WQ.
     * WI_EC_STATE values must have been switched to IMMINENT/STANDARD in the RGC/transfer WI.
     */
    @Nullable
    protected WorkInstruction assertWiSplitAtRailTz(@NotNull WorkInstruction inWi, boolean inExpectToBeSplit,
            @Nullable String inFromPosName, @Nullable String inToPosName) {
        // Picks the direction and the required queue type from the move kind. Rail loads must be
        // in a LOAD queue with the transfer before, and rail discharges in a DISCH queue with the
        // transfer after. A yard move or any other kind fails with a hint. fail throws, so neither
        // null return is reached.
        boolean transferBeforeRgcWi = false;
        if (inWi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
            assertEquals(inWi.describeWi() + " " + inWi.getWiWorkQueue() + " type", WqTypeEnum.LOAD, inWi.getWiWorkQueue().getWqType());
            transferBeforeRgcWi = true;
        } else if (inWi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
            assertEquals(inWi.describeWi() + " " + inWi.getWiWorkQueue() + " type", WqTypeEnum.DISCH, inWi.getWiWorkQueue().getWqType());
            transferBeforeRgcWi = false;
        } else if (inWi.getWiMoveKind() == WiMoveKindEnum.YardMove) {
            if (inExpectToBeSplit) {
                fail("please use assertTransferPrecedesRgcWi() or assertTransferFollowsRgcWi() for verifying " + inWi.describeWi());
            } else {
                fail("please use assertYardWiIsNotSplitAtRailTz() for verifying " + inWi.describeWi());
            }
            return null;
        } else {
            fail("unexpected move kind " + inWi.describeWi());
            return null;
        }
        return assertWiSplitAtRailTz(inWi, transferBeforeRgcWi, inExpectToBeSplit, inFromPosName, inToPosName);
    }

    /**
     * Cross-track or rail load or rail discharge split (or NOT split) at rail TZ
     */
    @Nullable
    protected WorkInstruction assertWiSplitAtRailTz(@NotNull WorkInstruction inWi, boolean inTransferBeforeRgcWi,
            boolean inExpectToBeSplit, @Nullable String inFromPosName, @Nullable String inToPosName) {
        // For a transfer before the rail WI, the split end is the rail WI's origin and the
        // transfer is its previous WI. For a transfer after, the split end is its destination and
        // the transfer is its next WI.
        LocPosition tpPos = inTransferBeforeRgcWi ? inWi.getWiFromPosition() : inWi.getWiToPosition();
        String tpPosDesc = inTransferBeforeRgcWi ? " origin " : " destination ";
        WorkInstruction transferWi = inTransferBeforeRgcWi ? inWi.getPreviousWorkInstruction() : inWi.getNextWorkInstruction();
        String transferBeforeOrAfterRgcWi = inTransferBeforeRgcWi ? "before" : "after";
        if (inExpectToBeSplit) {
            // A split requires five things: the split end is a rail TP slot, the neighbouring
            // transfer exists in a YARD queue, its sequence is above 0, the rail WI's fetch state
            // is IMMINENT_MOVE, and the transfer's fetch state is STANDARD_FETCH.
            assertTrue(inWi.describeWi() + tpPosDesc + tpPos + " is a rail TP", isRailTp(tpPos.getPosBin()));
            assertNotNull("Transfer WI present " + transferBeforeOrAfterRgcWi + " RGC " + inWi.describeWi(), transferWi);
            assertEquals(transferWi.describeWi() + " should be in the rail transfer WQ, found in " +
                    transferWi.getWiWorkQueue(), WqTypeEnum.YARD, transferWi.getWiWorkQueue().getWqType());
            assertTrue(transferWi.describeWi() + " should have non-0 sequence #", transferWi.getWiSequence() > 0);
            assertEquals(inWi.describeWi() + " WiEcStateFetch", WiEcStateEnum.IMMINENT_MOVE, inWi.getWiEcStateFetch());
            assertEquals(transferWi.describeWi() + " WiEcStateFetch", WiEcStateEnum.STANDARD_FETCH, transferWi.getWiEcStateFetch());
            // Names are checked only when both are given. For a transfer before, the transfer's
            // origin and the rail WI's destination are compared. For a transfer after, the rail
            // WI's origin and the transfer's destination are compared.
            if (inFromPosName != null && inToPosName != null) {
                if (inTransferBeforeRgcWi) {
                    assertEquals("Transfer " + transferWi.describeWi() +
                                    " should be from the specified slot ", inFromPosName, transferWi.getWiFromPosition().getPosName());
                    assertEquals("RGC " + inWi.describeWi() +
                                    " should be to the specified slot ", inToPosName, inWi.getWiToPosition().getPosName());
                } else {
                    assertEquals("RGC " + inWi.describeWi() +
                                    " should be from the specified slot ", inFromPosName, inWi.getWiFromPosition().getPosName());
                    assertEquals("Transfer " + transferWi.describeWi() +
                                    " should be to the specified slot ", inToPosName, transferWi.getWiToPosition().getPosName());
                }
                LOGGER.debug(inWi.describeWi() + " is split at rail TZ and marked for fetch -- as expected");
            }
        } else {
            // A neighbouring transfer that mayConsiderComplete accepts does not count as a split.
            // This lets a move whose earlier transfer has finished still pass as unsplit.
            if (transferWi != null && !transferWi.mayConsiderComplete()) {
                fail("Incomplete transfer " + transferWi.describeWi() + " present for " + inWi.describeWi());
            }
            LOGGER.debug(inWi.describeWi() + " is NOT split at rail TZ -- as expected");
            if (inFromPosName != null && inToPosName != null) {
                assertWiFromAndToPos(inWi, inFromPosName, inToPosName);
            }
        }
        return transferWi;
    }

    /**
     * Is inBin a yard stack which is in a pinned position associated with a rail track plan?
     */
    protected boolean isRailTp(@NotNull AbstractBin inBin) {
        // The TZ is taken to be the ancestor bin at level 2. The first of its associations whose
        // stowage bin is a TrackPlan decides the answer: true only if the slot's transfer location
        // is ROWHIGH or ROWLOW. With no such ancestor or association the result is false.
        AbstractBin tzBin = inBin.findAncestorBinAtLevel(2l);
        if (tzBin != null) {
            List<TransferZoneAssociation> tzAssociations =
                    TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(tzBin.getAbnGkey());
            for (TransferZoneAssociation association : tzAssociations) {
                AbstractBin bin = association.getTzaStowageBin();
                if (AbstractBin.isBinInstanceOf(bin, TrackPlan.class)) {
                    TransferLocationEnum tzaLocation = getYardUtils().findTransferLocation(inBin);
                    return tzaLocation == TransferLocationEnum.ROWHIGH || tzaLocation == TransferLocationEnum.ROWLOW;
                }
            }
        }
        return false;
    }

    /**
     * Is  inWi a candidate for getting split at a rail TZ?
     */
    protected void assertWiIsEligibleForRailTzDecking(@NotNull WorkInstruction inWi) {
        assertWiEligibilityForRailTzDecking(inWi, true);
    }

    /**
     * Is NOT inWi a candidate for getting split at a rail TZ?
     */
    protected void assertWiIsNotEligibleForRailTzDecking(@NotNull WorkInstruction inWi) {
        assertWiEligibilityForRailTzDecking(inWi, false);
    }

    /**
     * Is inWi eligible for splitting at rail TZ?
     */
    protected void assertWiEligibilityForRailTzDecking(@NotNull WorkInstruction inWi, boolean inExpectedToBeEligible) {
        StringBuilder reasonString = new StringBuilder();
        // The representative TZs are looked up once and kept in the field. JUnit 3 creates a new
        // instance for each test method, so the cache lasts for one test.
        if (_repCrossTrackTzs == null) {
            _repCrossTrackTzs = getDefaultRailMovePredispatcherSolveStrategy().
                    getRepresentativeTzsOnSeparateTrackSides(_data.getTrackPlanGkey());
        }
        // The strategy adds its reason to reasonString. The reason is shown in the failure message
        // when an expected-eligible WI is rejected, and logged when a rejection is expected.
        boolean isWiCandidate = getDefaultRailMovePredispatcherSolveStrategy().
                isWiEligibleForRailTzDecking(inWi, _data.getTrackPlanGkey(), _repCrossTrackTzs, reasonString);
        if (inExpectedToBeEligible) {
            assertEquals("isWiEligibleForRailTzDecking(" + inWi.describeWi() + ") reason: " + reasonString,
                    inExpectedToBeEligible, isWiCandidate);
            LOGGER.debug("isWiEligibleForRailTzDecking(" + inWi.describeWi() + ") returning true -- as expected");
        } else {
            assertEquals("isWiEligibleForRailTzDecking(" + inWi.describeWi() + ")",
                    inExpectedToBeEligible, isWiCandidate);
            LOGGER.debug("isWiEligibleForRailTzDecking(" + inWi.describeWi() + ") returning false -- as expected, reason: " + reasonString);
        }
    }

    /**
     * Does inWi appear in the listRailTzDeckingCandidateWis() list?
     */
    protected void assertWiIsInRailTzDeckingCandidateList(@NotNull WorkInstruction inWi) {
        assertWiPresenceInRailTzDeckingCandidateList(inWi, true);
        LOGGER.debug("listRailTzDeckingCandidateWis() includes " + inWi.describeWi() + " -- as expected");
    }

    /**
     * Does inWi *not* appear in the listRailTzDeckingCandidateWis() list?
     */
    protected void assertWiIsNotInRailTzDeckingCandidateList(@NotNull WorkInstruction inWi) {
        assertWiPresenceInRailTzDeckingCandidateList(inWi, false);
        LOGGER.debug("listRailTzDeckingCandidateWis() excludes " + inWi.describeWi() + " -- as expected");
    }

    /**
     * Does no WI of the unit inUnitId appear in the listRailTzDeckingCandidateWis() list?
     */
    protected void assertUnitIsNotInRailTzDeckingCandidateList(@NotNull String inUnitId) {
        // Compares the unit id with the primary equipment id of each candidate's unit. An empty
        // candidate list passes.
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            assertFalse("listRailTzDeckingCandidateWis() includes " + wi.describeWi(), inUnitId.equals(wi.getWiUfv().getPrimaryEqId()));
        }
        LOGGER.debug("listRailTzDeckingCandidateWis() excludes all WIs of " + inUnitId + " -- as expected");
    }

    protected void assertFtdServiceEventExistsForWi(WorkInstruction inWi) {
        assertFtdServiceEventExistenceForWi(inWi, true);
        LOGGER.debug("Rail TZ Decker Fail to Deck Service Event found for " + inWi.describeWi() + " -- as expected");
    }

    protected void assertFtdServiceEventDoesNotExistForWi(WorkInstruction inWi) {
        assertFtdServiceEventExistenceForWi(inWi, false);
        LOGGER.debug("Rail TZ Decker Fail to Deck Service Event was not found for " + inWi.describeWi() + " -- as expected");
    }

    protected void assertFtdServiceEventExistenceForWi(WorkInstruction inWi, boolean inExpectedResult) {
        // Finds unacknowledged events of the TZ_DECKER_FAIL_TO_DECK type linked to this WI's
        // entity and gkey. Only whether any exist is compared, not how many.
        EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
        List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
                inWi.getEntityName(), inWi.getWiGkey(), eventType);
        assertEquals("TZ Decker Fail to Deck Service Event present for " + inWi.describeWi(),
                inExpectedResult, !events.isEmpty());
    }

    protected final List<WorkInstruction> listRailTzDeckingCandidateWis() {
        // Passes the current limit fields straight to the strategy. The list therefore uses the
        // same limits that CustomRailMovePredispatcherConfigurationProvider would give a custom
        // run.
        return getDefaultRailMovePredispatcherSolveStrategy().listRailTzDeckingCandidateWis(_data.getTrackPlanGkey(),
                _maxLoadMovesPerWqToSplitAtRailTz, _maxCrossTrackMovesPerWqToSplitAtRailTz);
    }

    protected void assertWiPresenceInRailTzDeckingCandidateList(
            @NotNull WorkInstruction inWi, boolean inExpectedInTheList) {
        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        // Each call runs the candidate query again, so it reflects every change flushed before the
        // call.
        assertEquals("listRailTzDeckingCandidateWis() includes " + inWi.describeWi(), inExpectedInTheList, wisToTzDeck.contains(inWi));
    }

    protected void assertCountOfRailTzDeckingCandidateWis(int inExpectedNumberOfCandidateWis) {
        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        // The limit per queue times the number of active queues, less slots held by open splits,
        // gives the counts expected in the limit tests.
        assertEquals("length of listRailTzDeckingCandidateWis() list", inExpectedNumberOfCandidateWis, wisToTzDeck.size());
        LOGGER.debug("length of listRailTzDeckingCandidateWis() list is " + inExpectedNumberOfCandidateWis + " -- as expected");
    }

    protected IRailMovePredispatcherSolveStrategy getDefaultRailMovePredispatcherSolveStrategy() {
        try {
            // Creates an instance of the Groovy strategy from the in-memory class cache. A failure
            // to create it fails the test, so the null return is not reached.
            return (IRailMovePredispatcherSolveStrategy) ArgoTestUtil.createGroovyClassInstanceInMemClassCache(
                    DEFAULT_RAIL_MOVE_PREDISP_STRATEGY);
        } catch (Exception e) {
            fail(e.getLocalizedMessage());
        }
        return null;
    }

    protected void overrideMaxLoadMovesPerWqToSplitAtRailTz(int inMaxLoadMovesPerWqToSplitAtRailTz) {
        // Changes only the field. It affects listRailTzDeckingCandidateWis and custom runs, not
        // runSolver.
        _maxLoadMovesPerWqToSplitAtRailTz = inMaxLoadMovesPerWqToSplitAtRailTz;
        LOGGER.info("MaxLoadMovesPerWqToSplitAtRailTz set to " + _maxLoadMovesPerWqToSplitAtRailTz);
    }

    protected void overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(int inMaxCrossTrackMovesPerWqToSplitAtRailTz) {
        _maxCrossTrackMovesPerWqToSplitAtRailTz = inMaxCrossTrackMovesPerWqToSplitAtRailTz;
        LOGGER.info("MaxCrossTrackMovesPerWqToSplitAtRailTz set to " + _maxCrossTrackMovesPerWqToSplitAtRailTz);
    }

    /**
     * Read by the custom configuration provider during custom runs to decide whether transfer
     * queue names depend on the track side.
     */
    public void setTransferQueueSplitSideDependent(boolean inIsTransferQueueSplitSideDependent) {
        _isTransferQueueSplitSideDependent = inIsTransferQueueSplitSideDependent;
    }

    public void setTransferQueueSplitMoveKindDependent(boolean inIsTransferQueueSplitMoveKindDependent) {
        _isTransferQueueSplitMoveKindDependent = inIsTransferQueueSplitMoveKindDependent;
    }

    public void setTransferQueueSplitTrainVisitDependent(boolean inIsTransferQueueSplitTrainVisitDependent) {
        _isTransferQueueSplitTrainVisitDependent = inIsTransferQueueSplitTrainVisitDependent;
    }

    /**
     * Load limit per work queue, 10 unless a test overrides it. The load limit tests set their own
     * values.
     */
    private int _maxLoadMovesPerWqToSplitAtRailTz = 10;

    /**
     * The cross-track limit starts at 0, so no yard move is a candidate until a test raises it.
     */
    private int _maxCrossTrackMovesPerWqToSplitAtRailTz = 0;
    /**
     * The three naming flags default to false, giving the single default transfer queue until a
     * test sets them.
     */
    private boolean _isTransferQueueSplitSideDependent;
    private boolean _isTransferQueueSplitMoveKindDependent;
    private boolean _isTransferQueueSplitTrainVisitDependent;
    private RgcSchedulerTestData _data;
    /**
     * A list of TZs that have been determined per track plan to be cross-connected to all of the others.
     */
    private List<AbstractBin> _repCrossTrackTzs;

    //Used in RailMovePredispatcher Unit tests for configuration
    private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/RailMovePredispatchLayoutData.xml";
    /**
     * The layout and move data files are read by RgcSchedulerTestData in setUp.
     */
    private static final String RGC_MOVE_DATA_XML = "testdata/rgcdata/RailMovePredispatchMoveData.xml";
    /**
     * The strategy script is loaded from this path by
     * getDefaultRailMovePredispatcherSolveStrategy.
     */
    private static final String DEFAULT_RAIL_MOVE_PREDISP_STRATEGY = "extension/system/rail/RailMovePredispatcherSolveStrategy.groovy";

    /**
     * Cross-track limit used by tests that split yard moves and do not test the limit itself.
     */
    private static final int MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ = 10;

    /**
     * TRANSFER_ZONE_NAME_1 and TRANSFER_ZONE_NAME_3 are the names the representative TZ test
     * expects.
     */
    private static final String TRANSFER_ZONE_NAME_1 = "RDKTZ1";
    private static final String TRANSFER_ZONE_NAME_2 = "RDKTZ2";
    private static final String TRANSFER_ZONE_NAME_3 = "ETZ1";
    private static final String YARD_STOW_BLOCK_SIDE_1 = "RTZDB1";
    private static final String YARD_STOW_BLOCK_SIDE_2 = "RTZDB2";
    private static final String HEAP_BLOCK = "ZHEAP";

    /**
     * The name of the single transfer queue expected when all three naming flags are false.
     */
    private static final String DEFAULT_TRANSFER_WQ = "RAIL_TRANSFER";

    // 1st Rail load values
    private static final String RLOD_11_ID = "TEST040404";
    private static final String RLOD_12_ID = "TEST040405";
    private static final String RLOD_13_ID = "TEST040406";
    private static final String RLOD_TBD_ID = "TEST_TBD";
    private static final String RLOD_11_ORIGIN_POS = "Y-YRD1111-RT0011.1";
    private static final String RLOD_11_DEST_POS = "R-RCRA1-1B1";

    private static final String RLOD_11_TZ_SLOT = "R001001.1";
    /**
     * Tier index the first mock returns for RLOD_11. The test checks that the transfer WI lands on
     * this tier.
     */
    private static final Long RLOD_11_TZ_TIER = 2L;
    private static final String RLOD_11_TZ_POS = "Y-YRD1111-R001001.1";

    private static final String RLOD_12_ORIGIN_POS = "Y-YRD1111-RT0012.1";
    private static final String RLOD_12_DEST_POS = "R-RCRA2-1B1";
    private static final String RLOD_12_TZ_STRADDLE_SLOT = "R006005.1";
    private static final String RLOD_12_TZ_EMPTY_SLOT = "E011001.1";
    private static final String RLOD_TBD_SLOT = "R-RCRA2-1B2";


    // 2nd rail load values
    private static final String RLOD_21_ID = "TEST040504";
    private static final String RLOD_22_ID = "TEST040505";
    private static final String RLOD_23_ID = "TEST040506";

    private static final String RLOD_WQ1_NAME = "LQ1";
    private static final String RLOD_WQ2_NAME = "LQ2";

    // 1st Rail discharge values
    private static final String RDSC_1_ID = "TEST050505";
    private static final String RDSC_1_ORIGIN_POS = "R-RCRB1-1B1";
    private static final String RDSC_1_DEST_POS = "Y-YRD1111-RT0011.1";
    private static final String RDSC_1_TZ_SLOT = "R001005.1";
    private static final Long RDSC_1_TZ_TIER = 1L;
    private static final String RDSC_1_TZ_POS = "Y-YRD1111-R001005.1";

    // 2nd Rail discharge values
    private static final String RDSC_2_ID = "TEST050509";
    private static final String RDSC_2_TZ_SLOT = "E011001.1";

    private static final String RDSC_WQ_NAME = "DQ";

    // 1st cross-track rail move: heap to straddle block
    private static final String CRTR_11_ID = "TEST060101";
    // 2nd cross-track rail move
    private static final String CRTR_12_ID = "TEST060102";
    // cross-track rail move: straddle block to heap
    private static final String CRTR_21_ID = "TEST060201";
    // yard move from a block not connected to any others via YPM
    private static final String CRTR_31_ID = "TEST060301";

    private static final String CRTR_11_ORIGIN_POS = "Y-YRD1111-EH1";
    private static final String CRTR_11_DEST_POS = "Y-YRD1111-RT0093.1";
    private static final String CRTR_11_TZ_SLOT_1 = "E011001.1";
    /**
     * The long forms add the yard prefix, because the position names the split checks compare
     * against use it.
     */
    private static final String CRTR_11_TZ_SLOT_1_LONG = "Y-YRD1111-" + CRTR_11_TZ_SLOT_1;
    private static final Long CRTR_11_TZ_TIER_1 = 1L;
    private static final String CRTR_11_TZ_SLOT_2 = "R006023.1";
    private static final String CRTR_11_TZ_SLOT_2_LONG = "Y-YRD1111-" + CRTR_11_TZ_SLOT_2;
    private static final Long CRTR_11_TZ_TIER_2 = 1L; // don't widen the awkward TZ, keeping it 1th-tier only

    private static final String CRTR_12_TZ_SLOT_1 = "E011002.1";
    private static final String CRTR_12_TZ_SLOT_1_LONG = "Y-YRD1111-" + CRTR_11_TZ_SLOT_1;
    private static final Long CRTR_12_TZ_TIER_1 = 1L;

    private static final String CRTR_WQ1_NAME = "CTQ1";
    private static final String CRTR_WQ2_NAME = "CTQ2";

    /**
     * Moves listed here cannot be split, so the full solver test skips them in every check.
     */
    private static final Collection<String> INVALID_CRTR_MOVE_IDS = ImmutableSet.of(
            CRTR_31_ID
    );

    private static final String RCAR_SPOTTED = "RCRA1";
    private static final String RCAR_UNSPOTTED_RLOD = "RCRA5";
    private static final String RCAR_UNSPOTTED_RDSC = "RCRB5";
    private static final String RCAR_POS = "1B1";
    private static final String RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RLOD = "RCRF1";
    private static final String RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RDSC = "RCRF2";
    private static final String RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN = "RCRF5";

    // Required for testing side dependent split strategies for transfer queue
    private static final String RAIL_CROSSTRACK_WQ_EMPTY = "RAIL_TRANSFER_EMPTY";
    private static final String RAIL_CROSSTRACK_WQ_STRADDLE = "RAIL_TRANSFER_STRADDLE";

    /**
     * These static fields last across test instances. setUp fills them once and later tests reuse
     * them.
     */
    private static boolean _testEnvInitialized;
    private static RgcSchedulerTestData _initializedGlobalData;
    private static IProblemSolver _problemSolver;
    private static Long _yardKey;


    /**
     * The logger level is set to DEBUG when the class loads, so the debug confirmations from the
     * assertion helpers are written.
     */
    private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);
    static {
        LOGGER.setLevel(Level.DEBUG);
    }
    /**
     * Logger name of the Groovy solve strategy, set to DEBUG in setUp.
     */
    private static final String SOLVE_STRATEGY = "system.rail.RailMovePredispatcherSolveStrategy";
}
